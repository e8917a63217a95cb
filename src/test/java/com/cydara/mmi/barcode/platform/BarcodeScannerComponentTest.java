package com.cydara.mmi.barcode.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydara.cueme.barcode.provider.motorola.MotorolaBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.zxing.ZXingBarcodeUI;
import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.camera.TestCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** x-barcode jobs, driven as IM drives the component: ZXing with Robolectric's camera as the device, and DataWedge broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class BarcodeScannerComponentTest {

    private static final String SRC = "x-barcode";
    /** Robolectric checks a receiver's export flag as Android 14 does only when this is set. */
    private static final String ANDROID_14_RECEIVERS = "robolectric.validateReceiverExportFlags";
    private final BarcodeScannerComponent component = new BarcodeScannerComponent();
    private ComponentHarness harness;
    private Object screen;

    @After
    public void tearDown() throws Exception {
        harness.close(component);
        // Cleared so other tests run without the Android 14 export-flag check.
        System.clearProperty(ANDROID_14_RECEIVERS);
    }

    private void start(Hashtable<String, Object> props) throws Exception {
        // The test camera is installed and CAMERA granted before the harness starts the component.
        TestCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        harness = new ComponentHarness("ScanApp", component, props);
    }

    private IMEvent reply(String type) throws Exception {
        return harness.expect(SRC, type, 5000);
    }

    private static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the given class itself, so ShadowCamera's
        // fields need the class passed in.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Waits until the camera's field name holds what is expected (non-null for null), so the scanner has asked for it. */
    private void awaitCamera(String name, Object expected) throws Exception {
        // 250 tries at 20 ms each: about 5 s.
        for (int i = 0; i < 250; i++) {
            Object value = field(ShadowCamera.class, shadowOf(TestCamera.last), name);
            // For a null expectation any non-null value will do; otherwise the same instance is
            // needed.
            if (expected == null ? value != null : value == expected) {
                return;
            }
            harness.settle(20);
        }
        throw new AssertionError("camera's " + name + " not set");
    }

    /** The camera delivers its next preview frame once the scanner asks for one. */
    private void previewFrame(byte[] frame) throws Exception {
        // invokePreviewCallback passes the frame to the callback set at that moment, so wait until
        // the scanner has set one.
        awaitCamera("previewCallback", null);
        shadowOf(TestCamera.last).invokePreviewCallback(frame);
    }

    /** scan: opens a new scanner screen and starts its camera preview. */
    private void scan(String config) throws Exception {
        harness.send(SRC, "scan", null, config);
        // Each scan opens a new screen, so wait, at most 100 × 20 ms, until the activity differs
        // from the last one.
        Object shown = screen;
        for (int i = 0; i < 100 && screen == shown; i++) {
            harness.settle(20);
            screen = field(harness.delegate, "mCuemeActivity");
        }
        SurfaceView preview = (SurfaceView) field(screen, "surfaceView");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks added or removed during these calls do not disturb
        // the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
            // Format 0 and a 480 × 640 (width × height) portrait surface.
            callback.surfaceChanged(holder, 0, 480, 640);
        }
    }

    /** A 640x480 NV21 preview frame showing the QR code of text in its middle. */
    private static byte[] qrFrame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21: a 640 × 480 luma plane followed by half as many interleaved chroma bytes, 460800
        // bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma; every luma byte is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Offsets (640 − 240) / 2 = 200 and (480 − 240) / 2 = 120 centre the 240 × 240
                // code.
                int cx = x - 200, cy = y - 120;
                boolean dark = cx >= 0 && cy >= 0 && cx < 240 && cy < 240 && code.get(cx, cy);
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** ZXing: preview frames go to the decoder; a frame without a code asks for the next one, and the QR code's text comes back as barcodeData, then barcode. */
    @Test
    public void zxingScanDecodesTheQrCodeInThePreview() throws Exception {
        start(new Hashtable<>());
        scan("{\"supportedFormats\":[\"QR_CODE\"]}");
        // A frame without a code must not end the scan; the scanner asks for the next frame.
        previewFrame(new byte[640 * 480 * 3 / 2]);
        previewFrame(qrFrame("claim-4711"));

        JSONObject data = (JSONObject) reply("barcodeData").getData();
        assertEquals("claim-4711", data.getString("data"));
        // barcode carries the same JSON as barcodeData, as text.
        assertEquals(data.toString(), reply("barcode").getData());
    }

    /** captureImage: after the code is found the camera focuses and takes a picture, which comes with the text as a base64 JPEG. */
    @Test
    public void zxingScanWithCaptureImageAddsThePicture() throws Exception {
        start(new Hashtable<>());
        TestCamera.takesPictures(64, 48);
        scan("{\"captureImage\":true}");
        previewFrame(qrFrame("claim-4712"));
        awaitCamera("autoFocusCallback", screen); // the scanner focuses to take its picture
        // A successful focus is what makes the scanner take its picture.
        shadowOf(TestCamera.last).invokeAutoFocusCallback(true, TestCamera.last);

        JSONObject data = (JSONObject) reply("barcodeData").getData();
        assertEquals("claim-4712", data.getString("data"));
        byte[] image = Base64.decode(data.getString("image"), Base64.DEFAULT);
        // A JPEG starts with the bytes FF D8, which read little-endian give 0xD8FF.
        assertEquals(0xD8FF, (image[1] & 0xFF) << 8 | (image[0] & 0xFF)); // a JPEG
    }

    /** The scanner's info button answers UIEvent infoButton, its close button and a cancel event barcodeScanFail 3001; each ends the scan and the next scan gets the camera. */
    @Test
    public void infoCloseAndCancelEndTheScan() throws Exception {
        start(new Hashtable<>());
        scan("{}");
        harness.delegate.findViewById(ZXingBarcodeUI.toolbar_info_id).performClick();
        IMEvent info = reply("UIEvent");
        assertEquals("infoButton", info.getTarget());

        scan("{}");
        harness.delegate.findViewById(ZXingBarcodeUI.toolbar_close_id).performClick();
        JSONObject closed = (JSONObject) reply("barcodeScanFail").getData();
        assertEquals(3001, closed.getInt("errorCode"));
        assertEquals("scan", closed.getString("request"));

        scan("{}");
        // The camera is held while a scan is open, and cancel releases it.
        assertFalse(shadowOf(TestCamera.last).isReleased());
        harness.send(SRC, "cancel", null, null);
        assertEquals(3001, ((JSONObject) reply("barcodeScanFail").getData()).getInt("errorCode"));
        assertTrue(shadowOf(TestCamera.last).isReleased());
    }

    /** DataWedge: the Motorola provider, set from the configured providers, passes on the scanner's broadcasts only while enabled, as barcodeData, then barcode with the data. */
    @Test
    public void dataWedgeBroadcastReachesTheAppWhenEnabled() throws Exception {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("addlInfo", new JSONObject().put("configuration",
                new JSONObject().put("provider", new JSONObject().put("motorola", MotorolaBarcodeScannerProvider.class.getName()))));
        // Set before start so the component's receiver registration is checked as Android 14
        // checks it.
        System.setProperty(ANDROID_14_RECEIVERS, "true");
        start(props);
        harness.send(SRC, "getProvidersList", null, null);
        JSONArray names = (JSONArray) reply("getProviderListResponse").getData();
        // The providers may come in either order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("default", "motorola")), new HashSet<>(Arrays.asList(names.getString(0), names.getString(1))));
        harness.send(SRC, "setProvider", "motorola", null);
        assertEquals("motorola", reply("setProviderSuccess").getTarget());

        // Sent before enable: had it reached the app, the barcodeData checked below would hold
        // 0000.
        dataWedgeScan("0000");
        harness.send(SRC, "enable", null, null);
        Object provider = field(component, "mProviderHandler_");
        // Enabling is asynchronous; poll the provider's flag for up to about 5 s.
        for (int i = 0; i < 250 && !(Boolean) field(provider, "mScannerEnabled_"); i++) {
            harness.settle(20);
        }
        dataWedgeScan("4006381333931");
        JSONObject data = (JSONObject) reply("barcodeData").getData();
        assertEquals("motorola", data.getString("provider"));
        assertEquals("4006381333931", data.getJSONObject("barcodeData").getString("barcode"));
        assertEquals("LABEL-TYPE-EAN13", data.getJSONObject("barcodeData").getString("type"));
        // barcode carries only the barcode string.
        assertEquals("4006381333931", reply("barcode").getData());
    }

    private void dataWedgeScan(String barcode) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cydara.scanner.recv")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", barcode)
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-EAN13"));
        // Gives the broadcast time to reach the receiver.
        harness.settle(100);
    }
}
