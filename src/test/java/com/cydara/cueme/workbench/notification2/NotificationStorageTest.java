/*
 * Exercises the per-user notification store on a fresh NOTIFICATION.db: three notifications are
 * inserted, then read by app name, by id and as a summary, marked read one at a time and all at
 * once, and finally deleted. Each assertion depends on the state the steps before it left, so the
 * steps must stay in this order.
 */
package com.cydara.cueme.workbench.notification2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.util.PathUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user's notification store with the queries of /notificationQueries.xml. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStorageTest {

    @Test(timeout = 20000)
    public void storesReadsAndMarksNotificationsRead() throws Exception {
        // The activity is only built, not started; it supplies the Android context that PathUtils
        // and the database layer read their paths from.
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        PathUtils.initializeUserSandbox("jane");
        // Dropping any connection left open by an earlier test before deleting the file makes
        // every run start from an empty store.
        DBManager.getInstance().disconnect(PathUtils.getUserDbPath(), "NOTIFICATION.db", null);
        new File(PathUtils.getUserDbPath(), "NOTIFICATION.db").delete();
        NotificationStorage store = new NotificationStorage();
        assertTrue(store.initialize("0123456789ABCDEF"));

        // Only n1 has angle brackets in its header, which come back HTML-escaped, and only n1 has
        // expiry_time, which is read back as expiryDate.
        store.insertNotification(new JSONObject("{id:'n1',header:'Claim <1>',appName:'Mail',time:'100',type:'b',data:'{}',expiry_time:'200'}"));
        store.insertNotification(new JSONObject("{id:'n2',header:'Claim 2',appName:'Mail',time:'101',type:'b',data:'x'}"));
        store.insertNotification(new JSONObject("{id:'w1',header:'Welcome',time:'102',type:'s'}"));

        // "U" selects unread rows: n1 and n2 are unread Mail notifications, and w1 has no appName,
        // so the count is 2.
        JSONArray unread = store.getNotificationsByAppName("Mail", "U");
        assertEquals(2, unread.length());
        JSONObject first = store.getNotificationsByIds("Mail", "n1").getJSONObject(0);
        assertEquals("Claim &lt;1&gt;", first.getString("header"));
        assertEquals("100", first.getString("time"));
        assertEquals("200", first.getString("expiryDate"));
        // a notification without an app name belongs to the workbench
        assertEquals(1, store.getNotificationsByAppName("WorkbenchApplication", "A").length());
        // The summary leaves out workbench notifications, so w1 is excluded and only n1 and n2
        // remain; its rows carry no data field.
        JSONArray summary = store.getNonWBNotificationSummary();
        assertEquals(2, summary.length());
        assertFalse(summary.getJSONObject(0).has("data"));

        // The ids are passed as a JSON array in a string, not as a JSONArray.
        store.markNotificationAsRead("[\"n1\"]");
        assertEquals("n2", store.getNotificationsByAppName("Mail", "U").getJSONObject(0).getString("id"));
        // fetched again, a read notification stays read
        store.insertNotification(new JSONObject("{id:'n1',header:'Claim 1',appName:'Mail'}"));
        // The method returns the ids it changed; n1 was already read and stayed read after its
        // re-insert, so only n2 is returned.
        assertEquals("[\"n2\"]", store.markAllNotificationAsRead("Mail").toString());
        assertEquals(0, store.getNotificationsByAppName("Mail", "U").length());
        // "all" ignores the read state, so both Mail notifications are counted.
        assertEquals(2, store.getNotificationsByAppName("Mail", "all").length());
        // Deleting returns the two Mail rows; the summary is then empty because w1 counts as a
        // workbench notification.
        assertEquals(2, store.deleteAllNotifications("Mail").length());
        assertEquals(0, store.getNonWBNotificationSummary().length());
    }
}
