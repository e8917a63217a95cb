package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The workbench's update jobs, run from the page's `workbench` object against the DM stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class UpdateJobsTest {

    private final WorkbenchTestSupport app = new WorkbenchTestSupport();

    @Before
    public void start() throws Exception {
        app.dm.addUser("alice", "pw1", 3600000);
        app.start();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test(timeout = 90000)
    public void installsTheOfferedApplication() throws Exception {
        app.loginAndInstall("alice", "pw1", WorkbenchTestSupport.samplePackages());
        JSONArray apps = new JSONArray(app.workbench.getApplications());
        assertEquals(1, apps.length());
        assertEquals("SampleApp", apps.getJSONObject(0).getString("APP_NAME"));
    }
}
