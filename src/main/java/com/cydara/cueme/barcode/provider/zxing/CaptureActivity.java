/*
 * Runs a camera barcode-scanning screen. onCreate reads a config map (provider, optional UI class,
 * delegate, camera source id and a JSON camera config), builds a transparent preview SurfaceView
 * and a barcode UI, and defers camera start until the surface exists. surfaceCreated or
 * intializeView then calls initCamera, which takes a camera lock from CameraProvider, opens the
 * driver and creates a CaptureActivityHandler; decodes come back through handleDecode, which
 * beeps, vibrates and raises the result on the provider. In mirror-test mode, success instead runs
 * autofocus, then takePicture; onPictureTaken rotates, crops, scales and JPEG-encodes the picture,
 * raises it with the text and finishes. cleanupResources releases the handler, lock and driver.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.ICameraCallback;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. Once a barcode is found it raises the result, optionally capturing
 * a picture first.
 */
public final class CaptureActivity extends CuemeActivity implements ICameraCallback, SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback {

    /**
     * Taken from the config map under "provider"; it supplies the logger, and every raiseResult in
     * this class goes through it, so a failed lookup in onCreate leaves those calls with a null
     * provider.
     */
    private ZXingScannerProvider      mScannerProvider_       = null;
    /**
     * Optional UI class from "ScannerUIClass"; onCreate instantiates it reflectively and falls
     * back to ZXingBarcodeUI when it is absent or cannot be created.
     */
    private Class<?>                  mScannerUIClass_        = null;
    private IBarcodeUI                mBarcodeUI_             = null;
    private IBarcodeUIDelegate        mBarcodeUIDelegate_     = null;

    private IApplicationContext       mAppContext_;

    /**
     * Only NONE is ever assigned in this class (in intializeView), so handleDecode takes its
     * internal branch.
     */
    private enum Source {
        NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
    };

    /**
     * Vibration length in milliseconds, used on every handleDecode call while vibrate is true.
     */
    private static final long                 VIBRATE_DURATION   = 200L;

    /**
     * Created lazily by initCamera after the driver opens, and set back to null by
     * cleanupResources after quitSynchronously, so a later initCamera builds a fresh one.
     */
    private CaptureActivityHandler            handler;
    /**
     * Most recent decode. initCamera passes whether it is null to the handler, and onPictureTaken
     * reads its text for the final result, so it must be set before a picture is taken.
     */
    private Result                            lastResult;
    /**
     * True from surfaceCreated until surfaceDestroyed; intializeView uses it to open the camera
     * directly on resume, because surfaceCreated does not fire again for a surface that still
     * exists.
     */
    private boolean                           hasSurface;
    private Source                            source;
    private String                            decodeMode;
    private ViewfinderView                    viewfinderView;
    private SurfaceView                       surfaceView;
    private MediaPlayer                       mediaPlayer;
    private boolean                           playBeep;
    private boolean                           vibrate;
    private final MediaPlayer.OnCompletionListener beepListener       = new BeepListener();

    private CameraProvider                    mCameraProvider_   = null;
    /**
     * Token from CameraProvider.acquireLock. Non-null means this activity holds the camera;
     * releaseCameraLock resets it to null even when the release call fails.
     */
    private Object                            mCameraLock_       = null;
    private CameraManager                     mCameraManager_    = null;
    private JSONObject                        mCameraConfig_     = null;

    /**
     * Last size reported by surfaceChanged; onPictureTaken passes it to getRotateAngle to tell a
     * landscape surface from a portrait one for the front camera.
     */
    private int                               mSurfaceHolderWidth_ = 0;
    private int                               mSurfaceHolderHeight = 0;
    
    /**
     * Output picture size from config "pictureSize"; -1 means unset, and onPictureTaken scales
     * only when both values are positive.
     */
    private int                               mPreferredWidth_    = -1;
    private int                               mPreferredHeight_   = -1;
    /**
     * View-finder size from config "viewFinderSize"; when both values are positive, onPictureTaken
     * crops the picture to mViewFinderFrameRect_ before any scaling.
     */
    private int                               mViewFinderWidth_   = -1;
    private int                               mViewFinderHeight_  = -1;
    private boolean                           mCropToSize_        = false;

    private JSONArray                         mSupportedFormats_  = null;
    private JSONObject                        mPostValidationHints_ = null;    
    /**
     * Screen-pixel frame of the view finder. The UI sets it through setViewFinderFrameRect, or it
     * is read from ZXingBarcodeUI on mirror-test success; getCropFrame maps it into picture
     * pixels.
     */
    private Rect                              mViewFinderFrameRect_ = null;
    /**
     * Guards onAutoFocus so only one takePicture is issued. It stays true, because onPictureTaken
     * always finishes the activity.
     */
    private boolean                           mTakingPicture_     = false;
    
    public Handler getHandler() {
        return handler;
    }


    public boolean hasSurface() {
        return hasSurface;
    }


    /**
     * Lets the UI publish the on-screen view-finder rectangle used later when cropping the
     * captured picture.
     */
    public void setViewFinderFrameRect(Rect rect) {
        mViewFinderFrameRect_ = rect;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(HashMap<String, Object> config_) {
        // Keeps the display on for as long as the scanner window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lookups and casts from the config map. Any exception is only logged, and onCreate
        // continues with whichever fields were set before the failure.
        try {
        	mScannerProvider_  = (ZXingScannerProvider) config_.get("provider");
        	mLogger_ = mScannerProvider_.getLogger("com.cydara.mmi.barcode.platform");
        	mLogger_.debug("start: oncreate-BarcodeScanner");

            mScannerProvider_.registerBarcodeScannerActivity(this);

            mScannerUIClass_        = (Class<?>) config_.get("ScannerUIClass"); 
            mAppContext_            = (IApplicationContext) config_.get("mAppContext");
            mBarcodeUIDelegate_     = (IBarcodeUIDelegate)config_.get("delegate");
            
            // get the camera source id
            String sourceId_        = (String)config_.get("sourceId");

            // A missing camera config becomes an empty JSONObject, so every opt lookup below
            // returns its default instead of failing on null.
            mCameraConfig_          = (JSONObject)config_.get("config");
            if(mCameraConfig_ == null) {
            	mCameraConfig_ = new JSONObject();
            }
            
            // get the camera provider
            mCameraProvider_        = new CameraProvider(this, mAppContext_, sourceId_, mLogger_);        
            
        } catch (Exception e) {
            mLogger_.error(e);
        }

        boolean mirrorTest = false;
        mLogger_.debug("Scanner : Initializing the Camera Manager.");
        mCameraManager_ = new CameraManager(getApplication(), mLogger_);
        // The camera id defaults to 0, and mirror-test mode overrides it to 1; for example
        // {"cameraId":0,"mirrorTest":true} opens camera 1.
        int cameraId = mCameraConfig_.optInt("cameraId", 0);
        mirrorTest = mCameraConfig_.optBoolean("mirrorTest",  false);
        if(mirrorTest) {
            cameraId = 1;
        }
        mCameraManager_.setCameraId(cameraId);

        // captureImage defaults to false and is only forwarded to the camera manager; its effect
        // lies in CameraManager.
        boolean captureImage = mCameraConfig_.optBoolean("captureImage", false);
        JSONObject pictureSizeOB = mCameraConfig_.optJSONObject("pictureSize");
        Size preferredPictureSize  = null;
        if(pictureSizeOB != null) {
            mPreferredWidth_  = pictureSizeOB.optInt("width", -1);
            mPreferredHeight_ = pictureSizeOB.optInt("height", -1);
            // Only a positive width and height together become a Size. For example {"width":640}
            // alone passes null to setPreferredPictureSize, yet mPreferredWidth_ keeps 640.
            if((mPreferredWidth_ > 0) && (mPreferredHeight_ > 0)) {
                preferredPictureSize = new Size(mPreferredWidth_, mPreferredHeight_);
            }
        }
        mCameraManager_.setPreferredPictureSize(preferredPictureSize);
        mCameraManager_.setCapturePictureOnComplete(captureImage);

        // The configured cropToSize value is overridden to true whenever a valid viewFinderSize is
        // present.
        mCropToSize_ = mCameraConfig_.optBoolean("cropToSize",  false);
        JSONObject viewFinderSizeOB  = mCameraConfig_.optJSONObject("viewFinderSize");
        Size viewFinderSize = null;
        if(viewFinderSizeOB != null) {
            mViewFinderWidth_ = viewFinderSizeOB.optInt("width",  -1);
            mViewFinderHeight_ = viewFinderSizeOB.optInt("height",  -1);
            
            if((mViewFinderWidth_ > 0) && (mViewFinderHeight_ > 0)) {
                mCropToSize_ = true;
                viewFinderSize = new Size(mViewFinderWidth_, mViewFinderHeight_);                
            }
        }
        // Stored for reference; getPreferredBarcodeFormats and getPostCaptureValidationHints read
        // the same keys again from mCameraConfig_.
        mSupportedFormats_    = mCameraConfig_.optJSONArray("supportedFormats");
        mPostValidationHints_ = mCameraConfig_.optJSONObject("hints");
        
        // Fully transparent container (alpha 0) holding the preview SurfaceView. It is handed to
        // the UI through setBarcodeView, and intializeView uses the holder of the SurfaceView
        // inside it.
        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setAlpha(0f);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));        

        SurfaceView sv = new SurfaceView(getActivity());
        sv.setId(com.chubb.esis.claimantportal.R.id.barcode_preview);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        sv.setLayoutParams(rlp);
        rl.addView(sv);

        surfaceView = sv;

        // Initial state: with hasSurface false, the first intializeView registers the surface
        // callback instead of opening the camera.
        handler = null;
        lastResult = null;
        hasSurface = false;

        try {

            if(mScannerUIClass_ != null) {
                try {
                    mLogger_.debug("using custom ui class for barcodeScanner");
                    // newInstance needs an accessible no-argument constructor. On failure the
                    // exception is logged and mBarcodeUI_ stays null, so the default UI is created
                    // below.
                    mBarcodeUI_ = (IBarcodeUI)mScannerUIClass_.newInstance();
                }
                catch(Exception exp) {
                    mLogger_.error(exp);
                }
            }

            if(mBarcodeUI_ == null) {
                mLogger_.debug("using default ui class");
                mBarcodeUI_ = new ZXingBarcodeUI(getActivity(), this, mCameraManager_, mCameraConfig_, preferredPictureSize, viewFinderSize);
            }
            
            mBarcodeUI_.setScannerProvider(mScannerProvider_);
            mBarcodeUI_.setBarcodeUIDelegate(mBarcodeUIDelegate_);
            mBarcodeUI_.setBarcodeView(rl);
            
            // used in mirror test mode
            if(mirrorTest) {
                try {
                    mLogger_.debug("CaptureActivity : onCreate() : setting mirror test mode...");                
                    // The QR image comes from the base64 "mirrorTestQrCode" value or, when that
                    // key is missing, from a bundled resource. Both paths cast to ZXingBarcodeUI,
                    // so mirror test needs the default UI; with a custom UI the cast throws and
                    // the catch below logs it.
                    String code = mCameraConfig_.optString("mirrorTestQrCode",  null);
                    if(code != null) {
                        // base64 string
                        byte[] barcodeImage = Base64.decode(code, Base64.DEFAULT);
                        ((ZXingBarcodeUI)mBarcodeUI_).showMirrorTestQRCode(barcodeImage);
                        mCameraManager_.setCameraId(cameraId);
                        mCameraManager_.setMirrorTest(true);
                    } else {
                        // fall back to the bundled sample qr code
                        InputStream stream = null;
                        mLogger_.debug("CaptureActivity : onCreate() : setting sample mirror test mode...");                
                        try {
                            // Reads the resource in 1 KB chunks into memory. If the resource is
                            // missing, no image is shown and mirror-test mode is not enabled on
                            // the camera manager.
                            stream = CaptureActivity.class.getResourceAsStream("/drawable/sample-mirror-test-qrcode.png");
                            if(stream != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();                            
                                byte[] buffer = new byte[1024];
                                int length;
                                while((length = stream.read(buffer)) > 0) {
                                    baos.write(buffer, 0, length);
                                }
                                baos.flush();
                                ((ZXingBarcodeUI)mBarcodeUI_).showMirrorTestQRCode(baos.toByteArray());
                                mCameraManager_.setCameraId(cameraId);
                                mCameraManager_.setMirrorTest(true);
                            }
                        } catch(Exception exp) {
                            mLogger_.debug("CaptureActivity : onCreate() :  failed to read sample mirror-test qr code " + exp.toString());                
                        }
                        finally {
                            if(stream != null) {
                                try { stream.close(); } catch(Exception close) {}
                            }
                        }
                    }
                    mLogger_.error("CaptureActivity : onCreate() : setting mirror test mode...done");                                    
                } catch (Exception exp) {
                    mLogger_.error("CaptureActivity : onCreate() : setting mirror test mode...exception %s", exp);
                }
            }            

            // now render the custom view
            View view = mBarcodeUI_.startRender(getActivity());
            mLogger_.debug("Successfully created default view.");
            setContentView(view);
            saveContainerView(view);
            
            // The first call registers the surface callback, because hasSurface is still false.
            // The cast below again assumes the default ZXingBarcodeUI.
            intializeView();
            if(mBarcodeUI_ != null) {
                mLogger_.debug("CaptureActivity : initializeView() : scheduling shutter icon timer..");
                ((ZXingBarcodeUI)mBarcodeUI_).scheduleTimerIfAny();
            }

        } catch (Exception e) {
            mLogger_.error(e);
        }
        // Set only after setup, so the initBeepSound run from onCreate's intializeView sees
        // playBeep false; the media player is first created by the intializeView call in onResume.
        playBeep = true;
        vibrate = true;
        mLogger_.debug("exit: oncreate-BarcodeScanner");
    }

    /**
     * Maps config names to ZXing formats, ignoring case and surrounding spaces. For example
     * ["qr_code", " code128 ", "foo"] gives [QR_CODE, CODE_128]; unknown names are skipped and
     * duplicates are kept. It returns null for a missing or empty array, but an empty vector when
     * every name is unknown.
     */
    Vector<BarcodeFormat> getPreferredBarcodeFormats(){
        if(mCameraConfig_!=null) {
            JSONArray supportedFormats = mCameraConfig_.optJSONArray("supportedFormats");
            if(supportedFormats != null && supportedFormats.length()>0) {
                Vector<BarcodeFormat>BARCODE_FORMATS = new Vector<BarcodeFormat>();

                for (int i = 0; i < supportedFormats.length(); i++) {
                    String value = supportedFormats.optString(i, null);
                    if(value!=null&&value.trim().length()>0){
                        String format = value.trim();
                        if(format.equalsIgnoreCase("QR_CODE")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.QR_CODE);
                        }
                        else if(format.equalsIgnoreCase("CODE_39") || format.equalsIgnoreCase("code39")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.CODE_39);
                        }
                        else if(format.equalsIgnoreCase("CODE_93") || format.equalsIgnoreCase("code93")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.CODE_93);
                        }
                        else if(format.equalsIgnoreCase("CODE_128") || format.equalsIgnoreCase("code128")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.CODE_128);
                        }
                        else if(format.equalsIgnoreCase("UPC_A") || format.equalsIgnoreCase("upca")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.UPC_A);
                        }
                        else if(format.equalsIgnoreCase("UPC_E") || format.equalsIgnoreCase("upce")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.UPC_E);
                        }
                        else if(format.equalsIgnoreCase("EAN_13") || format.equalsIgnoreCase("ean13")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.EAN_13);
                        }
                        else if(format.equalsIgnoreCase("EAN_8") || format.equalsIgnoreCase("ean8")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.EAN_8);
                        }
                        else if(format.equalsIgnoreCase("ITF")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.ITF);
                        }
                        else if(format.equalsIgnoreCase("PDF_417") || format.equalsIgnoreCase("pdf417")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.PDF_417);
                        }
                        else if(format.equalsIgnoreCase("AZTEC")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.AZTEC);
                        }
                        else if(format.equalsIgnoreCase("MAXICODE")) {
                            BARCODE_FORMATS.addElement(BarcodeFormat.MAXICODE);
                        }
                    }
                }

                return BARCODE_FORMATS;
            }
        }
        return  null;
    }

    /**
     * Returns the raw "hints" object, or null when the key or the config is absent.
     */
    JSONObject getPostCaptureValidationHints(){
        if(mCameraConfig_!=null) {
            return mCameraConfig_.optJSONObject("hints");
        }
        return  null;
    }



    @Override
    protected void onResume() {
        super.onResume();
        mLogger_.debug("Scanner : Resuming activity.");

        // Rebuilds camera state each time the activity resumes, then lets the UI resume.
        intializeView();
        mBarcodeUI_.onResume();
    }

    public void intializeView(){
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        mLogger_.debug("srface holder : %s", surfaceHolder);
        mLogger_.debug("hasSurface0 : %b", hasSurface);
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // Push-buffer type is what camera preview needs on older Android versions; newer
            // versions set it automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Each view initialization resets the source to NONE and clears the decode mode.
        // resetStatusView only clears lastResult again.
        source = Source.NONE;
        decodeMode = null;
        if (lastResult == null) {
            resetStatusView();
        }
        initBeepSound();
    }



    @Override
    protected void onPause() {
        // Pause only forwards to the UI; the camera driver is closed by surfaceDestroyed when the
        // preview surface goes away.
        mLogger_.debug("onpause : BArcode");
        super.onPause();
        mBarcodeUI_.onPause();
    }

    @Override
    protected void onDestroy() {
        mLogger_.debug("onDestroy() was called");
        super.onDestroy();

        // The UI is torn down first, then the handler, camera lock and driver are released.
        mBarcodeUI_.onDestroy();
        cleanupResources();
    }
    
    /**
     * Releases resources before finishing. The later onDestroy runs cleanupResources again, but
     * with the handler and lock already null, only closeDriver is repeated.
     */
    public void cleanup() {
        mLogger_.debug("CaptureActivity : cleanup :: start");
        cleanupResources();
        finish();
        mLogger_.debug("CaptureActivity : cleanup :: end");
    }
    

    // called from onDestroy() and cleanup()
    public void cleanupResources() {        
        mLogger_.debug("CaptureActivity : cleanupResources :: start");
        // The order is handler first, then lock, then driver; the null checks make repeated calls
        // harmless for the handler and lock.
        if(handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        releaseCameraLock();
        mCameraManager_.closeDriver();
        mLogger_.debug("CaptureActivity : cleanupResources :: end");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mLogger_.debug("Signature : Key down : %s", keyCode);
        boolean result = super.onKeyDown(keyCode, event);
        // super.onKeyDown always runs first. The result is true when the UI handles the key;
        // otherwise it is super's result.
        return mBarcodeUI_==null || !mBarcodeUI_.handleKeyPress(keyCode, event) ? result : true;
    }

    @Override
    public void finishActivity() {
        mLogger_.debug("exit: BarcodeScannerComponent");
        super.finishActivity();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always reports the menu as ready to show, without changing it.
        return true;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mLogger_.debug("holder : " + holder);
        mLogger_.debug("hassurface1 : " + hasSurface);
        // The guard prevents reopening the camera if the callback repeats. After opening, the
        // camera resolution is passed to the UI, which again must be a ZXingBarcodeUI.
        if (!hasSurface) {
            mLogger_.debug("Scanner : Surface created.");
            hasSurface = true;
            initCamera(holder);
            Point point=mCameraManager_.getCameraResolution();
            ((ZXingBarcodeUI)mBarcodeUI_).setCameraResolution(point);
        }
    }

    /**
     * Only the driver is closed here; the lock and handler stay, and intializeView reopens the
     * camera once the surface returns.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        mLogger_.debug("Scanner : Surface destroyed.");
        mCameraManager_.closeDriver();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// Recorded only for the front-camera rotation in onPictureTaken.
    	mSurfaceHolderWidth_ = width;
    	mSurfaceHolderHeight = height;
    }

    

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     * 
     * @param rawResult
     *            The contents of the barcode.
     * @param barcode
     *            A greyscale bitmap of the camera data which was decoded.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Stored before branching, so a mirror-test picture or a later initCamera can see it.
        lastResult = rawResult;
        mLogger_.debug("Scanner : handle decode : %s", rawResult);
        // Without a bitmap, the result is raised as a failure with null text even though rawResult
        // holds a decode.
        if (barcode == null) {
            // no barcode image available
            handleDecodeInternally(rawResult, null);
            mScannerProvider_.raiseResult(false, null);
            playBeepSoundAndVibrate();
        } else {

            playBeepSoundAndVibrate();
            // Draws directly onto the passed bitmap, so it must be mutable; a Canvas on an
            // immutable bitmap throws.
            drawResultPoints(barcode, rawResult);

            switch (source) {
            case NATIVE_APP_INTENT:
            case PRODUCT_SEARCH_LINK:
                handleDecodeExternally(rawResult, barcode);
                break;
            case ZXING_LINK:
            case NONE:
                handleDecodeInternally(rawResult, barcode);
                // Success is true exactly when the decoded text is non-null, and that text is
                // passed on unchanged.
                mScannerProvider_.raiseResult(rawResult.getText()==null?false:true, rawResult.getText());
                break;
            }
            this.mLogger_.debug("barcodeScanner.fireIMEvents(rawResult.getText(), \"scanComplete\");");
        }
    }
    
    /**
     * Mirror-test success path: it records the result and snapshots the UI's frame rect for
     * cropping, then starts autofocus. onAutoFocus takes the picture, and onPictureTaken raises
     * the result with the image. The camera must already be open.
     */
    public void handleMirrorTestBarcodeSuccessResult(Result rawResult) {
        mLogger_.debug("CaptureActivity : handleMirrorTestBarcodeSuccessResult() :  rawbarcodeText=%s", rawResult);
        lastResult = rawResult;
        mViewFinderFrameRect_  = ((ZXingBarcodeUI)mBarcodeUI_).getViewFinderFrameRect();
        mCameraManager_.getCamera().autoFocus(this);
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of
     * the barcode.
     * 
     * @param barcode
     *            A bitmap of the captured image.
     * @param rawResult
     *            The decoded results which contains the points to draw.
     */
    private void drawResultPoints(Bitmap barcode, Result rawResult) {
        mLogger_.debug("Scanner : Draw result points.");
        // Exactly two points are treated as a 1D scan line; any other count is drawn as dots. A
        // 2-pixel inset white border is always drawn when points exist.
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3.0f);
            paint.setStyle(Paint.Style.STROKE);
            Rect border = new Rect(2, 2, barcode.getWidth() - 2, barcode.getHeight() - 2);
            canvas.drawRect(border, paint);

            paint.setColor(0xC000FF00);
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                canvas.drawLine(points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), paint);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    canvas.drawPoint(point.getX(), point.getY(), paint);
                }
            }
        }
    }

    /**
     * Hooks that only log; the decoded result is raised by handleDecode itself.
     */
    private void handleDecodeInternally(Result rawResult, Bitmap barcode) {
        mLogger_.debug("Scanner : handle decode internally.");
    }

    private void handleDecodeExternally(Result rawResult, Bitmap barcode) {
        mLogger_.debug("Scanner : handle decode externally.");
    }

    private void initBeepSound() {
        mLogger_.debug("Scanner : init beep sound.");
        // The player is created once; later calls find it non-null and do nothing. Volume keys are
        // routed to the music stream so they control the beep's stream.
        if (playBeep && mediaPlayer == null) {
            // play on the music stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private class BeepListener implements MediaPlayer.OnCompletionListener {
        /**
         * Rewinds after each beep so the next start plays from the beginning.
         */
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        // Vibrates only when vibrate is set, with the system vibrator.
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * If no lock is obtained, a failed result is raised and the driver is never opened. On an
     * IOException from openDriver the lock is released, so the camera is not held by a scanner
     * that has no driver. An existing handler is reused, for example on resume with a live
     * surface.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        mLogger_.debug("Scanner : init camera.");
        try {
            if(!getCameraLock()) {
                mScannerProvider_.raiseResult(false, null);
                return;
            }
            mCameraManager_.openDriver(surfaceHolder);
        } catch (IOException ioe) {
            mLogger_.error("initCamera Exception", ioe);
            releaseCameraLock();
            return;
        }
        mLogger_.debug("handler = %s ", handler);
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeMode, lastResult == null, mCameraManager_);
        }
    }

    /**
     * Only clears the last decode; no status views are updated here.
     */
    private void resetStatusView() {
        lastResult = null;
    }

    public void drawViewfinder() {
        mLogger_.debug("Scanner : draw view finder.");
        if (viewfinderView != null) {
            viewfinderView.drawViewfinder();
        }
    }

    public void close() {
        finish();
    }
    
    /**
     * Posts the task to the UI thread and ignores null tasks.
     */
    public void executeOnUIThread(Runnable task) {
        if(task!=null){
            runOnUiThread(task);
        }
    }

    /**
     * The componentId is ignored; every caller gets this activity's logger.
     */
    public Logger getLogger(String componentId) {
        return mLogger_;
    }
    
    public void raiseResult(boolean isSuccess, String text) {
        mScannerProvider_.raiseResult(isSuccess, text);        
    }
    
    public void handleUIEvent(String name, Object data) {
    	if(mBarcodeUI_!=null){
    		mBarcodeUI_.handleUIEvent(name, data);
    	}
    }

    /**
     * Reuses a held lock without acquiring again, so repeat calls return true. Any exception from
     * acquireLock is logged and reported as false.
     */
    private boolean getCameraLock() {
        boolean result = true;
        mLogger_.debug("BarcodeScannerComponent : getCameraLock started %s", mCameraLock_);
        try {
            if(mCameraLock_ == null) {
                mCameraLock_ = mCameraProvider_.acquireLock();
            }
            mLogger_.debug("acquired Camera Lock:: Camera:=%s", mCameraLock_);
        } catch(Exception exp) {
            mLogger_.error(exp);
            result = false;
        }
        mLogger_.debug("BarcodeScannerComponent : getCameraLock ended");
        return result;
    }

    /**
     * The finally block clears the token even when releaseLock throws, so the activity never
     * believes it still holds a lock it tried to give up.
     */
    public void releaseCameraLock() {
        mLogger_.debug("BarcodeScannerComponent : releaseCameraLock started");
        try {
            if(mCameraLock_ != null)
                mCameraProvider_.releaseLock(mCameraLock_);
        } catch (Exception e) {
            mLogger_.error(e);
        } finally {
            mCameraLock_ = null;
        }
        mLogger_.debug("BarcodeScannerComponent : releaseCameraLock ended %s", mCameraLock_);
    }


    @Override
    public boolean relinquishCameraLock() {
        boolean result = false;
        mLogger_.debug("BarcodeScannerComponent : relinquishCameraLock : returning false.");
        return result;
    }

    @Override
    public void cameraLockReacquired(Object cameraLock) {
        mLogger_.debug("BarcodeScannerComponent : cameraLockReacquired");
        mCameraLock_ = cameraLock;
        // camera not acquired relinquish the lock
        releaseCameraLock();
    }

    @Override
    public void cameraLockRelinquished() {
        mLogger_.debug("BarcodeScannerComponent : cameraLockRelinquished");
        mCameraLock_ = null;
    }


    @Override
    public void cameraReleased() {
        mLogger_.debug("BarcodeScannerComponent : cameraReleased");
        releaseCameraLock();
    }
    
    /**
     * Implementation of AutoFocusCallback. Takes the picture once auto focus
     * has completed.
     *
     * @param focused
     * @param camera
     */
    @Override
    public void onAutoFocus(boolean focused, final Camera camera) {
        mLogger_.debug("onAutoFocus() : Begin : Calling Take Picture...");
        // A second focus callback must not call takePicture while a capture is in flight.
        if (mTakingPicture_) {
            return;
        }
        mTakingPicture_ = true;
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                mLogger_.debug("shutterCallback : onShutter() : callback arrived.");
            }
        }, null, this);
    }

    /**
     * Implementation of PictureCallback. Rotates, crops and scales the captured
     * picture, raises the result with the image bytes and closes the activity.
     *
     * @param bytes
     * @param camera
     */
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        try {
            mLogger_.debug("CameraActivity : onPictureTaken() : Begin");

            // The display rotation constant is converted to degrees below; any unmatched value
            // leaves angle at 0.
            final int rotation = ((WindowManager)Application.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int cameraId = mCameraManager_.getCameraId();
            Camera.CameraInfo info = null;
            if (cameraId != -1) {
                info = new Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(cameraId, info);
            }
    
            mLogger_.debug("onPictureTaken: picture captured...");
            final Matrix matrix = new Matrix();
            int angle = 0;
            mLogger_.debug("onPictureTaken:: rotation: %d", rotation);
            switch (rotation) {

            case Surface.ROTATION_90:
                angle = 90;
                break;
            case Surface.ROTATION_180:
                angle = 180;
                break;
            case Surface.ROTATION_270:
                angle = 270;
                break;
            }
    
            // This starts as the raw rotation constant (0 to 3), not degrees. If info is null or
            // the lookup throws, the caught exception leaves that value in place.
            int rotationAngle = rotation;
            try {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera example: orientation 270 with ROTATION_0 gives 270, mirrored to
                    // 90, which is orientation 1; a 1080x1920 portrait surface then maps to 270
                    // through getRotateAngle.
                    rotationAngle = (info.orientation + angle) % 360;
                    rotationAngle = (360 - rotationAngle) % 360; // compensate the mirror
                    int orientation = rotationAngle / 90;
                    rotationAngle = getRotateAngle(mSurfaceHolderWidth_, mSurfaceHolderHeight, orientation);
                } else { // back-facing
                    // Back camera example: orientation 90 with the device at ROTATION_90 gives (90
                    // - 90 + 360) % 360 = 0, so no rotation is applied.
                    rotationAngle = (info.orientation - angle + 360) % 360;
                }
    
                mLogger_.debug("onPictureTaken: After checking camera facing rotation: %d", rotationAngle);
            } catch (Throwable e) {
                mLogger_.error(e);
            }
    
            Bitmap bitmap = null;
            // When the angle is -1 no bitmap is built, and the camera's original JPEG bytes are
            // raised unchanged.
            if(rotationAngle != -1) {
                matrix.postRotate(rotationAngle);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                
                int height = bitmap.getHeight();
                int width  = bitmap.getWidth();
                
                mLogger_.debug("CaptureActivity : onPictureTaken() :  bitmap.size=(%dx%d)  rotationAngle=%d", width, height, rotationAngle);
                // Builds a rotated copy using the matrix; filtering is on to smooth the rotated
                // pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }
    
            if(bitmap!= null) {
                mLogger_.debug("CaptureActivity : onPictureTaken() :  before any adjusting : original bitmap.size=(%dx%d)  rotationAngle=%d", bitmap.getWidth(), bitmap.getHeight(), rotationAngle);
            }
            mLogger_.debug("CaptureActivity : onPictureTaken() : viewFinderSize=(%dx%d) cropToSize=%b", mViewFinderWidth_, mViewFinderHeight_, mCropToSize_);
            // Crop path. It needs mViewFinderFrameRect_ to be set; otherwise the exception is
            // caught below, no result is raised and the activity still finishes.
            if(bitmap!= null  && (mViewFinderWidth_ > 0) && (mViewFinderHeight_ > 0)){
                mLogger_.debug("CaptureActivity : onPictureTaken() : croppping imge...");
                // crop it to the target size
                Size pictureTakenSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                mLogger_.trace("CaptureActivity : onPictureTaken() : viewFinder frame(%d, %d, %d, %d)", mViewFinderFrameRect_.left, mViewFinderFrameRect_.top, mViewFinderFrameRect_.right, mViewFinderFrameRect_.bottom);
                Rect cropRect = getCropFrame(pictureTakenSize, mViewFinderFrameRect_);
                mLogger_.trace("CaptureActivity : onPictureTaken() : scaled viewFinder frame(%d, %d, %d, %d)", cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                mLogger_.trace("CaptureActivity : onPictureTaken() : before cropping bitamp.size=(%dx%d)", bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());                    
                mLogger_.trace("CaptureActivity : onPictureTaken() : after cropping bitamp.size=(%dx%d)", bitmap.getWidth(), bitmap.getHeight());
    
                // After cropping, the image is scaled to the exact preferred size without keeping
                // its aspect ratio; isScaleUp is only logged.
                if((mPreferredWidth_ > 0) && (mPreferredHeight_ > 0)) {
                    boolean isScaleUp = (mPreferredWidth_ < bitmap.getWidth());                
                    mLogger_.trace("CaptureActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...", mPreferredWidth_, mPreferredHeight_, isScaleUp);
                    bitmap = Bitmap.createScaledBitmap(bitmap,  mPreferredWidth_,  mPreferredHeight_, false);
                    mLogger_.trace("CaptureActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...done", bitmap.getWidth(), bitmap.getHeight(), isScaleUp);                    
                }
                mLogger_.debug("CaptureActivity : onPictureTaken() : croppping imge...done");
            }
            else if(bitmap!= null  && (mPreferredWidth_ > 0) && (mPreferredHeight_ > 0)){
                mLogger_.debug("CaptureActivity : onPictureTaken() : no croppping imge just scaling the image...");                
                // A quarter-turn swaps the output dimensions. For example pictureSize 640x480 with
                // angle 90 produces a 480x640 bitmap.
                if(rotationAngle == 90 || rotationAngle ==  270){
                    mLogger_.debug("CaptureActivity : onPictureTaken() : flip height and width...");                
                    bitmap = Bitmap.createScaledBitmap(bitmap,  mPreferredHeight_,  mPreferredWidth_, false);                    
                    mLogger_.debug("CaptureActivity : onPictureTaken() : flip height and width...done");                
                }else{
                    bitmap = Bitmap.createScaledBitmap(bitmap,  mPreferredWidth_,  mPreferredHeight_, false);                    
                }
                mLogger_.debug("CaptureActivity : onPictureTaken() : no croppping imge just scaling the image...done");                
            }    

            if(bitmap!= null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 100, and those bytes replace the camera's bytes in
                // the result.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);                
                bytes = baos.toByteArray();
                
                mLogger_.debug("CameraActivity : onPictureTaken() : final image.size : %s", bytes.length);
            }

            // Reports success with the last decoded text. If lastResult is null, the exception is
            // caught and no result is raised.
            mScannerProvider_.raiseResult(true, lastResult.getText(), bytes);
        } catch (Exception exp) {
            mLogger_.debug("CameraActivity : onPictureTaken() : exception : %s", exp.toString());
            mLogger_.error(exp);
        } finally {
            mLogger_.debug("onPictureTaken: picture captured : closing activity...");            
            // Runs in finally, so the activity closes after any picture outcome, including a
            // failure.
            finish();
            mLogger_.debug("onPictureTaken: picture captured : closing activity...done");            
        }

        mLogger_.debug("CameraActivity : onPictureTaken() : End");
    }
    
    /**
     * Scales the screen rect into picture pixels with separate x and y factors from the display
     * metrics. For example, a 3000x4000 picture on a 1080x1920 screen gives factors of about 2.778
     * and 2.083, so the frame (140,560)-(940,1360) becomes left 389, width 2222, top 1167, height
     * 1667, that is the rect (389,1167)-(2611,2834).
     */
    private Rect   getCropFrame(Size capturedPictureSize, Rect viewFinderOnScreen) {
        mLogger_.debug("CameraActivity : getCropFrame() : begin");
    	float density = getActivity().getResources().getDisplayMetrics().density;
        WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        int pictureWidth = capturedPictureSize.getWidth();
        int pictureHeight = capturedPictureSize.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        float xfactor = pictureWidth / (float)screenWidth;
        float yfactor = pictureHeight / (float)screenHeight;
        
        mLogger_.debug("CameraActivity : getCropFrame() : picture=(%dx%d)  screen=(%dx%d) xfactor=%f yfactor=%f", pictureWidth,  pictureHeight, screenWidth, screenHeight, xfactor, yfactor);
        
        // scale the view finder frame to the picture size
        int cropLeft   = Math.round((float)viewFinderOnScreen.left * xfactor);
        int cropwidth  = Math.round((float)viewFinderOnScreen.width() * xfactor);
        int cropTop    = Math.round((float)viewFinderOnScreen.top * yfactor);
        int cropheight = Math.round((float)viewFinderOnScreen.height() * yfactor);
        mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", cropLeft, cropTop, cropwidth , cropheight );
        
        // check width and height
        Rect rect = null;
        // Falls back to the whole picture when the scaled size is zero or the crop reaches the
        // right or bottom edge; exactly touching the edge (>=) also falls back.
        if((cropwidth == 0) || (cropheight == 0) || ((cropwidth + cropLeft) >= pictureWidth) || ((cropheight + cropTop) >= pictureHeight)) {
            rect = new Rect(0, 0, pictureWidth, pictureHeight);            
        }
        else {
            int cropRight    = cropLeft+cropwidth ;
            int cropBottom   = cropTop+cropheight ;
            rect  = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        }
        mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
        return rect;
    }

    /**
     * Builds a rect centred in the picture. The view-finder size is divided by the
     * picture-to-display ratio, scaled by density with half-up rounding, and padded equally on
     * both sides, for example a 1000-wide result in a 3000-wide picture gives left 1000.
     */
    private Rect   getCropRectangle(Size capturedPictureSize, Size originalViewFinder) {
        mLogger_.debug("CameraActivity : getCropRectangle() : begin");
        float density = getActivity().getResources().getDisplayMetrics().density;
        WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point displaySize = new Point(defaultDisplay.getWidth(), defaultDisplay.getHeight());

        double pictureWidth = capturedPictureSize.getWidth();
        double pictureHeight = capturedPictureSize.getHeight();

        int originalWidth = originalViewFinder.getWidth();
        int originalHeight = originalViewFinder.getHeight();
        
        double displayWidth = displaySize.x;
        double displayHeight = displaySize.y;

        double displayRatioWidth = pictureWidth / displayWidth;
        double displayRatioHeight = pictureHeight / displayHeight;

        double myInternalWidth = (int) (originalWidth / displayRatioWidth);
        double myInternalHeight = (int) (originalHeight / displayRatioHeight);

        int finalWidth = (int) rounddouble(scale(myInternalWidth, density), 2);
        int finalHeight = (int) rounddouble(scale(myInternalHeight, density), 2);

        int leftPadding = (int) (pictureWidth - finalWidth) / 2;
        int topPadding = (int) (pictureHeight - finalHeight) / 2;

        Rect rect = new Rect(leftPadding, topPadding, finalWidth + leftPadding, finalHeight + topPadding);
        mLogger_.trace("CameraManager : getCropRectangle() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
        return rect;
    }
    /**
     * Rounds Rval to the nearest whole value; p is 10^0 = 1, so for example 12.5 gives 13.0 and
     * 12.4 gives 12.0.
     */
    private  double rounddouble(double Rval, int Rpl) {

        double p = (double) Math.pow(10, 0);

        Rval = Rval * p;

        double tmp = Math.round(Rval);

        return (double) tmp / p;

    }

    /**
     * Maps a quarter-turn index and the surface shape to degrees. For example index 1 on a
     * portrait surface gives 270 and on a landscape one 0; any index other than 0 to 3 returns -1.
     */
    private  int getRotateAngle(int width, int height, int orientation) {

        int rotateAngle = -1;
        switch (orientation) {

            case Surface.ROTATION_0:
                rotateAngle = width > height ? 0 : 90;
                break;
            case Surface.ROTATION_90:
                rotateAngle = width > height ? 0 : 270;
                break;
            case Surface.ROTATION_180:
                rotateAngle = width > height ? 180 : 270;
                break;
            case Surface.ROTATION_270:
                rotateAngle = width > height ? 180 : 90;
                break;
        }
        return rotateAngle;
    }

    /**
     * Multiplies by the density and adds 0.5, so the later rounding or int cast rounds half up.
     */
    private  double scale(double input,float scale) {
        return (input*scale)+0.5;
    }

    /**
     * Always returns null; scan data is delivered through raiseResult instead.
     */
    public String getScannerData() {
        return null;
    }
}
