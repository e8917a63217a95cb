/*
 * Runs the scan as a state machine on the main looper, paired with a decode thread that has its
 * own looper. The camera sends preview frames to the decode thread as MSG_DECODE. That thread
 * replies to this handler with MSG_DECODE_SUCCEEDED or MSG_DECODE_FAILED, and a failure asks for
 * the next frame, so only one frame is in flight at a time. Auto focus re-arms itself through
 * MSG_AUTO_FOCUS while the state is PREVIEW. quitSynchronously moves to DONE, stops the camera and
 * ends the decode thread, so results that arrive later are dropped.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a scan for the CaptureActivity on the main thread: starts the preview, keeps auto focus
 * going, hands preview frames to its decode thread and reports the decoded barcode back to the
 * activity.
 */
final class CaptureActivityHandler extends Handler {

    /**
     * MSG_DECODE and MSG_QUIT go to the decode thread's handler; MSG_AUTO_FOCUS,
     * MSG_DECODE_SUCCEEDED and MSG_DECODE_FAILED come back to this one.
     */
    static final int MSG_AUTO_FOCUS       = 1;
    static final int MSG_DECODE           = 2;
    static final int MSG_DECODE_SUCCEEDED = 3;
    static final int MSG_DECODE_FAILED    = 4;
    static final int MSG_QUIT             = 5;

    /**
     * PREVIEW means frames are being requested and decoded, SUCCESS means a result was taken and
     * scanning is paused, and DONE means the handler has quit; only PREVIEW acts on focus and
     * decode replies.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureActivity activity;
    private final CameraManager   cameraManager;
    private final DecodeThread    decodeThread;
    private State                 state;

    CaptureActivityHandler(CaptureActivity activity, String decodeMode, boolean noPrevResult, CameraManager cameraManager) {
        // The main looper makes handleMessage, and so every activity callback below, run on the UI
        // thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread();
        // The decode thread's handler exists only once its run() has prepared a looper; getHandler
        // blocks until then.
        decodeThread.start();
        // Starting at SUCCESS lets the guard in restartPreviewAndDecode admit the first call.
        state = State.SUCCESS;
        cameraManager.startPreview();
        // A scan that already has its result keeps showing the preview but does not decode again.
        if (noPrevResult) {
            restartPreviewAndDecode();
        }
    }

    private void restartPreviewAndDecode() {
        // The guard keeps a second request chain from starting while one is already running in
        // PREVIEW.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), MSG_DECODE);
            cameraManager.requestAutoFocus(this, MSG_AUTO_FOCUS);
            activity.drawViewfinder();
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case MSG_AUTO_FOCUS:
            // Focus again and again while the scan runs.
            if (state == State.PREVIEW) {
                cameraManager.requestAutoFocus(this, MSG_AUTO_FOCUS);
            }
            break;
        case MSG_DECODE_SUCCEEDED:
            // Replies that arrive after a success or after quitting are dropped.
            if (state != State.PREVIEW) {
                break;
            }
            // The state leaves PREVIEW before the activity is called, so frames still in flight
            // are ignored; nothing in this class goes back to PREVIEW afterwards.
            state = State.SUCCESS;
            if (cameraManager.isCapturePictureEnabled()) {
                // The picture-capture path gets only the result, with no bitmap.
                activity.handleMirrorTestBarcodeSuccessResult((Result) message.obj);
            } else {
                activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable("barcode_bitmap"));
            }
            break;
        case MSG_DECODE_FAILED:
            // Nothing found in that frame: ask for the next one.
            if (state == State.PREVIEW) {
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), MSG_DECODE);
            }
            break;
        }
    }

    public void quitSynchronously() {
        // DONE is set first, so any reply handled from here on is ignored by handleMessage.
        state = State.DONE;
        cameraManager.stopPreview();
        Message.obtain(decodeThread.getHandler(), MSG_QUIT).sendToTarget();
        try {
            // Waits at most 500 ms; a frame still being decoded can post its reply after this, and
            // the DONE state then drops it.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Clears replies that were queued before the decode thread stopped.
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }

    /**
     * Decodes the frames it is sent with a MultiFormatReader limited to the activity's preferred
     * formats (all formats when it has none).
     */
    private final class DecodeThread extends Thread {

        /**
         * Opened once, in run(), after the handler is assigned; getHandler waits on it.
         */
        private final CountDownLatch    ready  = new CountDownLatch(1);
        private final MultiFormatReader reader = new MultiFormatReader();
        private Handler                 handler;

        DecodeThread() {
            super("barcode-decode");
            Vector<BarcodeFormat> formats = activity.getPreferredBarcodeFormats();
            // With no preferred formats the reader keeps its default hints.
            if (formats != null) {
                Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
                hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
                reader.setHints(hints);
            }
        }

        Handler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                // If interrupted, the flag is restored and the handler may still be null.
                Thread.currentThread().interrupt();
            }
            return handler;
        }

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == MSG_DECODE) {
                        decode((byte[]) message.obj, message.arg1, message.arg2);
                    } else if (message.what == MSG_QUIT) {
                        // Ending the loop lets run() return, which is what the join in
                        // quitSynchronously waits for.
                        Looper.myLooper().quit();
                    }
                }
            };
            ready.countDown();
            Looper.loop();
        }

        private void decode(byte[] data, int width, int height) {
            Result result = null;
            LuminanceSource source = null;
            try {
                // Preview frames come in the camera's landscape; in portrait the luminance is
                // turned a quarter clockwise so the frame matches the screen.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Only the first width*height bytes, the luminance plane, are copied. Pixel
                    // (x, y) moves to row x, column height-1-y of an image that is height wide.
                    // With a 640x480 frame, data[0] at the top left lands at rotated[479], the end
                    // of the first row, as a clockwise turn places it.
                    byte[] rotated = new byte[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            rotated[x * height + height - 1 - y] = data[y * width + x];
                        }
                    }
                    // Width and height are swapped because the rotated image is height wide and
                    // width tall.
                    source = cameraManager.buildLuminanceSource(rotated, height, width, true, 90);
                } else {
                    source = cameraManager.buildLuminanceSource(data, width, height, false, 0);
                }
                // A null source leaves result null, so the frame counts as a failure.
                if (source != null) {
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                }
            } catch (ReaderException re) {
                // no barcode in this frame
            } catch (RuntimeException e) {
                // Other runtime errors are logged and treated as no result, so the scan goes on
                // with the next frame.
                activity.getLogger().error(e);
            } finally {
                // Clears the reader's state between frames, whether or not decoding succeeded.
                reader.reset();
            }
            Handler target = CaptureActivityHandler.this;
            if (result != null) {
                Message message = Message.obtain(target, MSG_DECODE_SUCCEEDED, result);
                // The source is non-null here, because a result needs one; handleMessage reads the
                // bitmap back under the same key.
                message.getData().putParcelable("barcode_bitmap", toBitmap(source));
                message.sendToTarget();
            } else {
                Message.obtain(target, MSG_DECODE_FAILED).sendToTarget();
            }
        }

        /** The decoded crop as a mutable greyscale bitmap the activity draws the result points on. */
        private Bitmap toBitmap(LuminanceSource source) {
            int width = source.getWidth();
            int height = source.getHeight();
            byte[] luminance = source.getMatrix();
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                // The unsigned luminance, times 0x010101, fills R, G and B with the same value
                // under opaque alpha; 0x80 becomes 0xFF808080.
                pixels[i] = 0xFF000000 | ((luminance[i] & 0xFF) * 0x010101);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }
}
