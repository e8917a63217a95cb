/*
 * Tests the push path from the FCM service and MessageReceiver to either a system notification or
 * a registered listener, and the token path from registration to the same listener. Both listener
 * callbacks append to one list, so the tests assert on arrival order. The static receiver service
 * and application context are reset after each test. The main looper is idled after FCM intents so
 * posted work runs before the checks.
 */
package com.cydara.cueme.workbench.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.chubb.esis.claimantportal.R;
import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.NotificationActivity;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.cueme.workbench.notification2.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** Push messages: FCM service -> MessageReceiver -> system notification or listener; tokens -> listener. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final List<Object> received = new ArrayList<>();

    private final INotificationServiceListener listener = new INotificationServiceListener() {
        @Override
        public void onMessageReceived(JSONObject message) {
            received.add(message);
        }

        @Override
        public void onRegistrationReceived(String registrationId) {
            received.add(registrationId);
        }
    };

    @After
    public void tearDown() {
        // MessageReceiver keeps its service statically, so clearing it and the context keeps one
        // test's running-app setup from reaching the next.
        MessageReceiver.setService(null);
        Application.setContext(null);
    }

    private NotificationManager notificationManager() {
        Context context = RuntimeEnvironment.getApplication();
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test(timeout = 30000)
    public void fcmMessageShowsMaskedSecureNotificationThatOpensLauncher() throws Exception {
        FCMMessageReceiver fcm = Robolectric.setupService(FCMMessageReceiver.class);
        // The cd extra carries the message in the lenient syntax org.json accepts, and id 7
        // becomes the notification id looked up below.
        fcm.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("cd", "{type:'s',header:'Claim approved',body:'Paid 100',id:7}"));
        // Posting happens on the main looper, so the looper is idled before the manager is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(notificationManager()).getNotification(7);
        assertEquals("EVA_Notifications_Channel", n.getChannelId());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // With this payload the title is masked and no text is set, so neither header nor body
        // appears in the bar.
        assertEquals("Secure content", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        // The test requires the content intent to carry FLAG_IMMUTABLE.
        assertTrue((tap.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent opened = tap.getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());

        // Building NotificationActivity with the saved intent shows its effect: it starts
        // MainActivityDelegate with the message as a payload extra and finishes itself.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityDelegate.class.getName(), launcher.getComponent().getClassName());
        assertEquals("Claim approved", new JSONObject(launcher.getStringExtra("payload")).getString("header"));
        assertTrue(activity.isFinishing());
    }

    @Test(timeout = 30000)
    public void whileRunningMessagesGoToListenerNotToTheBar() throws Exception {
        // An activity context marks the app as running, and the assertions below show messages
        // then go to the listener instead of the bar.
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        MessageReceiver.setService(listener);
        Context context = RuntimeEnvironment.getApplication();

        // silent (no header): a wipe request is handed on for the service to act on
        new MessageReceiver().onReceive(context, new Intent("cueme.android.fcm.intent.MESSAGE")
                .putExtra("cd", "{data:'{\"wipedevice\":\"true\"}'}"));
        // in the foreground a shown notification goes to the listener only
        new MessageReceiver().onReceive(context, new Intent("cueme.android.fcm.intent.MESSAGE")
                .putExtra("cd", "{header:'New claim',body:'b'}"));

        // Both messages reached the listener in send order without any looper idling, and none was
        // posted.
        assertEquals(2, received.size());
        assertEquals("{\"wipedevice\":\"true\"}", ((JSONObject) received.get(0)).getString("data"));
        assertEquals("New claim", ((JSONObject) received.get(1)).getString("header"));
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test(timeout = 30000)
    public void registrationAsksForTokenWithSenderIdAndRefreshedTokenReachesListener() {
        // The sender id is read through PropertyReader, so resetting it makes the system property
        // visible now, and the finally block undoes both steps.
        System.setProperty("notification.sender.id", "4711");
        PropertyReader.resetProperties();
        try {
            NotificationUtils.registerForNotifications(Robolectric.buildActivity(Activity.class).get());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("notification.sender.id");
            PropertyReader.resetProperties();
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken as the registration request.
        Intent request = sent.get(sent.size() - 1);
        assertEquals("cueme.android.fcm.intent.REGISTRATION", request.getAction());
        assertEquals("4711", request.getStringExtra("sender"));

        RegistrationReceiver.setService(listener);
        FCMMessageReceiver fcm = Robolectric.setupService(FCMMessageReceiver.class);
        // A new token from FCM reaches the listener registered on RegistrationReceiver once the
        // looper runs.
        fcm.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-2"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("tok-2", received.get(received.size() - 1));
    }
}
