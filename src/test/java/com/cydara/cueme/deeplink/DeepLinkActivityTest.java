package com.cydara.cueme.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.WorkbenchTestSupport;
import com.cydara.mmi.gui.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A deep link: while the workbench is not running it starts the launcher, which hands the link to
 * the applications page after login; while it runs, the link goes straight to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class DeepLinkActivityTest {

    private final WorkbenchTestSupport workbench = new WorkbenchTestSupport();

    @After
    public void stop() throws Exception {
        workbench.stop();
    }

    /**
     * Both tests use this link, and the "source" extra must reach the page together with the uri.
     */
    private static Intent link() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("claimdesk://claims/42")).putExtra("source", "mail");
    }

    /** The link a script sent to the page (after text) carries, as JSON; fails after 20 s. */
    private JSONObject sent(String text) throws Exception {
        // A one-element array, so the lambda can hand the matching script out.
        String[] script = new String[1];
        assertTrue(text, workbench.until(() -> {
            // Read under its lock, since scripts are added to it while the test polls.
            synchronized (StartRunner.shown) {
                StartRunner.shown.stream().filter(s -> s.contains(text)).findFirst().ifPresent(s -> script[0] = s);
            }
            return script[0] != null;
        }));
        // The JSON is cut from the first '{' to the last '}', so the script must hold exactly one
        // object literal.
        return new JSONObject(script[0].substring(script[0].indexOf('{'), script[0].lastIndexOf('}') + 1));
    }

    @Test(timeout = 60000)
    public void coldStartHandsLinkToLauncherAndThePageAfterLogin() throws Exception {
        // Clearing the context makes the activity take the not-running path.
        Application.setContext(null);
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, link()).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityDelegate.class.getName(), started.getComponent().getClassName());
        assertEquals("claimdesk://claims/42", started.getDataString());
        assertEquals("mail", started.getStringExtra("source"));
        // The deep link activity only forwards the link and finishes.
        assertTrue(activity.isFinishing());

        // 3600000 ms is one hour.
        workbench.dm.addUser("alice", "pw1", 3600000);
        workbench.start(started);
        workbench.login("alice", "pw1");
        JSONObject data = sent("nordalia.cuemeContainerLaunchData=");
        assertEquals("claimdesk://claims/42", data.getString("deepLink"));
        assertEquals("mail", data.getString("source"));
        // handed over once: not again after the next login
        workbench.launcher.sendBroadcast(new Intent("com.cydara.cueme.services.LOGOUT_ACTION"));
        // Logout returns to the login page. The test waits for it before logging in again.
        workbench.await("page file:///cueme_resources/workbench/workbench-login.html");
        workbench.login("alice", "pw1");
        synchronized (StartRunner.shown) {
            // Across both logins the launch data is sent exactly once.
            assertEquals(1, StartRunner.shown.stream().filter(s -> s.contains("cuemeContainerLaunchData=")).count());
        }
    }

    @Test(timeout = 60000)
    public void linkWhileRunningGoesToTheApplicationsPage() throws Exception {
        workbench.dm.addUser("alice", "pw1", 3600000);
        workbench.start();
        workbench.login("alice", "pw1");
        // Built after login, so the running path applies and no launcher is started.
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, link()).create().get();
        assertTrue(activity.isFinishing());
        JSONObject data = sent("javascript:handleDeeplink(");
        assertEquals("claimdesk://claims/42", data.getString("deepLink"));
        assertEquals("mail", data.getString("source"));
    }
}
