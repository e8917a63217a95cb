/*
 * Makes the test DM server answer after 1000 ms against a server delay limit of 300 ms, so that
 * authentication outlasts the limit and a snackbar with the delay message appears. With the delay
 * back at 0, the applications page and its update check complete and the snackbar goes away.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A DM server slower than container.optimization.serverDelayLimit: the delay message shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class DmDelayMessageTest {

    private final WorkbenchTestSupport app = new WorkbenchTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test(timeout = 60000)
    public void slowServerShowsTheDelayMessageUntilTheUpdateCheck() throws Exception {
        // Set before app.start; WorkbenchTestSupport.stop marks the settings unloaded so the
        // override ends with the test.
        WorkbenchTestSupport.setting("container.optimization.serverDelayLimit", "300");
        app.dm.addUser("alice", "pw1", 3600000);
        app.start();
        // Set after start, so the requests from authenticate onward take 1000 ms, over the 300 ms
        // limit.
        app.dm.delay = 1000;
        app.workbench.authenticate("alice", "pw1");
        assertTrue(app.until(() -> app.view.snackbar != null));
        TextView text = app.view.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("ClaimDesk seems to be taking longer than usual. Thank you for your patience.", text.getText().toString());
        // Zeroing the delay lets applicationsPageReady's update check answer in time, after which
        // the snackbar must be gone.
        app.dm.delay = 0;
        app.applicationsPageReady();
        assertTrue(app.until(() -> app.view.snackbar == null));
    }
}
