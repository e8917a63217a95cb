/*
 * Runs BoxApp and Box2App in the workbench under Robolectric, with SCXML that turns page clicks
 * into x-container events and sends the replies named by each test back to page functions. The
 * tests check badge counts, the secure-screen window flag, application lists and configuration,
 * launching a second app, broadcasts, the workbench and its splash, and exit. Each test starts
 * through one of the two launchBoxApp overloads and uses its own AppTestSupport.
 */
package com.cydara.mmi.container;

import static com.cydara.cueme.workbench.ui.AppTestSupport.onClick;
import static com.cydara.cueme.workbench.ui.AppTestSupport.toPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.webkit.WebView;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;
import com.cydara.mmi.fileservice.ObveRix;
import com.cydara.mmi.gui.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** x-container's events, sent from an app's SCXML on the page's clicks, and their replies on the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class ContainerEventsTest {

    /**
     * Holds the workbench, the running apps, the intents started and what pages executed, for one
     * test.
     */
    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Starts with BoxApp (using x-file too) and Box2App installed, both running scxml, and launches BoxApp. */
    private void launchBoxApp(String scxml) throws Exception {
        // Box2App is added first, then BoxApp with x-file mapped to ObveRix. Both run the same
        // SCXML, and only BoxApp is launched.
        app.start(AppTestSupport.addApp(AppTestSupport.addApp(app.packages(), "Box2App", scxml), "BoxApp", scxml,
                "x-file=" + ObveRix.class.getName()));
        app.launch("BoxApp", "resource://boxapp/home.html");
    }

    /** Clicks on an element named as an x-container event send it with target; replies go to the page. */
    private void launchBoxApp(String target, String... replies) throws Exception {
        // One go per CommandType, each sending the event named like the clicked element, with the
        // same target for all. The click's value is the event's data.
        List<String> gos = new ArrayList<String>();
        for (CommandType event : CommandType.values()) {
            gos.add(onClick(event.name(), "x-container", event.name(), target));
        }
        gos.add(toPage("x-container", replies));
        launchBoxApp(AppTestSupport.scxml(gos.toArray(new String[0])));
    }

    @Test(timeout = 90000)
    public void badgeCountAndSecureScreen() throws Exception {
        launchBoxApp("BoxApp", "badgeCount", "badgeCountError");
        // Worked count: 5, then +3 is 8, then -2 is 6, which getBadgeCount reports.
        app.click("setBadgeCount", "5");
        app.click("incrementBadgeCountBy", "3");
        app.click("decrementBadgeCountBy", "2");
        app.click("getBadgeCount", "");
        assertEquals("6", app.executed("badgeCount"));
        // A negative count is refused with this message. The clear below then brings the count to
        // 0.
        app.click("setBadgeCount", "-1");
        assertEquals("Invalid badge count value -1", app.executed("badgeCountError"));
        app.click("clearBadgeCount", "");
        app.click("getBadgeCount", "");
        assertEquals("0", app.executed("badgeCount"));

        app.click("enableSecureScreen", "");
        // The flag is set asynchronously, so the host window is polled. Application.getContext()'s
        // window is checked right after and must carry it too.
        assertTrue(app.until(() -> (app.host().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        assertTrue((Application.getContext().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        app.click("disableSecureScreen", "");
        assertTrue(app.until(() -> (app.host().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0));
    }

    @Test(timeout = 90000)
    public void applicationListsAndConfiguration() throws Exception {
        launchBoxApp("BoxApp", "applicationList", "activeApplications", "appConfiguration");
        app.click("getAllApplications", "");
        JSONArray apps = new JSONArray(app.executed("applicationList"));
        // Three entries are listed, BoxApp's among them with APP_NAME.
        assertEquals(3, apps.length());
        assertTrue(apps.toString().contains("\"APP_NAME\":\"BoxApp\""));
        app.click("getActiveApplications", "");
        assertEquals("[\"BoxApp\"]", app.executed("activeApplications"));
        app.click("getForegroundApplication", "");
        // getForegroundApplication's reply also arrives as activeApplications, but as a bare name
        // rather than a JSON array.
        assertEquals("BoxApp", app.executed("activeApplications"));
        app.click("getAppConfiguration", "");
        JSONObject config = new JSONObject(app.executed("appConfiguration"));
        assertEquals("BoxApp", config.getJSONObject("appInfo").getString("APP_NAME"));
        JSONArray components = config.getJSONArray("components");
        JSONObject xFile = null;
        // Keeps the last component named x-file in the configuration's components.
        for (int i = 0; i < components.length(); i++) {
            xFile = "x-file".equals(components.getJSONObject(i).getString("name")) ? components.getJSONObject(i) : xFile;
        }
        assertEquals("component", xFile.getString("type"));
        assertTrue(xFile.getBoolean("initialized"));
    }

    @Test(timeout = 120000)
    public void appsLaunchAndTellEachOtherAndTheWorkbench() throws Exception {
        // Set before the workbench starts, since this test launches a second app while BoxApp
        // runs.
        AppTestSupport.property("workbench.multiple.applications", "true");
        // Uses its own SCXML rather than the CommandType one. The two cuemeBroadcast gos differ
        // only in target, BoxApp or CuemeContainer.
        launchBoxApp(AppTestSupport.scxml(onClick("launch", "x-container", "launchApplication", "Box2App"),
                onClick("tellBox", "x-container", "cuemeBroadcast", "BoxApp"),
                onClick("tellWorkbench", "x-container", "cuemeBroadcast", "CuemeContainer"),
                onClick("showWorkbench", "x-container", "showWorkbench", ""), onClick("exit", "x-container", "exitApplication", ""),
                onClick("startSplash", "x-container", "startSplash", ""), onClick("stopSplash", "x-container", "stopSplash", ""),
                toPage("x-container", "launchApplicationSuccess"), toPage("x-container", "cuemeBroadcast")));
        app.click("launch", "");
        app.pageLoaded("resource://box2app/home.html");
        assertEquals("Application launched successfully.", app.executed("launchApplicationSuccess"));

        app.click("tellBox", "hello"); // from Box2App, now shown
        assertEquals("hello", app.executed("cuemeBroadcast"));
        // A broadcast to the workbench carries cbType and cbData. The workbench page receives them
        // as onCuemeBroadcast(data, type).
        app.click("tellWorkbench", "{\"cbType\":\"note\",\"cbData\":\"hi\"}");
        app.await("onCuemeBroadcast(\"hi\",\"note\")");
        app.click("showWorkbench", "");
        // Waits until an activity has been started. The first one must be MainActivityDelegate,
        // the workbench.
        assertTrue(app.until(() -> !app.started.isEmpty()));
        assertEquals(MainActivityDelegate.class.getName(), app.started.get(0).getComponent().getClassName());
        assertTrue(app.workbench.view.getChildAt(0) instanceof WebView);
        app.click("startSplash", ""); // the workbench shows its splash in place of its page
        // The splash replaces the workbench's WebView as its first child. stopSplash puts a
        // WebView back.
        assertTrue(app.until(() -> !(app.workbench.view.getChildAt(0) instanceof WebView)));
        app.click("stopSplash", "");
        assertTrue(app.until(() -> app.workbench.view.getChildAt(0) instanceof WebView));
        app.click("exit", "");
        // The exit comes from Box2App, which is shown at this point, and is reported as its exited
        // state.
        app.await("{\"state\":\"exited\",\"applicationName\":\"Box2App\"}");
    }
}
