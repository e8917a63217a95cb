/*
 * Follows notifications from the workbench's dm object to the workbench page and to a running app.
 * That object queues notifications per user and records status updates, log uploads, device tokens
 * and request names. Notifications arrive either by polling, switched on through settings before
 * start, or by a push intent handled by FCMMessageReceiver. NoteApp is generated from SCXML in
 * which a click on an element calls the x-notification method of the same name and replies go to
 * page functions of the same name. A test clicks an element and then reads the reply through
 * executed.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.notification.FCMMessageReceiver;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Notifications from the DM stand-in (polling, push) to the workbench page and to a running app's
 * x-notification; x-notification's own events; a refreshed push token to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class NotificationJobsTest {

    /**
     * Each name is used verbatim as the clicked element and as the event sent to x-notification.
     */
    private static final String[] IN = {"getNotifications", "getNotificationById", "updateNotificationStatus", "showToast",
        "createNotificationChannel", "getNotificaitonChannel", "getAllNotificationChannel", "deleteNotificationChannel"};
    /**
     * Replies forwarded to same-named page functions; tsrStarted and tsrCompleted arrive without
     * any click.
     */
    private static final String[] OUT = {"getNotificationsResponse", "getNotificationByIdResponse", "showToastSuccess",
        "createNotificationChannelSuccess", "getNotificationChannelSuccess", "getNotificationChannelFail",
        "getAllNotificationChannelsSuccess", "deleteNotificationChannelSuccess", "tsrStarted", "tsrCompleted"};

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** A notification as GetNotifications sends it. */
    private static String notification(String id, String header, String appName, String type, String data) {
        // Built by plain concatenation with no escaping, so the arguments must not contain quotes
        // or backslashes.
        return "{\"id\":\"" + id + "\",\"header\":\"" + header + "\",\"appName\":\"" + appName + "\",\"time\":\"1700000000000\","
                + "\"type\":\"" + type + "\",\"data\":\"" + data + "\",\"expiry_time\":\"\"}";
    }

    /**
     * Starts with NoteApp (x-notification's events on clicks named after them, replies to the page),
     * polling for notifications every 300 ms or not at all, and launches NoteApp if asked. NoteApp
     * keeps a notification that comes before its page is up (state "home") until a click on
     * showNote; from then on (state "live") it shows each on the page.
     */
    private void start(boolean poll, boolean launch) throws Exception {
        // Both settings are written before app.start.
        WorkbenchTestSupport.setting("notifications.poll.enable", String.valueOf(poll));
        WorkbenchTestSupport.setting("notifications.poll.interval", "300");
        // gos holds the transitions both states share, so x-notification calls work before and
        // after showNote.
        StringBuilder gos = new StringBuilder();
        for (String in : IN) {
            gos.append(AppTestSupport.onClick(in, "x-notification", in, "claims"));
        }
        gos.append(AppTestSupport.toPage("x-notification", OUT));
        // note starts as null, so a click on showNote before any notification arrives would send
        // null to the page.
        String scxml = "<xscxml initialstate='home'><datamodel><data id='note' expr='null'/></datamodel><initial>"
                + "<send to='x-html' event='start' data='$APP_BASE/home.html'/></initial><state id='home'>" + gos
                + "<go from='x-notification' on='remoteNotification'><assign location='_data.note' expr='event.value'/></go>"
                + "<go from='x-html' on='click' "
                + "node='showNote' to='live'><send to='x-html' event='execute' target='showNote' expr='_data.note'/></go></state>"
                + "<state id='live'>" + gos + AppTestSupport.toPage("x-notification", "remoteNotification") + "</state></xscxml>";
        app.start(AppTestSupport.addApp(app.packages(), "NoteApp", scxml));
        if (launch) {
            app.launch("NoteApp", "resource://noteapp/home.html");
        }
    }

    /** A push message as Firebase delivers it while the workbench runs: the workbench fetches the notifications. */
    private static void push(String header) {
        // The cd extra is single-quoted JSON built by concatenation, so the header must not
        // contain a quote.
        Robolectric.setupService(FCMMessageReceiver.class).handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("cd", "{header:'" + header + "',body:'b'}"));
    }

    @Test(timeout = 90000)
    public void polledNotificationsReachThePageWhichReadsAndMarksThem() throws Exception {
        start(true, false);
        // An empty appName sends the notification to the workbench page; it is later listed under
        // WorkbenchApplication.
        app.workbench.dm.addNotification(AppTestSupport.USER, notification("7", "Claims closed", "", "N", "q3"));
        // await returns the text of the script that ran, so contains checks the header reached the
        // page.
        assertTrue(app.await("notificationsAvailable").contains("Claims closed"));
        app.await("refreshNotifications");
        WorkbenchView.WorkbenchJavaScriptInterface page = app.workbench.workbench;
        JSONObject unread = new JSONArray(page.getWBNotifications("U", false)).getJSONObject(0);
        assertEquals("7", unread.getString("id"));
        assertEquals("WorkbenchApplication", unread.getString("appName"));

        // Marking the notification READ empties the "U" list, while "A" still returns it.
        page.updateNotificationStatus("{\"id\":[\"7\"],\"action\":\"READ\"}");
        assertEquals("[]", page.getWBNotifications("U", false));
        assertEquals(1, new JSONArray(page.getWBNotifications("A", false)).length());
        // The READ update reaches the dm object asynchronously, so until polls for it.
        assertTrue(app.until(() -> app.workbench.dm.notificationUpdates.contains("READ [\"7\"]")));
    }

    @Test(timeout = 90000)
    public void appGetsItsPushedNotificationsHeldUntilReadyAndReadsAndMarksThem() throws Exception {
        start(false, false);
        // Addressed to NoteApp, which is installed but not launched yet.
        app.workbench.dm.addNotification(AppTestSupport.USER, notification("8", "Visit booked", "NoteApp", "N", "d8"));
        push("Visit booked");
        // Waiting for the unread notification before launching means it is already there before
        // the page is up, so NoteApp holds it.
        assertTrue(app.until(() -> app.workbench.view.service.getNotifications("NoteApp", "U", false).length() == 1));
        app.launch("NoteApp", "resource://noteapp/home.html");
        // The click releases the held notification to the page and moves NoteApp to live.
        app.click("showNote", "");
        assertTrue(app.executed("showNote").contains("Visit booked"));

        app.workbench.dm.addNotification(AppTestSupport.USER, notification("9", "Visit moved", "NoteApp", "N", "d9"));
        push("Visit moved");
        // In live, a later push goes straight to the page.
        assertTrue(app.executed("remoteNotification").contains("Visit moved"));

        // The click passes "8" as the event data.
        app.click("getNotificationById", "8");
        JSONArray byId = new JSONArray(app.executed("getNotificationByIdResponse"));
        assertEquals("Visit booked", byId.getJSONObject(0).getString("header"));
        app.click("updateNotificationStatus", "{\"id\":[\"8\"],\"action\":\"READ\"}");
        // After 8 is marked read, only 9 is unread.
        app.click("getNotifications", "U");
        JSONArray unread = new JSONArray(app.executed("getNotificationsResponse"));
        assertEquals(1, unread.length());
        assertEquals("9", unread.getJSONObject(0).getString("id"));
        assertTrue(app.until(() -> app.workbench.dm.notificationUpdates.contains("READ [\"8\"]")));
    }

    @Test(timeout = 90000)
    public void troubleshootSessionStartsAndCompletesInTheRunningApp() throws Exception {
        start(true, true);
        String user = AppTestSupport.USER;
        // A TSR notification with tssession=start, picked up by polling while NoteApp runs, makes
        // the page's tsrStarted run.
        app.workbench.dm.addNotification(user, notification("10", "TroubleShoot Alert", "", "TSR", "tssession=start"));
        app.executed("tsrStarted");
        app.workbench.dm.addNotification(user, notification("11", "TroubleShoot Alert", "", "TSR", "tssession=stop"));
        app.executed("tsrCompleted");
        // Once the session stops, a log upload is recorded by the dm object.
        assertTrue(app.until(() -> !app.workbench.dm.logUploads.isEmpty()));
    }

    @Test(timeout = 90000)
    public void toastAndNotificationChannels() throws Exception {
        start(false, true);
        // Text and alignment go as JSON; ShadowToast reads back the shown text.
        app.click("showToast", "{\"text\":\"Saved\",\"align\":\"center\"}");
        assertEquals("success", app.executed("showToastSuccess"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        app.click("createNotificationChannel", "{\"name\":\"Claims\",\"importance\":\"high\",\"showBadge\":\"false\"}");
        JSONObject created = new JSONObject(app.executed("createNotificationChannelSuccess"));
        assertEquals("Claims", created.getString("name"));
        assertEquals("high", created.getString("importance"));
        // The string "false" comes back as a boolean.
        assertFalse(created.getBoolean("showBadge"));
        app.click("getNotificaitonChannel", "");
        // The reported id is claims, not the display name Claims.
        assertEquals("claims", new JSONObject(app.executed("getNotificationChannelSuccess")).getString("id"));
        app.click("getAllNotificationChannel", "");
        assertTrue(app.executed("getAllNotificationChannelsSuccess").contains("\"id\":\"claims\""));
        app.click("deleteNotificationChannel", "");
        app.executed("deleteNotificationChannelSuccess");
        app.click("getNotificaitonChannel", "");
        // After the delete, the same lookup goes to the fail event.
        app.executed("getNotificationChannelFail");
    }

    @Test(timeout = 90000)
    public void refreshedPushTokenIsSentOnceAndStored() throws Exception {
        start(false, false);
        FCMMessageReceiver fcm = Robolectric.setupService(FCMMessageReceiver.class);
        // The same token is delivered twice.
        for (int i = 0; i < 2; i++) {
            fcm.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-9"));
        }
        assertTrue(app.until(() -> "tok-9".equals(app.workbench.dm.deviceToken(WorkbenchTestSupport.DEVICE_ID))));
        assertEquals("tok-9", app.workbench.storage().getNotificationToken());
        // Only one UpdateDeviceParams request went out for the two identical tokens, and the token
        // is also stored locally.
        assertEquals(1, Collections.frequency(app.workbench.dm.received, "UpdateDeviceParams"));
    }
}
