/*
 * Runs image checks for an event-driven host: incoming events are queued by handleEvent, and the
 * queue calls back into processMessage, which dispatches on the event type name to setup,
 * getImageProperties, detectBlur or detectText. Each handler answers by raising a new event named
 * after the request with "Success" or "Fail" appended, through the IM handler given to
 * setIMHandler. init supplies the default OCR endpoint and key from properties and optional
 * configuration. A later setup event fixes the OCR key, the optional pre-OCR checks and the blur
 * and brightness thresholds used by every following event. Blur and brightness scores come from
 * BlurDetector and text from EVARemoteImageProcessor, and failures are reported as JSON built by
 * the nested exception type.
 */
package com.cydara.eva.cognitive.vision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.cognitive.vision.support.BlurDetector;
import com.cydara.eva.cognitive.vision.support.EVARemoteImageProcessor;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;

import java.util.Hashtable;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/**
 * Implements the component interface to receive events and MessageProcessor so that the queue it
 * owns calls processMessage for each queued event.
 */
public class EVAVisionComponent implements IIMComponent, MessageProcessor {

    /**
     * Logger name passed to the application context in init.
     */
    public final static String BARCODE_COMPONENT_LOGGER = "com.cydara.eva.cognitive.vision";

    /**
     * Source id attached to every event raised through raiseIMEvent and returned by getSourceId.
     */
    private static final String SOURCE_ID = "x-vision";

    private IApplicationContext mAppContext_;
    private IM mIMHandler_ = null;
    private Logger mLogger_ = null;

    /**
     * Used until a setup event supplies its own thresholds, and again whenever setup omits them;
     * scores are compared with a strict less-than, so a score equal to the threshold passes.
     */
    private static final int DEFAULT_BLUR_THRESHOLD = 80;
    private static final int DEFAULT_LOW_LIGHT_THRESHOLD = 120;

    /**
     * Constant names must match the incoming event type strings exactly, including case; NONE
     * stands for any other type.
     */
    enum InEventName {
        setup,
        detectBlur,
        detectText,
        getImageProperties,
        NONE;

        /**
         * valueOf throws for an unknown name and for null, and both cases are mapped to NONE, so
         * doProcessEvent reaches its default branch and only logs.
         */
        public static InEventName get(String event) {
            try {
                return InEventName.valueOf(event);
            } catch (Exception e) {
                return NONE;
            }
        }
    }


    /**
     * Reply names are the request name plus a suffix, so a "setup" request is answered with
     * "setupSuccess" or "setupFail"; the other three requests follow the same pattern.
     */
    private static final String S_EventSetup = InEventName.setup.name();
    private static final String S_EventSetupSuccess = S_EventSetup + "Success";
    private static final String S_EventSetupFail = S_EventSetup + "Fail";

    private static final String S_EventDetectBlur = InEventName.detectBlur.name();
    private static final String S_EventDetectBlurSuccess = S_EventDetectBlur + "Success";
    private static final String S_EventDetectBlurFail = S_EventDetectBlur + "Fail";

    private static final String S_EventDetectText = InEventName.detectText.name();
    private static final String S_EventDetectTextSuccess = S_EventDetectText + "Success";
    private static final String S_EventDetectTextFail = S_EventDetectText + "Fail";

    private static final String S_EventGetImageProperties = InEventName.getImageProperties.name();
    private static final String S_EventGetImagePropertiesSuccess = S_EventGetImageProperties + "Success";
    private static final String S_EventGetImagePropertiesFail = S_EventGetImageProperties + "Fail";

    /**
     * Filled by init; the endpoint is used for every detectText request, and the key is only the
     * fallback when a setup event carries no apiKey.
     */
    private String mDefaultOcrApiEndPoint_ = null;
    private String mDefaultOcrApiKey_ = null;

    //OCR config
    private JSONObject mOcrConfig_ = null;
    /**
     * Holds the decoded key after a successful setup and stays null until then, so detectText
     * fails with a missing-key error if no setup has succeeded.
     */
    private String mOcrApiKey = null;
    /**
     * When either flag is true, detectText scores the image before the OCR call and attaches the
     * scores to its response.
     */
    private boolean mOcrBlurCheck = false;
    private boolean mOcrBrightnessCheck = false;

    /**
     * Shared by all three image handlers, so one setup changes the blur and low-light decisions
     * for every later request.
     */
    private int mBlurThreshold = DEFAULT_BLUR_THRESHOLD;
    private int mBrightnessThreshold = DEFAULT_LOW_LIGHT_THRESHOLD;

    private JSONObject mBlurDetectionConfig_ = null;

    private EVARemoteImageProcessor mEvaRemoteImageProcessor_ = null;

    /**
     * Set only from the result of OpenCVLoader.initDebug, so a failed load leaves it false and the
     * next setup tries again.
     */
    private boolean isOpenCvLoaded_ = false;

    private MessageQueue mEventsQueue_ = null;

    /**
     * The queue is created and started here, so handleEvent can enqueue right away; init must
     * still have run before the first message is processed, because doProcessEvent logs through
     * mLogger_.
     */
    public EVAVisionComponent() {
        this.mEventsQueue_ = new MessageQueue(this);
        this.mEventsQueue_.startRunning();
    }

    /**
     * Returns as soon as the event is queued; the caller gets the outcome later as a Success or
     * Fail event.
     */
    @Override
    public void handleEvent(final IMEvent evt) {
        this.mEventsQueue_.addMessageToQueue(evt);
    }

    /**
     * Every branch reports through raiseIMEvent, and a break inside a try leaves the switch after
     * the matching finally block has run.
     */
    private void doProcessEvent(IMEvent event) throws Exception {

        mLogger_.debug("EVAVisionComponent : doProcessEvent() :  begin : event=%s", event.getTypeStr());

        // The payload is cast to String before the switch, so a non-string payload throws here,
        // outside every case's try, and reaches processMessage without any Fail event being
        // raised.
        final String jsonEventData = (String) event.getData();
        final String target = event.getTarget();
        switch (InEventName.get(event.getTypeStr())) {

            case setup: {
                try {
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : setting up...");

                    // A null result is treated as unparsable data and answered with setupFail.
                    final JSONObject eventJson = JSONUtils.getJsonObject(jsonEventData, mLogger_);

                    if (null == eventJson) {
                        raiseIMEvent(S_EventSetupFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson());
                        break;
                    }

                    // A missing ocrConfig becomes an empty object, so the reads below fall back to
                    // the init default key and to false for both checks.
                    JSONObject ocrConfig = eventJson.optJSONObject("ocrConfig");
                    if (ocrConfig == null) ocrConfig = new JSONObject();
                    mOcrConfig_ = ocrConfig;
                    mOcrApiKey = mOcrConfig_.optString("apiKey", mDefaultOcrApiKey_);
                    mOcrBlurCheck = mOcrConfig_.optBoolean("checkBlur", false);
                    mOcrBrightnessCheck = mOcrConfig_.optBoolean("checkBrightness", false);

                    // A key that is null or only whitespace stops setup before any decoding.
                    if (mOcrApiKey == null || mOcrApiKey.trim().length() <= 0) {
                        raiseIMEvent(S_EventSetupFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid data : evaapi key is missing."));
                        break;
                    }

                    // The configured key is Base64 text decoded as UTF-8; input that is not valid
                    // Base64 makes Base64.decode throw, which the catch below turns into
                    // setupFail.
                    mOcrApiKey = new String(Base64.decode(mOcrApiKey, Base64.DEFAULT), "UTF-8");

                    JSONObject blurDetectionconfig = eventJson.optJSONObject("blurConfig");
                    if (blurDetectionconfig == null)
                        blurDetectionconfig = new JSONObject();
                    // A missing blurConfig or threshold restores the default of 80 rather than
                    // keeping the value from an earlier setup; the brightness threshold below
                    // behaves the same with 120.
                    mBlurThreshold = blurDetectionconfig.optInt("threshold", DEFAULT_BLUR_THRESHOLD);

                    JSONObject brightnessDetectionconfig = eventJson.optJSONObject("brightnessConfig");
                    if (brightnessDetectionconfig == null)
                        brightnessDetectionconfig = new JSONObject();
                    mBrightnessThreshold = brightnessDetectionconfig.optInt("threshold", DEFAULT_LOW_LIGHT_THRESHOLD);


                    // OpenCV is loaded synchronously inside setup, so the first setup pays the
                    // load cost and later ones skip it once loading has succeeded.
                    if (!isOpenCvLoaded_) {
                        mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : loading openCV library...");
                        // Initializing on start and not wait until async init callback:
                        isOpenCvLoaded_ = OpenCVLoader.initDebug();
                        mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : loading openCV library...done");
                    } else {
                        mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : openCV library already opened.");
                    }
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : setting up...done");
                    // The success payload is the plain string "success", not JSON.
                    raiseIMEvent(S_EventSetupSuccess, target, "success");
                } catch (Exception e) {
                    mLogger_.error("EVAVisionComponent :  doProcessEvent()#setup  : exception %s", e);
                    raiseIMEvent(S_EventSetupFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson(e.getMessage()));
                }
                break;
            }

            case getImageProperties: {
                // Declared outside the try so that the finally block can recycle whatever bitmap
                // was decoded, whichever way the block exits.
                Bitmap bitmap = null;
                try {
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting image properties...");

                    String base64Bitmap = jsonEventData;

                    if (jsonEventData == null || jsonEventData.trim().length() <= 0) {
                        raiseIMEvent(S_EventGetImagePropertiesFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Base64 image data is null/empty"));
                        break;
                    }

                    // Drops everything up to and including the last comma, so
                    // "data:image/png;base64,iVBOR..." becomes "iVBOR..."; text with no comma is
                    // decoded whole.
                    final int index = jsonEventData.lastIndexOf(',');
                    if (index != -1) {
                        base64Bitmap = base64Bitmap.substring(index + 1);
                    }


                    // Android's Base64.decode throws IllegalArgumentException on malformed input;
                    // that reaches the outer catch and is reported as IMAGE_PROPERTY_ERROR.
                    byte[] decodedString = Base64.decode(base64Bitmap, Base64.DEFAULT);
                    if (decodedString != null) {
                        // decodeByteArray returns null when the bytes are not a decodable image,
                        // which the check below reports as invalid image data.
                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    } else {
                        raiseIMEvent(S_EventGetImagePropertiesFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid Base64 formatted data."));
                        break;
                    }
                    if (bitmap == null) {
                        raiseIMEvent(S_EventGetImagePropertiesFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid image data."));
                        break;
                    }

                    // The size is stored before any scoring, so it is still reported when the
                    // scoring block below fails.
                    JSONObject result = new JSONObject();
                    JSONObject size = new JSONObject();
                    size.putOpt("width", bitmap.getWidth());
                    size.putOpt("height", bitmap.getHeight());
                    result.putOpt("size", size);

                    BlurDetector blurDetector = new BlurDetector();

                    // Start at zero so they have a value if scoring throws partway through.
                    Double laplacianScore = Double.valueOf(0);
                    Double focusScore = Double.valueOf(0);
                    Double brightnessScore = Double.valueOf(0);

                    // a failed score check still reports the image size
                    try {
                        mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...");
                        laplacianScore = blurDetector.getLaplacianScore(bitmap);
                        focusScore = blurDetector.getFocusScore(bitmap);
                        brightnessScore = blurDetector.getBrightnessScore(bitmap);
                        mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : focusScore=" + focusScore + " laplacianScore=" + laplacianScore + " brightnessScore=" + brightnessScore);

                        // The image counts as blurred when either score falls under the single
                        // shared threshold: with a threshold of 80, a Laplacian score of 95 and a
                        // focus score of 60 give true.
                        boolean isBlurred = laplacianScore < mBlurThreshold || focusScore < mBlurThreshold;

                        // With the default threshold of 120, a brightness score of 130 is not low
                        // light and 110 is.
                        boolean isLowLight = brightnessScore < mBrightnessThreshold;

                        JSONObject blurStatus = new JSONObject();
                        blurStatus.putOpt("blur", isBlurred);
                        // "score" repeats the focus score; the Laplacian score is also reported,
                        // although it only feeds the blurred flag.
                        blurStatus.putOpt("score", focusScore);
                        blurStatus.putOpt("laplacianScore", laplacianScore);
                        blurStatus.putOpt("focusScore", focusScore);
                        result.putOpt("bluriness", blurStatus);

                        JSONObject brightnessStatus = new JSONObject();
                        // Both spellings of the key carry the same flag.
                        brightnessStatus.putOpt("lowlight", isLowLight);
                        brightnessStatus.putOpt("lowLight", isLowLight);
                        brightnessStatus.putOpt("score", brightnessScore);
                        result.putOpt("brightness", brightnessStatus);

                        mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...done : isBlurred=" + isBlurred + "  focusScore=" + focusScore + " laplacianScore=" + laplacianScore);
                    } catch (Exception e) {
                        mLogger_.error("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...exception %s", e);
                    }
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting image properties...done: result=%s", result);
                    raiseIMEvent(S_EventGetImagePropertiesSuccess, target, result);
                } catch (Error e) {
                    mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : error : %s", e);
                    raiseIMEvent(S_EventGetImagePropertiesFail, target, EVAVisonComponentException.IMAGE.IMAGE_PROPERTY_ERROR.toJson());
                } catch (Exception e) {
                    mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : exception : %s", e);
                    raiseIMEvent(S_EventGetImagePropertiesFail, target, EVAVisonComponentException.IMAGE.IMAGE_PROPERTY_ERROR.toJson());
                } finally {
                    if (bitmap != null) {
                        try {
                            bitmap.recycle();
                        } catch (Exception ex) {
                            //ignore
                        }
                    }
                }
                break;
            }

            // Decodes the image the same way as getImageProperties, but scoring is not wrapped
            // separately, so any scoring failure becomes detectBlurFail with BLUR_DETECT_ERROR.
            case detectBlur: {
                Bitmap bitmap = null;
                try {
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : detect blur...");

                    String base64Bitmap = jsonEventData;


                    if (jsonEventData == null || jsonEventData.trim().length() <= 0) {
                        raiseIMEvent(S_EventDetectBlurFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Base64 image data is null/empty"));
                        break;
                    }

                    final int index = jsonEventData.lastIndexOf(',');
                    if (index != -1) {
                        base64Bitmap = base64Bitmap.substring(index + 1);
                    }

                    byte[] decodedString = Base64.decode(base64Bitmap, Base64.DEFAULT);
                    if (decodedString != null) {
                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    } else {
                        raiseIMEvent(S_EventDetectBlurFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid Base64 formatted data."));
                        break;
                    }
                    if (bitmap == null) {
                        raiseIMEvent(S_EventDetectBlurFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid image data."));
                        break;
                    }

                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : getting blur score...");
                    final BlurDetector blurDetector = new BlurDetector();
                    final Double laplacianScore = blurDetector.getLaplacianScore(bitmap);
                    final Double focusScore = blurDetector.getFocusScore(bitmap);
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : getting blur score...done");
                    // Uses the same rule as getImageProperties: blurred if either score is below
                    // mBlurThreshold.
                    boolean isBlurred = laplacianScore < mBlurThreshold || focusScore < mBlurThreshold;
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur :  laplacianScore=" + laplacianScore + " focusScore=" + focusScore + " threshold=" + mBlurThreshold + " isBlurred=" + isBlurred);
                    JSONObject result = new JSONObject();
                    result.putOpt("blur", isBlurred);
                    // The result has the same keys as the "bluriness" object of
                    // getImageProperties, here at the top level.
                    result.putOpt("score", focusScore);
                    result.putOpt("laplacianScore", laplacianScore);
                    result.putOpt("focusScore", focusScore);
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : detect blur...done: result=" + result);
                    raiseIMEvent(S_EventDetectBlurSuccess, target, result);
                } catch (Error e) {
                    mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : error : %s", e);
                    raiseIMEvent(S_EventDetectBlurFail, target, EVAVisonComponentException.BLUR.BLUR_DETECT_ERROR.toJson());
                } catch (Exception e) {
                    mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : exception : %s", e);
                    raiseIMEvent(S_EventDetectBlurFail, target, EVAVisonComponentException.BLUR.BLUR_DETECT_ERROR.toJson());
                } finally {
                    if (bitmap != null) {
                        try {
                            bitmap.recycle();
                        } catch (Exception ex) {
                            //ignore
                        }
                    }
                }
                break;
            }

            // The image is validated before the key, so an empty payload is reported as missing
            // image data even when the key is also missing.
            case detectText: {

                try {
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : detect text...");
                    String base64Image = jsonEventData;

                    if (jsonEventData == null || jsonEventData.trim().length() <= 0) {
                        raiseIMEvent(S_EventDetectTextFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Base64 image data is null/empty"));
                        break;
                    }

                    // The stripped text is used both for the optional local checks and as the
                    // image sent to the remote processor.
                    final int index = jsonEventData.lastIndexOf(',');
                    if (index != -1) {
                        base64Image = base64Image.substring(index + 1);
                    }


                    // This also catches the case where no setup has succeeded yet, because
                    // mOcrApiKey starts as null.
                    if (mOcrApiKey == null || mOcrApiKey.trim().length() <= 0) {
                        raiseIMEvent(S_EventDetectTextFail, target, EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("eva api key is missing."));
                        break;
                    }

                    // Becomes "imageProperties" in the response, and stays an empty object when
                    // neither check is enabled.
                    JSONObject result = new JSONObject();
                    if (mOcrBlurCheck || mOcrBrightnessCheck) {
                        BlurDetector blurDetector = new BlurDetector();
                        Double laplacianScore = Double.valueOf(0);
                        Double focusScore = Double.valueOf(0);
                        Double brightnessScore = Double.valueOf(0);
                        // Decoded only inside this block, and only when at least one check is
                        // enabled; it is recycled in the finally below before the OCR call.
                        Bitmap bitmap = null;
                        // a failed additional check does not stop text detection
                        try {
                            mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : performing additional check...");
                            byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
                            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            if (mOcrBlurCheck) {
                                mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking blur...");
                                laplacianScore = blurDetector.getLaplacianScore(bitmap);
                                focusScore = blurDetector.getFocusScore(bitmap);
                                // Same blurred rule and keys as in getImageProperties, nested
                                // under "bluriness".
                                boolean isBlurred = laplacianScore < mBlurThreshold || focusScore < mBlurThreshold;
                                JSONObject blurStatus = new JSONObject();
                                blurStatus.putOpt("blur", isBlurred);
                                blurStatus.putOpt("score", focusScore);
                                blurStatus.putOpt("laplacianScore", laplacianScore);
                                blurStatus.putOpt("focusScore", focusScore);
                                result.putOpt("bluriness", blurStatus);
                                mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking blur...done");
                            }
                            if (mOcrBrightnessCheck) {
                                mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking brightness...");
                                brightnessScore = blurDetector.getBrightnessScore(bitmap);
                                // Same low-light rule and keys as in getImageProperties, nested
                                // under "brightness".
                                boolean isLowLight = brightnessScore < mBrightnessThreshold;
                                JSONObject brightnessStatus = new JSONObject();
                                brightnessStatus.putOpt("lowlight", isLowLight);
                                brightnessStatus.putOpt("lowLight", isLowLight);
                                brightnessStatus.putOpt("score", brightnessScore);
                                result.putOpt("brightness", brightnessStatus);
                                mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking brightness...done");
                            }
                            mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : performing additional check...done");
                        } catch (Exception e) {
                            mLogger_.error("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...exception %s", e);
                        } finally {
                            if (bitmap != null) {
                                try {
                                    bitmap.recycle();
                                } catch (Exception e2) {
                                    //ignore
                                }
                            }
                        }
                    }
                    // A new processor is built for each request from the endpoint set in init, and
                    // it receives the decoded key together with the stripped Base64 image.
                    JSONObject response = new EVARemoteImageProcessor(mDefaultOcrApiEndPoint_, mLogger_).processImage(mOcrApiKey, base64Image);
                    response.putOpt("imageProperties", result);
                    mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : detect text...done : result=" + response);
                    raiseIMEvent(S_EventDetectTextSuccess, target, response);
                } catch (EVAVisonComponentException e) {
                    mLogger_.error("EVAVisionComponent : detectText() : EVAVisonComponentException : " + e.getMessage());
                    raiseIMEvent(S_EventDetectTextFail, target, e.toJson());
                } catch (Exception e) {
                    mLogger_.error("EVAVisionComponent : detectText() : error : " + e.getMessage());
                    raiseIMEvent(S_EventDetectTextFail, target, EVAVisonComponentException.OCR.TEXT_DETECT_ERROR.toJson());
                }
                break;
            }
            // Reached for NONE; no reply event is raised, so the sender of an unknown event gets
            // no answer.
            default:
                mLogger_.error("Unknown Event : %s", event.getTypeStr());
        }
    }

    /**
     * Depends on setIMHandler having been called before any event is processed.
     */
    private void raiseIMEvent(String eventName, String target, Object eventData) {
        mIMHandler_.addEvent(SOURCE_ID, eventName, target, eventData);
    }

    /**
     * Listener registration is not tracked; these methods only report success.
     */
    @Override
    public boolean addEventListener(String nodeId, String eventType) {
        return true;
    }

    @Override
    public void clearStateInfo() {
    }

    @Override
    public String getBase() {
        return null;
    }

    @Override
    public String getSourceId() {
        return SOURCE_ID;
    }

    @Override
    public void onApplicationBackground() throws Exception {
    }

    @Override
    public void onApplicationForeground() throws Exception {
    }

    @Override
    public void onContainerBackground() throws Exception {
    }

    @Override
    public void onContainerForeground() throws Exception {
    }

    /**
     * State is not saved or restored: restore reports false and save returns null.
     */
    @Override
    public boolean onRestoreState(Hashtable<String, Object> arg0, JSONObject arg1)
            throws Exception {
        return false;
    }

    @Override
    public JSONObject onSaveState() throws Exception {
        return null;
    }

    @Override
    public boolean removeEventListener(String arg0, String arg1) {
        return true;
    }

    @Override
    public boolean removeEventListeners() {
        return true;
    }

    @Override
    public void setBase(String arg0) {
    }

    /**
     * Supplies the IM handler through which every reply event is raised.
     */
    @Override
    public void setIMHandler(IM pIM) {
        mIMHandler_ = pIM;
    }

    /**
     * Stops the queue created in the constructor.
     */
    @Override
    public void unInit() throws Exception {
        mLogger_.debug("EVAVisionComponent : unInit() :  begin");
        this.mEventsQueue_.stopQueue();
    }

    /**
     * Only logs the flag; nothing is stored.
     */
    private synchronized void setCuemeReady(boolean isCuemeReady) {
        mLogger_.debug("setCuemeReady() : isCuemeReady flag=%b", isCuemeReady);
    }

    /**
     * Exceptions escaping doProcessEvent, such as a failed payload cast, are logged but no Fail
     * event is raised; the return value is always 0.
     */
    @Override
    public int processMessage(Object msg) {
        try {
            doProcessEvent((IMEvent) msg);
        } catch (Exception e) {
            mLogger_.error(e);
        }
        return 0;
    }

    @Override
    public void imReady() {
        mLogger_.debug("BarcodeScannerComponent : imReady() : arrived");
        setCuemeReady(true);
        mLogger_.debug("BarcodeScannerComponent : imReady() : setCuemeReady() raised.");
    }


    /**
     * Properties give the first defaults, and configuration values override them, so an
     * "ocr.evaapikey" entry in the configuration takes the place of the
     * "evavisioncomponent.apikey" property.
     */
    @Override
    public void init(Hashtable<String, Object> config) throws Exception {
        // The config must contain "appContext", because the logger obtained from it is used by
        // every other method.
        mAppContext_ = (IApplicationContext) config.get("appContext");
        mLogger_ = mAppContext_.getLogger(BARCODE_COMPONENT_LOGGER);

        mDefaultOcrApiEndPoint_ = PropertyReader.getProperty("evavisioncomponent.endpoint", null);
        mDefaultOcrApiKey_ = PropertyReader.getProperty("evavisioncomponent.apikey", null);
        //first, check if we have config from dm
        JSONObject dmConfig = getConfigurationFromDMServer(config);
        if (dmConfig != null) {
            JSONObject ocrConfig = dmConfig.optJSONObject("ocr");
            if (ocrConfig != null) {
                // optString keeps the property value when a key is absent from the configuration
                // object.
                mDefaultOcrApiKey_ = ocrConfig.optString("evaapikey", mDefaultOcrApiKey_);
                mDefaultOcrApiEndPoint_ = ocrConfig.optString("evaapi_endpoint", mDefaultOcrApiEndPoint_);
            }
        }
    }

    /**
     * Returns config["addlInfo"].configuration, or null when either level is missing; a
     * non-JSONObject addlInfo throws a ClassCastException that is logged and also yields null.
     */
    private JSONObject getConfigurationFromDMServer(Hashtable<String, Object> config) {
        JSONObject endResult = null;
        try {
            if (config != null && config.containsKey("addlInfo")) {
                JSONObject addlInfo = (JSONObject) config.get("addlInfo");
                if (addlInfo != null) {
                    endResult = addlInfo.optJSONObject("configuration");
                }
            }
        } catch (Exception ex) {
            mLogger_.error("EVAVisionComponent : getConfigurationFromDMServer() : exception %s", ex);
        }
        mLogger_.debug("EVAVisionComponent : getCustomProviderConfiguration() : end configuation=" + endResult);
        return endResult;
    }


    /**
     * Instances carry a numeric code, a short key and a description, and the shared constants
     * below are reused across requests; each toJson call builds a new JSONObject, so reporting
     * never modifies those constants.
     */
    public static class EVAVisonComponentException extends Exception {

        private static final long serialVersionUID = 1L;

        static final String KEY_ERROR_CODE = "errorCode";
        static final String KEY_ERROR_MESSAGE = "errorMessage";
        static final String KEY_ERROR_DESCRIPTION = "errorDescription";

        public final int errorCode;
        public final String errorMessage;
        public final String errorDescription;


        /**
         * The description is also used as the exception message, which is what getMessage returns
         * for detectText failures.
         */
        public EVAVisonComponentException(int errorCode, String errorMessage, String errorDescription, Throwable cause) {
            super(errorDescription, cause);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDescription = errorDescription;
        }

        /**
         * putOpt skips null values, so a null field is left out of the JSON instead of being
         * written as null.
         */
        public JSONObject toJson() {
            final JSONObject result = new JSONObject();
            try {
                result.putOpt(KEY_ERROR_CODE, errorCode);
                result.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                result.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
            } catch (Exception e) {
                //ignore
            }
            return result;
        }

        /**
         * A non-null description replaces the default one in the output only; the constant itself
         * keeps its own description.
         */
        public JSONObject toJson(String description) {
            final JSONObject result = new JSONObject();
            try {
                result.putOpt(KEY_ERROR_CODE, errorCode);
                result.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                result.putOpt(KEY_ERROR_DESCRIPTION, description == null ? errorDescription : description);
            } catch (Exception e) {
                //ignore
            }
            return result;
        }

        /**
         * Adds a "request" object only when eventName is non-null; String and JSONObject data are
         * stored as they are, and any other object is stored as its string form.
         */
        public JSONObject toJson(String description, String eventName, Object eventData) {
            final JSONObject result = toJson(description);
            try {
                if (eventName != null) {
                    JSONObject request = new JSONObject();
                    request.putOpt("eventName", eventName);
                    if (eventData != null) {
                        if (eventData instanceof String) {
                            request.putOpt("eventData", (String) eventData);
                        } else if (eventData instanceof JSONObject) {
                            request.putOpt("eventData", (JSONObject) eventData);
                        } else {
                            request.putOpt("eventData", "" + eventData);
                        }
                    }
                    result.putOpt("request", request);
                }
            } catch (Exception e) {
                //ignore
            }
            return result;
        }

        /**
         * toString prefixes this JSON text with a fixed label.
         */
        public String toJsonString() {
            return toJson().toString();
        }

        @Override
        public String toString() {
            return "CameraComponentException: " + toJsonString();
        }

        /**
         * Builds an instance with no cause, used for every shared constant below.
         */
        private static EVAVisonComponentException componentEx(final int errorCode, final String ErrorMessage, final String errorDescription) {
            return new EVAVisonComponentException(errorCode, ErrorMessage, errorDescription, null);
        }

        /**
         * Each group holds shared constants that pair a fixed code with a short key and default
         * description; the handlers above send them through toJson.
         */
        static final class IMAGE {
            public static final EVAVisonComponentException IMAGE_PROPERTY_ERROR =
                    EVAVisonComponentException.componentEx(7001, "image_properties_error", "Failed to get image properties");
        }

        static final class LOW_LIGHT {
            public static final EVAVisonComponentException LOW_LIGHT_DETECT_ERROR =
                    EVAVisonComponentException.componentEx(6001, "detect_low_light_error", "Failed to detect low light");
        }

        static final class BLUR {
            public static final EVAVisonComponentException BLUR_DETECT_ERROR =
                    EVAVisonComponentException.componentEx(5001, "detect_blur_error", "Failed to detect blur");
        }

        public static final class OCR {
            public static final EVAVisonComponentException TEXT_DETECT_ERROR = EVAVisonComponentException.componentEx(4001, "detect_text_error", "Failed to detect text");
        }

        /**
         * INVALID_EVENT_DATA is used for every input validation failure above, usually with a
         * specific description passed to toJson.
         */
        static final class General {
            public static final EVAVisonComponentException INVALID_EVENT_TARGET =
                    EVAVisonComponentException.componentEx(1000, "invalid_event_target", "Invalid event target");
            public static final EVAVisonComponentException INVALID_EVENT_DATA =
                    EVAVisonComponentException.componentEx(1001, "invalid_event_data", "Invalid event data.");

            public static final EVAVisonComponentException SDK_ERROR =
                    EVAVisonComponentException.componentEx(1002, "sdk_error", "SDK error.");
            public static final EVAVisonComponentException PERMISSIONS_ERROR =
                    EVAVisonComponentException.componentEx(8888, "permission_error", "User denied requested permissions.");
            public static final EVAVisonComponentException UNKNOWN_ERROR =
                    EVAVisonComponentException.componentEx(9999, "unknown_error", "unknown error.");
        }
    }
}
