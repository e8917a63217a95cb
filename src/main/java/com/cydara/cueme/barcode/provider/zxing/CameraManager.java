/*
 * Drives one Android camera for barcode scanning: it opens the device, picks sizes and
 * orientation, runs the preview, and hands single preview frames and autofocus results to
 * Handlers. openDriver must run first, because it opens the camera, attaches the preview surface
 * and, through setCameraParameters, fills cameraResolution, screenResolution and the preview
 * format that later calls read. A frame or autofocus request stores a Handler that the matching
 * callback uses for one message and then clears, so each request yields at most one delivery.
 * Framing rectangles centred on the preview are built from cameraResolution; they crop frames into
 * a ZXing LuminanceSource and map decoder result points back.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultPoint;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This object wraps the Camera service object and expects to be the only one talking to it. The
 * implementation encapsulates the steps needed to take preview-sized images, which are used for both
 * preview and decoding.
 *
 */
final class CameraManager {

    /**
     * Lower bound for each side of the frame in getFramingRect and updateFramingRect; a 300x200
     * preview gives a 240x240 frame rather than 225x150.
     */
    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    private static final int MAX_FRAME_WIDTH = 480;
    private static final int MAX_FRAME_HEIGHT = 360;

    private Logger mLogger_ = null;

    /**
     * -1 means no camera was chosen, and getCameraId then reports 0; any other value is passed to
     * open unchanged.
     */
    private int requestedCameraId = -1;
    private boolean enableMirrorTest = false;

    /**
     * When both sides are positive, this replaces the landscape screen size as the target for the
     * size search in the first openDriver.
     */
    private Size mPreferredPictureSize_ = null;

    /**
     * Read only by isCapturePictureEnabled.
     */
    private boolean capturePicture = false;

    private final Context context;

    /**
     * Set by openDriver and cleared by closeDriver; most public methods return early or return
     * null while it is null.
     */
    private Camera camera;
    private Rect framingRect;
    /**
     * Set by the first openDriver and never cleared in this class, so the size search runs once
     * per instance, even across closeDriver and openDriver.
     */
    private boolean initialized;
    /**
     * Tracks whether startPreview has run without a later stopPreview; frame and autofocus
     * requests depend on it.
     */
    private boolean previewing;
    /**
     * Chooses between setOneShotPreviewCallback and a repeating callback that previewCallback
     * removes after its first frame; this class only ever sets it to false.
     */
    private boolean useOneShotPreviewCallback;
    /**
     * Preview frames are delivered here, which we pass on to the registered handler. Make sure to
     * clear the handler so it will only receive one message.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A repeating callback would fire for every frame, so removing it here limits delivery
            // to one frame per requestPreviewFrame.
            if (!useOneShotPreviewCallback) {
                camera.setPreviewCallback(null);
            }
            if (previewHandler != null) {
                // arg1 and arg2 carry cameraResolution, the preview size read in
                // setCameraParameters, so the receiver knows the layout of the data.
                Message message = previewHandler.obtainMessage(previewMessage, cameraResolution.x,
                        cameraResolution.y, data);
                message.sendToTarget();
                // Cleared so that any frame arriving before the next request, or after
                // stopPreview, is dropped.
                previewHandler = null;
            }
        }
    };
    /**
     * Autofocus callbacks arrive here, and are dispatched to the Handler which requested them.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                // The boolean success is boxed and travels in message.obj.
                Message message = autoFocusHandler.obtainMessage(autoFocusMessage, success);
                // Deliver the result after 1.5 seconds.
                autoFocusHandler.sendMessageDelayed(message, 1500L);
                // Cleared so that one request gives one message; stopPreview also clears it and so
                // drops later results, but a message already queued with its delay is still
                // delivered.
                autoFocusHandler = null;
            }
        }
    };
    /**
     * Display size in pixels: first set by getScreenResolution, then replaced in openDriver by the
     * full real size; it keeps the device's current orientation and is not swapped.
     */
    private Point screenResolution;
    /**
     * Actual preview frame size, set in setCameraParameters; the framing rects are computed in
     * this coordinate space.
     */
    private Point cameraResolution;
    /**
     * ImageFormat code of the preview frames; buildLuminanceSource uses it to choose the luminance
     * source.
     */
    private int previewFormat;
    /**
     * Raw "preview-format" string, checked only when the format code is neither NV16 nor NV21.
     */
    private String previewFormatString;

    /**
     * These objects are used each frame to pass data between UI and decoding threads. Hopefully in a
     * steady state these will not need to be reallocated from the garbage collector.
     */
    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    /**
     * Size chosen by openDriver or by getOptimalPreviewSize; setCameraParameters passes it to
     * setPictureSize.
     */
    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;

    /**
     * Only stores collaborators; no camera is opened until openDriver.
     */
    public CameraManager(Context context, Logger logger) {
        this.context = context;
        this.camera = null;
        initialized = false;
        previewing = false;
        mLogger_ = logger;
        useOneShotPreviewCallback = false;
    }

    public void setCameraId(int cameraId) {
        requestedCameraId = cameraId;
    }

    public int getCameraId() {
        // Maps the unset -1 to camera 0, so openDriver asks open for camera 0 explicitly rather
        // than letting it search for a back-facing camera.
        return requestedCameraId == -1 ? 0 : requestedCameraId;
    }

    public Camera getCamera() {
        return camera;
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    public void setMirrorTest(boolean mirrorTest) {
        enableMirrorTest = mirrorTest;
    }

    public void setPreferredPictureSize(Size pictueSize) {
        mPreferredPictureSize_ = pictueSize;
    }

    public void setCapturePictureOnComplete(boolean capture) {
        capturePicture = capture;
    }

    public boolean isMirrorTest() {
        return enableMirrorTest;
    }

    public boolean isCapturePictureEnabled() {
        // Returns true in mirror test even when capture-on-complete is off.
        return enableMirrorTest || capturePicture;
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @param holder The surface object which the camera will draw preview frames into.
     * @throws IOException Indicates the camera driver failed to open.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        mLogger_.debug("CameraManager : openDriver : start");
        Camera theCamera = camera;

        if (theCamera == null) {
            // open returns null when there is no camera or the requested id is out of range, and
            // that becomes an IOException with no message.
            theCamera = open(getCameraId());
            if (theCamera == null) {
                throw new IOException();
            }
            camera = theCamera;
        }
        // This runs on every call, so a new SurfaceHolder can be attached to a camera that is
        // already open.
        theCamera.setPreviewDisplay(holder);

        // The size search runs only on the first open; later calls keep mPreviewSize as it was
        // chosen.
        if (!initialized) {
            initialized = true;

            // This call fills the cached screenResolution only when it is still null; the next
            // line replaces it with the full display size.
            getScreenResolution();
            screenResolution = getRealScreenSize();
            int width = screenResolution.x;
            int height = screenResolution.y;
            mLogger_.debug("CameraManager : openDriver() : before screen :(%dx%d)", width, height);
            // The target is made landscape to match the camera size lists; for example, a
            // 1080x2340 portrait screen becomes 2340x1080 here, while screenResolution itself
            // stays 1080x2340.
            if (width < height) {
                width = screenResolution.y;
                height = screenResolution.x;
            }
            mLogger_.debug("CameraManager : openDriver() : after screen :(%dx%d)", width, height);
            if (mPreferredPictureSize_ != null) {
                if (mPreferredPictureSize_.getWidth() > 0 && mPreferredPictureSize_.getHeight() > 0) {
                    width = mPreferredPictureSize_.getWidth();
                    height = mPreferredPictureSize_.getHeight();
                    mLogger_.debug("CameraManager : openDriver() : preferred picture.size :(%dx%d)", width, height);
                }
            }
            // A (0,0) result or any non-positive side leaves mPreviewSize unset, so
            // setCameraParameters falls back to getOptimalPreviewSize.
            Point calculatedSize = calcPictureSizeAtLeast(this.camera, new Point(width, height), mLogger_);
            if (calculatedSize != null) {
                if ((calculatedSize.x > 0) && (calculatedSize.y > 0)) {
                    mPreviewSize = this.camera.new Size(calculatedSize.x, calculatedSize.y);
                    mLogger_.debug("CameraManager : openDriver() : selected camera.resolution : (%dx%d)", mPreviewSize.width, mPreviewSize.height);
                }
            }
        }
        // Runs on every open, so orientation, sizes and cameraResolution follow the current
        // display rotation.
        setCameraParameters();
        mLogger_.debug("CameraManager : openDriver : end");
    }

    /**
     * Closes the camera driver if still in use.
     */
    public void closeDriver() {

        mLogger_.debug("CameraManager : closeDriver : start ");
        // Only releases the camera and drops the reference; previewing and initialized keep their
        // values.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        mLogger_.debug("CameraManager : closeDriver : end ");
    }

    /**
     * Asks the camera hardware to begin drawing preview frames to the screen.
     */
    public void startPreview() {
        mLogger_.debug("start preview : start camera = %s , preview = %b ", camera, previewing);
        Camera theCamera = camera;
        // The previewing flag keeps startPreview from being sent to a camera that is already
        // previewing.
        if (theCamera != null && !previewing) {
            theCamera.startPreview();
            previewing = true;
        }
        mLogger_.debug("start preview : end");
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void stopPreview() {
        mLogger_.debug("stopPreview : start camera = %s , preview = %b ", camera, previewing);
        if (camera != null && previewing) {
            // The repeating callback is removed before stopping so that no late frame reaches
            // previewCallback.
            if (!useOneShotPreviewCallback) {
                camera.setPreviewCallback(null);
            }
            camera.stopPreview();
            // Both handlers are dropped, so pending frame or autofocus results are not forwarded
            // after the stop.
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
        mLogger_.debug("stopPreview : end");
    }

    /**
     * A single preview frame will be returned to the handler supplied. The data will arrive as byte[]
     * in the message.obj field, with width and height encoded as message.arg1 and message.arg2,
     * respectively.
     *
     * @param handler The handler to send the message to.
     * @param message The what field of the message to be sent.
     */
    public void requestPreviewFrame(Handler handler, int message) {

        Camera theCamera = camera;
        // Requests are ignored with no reply unless the camera is open and previewing, so a caller
        // waiting for the message gets nothing in that case.
        if (theCamera != null && previewing) {
            // Only one handler is held, so a second request before a frame arrives replaces the
            // first, and only the latest handler receives the frame.
            previewHandler = handler;
            previewMessage = message;
            if (useOneShotPreviewCallback) {
                theCamera.setOneShotPreviewCallback(previewCallback);
            } else {
                theCamera.setPreviewCallback(previewCallback);
            }
        }
    }

    /**
     * Asks the camera hardware to perform an autofocus.
     *
     * @param handler The Handler to notify when the autofocus completes.
     * @param message The message to deliver.
     */
    public void requestAutoFocus(Handler handler, int message) {

        Camera theCamera = camera;
        // Camera.autoFocus needs a running preview, so the request is dropped when previewing is
        // false.
        if (theCamera != null && previewing) {

            {
                // As with frames, a newer request replaces the handler of an earlier one that has
                // not yet completed.
                autoFocusHandler = handler;
                autoFocusMessage = message;
                theCamera.autoFocus(autoFocusCallback);
            }
        }
    }

    /**
     * Calculates the framing rect which the UI should draw to show the user where to place the
     * barcode.
     *
     * @return The rectangle to draw on screen.
     */
    public Rect getFramingRect(boolean useScreenOffset) {
        // Returns null when no camera is open; cameraResolution and screenResolution are then read
        // directly, so openDriver must have completed setCameraParameters.
        if (camera == null) {
            mLogger_.error("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
            return null;
        }
        int width;
        int height;
        mLogger_.trace("CameraManager : getFrameRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ", screenResolution.x, screenResolution.y, cameraResolution.x, cameraResolution.y);
        // Mirror test uses the whole preview; otherwise each side is three quarters of the
        // preview. Both cases keep the 240 minimum.
        if (enableMirrorTest) {
            width = cameraResolution.x;
            if (width < MIN_FRAME_WIDTH) {
                width = MIN_FRAME_WIDTH;
            }
            height = cameraResolution.y;
            if (height < MIN_FRAME_HEIGHT) {
                height = MIN_FRAME_HEIGHT;
            }
        } else {
            width = cameraResolution.x * 3 / 4;
            if (width < MIN_FRAME_WIDTH) {
                width = MIN_FRAME_WIDTH;
            }
            height = cameraResolution.y * 3 / 4;
            if (height < MIN_FRAME_HEIGHT) {
                height = MIN_FRAME_HEIGHT;
            }
        }
        // The offsets centre the rect in preview coordinates; for example, a 1280x720 preview
        // gives 960x540 at (160,90), which is Rect(160, 90, 1120, 630).
        int leftOffset = (cameraResolution.x - width) / 2;
        int topOffset = (cameraResolution.y - height) / 2;
        // Screen mode divides each side by the camera-to-screen ratio and re-centres on the
        // screen; with that 1280x720 preview and a 2560x1440 screen, both ratios are 0.5, giving
        // 1920x1080 at (320,180).
        if (useScreenOffset) {
            double screenCameraWidthRatio = (double) cameraResolution.x / (double) screenResolution.x;
            double screenCameraHeightRatio = (double) cameraResolution.y / (double) screenResolution.y;
            width = (int) rounddouble(width / screenCameraWidthRatio, 2);
            height = (int) rounddouble(height / screenCameraHeightRatio, 2);
            leftOffset = (screenResolution.x - width) / 2;
            topOffset = (screenResolution.y - height) / 2;
        }

        Rect rect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);

        mLogger_.trace("CameraManager : getFrameRect() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());

        return rect;
    }

    public Rect getInverseFramingRect() {
        if (camera == null) {
            mLogger_.error("CameraManager : getInverseFramingRect() : calculating frameRect error : camera = null");
            return null;
        }
        // Builds the rect for a frame rotated by 90 degrees: its width comes from the preview
        // height and its height from the preview width, and it is centred in a frame
        // cameraResolution.y wide by cameraResolution.x high; no 240 minimum applies.
        int newHeight = cameraResolution.y * 3 / 4;
        int newWidth = cameraResolution.x * 3 / 4;
        if (enableMirrorTest) {
            newHeight = cameraResolution.y;
            newWidth = cameraResolution.x;
        }
        mLogger_.trace("CameraManager : getInverseFramingRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ", screenResolution.x, screenResolution.y, cameraResolution.x, cameraResolution.y);


        // For a 1280x720 preview the rect is 540 wide and 960 high at (90,160), which is Rect(90,
        // 160, 630, 1120); in mirror test it is Rect(0, 0, 720, 1280).
        int leftOffset = (cameraResolution.y - newHeight) / 2;
        int topOffset = (cameraResolution.x - newWidth) / 2;
        Rect rect = new Rect(leftOffset, topOffset, leftOffset + newHeight, topOffset + newWidth);

        mLogger_.trace("CameraManager : getInverseFramingRect() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());

        return rect;
    }

    public Rect getFramingRect() {
        // Uses preview coordinates, which buildLuminanceSource and convertResultPoints rely on.
        return getFramingRect(false);
    }

    /**
     * Unlike getFramingRect, this ignores mirror test and stores its result in framingRect; with
     * adjust it re-centres on the screen without scaling the size.
     */
    public Rect updateFramingRect(final boolean adjust) {
        if (camera == null) {
            mLogger_.debug("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
            return null;
        }
        int width = cameraResolution.x * 3 / 4;
        if (width < MIN_FRAME_WIDTH) {
            width = MIN_FRAME_WIDTH;
        }

        int height = cameraResolution.y * 3 / 4;
        if (height < MIN_FRAME_HEIGHT) {
            height = MIN_FRAME_HEIGHT;
        }

        int leftOffset = (cameraResolution.x - width) / 2;
        int topOffset = (cameraResolution.y - height) / 2;
        // For example, a 1280x720 preview and a 1920x1080 screen give a 960x540 rect at (480,270).
        if (adjust) {
            leftOffset = (screenResolution.x - width) / 2;
            topOffset = (screenResolution.y - height) / 2;
        }
        framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);

        return framingRect;
    }

    public Point[] convertResultPoints(ResultPoint[] resultPoints) {
        // This must be the same preview-coordinate crop the decoder worked on, because result
        // points are relative to that crop; it is null when no camera is open, and frame.left then
        // fails.
        Rect frame = getFramingRect();
        int count = resultPoints.length;
        Point[] points = new Point[count];
        for (int x = 0; x < count; x++) {
            points[x] = new Point();
            // Adding 0.5 before truncating rounds non-negative points to the nearest pixel; for
            // example, (10.4, 20.6) with a frame at (160,90) maps to (170,111).
            points[x].x = frame.left + (int) (resultPoints[x].getX() + 0.5f);
            points[x].y = frame.top + (int) (resultPoints[x].getY() + 0.5f);
        }
        return points;
    }

    public LuminanceSource buildLuminanceSource(byte[] data, int width, int height, boolean rotateCamera, int cameraRotation) {

        // The inverse rect is used for a rotated frame, and width and height must then describe
        // the rotated frame, because ZXing rejects a crop that does not fit the given dimensions.
        Rect captureFrame = getFramingRect();
        if (rotateCamera) {
            captureFrame = getInverseFramingRect();
        }
        // NV21 and NV16 both start with a full-size Y plane, so the planar source reads luminance
        // from the first width*height bytes; false means no horizontal flip.
        if (previewFormat == ImageFormat.NV16 || previewFormat == ImageFormat.NV21) {
            return new PlanarYUVLuminanceSource(data, width, height, captureFrame.left, captureFrame.top, captureFrame.width(), captureFrame.height(), false);
        } else if (previewFormatString.equals("yuv422i-yuyv")) {
            return new InterleavedYUV422LuminanceSource(data, width, height, captureFrame.left, captureFrame.top, captureFrame.width(), captureFrame.height());
        }

        return null;
    }

    /**
     * Needs a non-null camera. parameters is edited and only takes effect at the setParameters
     * call at the end, while the display orientation is applied to the camera directly.
     */
    private void setCameraParameters() {
        Camera.Parameters parameters = camera.getParameters();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int degrees = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        mLogger_.debug("CameraManaer : setCameraParameters() : display rotation = %d  degrees=%d", display.getRotation(), degrees);

        android.hardware.Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(getCameraId(), info);
        mLogger_.debug("CameraManaer : setCameraParameters() : camera.facing = %d camera.orientation= %d", info.facing, info.orientation);
        int result = 0;

        // Front camera example: sensor orientation 270 at ROTATION_0 gives 270 here, and the next
        // step turns it into (360-270)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            mLogger_.debug("CameraManaer : setCameraParameters() : FRONT_FACING camera : adjusted orietation = %d", result);
            result = (360 - result) % 360;  // compensate the mirror
            mLogger_.debug("CameraManaer : setCameraParameters() : FRONT_FACING camera : mirror adjusted orietation = %d", result);

        } else { // back-facing
            // Back camera example: orientation 90 gives 90 at ROTATION_0 and 0 at ROTATION_90;
            // adding 360 keeps the value non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
            mLogger_.debug("CameraManaer : setCameraParameters() : BACK_FACING camera : adjusted orietation = %d", result);

        }
        mLogger_.debug("CameraManaer : setCameraParameters() : setting display orietation = %d", result);
        camera.setDisplayOrientation(result);

        // Reached when openDriver found no picture size; the fallback matches the supported
        // preview sizes to screenResolution, which may be portrait.
        if (mPreviewSize == null) {
            if (camera.getParameters().getSupportedPreviewSizes() != null) {
                getScreenResolution();

                mPreviewSize = getOptimalPreviewSize(camera.getParameters().getSupportedPreviewSizes(), screenResolution.x, screenResolution.y);
            }
        }

        if (mPreviewSize != null) {
            if (mPreviewSize.width > 0 && mPreviewSize.height > 0) {
                // A size the driver rejects is logged and skipped, so opening carries on with the
                // camera's current size.
                try {
                    mLogger_.debug("CameraManaer : setCameraParameters() : parameters : setting preview size (%dx%d)...", mPreviewSize.width, mPreviewSize.height);
                    parameters.setPictureSize(mPreviewSize.width, mPreviewSize.height);
                    mLogger_.debug("CameraManaer : setCameraParameters() : parameters : setting preview size (%dx%d)...done", mPreviewSize.width, mPreviewSize.height);
                } catch (Exception e) {
                    mLogger_.error("CameraManaer : setCameraParameters() : parameters : setting preview size (%dx%d)...exception %s", mPreviewSize.width, mPreviewSize.height, e);
                }
            }
        }

        // The camera's actual preview size is read, so from here on previewSize and
        // cameraResolution describe the real preview frames that reach previewCallback.
        Camera.Size previewSize = parameters.getPreviewSize();
        Camera.Size pictureSize = parameters.getPictureSize();

        previewFormat = parameters.getPreviewFormat();
        previewFormatString = parameters.get("preview-format");
        mLogger_.debug("CameraManaer : setCameraParameters() : parameters :  pictureSize=(%dx%d)  previewSize=(%dx%d) previewFormat=%s", pictureSize.width, pictureSize.height, previewSize.width, previewSize.height, previewFormatString);

        // A new Point is created each time, so a Point handed out earlier by getCameraResolution
        // keeps the old values.
        cameraResolution = new Point();
        cameraResolution.x = previewSize.width;
        cameraResolution.y = previewSize.height;

        // When the device reports usable flash modes, flash is switched off for scanning, and the
        // "flash-value" key is also set as a raw parameter.
        if (hasFlash(camera)) {
            parameters.set("flash-value", 2);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        mLogger_.debug("Display rotation : %d", display.getRotation());
        // Commits the edited parameters in one call; the Camera API throws a RuntimeException here
        // if the driver rejects them.
        camera.setParameters(parameters);
    }


    /**
     * Prefers sizes whose width-to-height ratio is within 0.1 of w/h, and among those the one
     * whose height is closest to h; on a tie the earlier entry is kept. A null list returns null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        mLogger_.debug("CameraManager : getOptimalPreviewSize() : preferred=(%dx%d) : list=%s", w, h, sizes);
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        mLogger_.debug("CameraManager : getOptimalPreviewSize() : aspect.ration=%f minDiff=%f targetheight=h",targetRatio,minDiff,targetHeight);
        // For example, with w=1920 and h=1080 (ratio 1.78) over 640x480, 1280x720 and 1920x1080,
        // 640x480 (1.33) is skipped and 1920x1080 wins with a height difference of 0.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            mLogger_.debug("CameraManager : getOptimalPreviewSize() : size=%s",size);
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        mLogger_.debug("CameraManager : getOptimalPreviewSize() : optimal.size=%s",optimalSize);

        // Cannot find one that matches the aspect ratio.
        // Ignore the requirement.
        if (optimalSize == null) {
            // A portrait 1080x2340 target against landscape sizes ends up here, and the size whose
            // height is closest to 2340 wins whatever its shape.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Uses the same selection rule as getOptimalPreviewSize, without logging.
     */
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find one that matches the aspect ratio.
        // Ignore the requirement.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Reports flash only when a current flash mode exists and the supported list holds something
     * besides a lone "off"; for example, [off, torch] counts and [off] does not.
     */
    public boolean hasFlash(Camera camera) {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();

        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }

        return true;
    }


    /**
     * Caches the first result; because openDriver replaces the cache with the real size, later
     * calls return that size instead.
     */
    private Point getScreenResolution() {
        if (screenResolution == null) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            screenResolution = new Point(display.getWidth(), display.getHeight());
        }
        return screenResolution;
    }

    /**
     * Returns null when the device has no camera or when an explicit id is at or above the camera
     * count.
     */
    private Camera open(int cameraId) {

        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            mLogger_.debug("No cameras!");
            return null;
        }

        // Any negative id selects a camera automatically; ids from getCameraId are negative only
        // if setCameraId was given a negative value other than -1.
        boolean explicitRequest = cameraId >= 0;

        if (!explicitRequest) {
            // Select a camera if no explicit camera requested
            int index = 0;
            // Stops at the first back-facing camera; if there is none, index ends equal to
            // numCameras and the else branch below opens camera 0.
            while (index < numCameras) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                index++;
            }

            cameraId = index;
        }

        Camera camera = null;
        if (cameraId < numCameras) {
            mLogger_.debug("Opening camera %d", cameraId);
            camera = Camera.open(cameraId);
        } else {
            if (explicitRequest) {
                mLogger_.debug("Requested camera does not exist");
                camera = null;
            } else {
                mLogger_.debug("No camera facing back returning camera 0");
                camera = Camera.open(0);
            }
        }

        return camera;
    }


    /**
     * Holds two sizes as built by the generateValid methods; toString returns null unless both are
     * set.
     */
    private class SizePair {
        private Camera.Size preview = null;
        private Camera.Size picture = null;

        public SizePair(Camera.Size previewSize, Camera.Size pictureSize) {
            this.preview = previewSize;
            this.picture = pictureSize;
        }

        public Camera.Size previewSize() {
            return preview;
        }

        public Camera.Size pictureSize() {
            return picture;
        }

        @Override
        public String toString() {
            if (this.preview != null && this.picture != null) {
                return "preview=[" + preview.width + "x" + preview.height + "] picture=[" + picture.width + "x" + picture.height + "]";
            }
            return null;
        }
    }


    // Rounds to a whole number; the place count is not applied.
    private double rounddouble(double Rval, int Rpl) {
        // p is 1, so the scaling leaves the value unchanged; for example, 959.6 becomes 960.0 and
        // 959.4 becomes 959.0.
        double p = Math.pow(10, 0);
        Rval = Rval * p;
        double tmp = Math.round(Rval);
        return (double) tmp / p;
    }

    /**
     * Scores pairs with the same matching and distortion rule as generateValidPreviewSize, and
     * also logs every pair it tests.
     */
    private SizePair generateValidPictureSize(Camera camera, int desiredWidth, int desiredHeight) {
        mLogger_.debug("CameraManager : generateValidPictureSize() : begin : desiredWidth=%d desiredHeight=%d", desiredWidth, desiredHeight);
        Camera.Parameters params = camera.getParameters();

        double desiredAspectRatio = (double) desiredWidth / desiredHeight;
        mLogger_.debug("CameraManager : generateValidPictureSize() : screenAspectRatio=" + desiredAspectRatio);
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

        // Starts at the 0.15 cap, so only a pair that distorts less than that can be returned;
        // otherwise the result is null.
        double currentMinDistoration = MAX_ASPECT_DISTORTION;


        SizePair bestPair = null;
        float previewAspecRatio;
        float pictureAspectRatio;


        for (Camera.Size previewSize : previewSizes) {
            previewAspecRatio = (float) previewSize.width / (float) previewSize.height;
            for (Camera.Size size : pictureSizes) {
                pictureAspectRatio = (float) size.width / (float) size.height;
                float aspRation = Math.abs(previewAspecRatio - pictureAspectRatio);
                mLogger_.debug("CameraManager : generateValidPictureSize() : test pair : %s aspRation=%f", new SizePair(size, previewSize), aspRation);
                if (aspRation < ASPECT_RATIO_TOLERANCE) {
                    SizePair valid = new SizePair(size, previewSize);
                    // A valid size is found check the distoration
                    // Camera are usually landscape, define a valid size to be portrait if it has W < H
                    boolean corePortrait = previewSize.width < previewSize.height;
                    int screenPortionWidth = corePortrait ? previewSize.height : previewSize.width;
                    int screenPortionHeight = corePortrait ? previewSize.width : previewSize.height;

                    // Calculate the aspectRation based on the screen
                    double aspectRatio = (double) screenPortionWidth / (double) screenPortionHeight;
                    double distortion = Math.abs(aspectRatio - desiredAspectRatio);
                    mLogger_.debug("CameraManager : generateValidPictureSize() : candidate pair : %s : aspectRation=%s distortion=%f", valid.toString(), aspectRatio, distortion);

                    if (distortion < currentMinDistoration) {
                        mLogger_.debug("CameraManager : generateValidPictureSize() : bestPair=" + valid + " currentMinDistoration=" + distortion);
                        bestPair = valid;
                        currentMinDistoration = distortion;
                    }
                    // we had already matched the picture size, not need to continue
                    break;
                }
            }
        }

        mLogger_.debug("CameraManager : generateValidPictureSize() : end : bestPair=" + bestPair);
        return bestPair;
    }


    /**
     * For each preview size, the first picture size whose ratio is within 0.01 forms a pair; the
     * preview's landscape ratio is compared with the desired ratio, and the pair with the smallest
     * difference wins.
     */
    private SizePair generateValidPreviewSize(Camera camera, int desiredWidth, int desiredHeight) {
        mLogger_.debug("CameraManager : generateValidPreviewSize() : begin : desiredWidth=%d desiredHeight=%d", desiredWidth, desiredHeight);
        Camera.Parameters params = camera.getParameters();

        double desiredAspectRatio = (double) desiredWidth / desiredHeight;
        mLogger_.debug("CameraManager : generateValidPreviewSize() : screenAspectRatio=" + desiredAspectRatio);
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

        double currentMinDistoration = MAX_ASPECT_DISTORTION;


        SizePair bestPair = null;
        float previewAspecRatio;
        float pictureAspectRatio;


        // For example, with a desired 1920x1080 (1.78), a 1280x720 preview paired with a 1920x1080
        // picture scores about 0, while a 640x480 preview scores 0.44 and is rejected.
        for (Camera.Size previewSize : previewSizes) {
            previewAspecRatio = (float) previewSize.width / (float) previewSize.height;
            for (Camera.Size size : pictureSizes) {
                pictureAspectRatio = (float) size.width / (float) size.height;
                float aspRation = Math.abs(previewAspecRatio - pictureAspectRatio);
                if (aspRation < ASPECT_RATIO_TOLERANCE) {
                    SizePair valid = new SizePair(previewSize, size);
                    // A valid size is found check the distoration
                    // Camera are usually landscape, define a valid size to be portrait if it has W < H
                    boolean corePortrait = previewSize.width < previewSize.height;
                    // The swap makes a portrait 720x1280 preview score with the same 1.78 ratio as
                    // 1280x720.
                    int screenPortionWidth = corePortrait ? previewSize.height : previewSize.width;
                    int screenPortionHeight = corePortrait ? previewSize.width : previewSize.height;

                    // Calculate the aspectRation based on the screen
                    double aspectRatio = (double) screenPortionWidth / (double) screenPortionHeight;
                    double distortion = Math.abs(aspectRatio - desiredAspectRatio);
                    mLogger_.debug("CameraManager : generateValidPreviewSize() : candidate pair : %s : aspectRation=%s distortion=%f", valid.toString(), aspectRatio, distortion);

                    if (distortion < currentMinDistoration) {
                        mLogger_.debug("CameraManager : generateValidPreviewSize() : bestPair=" + valid + " currentMinDistoration=" + distortion);
                        bestPair = valid;
                        currentMinDistoration = distortion;
                    }
                    // we had already matched the picture size, not need to continue
                    break;
                }
            }
        }

        mLogger_.debug("CameraManager : generateValidPreviewSize() : end : bestPair=" + bestPair);
        return bestPair;
    }

    /**
     * Preview and picture ratios must agree this closely to be paired in the generateValid
     * methods.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;
    private static final double MAX_ASPECT_DISTORTION = 0.15;

    /**
     * Reads the display through Application.getContext() rather than this instance's context;
     * getRealSize overwrites the initial getWidth and getHeight values with the full display size.
     */
    private static Point getRealScreenSize() {

        Display display = ((WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point(display.getWidth(), display.getHeight());
        display.getRealSize(size);
        return size;
    }

    /**
     * Reads supported sizes from the given camera and logs to the given logger; an empty size list
     * leaves the result at (0,0).
     */
    public static Point calcPictureSizeAtLeast(Camera mCamera, Point resolution, Logger mLogger_) {
        mLogger_.debug("CameraUtils : calcPictureSize() start");
        Point retVal = new Point();
        // group the supported picture heights by width
        HashMap<Integer, List<Integer>> mapWidthHeight = new HashMap<Integer, List<Integer>>();
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();

        // Each size is appended to the list for its width, so duplicate heights remain; for
        // example, 1920x1080, 1920x1440 and 1280x720 give {1920:[1080,1440], 1280:[720]}.
        for (Camera.Size size : sizes) {
            try {
                List<Integer> listOfHeight = null;
                if (mapWidthHeight.isEmpty() || !mapWidthHeight.containsKey(size.width)) {
                    listOfHeight = new ArrayList<Integer>();
                    listOfHeight.add(size.height);
                    mapWidthHeight.put(size.width, listOfHeight);
                } else {
                    listOfHeight = mapWidthHeight.get(size.width);
                    listOfHeight.add(size.height);
                    mapWidthHeight.put(size.width, listOfHeight);
                }
            } catch (Exception e) {
                mLogger_.error(e);
            }
        }

        // sort the widths
        ArrayList<Integer> arrayListOfWidth = new ArrayList<Integer>(mapWidthHeight.keySet());
        Collections.sort(arrayListOfWidth);
        mLogger_.debug("ArrayList of width after sorting %s ", arrayListOfWidth);

        // take the smallest width not below resolution.x and the largest of its heights not below resolution.y
        mLogger_.debug("resolution.x = %d", resolution.x);
        mLogger_.debug("resolution.y = %d", resolution.y);
        // For a resolution of 1600x900, those widths sort to [1280, 1920]; 1280 is skipped, both
        // of 1920's sorted heights pass, and the last one set wins, giving 1920x1440.
        for (Integer width : arrayListOfWidth) {
            if ((width < resolution.x)) {
                continue;
            }
            List<Integer> arrayListOfHeight = mapWidthHeight.get(width);
            Collections.sort(arrayListOfHeight);
            mLogger_.debug("listofheight : %s", arrayListOfHeight);
            for (Integer height : arrayListOfHeight) {
                if (height < resolution.y) {
                    continue;
                } else {
                    retVal.set(width, height);
                }
            }
            // Only the first wide-enough width is tried: if none of its heights reaches
            // resolution.y, the loop still stops here and (0,0) is returned, which openDriver
            // treats as no result.
            break;
        }
        mLogger_.debug("CameraUtils : calcPictureSize() : retvalue : %s", retVal);
        return retVal;
    }
}
