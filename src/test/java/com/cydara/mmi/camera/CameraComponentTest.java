/*
 * Drives CameraComponent through a ComponentHarness as IM would, with the TestCamera shadow as the
 * device and camera and microphone permissions granted by default. Each test sends one x-camera
 * event, then plays the capture screen by hand: surface callbacks, shutter or exit clicks, focus
 * or permission results. It then waits for the component's reply events and checks their target
 * and data. A fresh component and harness are made in setUp and closed in tearDown. field() reads
 * private fields of the screens and the delegate by reflection.
 */
package com.cydara.mmi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.camera.CameraActivity;
import com.cydara.cueme.platform.camera.TestCamera;
import com.cydara.cueme.platform.camera.VideoRecorderActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

/** x-camera jobs, driven as IM drives the component, with Robolectric's camera as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class CameraComponentTest {

    /**
     * Name used both to send events to the component and to pick out its replies.
     */
    private static final String SRC = "x-camera";
    private CameraComponent component;
    private ComponentHarness harness;

    @Before
    public void setUp() throws Exception {
        // The shadow camera is installed before the component is made. Both permissions are
        // granted so capture does not stop at a request; the denial test overrides this.
        TestCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        component = new CameraComponent();
        // The harness hosts the component under the app name "CameraApp" and holds the delegate
        // activity that shows its screens.
        harness = new ComponentHarness("CameraApp", component);
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
    }

    /**
     * Waits for the component's next x-camera event of this type, passing 5000 to the harness as
     * its wait limit.
     */
    private IMEvent reply(String type) throws Exception {
        return harness.expect(SRC, type, 5000);
    }

    /**
     * Looks for the field on the object's class, then on each superclass in turn. The first class
     * that declares it wins, so a subclass field hides one of the same name higher up.
     */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // Once Object has been searched without a match, the NoSuchFieldException is
                // rethrown.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The screen the delegate shows, once the component has opened it. */
    private Object screen() throws Exception {
        // Polls up to 100 times, settling 20 each round, until the delegate's mCuemeActivity is
        // set. If it never is, the test fails with "no screen".
        for (int i = 0; i < 100; i++) {
            harness.settle(20);
            Object screen = field(harness.delegate, "mCuemeActivity");
            if (screen != null) {
                return screen;
            }
        }
        throw new AssertionError("no screen");
    }

    /** startPictureCapture with no config: shutter, auto focus and the camera's JPEG give onPictureCaptureComplete, then ImageData, the JPEG turned upright for the portrait screen. */
    @Test
    public void pictureCaptureReturnsTheCameraJpeg() throws Exception {
        // The camera will deliver 64 by 48 pictures. The reply is checked as 48 wide and 64 high,
        // the same image turned for the portrait screen.
        TestCamera.takesPictures(64, 48);

        // No config (null data) means the component falls back to its defaults. Target "photo"
        // must come back on the completion event.
        harness.send(SRC, "startPictureCapture", "photo", null);
        CameraActivity screen = (CameraActivity) screen();
        SurfaceView preview = (SurfaceView) field(screen, "mPreview_");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface does not call its callbacks itself, so the test creates the surface and
        // sizes it 480 wide by 640 high, a portrait preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        harness.delegate.findViewById(CameraActivity.shutter_icon_id).performClick();
        // Settles so the click's work has run before the auto focus result is delivered.
        harness.settle(100);
        // Finishes the auto focus on the last opened camera with success, which lets the picture
        // be taken.
        shadowOf(TestCamera.last).invokeAutoFocusCallback(true, TestCamera.last);
        // Destroys the surface the test created, as the screen closing would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }

        assertEquals("photo", reply("onPictureCaptureComplete").getTarget());
        byte[] image = (byte[]) reply("ImageData").getData();
        // 0xFF 0xD8 are the first two bytes of any JPEG.
        assertTrue(image[0] == (byte) 0xFF && image[1] == (byte) 0xD8); // a JPEG
        Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(48, picture.getWidth());
        assertEquals(64, picture.getHeight());
    }

    /** startVideoCapture: record start and stop on the capture screen, then close, give onVideoCaptureComplete and VideoFile, an .mp4 in the proposed folder. */
    @Test
    public void videoCaptureReturnsTheRecordedFile() throws Exception {
        // The proposed file name is a folder here. The recorded file must land inside it, so the
        // folder is created first.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "videos");
        folder.mkdirs();
        harness.send(SRC, "startVideoCapture", null, new JSONObject().put("proposedFileName", folder.getPath()).toString());
        VideoRecorderActivity screen = (VideoRecorderActivity) screen();
        SurfaceView preview = (SurfaceView) field(screen, "mPreview_");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        // The first shutter click starts recording, the second stops it. The recorder's sources
        // are checked in between, while it exists.
        View shutter = (View) field(screen, "shutterIcon");
        shutter.performClick();
        MediaRecorder recorder = (MediaRecorder) field(screen, "mMediaRecorder_");
        // Default audio plus camera video shows the recording includes sound, which is why
        // RECORD_AUDIO matters in the next test.
        assertEquals(MediaRecorder.AudioSource.DEFAULT, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadowOf(recorder).getVideoSource());
        shutter.performClick();
        ((View) field(screen, "exitIcon")).performClick();

        reply("onVideoCaptureComplete");
        String file = (String) reply("VideoFile").getData();
        assertEquals(folder, new File(file).getParentFile());
        assertTrue(file.endsWith(".mp4"));
    }

    /** Video records sound too: with RECORD_AUDIO denied, startVideoCapture asks for it and answers onVideoCaptureFail with the permission error 8888 and what was denied. */
    @Test
    public void deniedMicrophoneFailsVideoCapture() throws Exception {
        // Overrides the grant from setUp for the microphone only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        harness.send(SRC, "startVideoCapture", null, "{}");
        ShadowActivity.PermissionsRequest request = null;
        // Polls up to 100 times, settling 20 each, until the delegate has asked for permissions.
        for (int i = 0; i < 100 && request == null; i++) {
            harness.settle(20);
            request = shadowOf(harness.delegate).getLastRequestedPermission();
        }
        // Both permissions are requested together, camera first, so the result array below lines
        // up with that order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // Answers camera granted and microphone denied, one entry per requested permission in the
        // same order.
        harness.delegate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });

        JSONObject error = (JSONObject) reply("onVideoCaptureFail").getData();
        assertEquals(8888, error.getInt("errorCode"));
        // Entry 1 is the microphone, matching its place in the request.
        JSONObject microphone = error.getJSONArray("requiredPermissions").getJSONObject(1);
        assertEquals(Manifest.permission.RECORD_AUDIO, microphone.getString("permission"));
        assertFalse(microphone.getBoolean("isPermissionGranted"));
    }

    /** getCameraDevices lists the camera; a capture config is checked against it (unknown cameraId, a quality the camera has not), also after the component is saved and restored into the same instance. */
    @Test
    public void captureConfigIsCheckedAgainstTheCameraDevices() throws Exception {
        // The data "back" goes with the request. The reply lists the single shadow camera.
        harness.send(SRC, "getCameraDevices", null, "back");
        JSONArray devices = (JSONArray) reply("cameraDevices").getData();
        assertEquals(1, devices.length());
        JSONObject back = devices.getJSONObject(0);
        assertEquals("0", back.getString("cameraId"));
        assertEquals("back", back.getString("facing"));
        // The first supported size is 640 wide.
        assertEquals(640, back.getJSONArray("supportedsizes").getJSONObject(0).getInt("width"));

        // Id "7" is not among the listed devices, so the capture fails with this text.
        harness.send(SRC, "startPictureCapture", null, "{\"cameraId\":\"7\"}");
        assertEquals("Invalid Camera Id.", reply("onPictureCaptureFail").getData());

        // Restoring needs the app context under "appContext". Saving and restoring into the same
        // instance must keep the device list that configs are checked against.
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("appContext", harness.appContext);
        component.onRestoreState(props, component.onSaveState());
        // Asks for one more than the device's reported quality. If it reports q, the config
        // carries q + 1 and is rejected.
        harness.send(SRC, "startPictureCapture", null, new JSONObject().put("cameraId", "0").put("quality", back.getInt("quality") + 1).toString());
        assertEquals("Invalid quality for choosen Camera.", reply("onPictureCaptureFail").getData());
    }
}
