package com.cydara.cueme.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.gui.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A deep link while the workbench is not running starts the launcher with the link and its extras. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeepLinkActivityTest {

    @Test(timeout = 20000)
    public void coldStartHandsLinkToLauncher() {
        Application.setContext(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("claimdesk://claims/42")).putExtra("source", "mail");
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityDelegate.class.getName(), started.getComponent().getClassName());
        assertEquals("claimdesk://claims/42", started.getDataString());
        assertEquals("mail", started.getStringExtra("source"));
        assertTrue(activity.isFinishing());
    }
}
