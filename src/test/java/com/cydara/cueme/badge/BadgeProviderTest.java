package com.cydara.cueme.badge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Badge counts are kept in preferences and announced for the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class BadgeProviderTest {

    @Test(timeout = 20000)
    public void countsAreStoredAndBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        BadgeProvider.setBadgeCount(app, 3);
        BadgeProvider.incrementBadgeCountBy(app, 2);
        BadgeProvider.decrementBadgeCountBy(app, 1);
        // 3 + 2 - 1 = 4.
        assertEquals(4, BadgeProvider.getBadgeCount(app));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so it must carry the final count.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        assertEquals(4, last.getIntExtra("badge_count", -1));
        // The broadcast names the launcher activity class, not the application.
        assertEquals(MainActivityDelegate.class.getName(), last.getStringExtra("badge_count_class_name"));

        BadgeProvider.clearBadgeCount(app);
        // Clearing resets the stored count to zero.
        assertEquals(0, BadgeProvider.getBadgeCount(app));
    }
}
