package com.cydara.cueme.workbench.cuemelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.cydara.mmi.gui.Application;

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

    @After
    public void clearWorkbench() {
        Application.clearContext();
    }

    @Test(timeout = 60000)
    public void launcherInstallsThePagesAndReachesTheLoginPage() throws Exception {
        MainActivityDelegate launcher = StartRunner.startLauncher();
        File pages = new File(launcher.getFilesDir(), "openstream/resources/workbench");
        assertTrue(new File(pages, "workbench-login.html").isFile());
        List<String> shown = StartRunner.shown;
        assertTrue(shown.toString(), shown.contains("page file:///cueme_resources/workbench/workbench-login.html"));
        assertEquals("script javascript:if(window.nordaliaReady){nordaliaReady();}", shown.get(shown.size() - 1));
    }

    @Test(timeout = 60000)
    public void wipeFileShowsTheDisabledDialogAndStartsNothing() throws Exception {
        File dataDir = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        assertTrue(new File(dataDir, "wipe").createNewFile());
        MainActivityDelegate launcher = StartRunner.startLauncher();
        assertEquals(List.of(), StartRunner.shown);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }
}
