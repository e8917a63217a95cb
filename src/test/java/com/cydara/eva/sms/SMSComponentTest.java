/*
 * Drives SMSComponent through ComponentHarness with xe-sms events and checks its replies against
 * Robolectric's ShadowSmsManager. Sending happens in two steps: the component hands the message to
 * SmsManager with PendingIntents attached, and only when the test fires those intents, as the
 * radio would, does it answer sendSuccess or smsDelivered. Those answers carry the original text
 * and, for multipart sends, the part index. grant gives SEND_SMS where a test sends, while compose
 * starts an activity instead of sending. Each reply is matched by type and checked for the target
 * its request named.
 */
package com.cydara.eva.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.gui.Application;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** xe-sms jobs, driven as IM drives the component, with Robolectric's SmsManager. */
@RunWith(RobolectricTestRunner.class)
public class SMSComponentTest {

    private static final String SRC = "xe-sms";
    private SMSComponent component;
    private ComponentHarness harness;
    private ShadowSmsManager sms;

    @Before
    public void setUp() throws Exception {
        component = new SMSComponent();
        harness = new ComponentHarness("SmsApp", component);
        // The shadow of the default SmsManager records the last single and multipart send, with
        // the sent and delivery intents the component attached.
        sms = shadowOf(SmsManager.getDefault());
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    /**
     * Waits up to 5 s for the next xe-sms event of this type and checks that it is addressed to
     * the request's target, such as t1.
     */
    private IMEvent reply(String type, String target) throws Exception {
        IMEvent event = harness.expect(SRC, type, 5000);
        assertEquals(target, event.getTarget());
        return event;
    }

    /** Fires a PendingIntent the way the radio does, with its result code. */
    private void radio(PendingIntent pi, int resultCode) throws Exception {
        // pi.send hands resultCode to whatever receives the intent, which is how a success
        // (Activity.RESULT_OK) is told apart from a radio error.
        pi.send(RuntimeEnvironment.getApplication(), resultCode, null);
    }

    @Test(timeout = 30000)
    public void sentMessageReportsSentAndDelivered() throws Exception {
        grant();
        harness.send(SRC, "send", "t1", "{\"to\":\"+15550100\",\"message\":\"Your claim is filed\"}");
        // settle gives the component time to pass the message to SmsManager before the shadow is
        // read.
        harness.settle(300);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("+15550100", sent.getDestinationAddress());
        assertEquals("Your claim is filed", sent.getText());
        radio(sent.getSentIntent(), Activity.RESULT_OK);
        assertEquals("Your claim is filed", ((JSONObject) reply("sendSuccess", "t1").getData()).getString("message"));
        radio(sent.getDeliveryIntent(), Activity.RESULT_OK);
        assertEquals("Your claim is filed", ((JSONObject) reply("smsDelivered", "t1").getData()).getString("message"));
    }

    @Test(timeout = 30000)
    public void eachPartOfAMultipartMessageReportsItsOwnIndex() throws Exception {
        grant();
        harness.send(SRC, "sendMultipart", "m", "{\"to\":\"+15550100\",\"messages\":[\"one\",\"two\",\"three\"]}");
        harness.settle(300);
        List<PendingIntent> sentIntents = sms.getLastSentMultipartTextMessageParams().getSentIntents();
        List<PendingIntent> deliveryIntents = sms.getLastSentMultipartTextMessageParams().getDeliveryIntents();
        String[] parts = {"one", "two", "three"};
        // Parts are confirmed last to first, so each reply's multipartIndex must come from the
        // intent that fired and not from the order the parts were sent in.
        for (int i = 2; i >= 0; i--) {
            radio(sentIntents.get(i), Activity.RESULT_OK);
            JSONObject part = (JSONObject) reply("sendMultipartSuccess", "m").getData();
            assertTrue(part.getBoolean("multipart"));
            assertEquals(i, part.getInt("multipartIndex"));
            assertEquals(parts[i], part.getString("message"));
        }
        // Only part 1's delivery is fired, and its reply carries index 1.
        radio(deliveryIntents.get(1), Activity.RESULT_OK);
        assertEquals(1, ((JSONObject) reply("smsDelivered", "m").getData()).getInt("multipartIndex"));
    }

    @Test(timeout = 30000)
    public void composeOpensTheMessagingAppOrTheOlderSmsScreen() throws Exception {
        harness.send(SRC, "compose", "c", "{\"to\":\"+15550100\",\"message\":\"Hi\"}");
        reply("composeSuccess", "c");
        // no app answers smsto: here, so the older mms-sms screen is asked for, keeping the sms: data
        Intent older = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, older.getAction());
        assertEquals("sms:", older.getDataString());
        assertEquals("vnd.android-dir/mms-sms", older.getType());
        assertEquals("+15550100", older.getStringExtra("address"));

        // Registering an activity with an ACTION_SENDTO filter for smsto, in the default category,
        // gives the second compose a handler, so it sends smsto:+15550100 with sms_body instead of
        // the fallback.
        ComponentName messaging = new ComponentName("org.example.messaging", "Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messaging);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("smsto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messaging, filter);
        harness.send(SRC, "compose", "c", "{\"to\":\"+15550100\",\"message\":\"Hi\"}");
        reply("composeSuccess", "c");
        // The smsto intent is found on harness.delegate, while the fallback was found on the
        // application.
        Intent sendTo = shadowOf(harness.delegate).getNextStartedActivity();
        assertEquals("smsto:+15550100", sendTo.getDataString());
        assertEquals("Hi", sendTo.getStringExtra("sms_body"));
    }

    @Test(timeout = 30000)
    public void failuresAnswerTheirErrorJson() throws Exception {
        grant();
        // A 'to' of only blanks counts as missing, and this failure's data is a plain string, not
        // JSON.
        harness.send(SRC, "send", "f", "{\"to\":\"  \",\"message\":\"Hi\"}");
        assertEquals("Invalid data, sms 'to' phone number is missing.", reply("sendFail", "f").getData());
        harness.send(SRC, "send", "f", "{\"to\":\"+15550100\",\"message\":\"Hi\"}");
        harness.settle(300);
        // RESULT_ERROR_RADIO_OFF on the sent intent turns into sendFail with errorCode 4004.
        radio(sms.getLastSentTextMessageParams().getSentIntent(), SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals(4004, ((JSONObject) reply("sendFail", "f").getData()).getInt("errorCode"));

        // With SEND_SMS denied, sendMultipart requests the permission on the delegate. Answering
        // that request with its own code and PERMISSION_DENIED through
        // Application.onRequestPermissionsResult yields sendMultipartFail 8888, whose first
        // requiredPermissions entry is not granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        harness.send(SRC, "sendMultipart", "f", "{\"to\":\"+15550100\",\"messages\":[\"a\"]}");
        harness.settle(300);
        int code = shadowOf(harness.delegate).getLastRequestedPermission().requestCode;
        Application.onRequestPermissionsResult(code, new String[] {Manifest.permission.SEND_SMS},
                new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject denied = (JSONObject) reply("sendMultipartFail", "f").getData();
        assertEquals(8888, denied.getInt("errorCode"));
        assertFalse(denied.getJSONArray("requiredPermissions").getJSONObject(0).getBoolean("isPermissionGranted"));
    }
}
