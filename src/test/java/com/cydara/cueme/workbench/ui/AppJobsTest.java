/*
 * Drives applications end to end on Robolectric with the HostWebView shadow. AppTestSupport starts
 * the workbench from a package folder, launches an app by name and start page, clicks page
 * elements and waits for the scripts the host runs. The tests cover the sample app and generated
 * apps (NoteApp, CellApp): launching, exiting, switching by an edge swipe, pausing past a launch
 * limit and resuming, saved state that cannot be read, and permission prompts. Each test has its
 * own AppTestSupport, which @After stops.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.mmi.gui.CuemeActivityDelegate;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Apps launched from the workbench page: the sample app's IM, SCXML and page; exit, swipe, pause. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class AppJobsTest {

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test(timeout = 90000)
    public void pausedAppWhoseSavedStateCannotBeReadLaunchesAfresh() throws Exception {
        app.start(WorkbenchTestSupport.samplePackages().toPath());
        // workbenchStorage is private in WorkbenchView, so it is read by reflection to save
        // component state directly.
        Field storage = WorkbenchView.class.getDeclaredField("workbenchStorage");
        storage.setAccessible(true);
        ((WorkbenchStorage) storage.get(app.workbench.view)).saveComponentState(app.workbench.view.service.getClientId(), "SampleApp",
                new JSONObject() {
                    @Override
                    public String toString() {
                        return "{\"x-im\":"; // cut short
                    }
                });
        assertTrue(app.workbench.view.getPausedAppNames().toString().contains("SampleApp"));
        app.launch("SampleApp", "resource://sampleapp/home.html");
        app.click("btnNext", "Details");
        // A visit count of 1 rather than a restored count shows the unreadable saved state was not
        // used.
        assertEquals("1", app.field("visits"));
    }

    /** A second app: one page, one state. */
    private static final String NOTE_SCXML = AppTestSupport.scxml();

    /**
     * Starts with the sample app and NoteApp installed, several apps at a time, launches the sample
     * app, does inSample there, then launches NoteApp.
     */
    private void launchTwoAppsWhere(Runnable inSample) throws Exception {
        AppTestSupport.property("workbench.multiple.applications", "true");
        // The folder addApp returns, with NoteApp added to the copied packages, is the one start
        // installs from.
        app.start(AppTestSupport.addApp(app.packages(), "NoteApp", NOTE_SCXML));
        app.launch("SampleApp", "resource://sampleapp/home.html");
        // inSample runs while SampleApp is in front, before NoteApp's launch can pause or
        // background it.
        inSample.run();
        app.launch("NoteApp", "resource://noteapp/home.html");
    }

    private void launchTwoApps() throws Exception {
        launchTwoAppsWhere(() -> { });
        // Both apps stay active, listed in launch order.
        assertEquals("[\"SampleApp\",\"NoteApp\"]", app.workbench.workbench.getActiveApplications());
    }

    @Test(timeout = 90000)
    public void sampleAppPageEventMovesTheMachineAndXHttpReplyReachesThePage() throws Exception {
        app.start(WorkbenchTestSupport.samplePackages().toPath());
        app.launch("SampleApp", "resource://sampleapp/home.html");
        // await blocks until the given script has run in the page. These two waits make sure the
        // click listener is registered and the page reported ready before the click.
        app.await("cueme_registerClickListener(\"click\",\"btnNext\")");
        app.await("call_cueme_ready()");
        app.click("btnNext", "Details");
        assertEquals("1", app.field("visits"));
        // executed returns what the named page function was called with: here showView got
        // "detail".
        assertEquals("detail", app.executed("showView"));
        // trim drops the newline that ends the greeting text.
        assertEquals("Hello from the sample application", app.executed("showGreeting").trim());
    }

    @Test(timeout = 90000)
    public void appWhoseApplicationXmlHasEmptyAdditionalInfoInstallsAndLaunches() throws Exception {
        Path packages = AppTestSupport.addApp(app.packages(), "NoteApp", NOTE_SCXML);
        Path xml = packages.resolve("NoteApp/application.xml");
        // Adds an empty addnlInfo element right after startup in NoteApp's application.xml before
        // anything is installed.
        Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replace("</startup>", "</startup><addnlInfo/>").getBytes("UTF-8"));
        app.start(packages);
        app.launch("NoteApp", "resource://noteapp/home.html");
        assertEquals("[\"NoteApp\"]", app.workbench.workbench.getActiveApplications());
    }

    @Test(timeout = 90000)
    public void exitOneAppThenAll() throws Exception {
        launchTwoApps();
        app.workbench.workbench.exitApplication("NoteApp");
        app.await("{\"state\":\"exited\",\"applicationName\":\"NoteApp\"}");
        assertEquals("[\"SampleApp\"]", app.workbench.workbench.getActiveApplications());
        CuemeActivityDelegate host = app.host();
        // The host activity stays while one app is still running.
        assertFalse(host.isFinishing());

        app.workbench.workbench.exitAllApplications();
        app.await("{\"state\":\"exited\",\"applicationName\":\"SampleApp\"}");
        // With no apps left, getActiveApplications returns null rather than "[]", the host
        // finishes, and app.host() then gives null.
        assertEquals(null, app.workbench.workbench.getActiveApplications());
        assertTrue(host.isFinishing());
        assertEquals(null, app.host());
    }

    @Test(timeout = 90000)
    public void edgeSwipeOpensTheSwipeDialogWhichSwitchesApps() throws Exception {
        launchTwoApps();
        assertEquals("resource://noteapp/home.html", shadowOf(app.webView()).getLastLoadedUrl());
        // The press starts 5 px from the left edge; the release 50 ms later is at x 200, so the
        // swipe is 195 px rightward with only 10 px of vertical drift.
        app.host().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 400, 0));
        app.host().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 410, 0));
        app.await("page resource://workbench/swipeDialog.html");
        // The swipe dialog's content view holds its WebView as the first child.
        WebView dialogPage = (WebView) ((ViewGroup) app.workbench.view.swipeDialog.findViewById(android.R.id.content)).getChildAt(0);
        ((WorkbenchView.SwipeJavaScriptInterface) shadowOf(dialogPage).getJavascriptInterface("cuemeSwipeView")).openApplication("SampleApp");
        app.await("{\"state\":\"foreground\",\"applicationName\":\"SampleApp\"}");
        assertEquals("resource://sampleapp/home.html", shadowOf(app.webView()).getLastLoadedUrl());
        // The dialog closes once the app is switched.
        assertFalse(app.workbench.view.swipeDialog.isShowing());
    }

    @Test(timeout = 120000)
    public void launchBeyondTheLimitPausesTheOldestAppWhichResumesWhereItWas() throws Exception {
        // With pausing on and a limit of one, launching NoteApp pauses SampleApp after the work
        // inSample did there.
        AppTestSupport.property("AppPauseSupported", "true");
        AppTestSupport.property("multiple.applications.limit", "1");
        launchTwoAppsWhere(() -> {
            app.click("btnNext", "Details");
            assertEquals("1", app.field("visits"));
            assertEquals("detail", app.executed("showView"));
        });
        assertTrue(app.workbench.view.getPausedAppNames().toString().contains("SampleApp"));

        app.launch("SampleApp", "resource://sampleapp/home.html");
        // With the limit of one, only SampleApp is active after it resumes.
        assertEquals("[\"SampleApp\"]", app.workbench.workbench.getActiveApplications());
        app.click("btnBack", "Back");
        assertEquals("home", app.executed("showView"));
        app.click("btnNext", "Details");
        // Visits reach 2, so the count from before the pause was restored along with the detail
        // view.
        assertEquals("2", app.field("visits"));
    }

    @Test(timeout = 90000)
    public void componentsPermissionRequestIsAnsweredThroughTheAppViewContainer() throws Exception {
        // CellApp: a click on btnCell sends getCellularDetails to xe-device, and both reply events
        // are forwarded to page functions of the same names.
        String scxml = AppTestSupport.scxml(AppTestSupport.onClick("btnCell", "xe-device", "getCellularDetails", "cell"),
                AppTestSupport.toPage("xe-device", "getCellularDetailsFail"), AppTestSupport.toPage("xe-device", "getCellularDetailsSuccess"));
        app.start(AppTestSupport.addApp(app.packages(), "CellApp", scxml));
        app.launch("CellApp", "resource://cellapp/home.html");
        String[] phoneState = {Manifest.permission.READ_PHONE_STATE};

        app.click("btnCell", "");
        // answerPermissionRequest answers the pending request with the given result and returns
        // the permissions that were asked for.
        assertArrayEquals(phoneState, app.answerPermissionRequest(PackageManager.PERMISSION_DENIED));
        // A refusal comes back through the fail event, whose requiredPermissions lists the
        // permission with isPermissionGranted false.
        JSONObject denied = new JSONObject(app.executed("getCellularDetailsFail")).getJSONArray("requiredPermissions").getJSONObject(0);
        assertEquals(Manifest.permission.READ_PHONE_STATE, denied.getString("permission"));
        assertFalse(denied.getBoolean("isPermissionGranted"));

        // The second click asks again, and granting leads to a non-empty success reply.
        app.click("btnCell", "");
        app.answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(new JSONObject(app.executed("getCellularDetailsSuccess")).length() > 0);
    }
}
