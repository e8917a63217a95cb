/*
 * Exercises the xe-biometrics component through a ComponentHarness, which passes events in as IM
 * does and collects the component's reply events. setUp makes the Robolectric device ready for
 * fingerprint use and installs the TestAndroidKeyStore provider before the harness is built, since
 * the harness constructor already calls the component's init. Most tests follow the same steps:
 * send an event, let the main looper show the component's dialog, and settle the scan. A scan is
 * settled by making the shadow sensor succeed or fail, or by clicking a dialog button; the test
 * then reads the typed reply. tearDown closes the harness, which unInits the component, before it
 * removes the provider.
 */
package com.cydara.cueme.device.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.cydara.cueme.device.biometrics.res.R;
import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** xe-biometrics jobs, driven as IM drives the component, with Robolectric's fingerprint sensor. */
@RunWith(RobolectricTestRunner.class)
public class SysaVoTest {

    /**
     * The same id names the component when events are sent, and it is checked as the source of
     * every reply read through reply.
     */
    private static final String SRC = "xe-biometrics";
    private SysaVo component;
    private ComponentHarness harness;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        TestAndroidKeyStore.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Each of these settings feeds one flag checked in capabilitiesReportTheFingerprintSensor:
        // the permission for isUseFingerprintPermissionEnabled, the secure keyguard for
        // isLockScreenSecured, and one default fingerprint for isFingerprintEnrolled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // The shadow of the application's fingerprint service. Its authenticationSucceeds and
        // authenticationFails complete the scan the component has started, and they throw
        // IllegalStateException when no scan is pending, which the cancel test relies on.
        sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        component = new SysaVo();
        harness = new ComponentHarness("BioApp", component);
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
        TestAndroidKeyStore.uninstall();
    }

    /**
     * Fails the test unless the next reply arrives within 5000 ms with this type and with SRC as
     * its source.
     */
    private IMEvent reply(String type) throws Exception {
        return harness.expect(SRC, type, 5000);
    }

    /**
     * The 300 ms settle runs the main looper so the dialog the component posts gets shown. The
     * latest dialog Robolectric has seen is returned, so a caller gets an older one if this event
     * opened none.
     */
    private Dialog dialogShownFor(String type, String target, String data) throws Exception {
        harness.send(SRC, type, target, data);
        harness.settle(300);
        return ShadowDialog.getLatestDialog();
    }

    private void saveSecret(String target, String secret) throws Exception {
        dialogShownFor("saveSecret", target, "{\"secret\":\"" + secret + "\"}");
        // The save completes only after a successful scan, and the success reply must carry the
        // same target.
        sensor.authenticationSucceeds();
        assertEquals(target, reply("saveSecretSuccess").getTarget());
    }

    @Test(timeout = 30000)
    public void capabilitiesReportTheFingerprintSensor() throws Exception {
        harness.send(SRC, "getSupportedBiometrics", null, null);
        // The capabilities reply is a JSON array, and the fingerprint entry is taken from index 0.
        JSONObject fingerprint = ((JSONArray) reply("getSupportedBiometricsSuccess").getData()).getJSONObject(0);
        assertEquals("fingerprint", fingerprint.getString("name"));
        assertTrue(fingerprint.getBoolean("isFingerprintEnrolled"));
        assertTrue(fingerprint.getBoolean("isLockScreenSecured"));
        assertTrue(fingerprint.getBoolean("isUseFingerprintPermissionEnabled"));
    }

    @Test(timeout = 30000)
    public void secretStoredBehindAFingerprintReadsBack() throws Exception {
        saveSecret("pin", "4711");
        // the key and the stored cipher text: the secret is there
        harness.send(SRC, "isSecretExist", "pin", null);
        assertTrue(((JSONObject) reply("isSecretExistSuccess").getData()).getBoolean("exists"));

        // Reading needs a second successful scan; the reply holds the plain secret and is marked
        // secure.
        dialogShownFor("getSecret", "pin", null);
        sensor.authenticationSucceeds();
        IMEvent secret = reply("getSecretSuccess");
        assertEquals("4711", secret.getData());
        assertTrue(secret.isSecure());
    }

    @Test(timeout = 30000)
    public void unrecognisedFingerOffersTheFallbackButton() throws Exception {
        saveSecret("pin", "4711");
        harness.settle(1300); // the success dialog closes itself after a second
        // The fallback title is passed here, but the button stays invisible until a scan fails.
        Dialog dialog = dialogShownFor("getSecret", "pin", "{\"fallbackButtonTitle\":\"USE PIN\"}");
        View fallback = dialog.findViewById(R.id.fingerprint_fallback);
        assertEquals(View.INVISIBLE, fallback.getVisibility());

        // A failed scan updates the status text and reveals the fallback button but sends no
        // reply, so the next 200 ms pass without an event.
        sensor.authenticationFails();
        harness.settle(100);
        assertEquals("Fingerprint not recognized, please try again.",
                ((TextView) dialog.findViewById(R.id.fingerprint_status)).getText().toString());
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertNull("a failed finger keeps the scan going", harness.next(200));

        // Clicking the fallback answers getSecretFallback with the same target and closes the
        // dialog.
        fallback.performClick();
        assertEquals("pin", reply("getSecretFallback").getTarget());
        harness.settle(100);
        assertFalse(dialog.isShowing());
    }

    @Test(timeout = 30000)
    public void cancelButtonAndCancelEventEndTheScan() throws Exception {
        Dialog dialog = dialogShownFor("saveSecret", "pin", "{\"secret\":\"4711\"}");
        // mode 1 has no fallback button even when a title is given
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.fingerprint_fallback).getVisibility());
        // The dialog's own cancel button answers saveSecretCancel and closes the dialog.
        dialog.findViewById(R.id.fingerprint_cancel).performClick();
        reply("saveSecretCancel");
        harness.settle(100);
        assertFalse(dialog.isShowing());

        dialog = dialogShownFor("saveSecret", "pin", "{\"secret\":\"4711\"}");
        // A cancel event sent from outside answers cancelSuccess and also closes the open save
        // dialog.
        harness.send(SRC, "cancel", null, null);
        reply("cancelSuccess");
        harness.settle(100);
        assertFalse(dialog.isShowing());
        // the scan is cancelled with the dialog: the sensor has no request left
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test(timeout = 30000)
    public void deleteRemovesOneSecretAndDeleteAllTheRest() throws Exception {
        // Two secrets under separate targets show that deleteSecret removes only its own target,
        // while deleteAllSecrets clears whatever is left.
        saveSecret("a", "1");
        saveSecret("b", "2");
        harness.send(SRC, "deleteSecret", "a", null);
        reply("deleteSecretSuccess");
        harness.send(SRC, "isSecretExist", "a", null);
        assertFalse(((JSONObject) reply("isSecretExistSuccess").getData()).getBoolean("exists"));
        harness.send(SRC, "isSecretExist", "b", null);
        assertTrue(((JSONObject) reply("isSecretExistSuccess").getData()).getBoolean("exists"));

        harness.send(SRC, "deleteAllSecrets", null, null);
        reply("deleteAllSecretsSuccess");
        harness.send(SRC, "isSecretExist", "b", null);
        assertFalse(((JSONObject) reply("isSecretExistSuccess").getData()).getBoolean("exists"));
        // nothing stored: reading fails at once, without a scan
        harness.send(SRC, "getSecret", "b", null);
        assertEquals(1002, ((JSONObject) reply("getSecretFail").getData()).getInt("errorCode"));
    }
}
