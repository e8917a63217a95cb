package com.cydara.cueme.platform.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera for the tests: Robolectric's camera with one back camera (sensor turned a
 * quarter, 640x480 preview frames in NV21 and pictures), remembering the camera last opened, whose
 * takePicture delivers the JPEG in {@link #picture} (Robolectric's delivers 0 bytes).
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {

    /**
     * Both fields are volatile because the test sets them and the camera callbacks may read them
     * on another thread.
     */
    public static volatile byte[] picture;
    public static volatile Camera last;

    /**
     * Registers camera 0 and opens it once to fix its parameters. The "-values" lists and the
     * chosen sizes are both 640x480 so they agree.
     */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", "640x480");
        parameters.setPictureSize(640, 480);
        parameters.set("preview-size-values", "640x480");
        parameters.setPreviewSize(640, 480);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.release();
        // install's own open also set last, so it is reset here. Afterwards last is only a camera
        // the code under test opened.
        last = null;
    }

    /** The camera's next pictures: a width x height JPEG of one colour. */
    public static void takesPictures(int width, int height) {
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // This is JPEG quality 90 of a solid blue bitmap. picture stays null until this has run.
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        picture = jpeg.toByteArray();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        // Every open is remembered, and takePicture hands that camera to the callback.
        return last = ShadowCamera.open(cameraId);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        // The raw callback is never called. The jpeg callback gets whatever picture holds, null
        // included.
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, last);
        }
    }
}
