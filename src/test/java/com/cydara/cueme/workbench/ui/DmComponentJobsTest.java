/*
 * Exercises each x-dm job of a running app from its page: start builds an SCXML document that
 * wires every IN event to a page click and to x-dm, and every OUT reply from x-dm back to the
 * page. It then installs the document as DmApp and launches its home page. Each test clicks an
 * event with data, reads the reply the page executed, and compares it with what the test DM server
 * (app.workbench.dm) recorded. Some tests stop and restart that server, or log out, to reach the
 * failure and logout paths.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;

import android.content.Intent;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.log.PathUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** x-dm from a running app's page: each event to the DM stand-in or the workbench and its reply event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class DmComponentJobsTest {

    /**
     * Events the page raises; start adds one onClick rule per entry, so a test triggers each with
     * app.click(name, data).
     */
    private static final String[] IN = {"appEvent", "updateDeviceName", "getUserDevices", "removeDevice", "getCuemeInfo",
        "getUserAuthenticationDetails", "uploadLogs", "setUploadInterval", "logoutWorkbench", "showWorkbench", "setLogLevel"};
    /**
     * Replies x-dm sends back; each gets a toPage rule so app.executed(name) can read it.
     * uploadComplete is absent because it gets its own rule below.
     */
    private static final String[] OUT = {"appEventResponse", "appEventResponseFail", "updateDeviceNameDone",
        "updateDeviceNameFail", "getUserDevicesResponse", "removeDeviceDone", "removeDeviceFail", "getCuemeInfoResponse",
        "getUserAuthenticationDetailsResponse",
        "uploadIgnored"};

    private final AppTestSupport app = new AppTestSupport();

    @Before
    public void start() throws Exception {
        List<String> gos = new ArrayList<String>();
        for (String in : IN) {
            gos.add(AppTestSupport.onClick(in, "x-dm", in, "Checkout"));
        }
        for (String out : OUT) {
            gos.add(AppTestSupport.toPage("x-dm", out));
        }
        // Replaces the plain getUserAuthenticationDetailsResponse rule in place with one whose
        // send carries secure='true'; the trace-level test reads this reply back from the log.
        gos.set(gos.indexOf(AppTestSupport.toPage("x-dm", "getUserAuthenticationDetailsResponse")),
                AppTestSupport.toPage("x-dm", "getUserAuthenticationDetailsResponse").replace("<send ", "<send secure='true' "));
        // uploadComplete names the upload in its target
        gos.add("<go from='x-dm' on='uploadComplete'><send to='x-html' event='execute' target='uploadComplete' "
                + "data='event.name'/></go>");
        // Builds the SCXML from every rule and starts the app with it added as DmApp to
        // app.packages().
        app.start(AppTestSupport.addApp(app.packages(), "DmApp", AppTestSupport.scxml(gos.toArray(new String[0]))));
        app.launch("DmApp", "resource://dmapp/home.html");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** The workbench asks the page to log out; the page does. */
    private void pageLogsOut() {
        app.await("window.workbench.logout()");
        // Plays the page's side: the script asked for window.workbench.logout(), so the test calls
        // the same Java method.
        app.workbench.workbench.logout();
        app.await("page file:///cueme_resources/workbench/workbench-login.html");
        // until keeps polling until the condition holds or gives up with false, which assertTrue
        // turns into a failure.
        assertTrue(app.until(() -> app.workbench.dm.received.contains("Logout")));
    }

    @Test(timeout = 90000)
    public void appEventsReachTheServerAndFailWhileItIsDown() throws Exception {
        // The launch is reported as app, event and data with empty data, hence the trailing space
        // in "DmApp AppLaunch ".
        assertTrue(app.until(() -> app.workbench.dm.appEvents.contains("DmApp AppLaunch ")));
        app.click("appEvent", "cart=3");
        // The click's data cart=3 is recorded with the app name and the Checkout target as "DmApp
        // Checkout cart=3", and the reply echoes that string.
        assertEquals("{\"recorded\":\"DmApp Checkout cart=3\"}", app.executed("appEventResponse"));

        // With the server stopped the event is not delivered, and the page gets
        // appEventResponseFail with errorCode 102.
        app.workbench.dm.stop();
        app.click("appEvent", "cart=4");
        assertEquals(102, new JSONObject(app.executed("appEventResponseFail")).getInt("errorCode"));

        // Restarts on the same port, so the URL the workbench already holds reaches it again.
        app.workbench.dm.start(app.workbench.dm.port());
        // The AppExit event shows the restarted server receiving events before the reconnect.
        app.workbench.workbench.exitApplication("DmApp");
        assertTrue(app.until(() -> app.workbench.dm.appEvents.contains("DmApp AppExit ")));
        // the failed event, kept, is reported once at the next registration
        app.workbench.workbench.reconnect();
        assertTrue(app.until(() -> app.workbench.dm.appEvents.contains("DmApp Checkout cart=4")));
        // Exactly one copy, although the event failed once and registration happened again.
        assertEquals(1, Collections.frequency(app.workbench.dm.appEvents, "DmApp Checkout cart=4"));
    }

    @Test(timeout = 90000)
    public void devicesAreListedRenamedAndRemoved() throws Exception {
        // A second device for the same user, so the list holds tablet-1 named Tablet as well as
        // this device, DEVICE_ID.
        app.workbench.dm.addDevice(AppTestSupport.USER, "tablet-1", "Tablet");
        app.click("getUserDevices", "");
        String devices = app.executed("getUserDevicesResponse");
        assertTrue(devices, devices.contains("\"deviceName\":\"Tablet\"") && devices.contains(WorkbenchTestSupport.DEVICE_ID));

        // "tablet", differing from the other device's Tablet only in case, is expected to fail;
        // Phone then succeeds and is read back from the server and through getCuemeInfo's
        // dmDeviceName.
        app.click("updateDeviceName", "tablet");
        app.executed("updateDeviceNameFail");
        app.click("updateDeviceName", "Phone");
        app.executed("updateDeviceNameDone");
        assertEquals("Phone", app.workbench.dm.deviceName(WorkbenchTestSupport.DEVICE_ID));
        app.click("getCuemeInfo", "");
        assertEquals("Phone", new JSONObject(app.executed("getCuemeInfoResponse")).getString("dmDeviceName"));

        // Laptop matches no device and fails; Tablet removes tablet-1, whose user then reads back
        // as null.
        app.click("removeDevice", "Laptop");
        app.executed("removeDeviceFail");
        app.click("removeDevice", "Tablet");
        app.executed("removeDeviceDone");
        assertEquals(null, app.workbench.dm.deviceUser("tablet-1"));
        // removing this device logs out
        app.click("removeDevice", "phone");
        // "phone" matches this device's name Phone despite the case; the logout it causes is
        // checked by pageLogsOut.
        pageLogsOut();
    }

    @Test(timeout = 90000)
    public void authenticationDetailsWithPasswordOnlyWhenAskedAndKeptOutOfTheLogAtTraceLevel() throws Exception {
        // Trace level is set first so the reply gets logged, which the check at the end reads
        // back.
        app.click("setLogLevel", "trace");
        app.click("getUserAuthenticationDetails", "true");
        JSONObject auth = new JSONObject(app.executed("getUserAuthenticationDetailsResponse"));
        assertEquals(AppTestSupport.USER, auth.getString("USER_ID"));
        assertEquals("secret", auth.getString("USER_PASSWORD"));
        // With false the reply must have no USER_PASSWORD key at all.
        app.click("getUserAuthenticationDetails", "false");
        assertFalse(new JSONObject(app.executed("getUserAuthenticationDetailsResponse")).has("USER_PASSWORD"));
        // The app's log is DmApp_mmi.log under PathUtils.getLogPath(); the reply appears there by
        // its TypeStr line, but the password text does not.
        String log = new String(Files.readAllBytes(new File(PathUtils.getLogPath(), "DmApp_mmi.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("TypeStr : getUserAuthenticationDetailsResponse"));
        assertFalse(log.contains("secret"));
    }

    @Test(timeout = 90000)
    public void logUploadsAreThrottledByTheInterval() throws Exception {
        app.click("uploadLogs", "");
        String name = app.executed("uploadComplete");
        // The upload name must be four digits followed by five groups of an underscore and two
        // digits.
        assertTrue(name, name.matches("\\d{4}(_\\d\\d){5}"));
        assertEquals(1, app.workbench.dm.logUploads.size());
        app.click("uploadLogs", "");
        // A second upload right away is refused with an uploadIgnored text naming the 600000 ms
        // interval.
        assertTrue(app.executed("uploadIgnored").contains("600000 ms"));
        // Interval 0 lifts the throttle, so the third upload goes through and the server holds
        // two.
        app.click("setUploadInterval", "0");
        app.click("uploadLogs", "");
        app.executed("uploadComplete");
        assertEquals(2, app.workbench.dm.logUploads.size());
    }

    @Test(timeout = 90000)
    public void logoutWorkbenchLogsOut() throws Exception {
        app.click("logoutWorkbench", "");
        pageLogsOut();
    }

    @Test(timeout = 90000)
    public void showWorkbenchLeavesTheAppOrWithSeveralAppsBringsTheWorkbenchToFront() throws Exception {
        // With a single app allowed, showWorkbench exits DmApp, which the page sees as state
        // exited.
        app.click("showWorkbench", "");
        app.await("{\"state\":\"exited\",\"applicationName\":\"DmApp\"}");

        // the launch cooldown over
        assertTrue(app.until(() -> app.host() == null && app.workbench.workbench.mLaunchAppName_ == null));
        // With several apps allowed, showWorkbench keeps DmApp running and brings the launcher
        // activity to the front instead, seen in the last started intent and its REORDER_TO_FRONT
        // flag.
        AppTestSupport.property("workbench.multiple.applications", "true");
        app.launch("DmApp", "resource://dmapp/home.html");
        app.click("showWorkbench", "");
        app.await("refreshNotifications");
        Intent front = app.started.get(app.started.size() - 1);
        assertEquals(MainActivityDelegate.class.getName(), front.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        // DmApp is still listed as active.
        assertEquals("[\"DmApp\"]", app.workbench.workbench.getActiveApplications());
    }
}
