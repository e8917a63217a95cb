package com.cydara.cueme.workbench.cuemelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.cueme.workbench.ui.WorkbenchTestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import standin.dm.DmServerStandIn;

/**
 * The start command (README: mvn -B -q test -Dtest=StartRunner). Robolectric is the app's host here;
 * this class does the host's part only: it builds the launcher activity MainActivityDelegate through
 * create, start and resume, runs the work the app posts to the main thread until the app is quiet,
 * and prints what the workbench shows: each page a WebView loads and each script the app runs in a
 * page. The host's WebView (HostWebView) finishes every load as a browser does (onPageStarted,
 * onPageFinished) but runs no page script. Unless -Ddm.server.url names a DM server, the run starts
 * the DM stand-in (stubs/standin/dm) on 127.0.0.1 with one user (-Ddm.user, -Ddm.password; demo,
 * demo), offering the sample application (src/test/resources/dmpackages), and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class StartRunner {

    /** What the WebViews were asked to show, in order: "page <url>" and "script <javascript>". */
    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    @Test(timeout = 60000)
    public void start() throws Exception {
        // without -Ddm.server.url, the DM stand-in on 127.0.0.1 is the DM server, with one user
        DmServerStandIn dm = null;
        if (System.getProperty("dm.server.url") == null) {
            dm = new DmServerStandIn();
            dm.addUser(System.getProperty("dm.user", "demo"), System.getProperty("dm.password", "demo"), 8 * 3600000L);
            dm.packages = WorkbenchTestSupport.samplePackages(); // a login is offered the sample application
            System.setProperty("dm.server.url", dm.start(0));
            System.out.println("DM stand-in user: " + System.getProperty("dm.user", "demo"));
        }
        try {
            startLauncher();
            System.out.println("DM server: " + CuemeConfigurator.getDMServerUrl(null));
            for (String line : shown) System.out.println("workbench: " + line);
        } finally {
            if (dm != null) {
                dm.stop();
                System.clearProperty("dm.server.url");
            }
        }
    }

    /** Starts the launcher and returns once nothing new was shown for a second (at most 20 s). */
    public static MainActivityDelegate startLauncher() throws InterruptedException {
        shown.clear();
        MainActivityDelegate launcher = Robolectric.buildActivity(MainActivityDelegate.class).setup().get();
        int seen = -1;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (seen == shown.size()) break;
            seen = shown.size();
        }
        return launcher;
    }

    /** The host's WebView: records loads and scripts, and reports each load as finished. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            shown.add("page " + url);
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            shown.add("script " + script);
            super.evaluateJavascript(script, callback);
        }
    }
}
