/*
 * Starts the launcher activity through StartRunner and checks what it sends to its WorkbenchView:
 * the login page URL and the scripts recorded in StartRunner.shown. One test follows a normal
 * start through splash removal, the back key and the BACKTOWORKBENCH broadcast, each of which
 * becomes a JavaScript call to the page. The other places a wipe file in the app's data folder and
 * checks that a dialog shows, nothing is sent, and the positive button finishes the activity.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.mmi.gui.Application;
import com.datatheorem.android.trustkit.TrustKit;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start from the launcher activity, with Robolectric as the host (StartRunner). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class LauncherTest {

    /**
     * StartRunner's shared list of what the view was sent, in order; last() reads its newest
     * entry.
     */
    private final List<String> shown = StartRunner.shown;

    @After
    public void clearWorkbench() {
        // Runs after each test, as WorkbenchTestSupport.stop also does.
        Application.clearContext();
    }

    @Test(timeout = 60000)
    public void launcherReachesTheLoginPageThatThenTakesTheWorkbenchCommands() throws Exception {
        MainActivityDelegate launcher = StartRunner.startLauncher();
        assertNotNull(TrustKit.getInstance()); // CuemeApplication turned pinning on from network_security_config
        assertTrue(new File(launcher.getFilesDir(), "openstream/resources/workbench/workbench-login.html").isFile());
        // The WorkbenchView is the first child of the activity's content view.
        WorkbenchView view = (WorkbenchView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///cueme_resources/workbench/workbench-login.html", shadowOf(view.webView).getLastLoadedUrl());
        // The page is loaded and then nudged through a script guarded by window.nordaliaReady, so
        // a page without that function ignores it.
        assertEquals("script javascript:if(window.nordaliaReady){nordaliaReady();}", last());
        for (String line : shown) assertTrue(line, !line.contains("\n")); // a line break inside a script's string breaks it

        view.javascriptInterface.stopSplash(); // as the page's nordaliaReady does
        idle();
        // Once the queued work has run, the WebView is the view's first child.
        assertSame(view.webView, view.getChildAt(0));

        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // The back key reaches the page as keyPressed("back"), again guarded so a page without the
        // function ignores it.
        assertEquals("script javascript:if(window.keyPressed){keyPressed(\"back\");}", last());
        // setPackage limits the broadcast to this app; it ends up as backToLandingPage("") on the
        // page.
        launcher.sendBroadcast(new Intent("com.cydara.cueme.services.BACKTOWORKBENCH").setPackage(launcher.getPackageName()));
        idle();
        assertEquals("script javascript:if(window.backToLandingPage){backToLandingPage(\"\");}", last());
    }

    @Test(timeout = 60000)
    public void wipeFileShowsTheDisabledDialogAndStartsNothing() throws Exception {
        // The data folder is the parent of filesDir, and the wipe file is created before the
        // launcher starts.
        File dataDir = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        assertTrue(new File(dataDir, "wipe").createNewFile());
        MainActivityDelegate launcher = StartRunner.startLauncher();
        // An empty list: with the wipe file present, the launcher loads no page and runs no
        // script.
        assertEquals(List.of(), shown);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(launcher.isFinishing());
    }

    private String last() {
        return shown.get(shown.size() - 1);
    }

    /**
     * Runs every task queued on the main looper, so work posted by the preceding call has run
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
