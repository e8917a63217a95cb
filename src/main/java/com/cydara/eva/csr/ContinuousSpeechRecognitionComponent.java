/*
 * Speech-recognition component that turns setup, start and stop events from the IM handler into
 * one-shot recognitions by the speech SDK, fed from a microphone stream. init reads the key,
 * region, optional host, mode and locale from the server configuration and starts a message queue.
 * Queued events reach doProcessEvent on the queue thread: doSetup validates the setup data and
 * builds a SpeechConfig, doStart checks record-audio permission and launches a recognizer, and
 * doStop cancels it. Partial, final, error and status outcomes go back through raiseIMEvent. The
 * recognizer, its future, the microphone stream, the state value and the user-cancel flag are
 * shared by the queue thread, SDK callback threads and an executor thread that waits on the
 * recognition future.
 */
package com.cydara.eva.csr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandler;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.csr.support.CSREvents;
import com.cydara.eva.csr.support.MicrophoneStream;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the IM component and the processor for its own message queue. Incoming events are
 * handed to the queue and handled later, one at a time, on the queue's thread.
 */
public class ContinuousSpeechRecognitionComponent implements IIMComponent, MessageProcessor {

    /**
     * Source id returned by getSourceId and passed as the source of every event raised through
     * raiseIMEvent; the literal error and success codes built below begin with the same text.
     */
    public static final String ViewID = "xe-csrvoice";
    public static final String LOGGER_NAME = "com.cydara.eva.csr.ContinuousSpeechRecognitionComponent";


    private IApplicationContext mAppContext_;
    /**
     * Static, so every instance shares the logger that the most recent init obtained; almost every
     * method logs through it, so none of them should run before init.
     */
    private static Logger logger;

    private IM mIMHandler_;

    private MessageQueue mQueue_;


    /**
     * The two request codes travel with the permission request and come back in its callback,
     * where they choose between resuming doSetup or doStart and between setupFail or startFail.
     */
    private static int SETUP_PERMISSION_REQUEST_CODE = 1001;
    private static int START_PERMISSION_REQUEST_CODE = 1002;

    private String apiProvider = "ms";
    /**
     * Key, region and host stay null until init finds them in the "csr" configuration; doSetup
     * fails with E11050 or E11051 while key or region is null or blank.
     */
    private String apiKey = null;
    private String apiRegion = null;
    private String apiHost = null;
    /**
     * The only mode doSetup accepts is "short"; a setup event may give its own recoMode, and this
     * field keeps the last accepted one.
     */
    private String recoMode = "short";
    /**
     * Used by doSetup when the setup event carries no "locale".
     */
    private String defaultLocale = "en-US";

    private static String DEFAULT_SPEECH_REGION = "westus";

    /**
     * Volatile because SDK callbacks and the completion thread read it; each of them compares it
     * with the recognizer it captured to learn whether a later start has replaced that recognizer.
     */
    private volatile SpeechRecognizer reco = null;
    /**
     * Holds one of the NS_ENUM values as an int: 0 until a setup succeeds, 1 when idle, 2 while a
     * recognition has been started.
     */
    private int currentRecoState;

    /**
     * At most one microphone stream is referenced at a time; createMicrophoneStream closes the old
     * one before opening a new one, and stopAudioRecorder closes and clears it.
     */
    private volatile MicrophoneStream microphoneStream = null;

    /**
     * True from the moment a start asks for record-audio permission until the permission callback
     * runs or the request fails; onContainerBackground returns early while it is set, so a
     * background notice during the request does not stop recognition.
     */
    private boolean isRuntimePermissionRequestInProgress_ = false;

    /**
     * Static cached pool shared by all instances; every start submits one task to it that blocks
     * until that start's recognition future finishes.
     */
    private static ExecutorService s_executorService = Executors.newCachedThreadPool();
    /**
     * Future returned by recognizeOnceAsync for the current start; stopRecognizer cancels and
     * clears it, and isRecognizerActive tests it.
     */
    private Future<SpeechRecognitionResult> mCurrentTask_ = null;


    /**
     * Both timeouts are -1 until a setup reads "startSilenceTimeout" and "endSilenceTimeout"; any
     * value of zero or below counts as unset when the SpeechConfig is built.
     */
    private int mStartSilenceTimeoutInMs_ = -1;
    private int mEndSilenceTimeoutInMs_ = -1;
    /**
     * Built by doSetup and reused by every following start; a later setup closes it before
     * building a replacement.
     */
    SpeechConfig speechConfig = null;

    /**
     * Set by doStop and the two background handlers so that the partial, canceled and completion
     * callbacks stop reporting; cleared when a start begins and in the callbacks' finally blocks.
     */
    boolean isUserCanceled_ = false;


    /**
     * Listener registration is not supported by this component; the add and remove methods all
     * report false.
     */
    @Override
    public boolean addEventListener(String arg0, String arg1) {
        return false;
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
        return ViewID;
    }

    /**
     * Only enqueues; the event is handled later by processMessage on the queue thread. Events that
     * arrive before init or after unInit, while the queue is null, are dropped.
     */
    @Override
    public void handleEvent(IMEvent event) {
        logger.debug("ContinuousSpeechRecognitionComponent : handleEvent() : begin : " + event.getTypeStr());
        if (mQueue_ != null) {
            mQueue_.addMessageToQueue(event);
        }
        logger.debug("ContinuousSpeechRecognitionComponent : handleEvent() : end");
    }

    @Override
    public void imReady() {
        logger.debug("ContinuousSpeechRecognitionComponent : imReady() : arrived.");
    }

    /**
     * setIMHandler must have been called first, because the handler registers this component
     * before anything else happens here.
     */
    @Override
    public void init(Hashtable<String, Object> hash) throws Exception {
        System.out.println("******* ContinuousSpeechRecognitionComponent Initialize begin ************");
        mIMHandler_.register(this);
        mAppContext_ = (IApplicationContext) hash.get("appContext");

        // The logger comes from the "appContext" entry of the hash.
        logger = (mAppContext_ != null) ? mAppContext_.getLogger(LOGGER_NAME) : null;
        logger.error("ContinuousSpeechRecognitionComponent : init() : begin");

        // The queue uses this object as its processor, so events queued from now on reach
        // processMessage.
        mQueue_ = new MessageQueue(this);
        mQueue_.startRunning();

        CSREvents.init();
        // Start fails until a setup succeeds, because doStart rejects the NotInitialized state.
        currentRecoState = NS_ENUM.CurrentRecoStateNotInitialized.getValue();
        // The settings live at addlInfo → configuration → csr; when any level is missing, the
        // fields keep their defaults and setup will later fail for want of a key or region.
        JSONObject componentConfig = getConfigurationFromDMServer(hash);
        if (componentConfig != null) {
            JSONObject config = componentConfig.optJSONObject("csr");
            if (config != null) {
                logger.debug("ContinuousSpeechRecognitionComponent : init() : reading componentConfiguration...");
                // optString with a null fallback leaves key and region null when the configuration
                // does not name them.
                apiKey = config.optString("apiKey", null);
                apiRegion = config.optString("region", null);
                // A speech host of its own (ws:// or wss://) replaces the region's when given.
                apiHost = config.optString("host", null);
                // Mode and locale fall back to the values already held, "short" and "en-US" unless
                // changed.
                recoMode = config.optString("mode", recoMode);
                defaultLocale = config.optString("locale", defaultLocale);
                logger.debug(
                        "ContinuousSpeechRecognitionComponent : init() :  reading componentConfiguration...done: region=" + apiRegion + " mode=" + recoMode);
            }
        }
        logger.error("ContinuousSpeechRecognitionComponent : init() : end");

    }

    /**
     * Returns the "configuration" object inside the hash's "addlInfo" entry, or null when the hash
     * is null, the entry is absent or null, or it is not a JSONObject, in which case the cast
     * fails and the exception is only logged.
     */
    private JSONObject getConfigurationFromDMServer(Hashtable<String, Object> addtlinfo) {
        JSONObject addtlInfo = null;
        JSONObject configuration = null;

        try {
            if (addtlinfo != null && addtlinfo.containsKey("addlInfo")) {
                addtlInfo = (JSONObject) addtlinfo.get("addlInfo");
                if (addtlInfo != null) {
                    configuration = addtlInfo.optJSONObject("configuration");
                }
            }
        } catch (Exception e) {
            logger.error("EVAVisionComponent : getConfigurationFromDMServer() : exception %s", e);
        }

        logger.debug("EVAVisionComponent : getCustomProviderConfiguration() : end configuation=" + configuration);
        return configuration;
    }

    @Override
    public boolean removeEventListener(String arg0, String arg1) {
        return false;
    }

    @Override
    public boolean removeEventListeners() {
        return false;
    }

    @Override
    public void setBase(String sbase) {
    }

    @Override
    public void setIMHandler(IM imHandler) {
        this.mIMHandler_ = imHandler;
    }

    /**
     * The queue is stopped first so no further event can reach doProcessEvent while the recognizer
     * is being closed and cleared.
     */
    @Override
    public void unInit() throws Exception {
        logger.debug("ContinuousSpeechRecognitionComponent : uninit() : Begin");
        if (mQueue_ != null) {
            mQueue_.stopQueue();
            mQueue_ = null;
        }

        if (reco != null) {
            reco.close();
            reco = null;
        }
        logger.debug("ContinuousSpeechRecognitionComponent : uninit() : End");
    }

    /**
     * Runs on the queue thread for each queued IMEvent; any exception is logged and swallowed so
     * the queue keeps running, and the return value is always 0.
     */
    @Override
    public int processMessage(Object arg0) {
        logger.debug("ContinuousSpeechRecognitionComponent : processMessage() : begin");
        try {
            doProcessEvent((IMEvent) arg0);
        } catch (Exception e) {
            logger.error("ContinuousSpeechRecognitionComponent : processMessage() : exception  : %s ", e);
            logger.error(e);
        }
        logger.debug("ContinuousSpeechRecognitionComponent : processMessage() : end");
        return 0;
    }

    /**
     * Setup data is cast to String, so a setup event whose data is of another type throws a
     * ClassCastException here, which processMessage logs.
     */
    public void doProcessEvent(IMEvent evt) {
        logger.debug("ContinuousSpeechRecognitionComponent : doProcessEvent() : begin : %s", evt);
        if (evt != null) {
            String eventTarget = evt.getTarget();
            Object event = evt.getData();

            // Type strings that match no constant, including null, come back as NONE and fall to
            // the default branch.
            InEventName csrEvent = InEventName.get(evt.getTypeStr());
            switch (csrEvent) {
                case setup: {
                    logger.debug("ContinuousSpeechRecognitionComponent : doProcessEvent()#setup : setting up speech recognizer...");
                    doSetup(eventTarget, (String) event);
                    logger.debug("ContinuousSpeechRecognitionComponent : doProcessEvent()#setup : setting up speech recognizer...done");
                }
                break;
                case start: {
                    logger.debug("ContinuousSpeechRecognitionComponent : doProcessEvent()#start : starting speech recognizer...");
                    // On API 23 and above without RECORD_AUDIO granted, the start is deferred: the
                    // request carries the target and data, and the permission callback calls
                    // doStart itself if the user grants it.
                    String permissions[] = new String[] { Manifest.permission.RECORD_AUDIO };
                    if (shouldAskPermission(permissions)) {
                        isRuntimePermissionRequestInProgress_ = true;
                        logger.error(
                                "ContinuousSpeechRecognitionComponent : doProcessEvent()#start : requires record audio permissions : " + permissions);
                        requestRuntimePermissions(START_PERMISSION_REQUEST_CODE, permissions, eventTarget, event);
                        return;
                    } else {
                        // Clears a flag that an earlier request may have left set.
                        isRuntimePermissionRequestInProgress_ = false;
                    }

                    doStart();
                    logger.debug("ContinuousSpeechRecognitionComponent : doProcessEvent()#start : starting speech recognizer...done");
                }
                break;
                case stop: {
                    logger.debug("ContinuousSpeechRecognitionComponent : doProcessEvent()#stop : stopping speech recognizer...");
                    doStop();
                    logger.debug("ContinuousSpeechRecognitionComponent : doProcessEvent()#stop : stopping speech recognizer...done");
                }
                break;
                default:
                    logger.error("ContinuousSpeechRecognitionComponent : doProcessEvent()#unhandle : Unsupported event name=" + evt.getTypeStr());
                    break;
            }
            logger.debug("ContinuousSpeechRecognitionComponent : processMessage() : begin");
        }
    }


    /**
     * Every outgoing event goes through the IM handler with ViewID as its source; target may be
     * null, as it is for start, stop and recognition events.
     */
    protected void raiseIMEvent(String action, String target, Object data) {
        mIMHandler_.addEvent(ViewID, action, target, data);
    }


    /**
     * Any setup, even one that fails validation, first stops a running recognition, closes the old
     * SpeechConfig and drops the state to NotInitialized, so a failed re-setup also blocks later
     * starts. Checks run in a fixed order (data, key, region, mode, version, locale) and the first
     * failure decides which setupFail code is raised.
     */
    private void doSetup(String eventTarget, String eventData) {
        logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : begin");
        try {
            if (speechConfig != null) {
                stopRecognizer();
                try {
                    speechConfig.close();
                } catch (Exception e) {
                    logger.error("ContinuousSpeechRecognitionComponent : doSetup() : disposing existing speech factory instance...exception %s", e);
                }
            }
            currentRecoState = NS_ENUM.CurrentRecoStateNotInitialized.getValue();

            // Null or empty data fails with E11000; text that is not valid JSON throws on the next
            // line and reaches the catch, which raises the same code.
            if (eventData == null || eventData.equals("")) {
                logger.error("ContinuousSpeechRecognitionComponent : doSetup() : Failed to setup, Invalid configData null/empty.");
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11000", "Invalid or missing event data"));
                return;
            }

            JSONObject configData = new JSONObject(eventData);
            // A missing version defaults to "1.0" and passes; any other value fails with E11001
            // once the mode has been checked.
            String version = configData.optString("version", "1.0");
            // optInt gives -1 when the key is absent or not a number, which the builder below
            // treats as unset.
            mStartSilenceTimeoutInMs_ = configData.optInt("startSilenceTimeout", -1);
            mEndSilenceTimeoutInMs_ = configData.optInt("endSilenceTimeout", -1);
            // Key, region and host come only from the DM server configuration read in init. The
            // setup event data cannot supply them.
            String subscriptionKey = this.apiKey;
            // Whitespace-only keys count as empty, so "   " fails with E11050.
            if (subscriptionKey == null || subscriptionKey.trim().equals("")) {
                logger.error(
                        "ContinuousSpeechRecognitionComponent : doSetup() : Failed to setup, Invalid api key null/empty. Api key must be configured at DMServer.");
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11050", "Invalid apiKey null/empty."));
                return;
            }
            String speechRegion = apiRegion;

            if (speechRegion == null || speechRegion.trim().equals("")) {
                logger.error("ContinuousSpeechRecognitionComponent : doSetup() : Failed to setup, Invalid speechRegion null/empty");
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11051", "Invalid region null/empty."));
                return;
            }

            // The event's recoMode overrides the configured one; only "short" after trimming is
            // accepted, so "long" fails with E11003, and the field is updated only once the mode
            // passes.
            String recoMode = configData.optString("recoMode", this.recoMode);
            if (recoMode == null || recoMode.trim().equals("")) {
                logger.error("ContinuousSpeechRecognitionComponent : doSetup() : Failed to setup, Invalid reco mode null/empty");
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11003", "Invalid recoMode null/empty."));
                return;
            } else if (!recoMode.trim().equals("short")) {
                logger.error("ContinuousSpeechRecognitionComponent : doSetup() : Failed to setup, Invalid recoMode = "
                        + recoMode + ". Support only 'short' mode.");
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11003",
                                "Invalid recoMode '" + recoMode + "'. Component support only 'short' recoMode for now."));
                return;
            }
            this.recoMode = recoMode;
            if (version == null || !version.trim().equals("1.0")) {
                logger.error(
                        "ContinuousSpeechRecognitionComponent : doSetup() : Failed to setup, missing valid version number. Version number must be 1.0");
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11001", "Unknown version"));
                return;
            }

            // The event's locale overrides the configured default; it becomes the recognition
            // language of the SpeechConfig.
            String language = configData.optString("locale", defaultLocale);
            if (language == null || language.trim().equals("")) {
                logger.error("ContinuousSpeechRecognitionComponent : doSetup() : Failed to setup, missing valid language.");
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11004", "Invalid language, null/empty."));
                return;
            }

            logger.error("ContinuousSpeechRecognitionComponent : doSetup() : setup for language=" + language);

            logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : apiRegion=%s", apiRegion);
            // The "csrspeech" folder under the app's files directory is created when missing; a
            // failure to create it is only logged and setup goes on.
            File cacheDir = new File(Application.getContext().getApplicationContext().getFilesDir(), "csrspeech");
            if (cacheDir != null) {
                if (!cacheDir.exists()) {
                    try {
                        cacheDir.mkdir();
                    } catch (Exception e) {
                        logger.error("ContinuousSpeechRecognitionComponent : doSetup() : setting up cache dir error %s ", e);
                    }
                }
            }

            logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : creating speechRecognizer factory instance...");

            // A configured host takes precedence over the region; the host text is parsed as a
            // URI, and a malformed one throws URISyntaxException, which the catch turns into
            // E11000.
            speechConfig = (apiHost != null) ? SpeechConfig.fromHost(new URI(apiHost), this.apiKey)
                    : SpeechConfig.fromSubscription(this.apiKey, apiRegion);
            speechConfig.setSpeechRecognitionLanguage(language);

            // A positive end-silence value is passed on as a string, so 800 becomes "800"; zero, a
            // negative number or an absent key all give "1500".
            if (mEndSilenceTimeoutInMs_ > 0) {
                logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : setting endSilentTimeout property : %s", mEndSilenceTimeoutInMs_);
                speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "" + mEndSilenceTimeoutInMs_);
            } else {
                logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : setting endSilentTimeout property  to default 1500 ms");
                speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "1500");
            }

            // The initial-silence property is set only for a positive value; otherwise the SDK
            // keeps its own default.
            if (mStartSilenceTimeoutInMs_ > 0) {
                logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : setting startSilenceTimeout property: %s", mStartSilenceTimeoutInMs_);
                speechConfig.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "" + mStartSilenceTimeoutInMs_);
            }

            logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : creating speechRecognizer factory instance...done");

            if (speechConfig == null) {
                logger.error("ContinuousSpeechRecognitionComponent : doSetup() : Failed to create speechRecognizer instance : " + reco);
                raiseIMEvent("setupFail", eventTarget,
                        createIMErrorResponse("xe-csrvoice:setupFail:E11049", "Internal error"));
                return;
            }

            // Only a setup that reaches this point moves the component to Idle, which is what
            // doStart requires.
            currentRecoState = NS_ENUM.CurrentRecoStateIdle.getValue();
            raiseIMEvent("setupSuccess", eventTarget, "Setup successful");

            logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : setup authorize token present="
                    + (speechConfig.getAuthorizationToken() != null));
        } catch (Exception e) {
            logger.error("ContinuousSpeechRecognitionComponent : doSetup() :  Failed to setup speech recongizer instance : exception = %s", e);
            logger.error(e);
            raiseIMEvent("setupFail", eventTarget,
                    createIMErrorResponse("xe-csrvoice:setupFail:E11000", "Invalid or missing event data"));
        }
        logger.debug("ContinuousSpeechRecognitionComponent : doSetup() : end");
    }


    /**
     * Called from the queue thread, or from the permission callback after a deferred start. It
     * replaces the microphone stream and recognizer, attaches the partial and canceled handlers,
     * launches one recognition and hands its future to the completion listener.
     */
    private void doStart() {
        logger.debug("ContinuousSpeechRecognitionComponent : doStart() : start");
        try {
            // Without a successful setup the start fails with E11050 and touches no recognizer.
            if (currentRecoState == NS_ENUM.CurrentRecoStateNotInitialized.getValue()) {
                logger.error("ContinuousSpeechRecognitionComponent : doStart() : Failed to start recognizer as setup is not initiated/complete.");
                raiseIMEvent("startFail", null, createIMErrorResponse(
                        "xe-csrvoice:startFail:E11050",
                        "Setup is not initiated or complete. Nothing to start."));
                return;
            }

            // A start is refused only while the state is Active and the task is still running; an
            // Active state whose task has already finished or been cancelled lets the start
            // proceed.
            if (currentRecoState == NS_ENUM.CurrentRecoStateActive.getValue() && isRecognizerActive()) {
                logger.error(
                        "ContinuousSpeechRecognitionComponent : doStart() :  speech recognizer is already in active state. Please stop recognizer first and the re-try start.");
                raiseIMEvent("startFail", null, createIMErrorResponse(
                        "xe-csrvoice:startFail:E11050",
                        "Speech Recognizer is already started and listening. Please stop recognizer first to start."));
                return;
            }

            currentRecoState = NS_ENUM.CurrentRecoStateActive.getValue();

            logger.debug("ContinuousSpeechRecognitionComponent : doStart() : starting recongizer...");
            AudioConfig audioInput = null;


            logger.debug("ContinuousSpeechRecognitionComponent : doStart() : starting recongize with audio stream...");
            // This local shadows the field; the completion handler compares the field with this
            // captured stream so it closes it only if no later start has replaced it.
            MicrophoneStream microphoneStream = createMicrophoneStream();
            audioInput = AudioConfig.fromStreamInput(microphoneStream);
            // A leftover recognizer from an earlier start is closed before the new one is built
            // from the same SpeechConfig.
            if (this.reco != null) {
                try {
                    this.reco.close();
                } catch (Exception e) {
                    logger.error("ContinuousSpeechRecognitionComponent : doStart() : closing previous recognizer...exception %s", e);
                }
                this.reco = null;
            }
            final SpeechRecognizer reco = new SpeechRecognizer(this.speechConfig, audioInput);
            logger.debug("ContinuousSpeechRecognitionComponent : doStart() : starting recongize with audio stream...done");
            // The field is set before any handler is attached, so handlers of this recognizer see
            // themselves as current until another start or a stop replaces it.
            this.reco = reco;
            // Cleared so that callbacks of this new recognition report results even if a stop or
            // background event set the flag earlier.
            isUserCanceled_ = false;
            // Runs on an SDK thread for each interim hypothesis of the utterance.
            reco.recognizing.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onEvent(Object s, final SpeechRecognitionEventArgs e) {
                    String recoResult = e.getResult().getText();

                    // Each partial hypothesis is sent with the same text as both resultText and
                    // displayText. Hypotheses that follow a user stop are dropped.
                    if (recoResult != null && !isUserCanceled_) {
                        try {
                            JSONObject responseObject = new JSONObject();
                            responseObject.put("resultText", recoResult);
                            responseObject.put("displayText", recoResult);
                            raiseIMEvent("partialSpeechResult", null, responseObject.toString());
                        } catch (Exception ex) {
                            logger.error(
                                    "ContinuousSpeechRecognitionComponent : onPartialResponseReceived() : Failed to create partial result : exception %s", ex);
                            logger.error(ex);
                        }
                    }

                }
            });


            // Runs on an SDK thread when the SDK cancels the recognition, such as on a service or
            // connection error.
            reco.canceled.addEventListener(new EventHandler<SpeechRecognitionCanceledEventArgs>() {
                @Override
                public void onEvent(Object s, SpeechRecognitionCanceledEventArgs e) {
                    try {
                        logger.error("ContinuousSpeechRecognitionComponent : onSpeechRecognitionCanceledEvent() : begin");
                        // A cancel following a user stop or a background transition, or one from a
                        // recognizer that a later start replaced, raises no event.
                        if (isUserCanceled_ || ContinuousSpeechRecognitionComponent.this.reco != reco) {
                            logger.error(
                                    "ContinuousSpeechRecognitionComponent : onSpeechRecognitionCanceledEvent() : It is userCanceled, ignoring the event.");
                            return;
                        }

                        if (e != null) {
                            // The error JSON carries errorCode "speech_error", errorDescription
                            // "Speech recognition canceled", the name of the SDK's cancellation
                            // code as platformErrorCode and the SDK's details as
                            // platformErrorDescription.
                            CancellationErrorCode errorCode = e.getErrorCode();
                            String reason = e.getErrorDetails();
                            String errorDescription = "Speech recognition canceled";
                            logger.debug("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : Recognition error : %s", errorDescription);
                            String platformErrorCode = errorCode.name();
                            String platformErrorDescription = reason;
                            logger.error("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : error [%s] : %s", platformErrorCode,
                                    platformErrorDescription);
                            String jsonError = createIMErrorResponse("speech_error", errorDescription, "" + platformErrorCode, platformErrorDescription);
                            raiseIMEvent("speechError", null, jsonError);
                        }

                        logger.error("ContinuousSpeechRecognitionComponent : onSpeechRecognitionCanceledEvent() : end");
                    } catch (Exception ex) {
                        // ignoring exceptions..
                    } catch (Error err) {
                        // ignoring errors..
                    } finally {
                        // Whatever happened above, the flag and state go back to their resting
                        // values and the recognizer is released, unless a later start has replaced
                        // it. The next start then passes the active check even if this handler threw.
                        if (ContinuousSpeechRecognitionComponent.this.reco == reco) {
                            isUserCanceled_ = false;
                            currentRecoState = NS_ENUM.CurrentRecoStateIdle.getValue();
                            stopRecognizer();
                        }
                    }

                }
            });

            logger.debug("ContinuousSpeechRecognitionComponent : doStart() : calling recognizeAsync...");
            // Recognizes a single utterance; the future completes with its result, and it is
            // stored so stopRecognizer and isRecognizerActive can find it.
            Future<SpeechRecognitionResult> task = reco.recognizeOnceAsync();
            mCurrentTask_ = task;
            logger.debug("ContinuousSpeechRecognitionComponent : doStart() : calling recognizeAsync...done");
            // onCompleted runs on an executor thread once the future yields a result; it does not
            // run when the future is cancelled or fails.
            setOnTaskCompletedListener(task, new OnTaskCompletedListener<SpeechRecognitionResult>() {
                @Override
                public void onCompleted(SpeechRecognitionResult result) {
                    logger.error("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : begin");
                    try {
                        if (result != null) {
                            String recoResult = null;
                            try {
                                recoResult = result.getText();
                                ResultReason reason = result.getReason();
                                // For recognized speech the text is passed to
                                // JSONUtils.getJsonObject, and an empty object is used if that
                                // yields null; "confidence" is kept if present, otherwise set to
                                // "None", and "displayText" holds the raw text. With plain text
                                // "hello" and a null parse, the event carries
                                // {"confidence":"None","displayText":"hello"} as a JSONObject, not
                                // a string.
                                if (reason == ResultReason.RecognizedSpeech) {
                                    JSONObject recoObj = JSONUtils.getJsonObject(recoResult, logger);
                                    if (recoObj == null) {
                                        recoObj = new JSONObject();
                                    }
                                    try {
                                        String strConfidence = recoObj.optString("confidence", "None");
                                        recoObj.putOpt("confidence", strConfidence);
                                        recoObj.putOpt("displayText", recoResult);
                                        logger.debug("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : raising result = %s", recoObj);
                                        raiseIMEvent("finalSpeechResult", null, recoObj);
                                    } catch (Exception ex) {
                                        // ignore exceptions
                                    }
                                } else {
                                    // After a user stop, a non-speech result raises nothing; the
                                    // return still runs the finally block below.
                                    if (isUserCanceled_) {
                                        logger.debug(
                                                "ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : User canceled the speech recognition, ignoring any speech error.%s");
                                        return;
                                    }
                                    String errorDescription = "speech recognition failed.";
                                    logger.debug("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : Recognition error : %s", errorDescription);
                                    String platformErrorCode = "SpeechClientStatus_error";
                                    String platformErrorDescription = errorDescription;
                                    // NoMatch and Canceled get their own codes; every other
                                    // non-speech reason is reported as "SpeechClientStatus_error"
                                    // with the description "speech recognition failed.".
                                    if (reason == ResultReason.NoMatch) {
                                        platformErrorCode = "SpeechClientStatus_NoMatch";
                                    } else if (reason == ResultReason.Canceled) {
                                        platformErrorCode = "SpeechClientStatus_Canceled";
                                    }
                                    logger.error("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : error [%s] : %s", platformErrorCode,
                                            platformErrorDescription);
                                    String jsonError = createIMErrorResponse("speech_error", errorDescription, "" + platformErrorCode,
                                            platformErrorDescription);
                                    raiseIMEvent("speechError", null, jsonError);
                                }
                            } catch (Exception e) {
                                logger.error("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : processing result exception %s", e);
                            } catch (Error err) {
                                logger.error("ContinuousSpeechRecognitionComponent : OnTaskCompletedListener() : processing result error %s", err);
                            }
                        }

                    } finally {
                        // The completion path also closes the microphone stream; the canceled path
                        // above closes it only through stopRecognizer's cancel of a pending task.
                        // The stream is released once the single recognition finishes.
                        if (ContinuousSpeechRecognitionComponent.this.reco == reco) {
                            isUserCanceled_ = false;
                            currentRecoState = NS_ENUM.CurrentRecoStateIdle.getValue();
                            stopRecognizer();
                        }
                        if (ContinuousSpeechRecognitionComponent.this.microphoneStream == microphoneStream) {
                            stopAudioRecorder();
                        }
                    }
                }
            });
            // Reached only after the listener has been submitted; startSuccess means the
            // recognition was launched, not that it produced anything.
            currentRecoState = NS_ENUM.CurrentRecoStateActive.getValue();
            logger.debug("ContinuousSpeechRecognitionComponent : doStart() : starting recongizer...Success");
            raiseIMEvent("startSuccess", null, "success");
        } catch (Exception e) {
            logger.error("ContinuousSpeechRecognitionComponent : doStart() : starting recognizer...exception %s", e);
            logger.error(e);
            stopRecognizer();
            currentRecoState = NS_ENUM.CurrentRecoStateIdle.getValue();
            raiseIMEvent("startFail", null,
                    createIMErrorResponse("xe-csrvoice:startFail:E11099", e.getMessage()));
        }
        logger.debug("ContinuousSpeechRecognitionComponent : doStart() : end");
    }

    /**
     * The cancel flag is set before stopping so that callbacks fired by the cancel stay silent.
     * The event then depends on the state: Active gives S11100, Idle gives S11101, NotInitialized
     * gives stopFail E11100 and anything else E11149. A stop after a recognition has already
     * completed finds Idle, set by the completion handler, and reports S11101.
     */
    private void doStop() {
        try {
            logger.debug("ContinuousSpeechRecognitionComponent : doStop() : start");
            isUserCanceled_ = true;
            stopRecognizer();

            if (currentRecoState == NS_ENUM.CurrentRecoStateActive.getValue()) {
                currentRecoState = NS_ENUM.CurrentRecoStateIdle.getValue();
                raiseIMEvent("stopSuccess", null,
                        createIMSuccessResponse("xe-csrvoice:stopSuccess:S11100", "Stop success"));
            } else if (currentRecoState == NS_ENUM.CurrentRecoStateIdle.getValue()) {
                raiseIMEvent("stopSuccess", null,
                        createIMSuccessResponse("xe-csrvoice:stopSuccess:S11101",
                                "Recognizer was not active. Nothing to stop."));
            } else if (currentRecoState == NS_ENUM.CurrentRecoStateNotInitialized.getValue()) {
                raiseIMEvent("stopFail", null,
                        createIMErrorResponse("xe-csrvoice:stopFail:E11100",
                                "Setup is not initiated or complete. Unexpected stop request."));
            } else {
                raiseIMEvent("stopFail", null,
                        createIMErrorResponse("xe-csrvoice:stopFail:E11149",
                                "Unexpected internal state."));
            }
            logger.debug("ContinuousSpeechRecognitionComponent : doStop() : end");
        } catch (Exception e) {
            logger.error("ContinuousSpeechRecognitionComponent : doStop() : exception %s", e);
            raiseIMEvent("stopFail", null,
                    createIMErrorResponse("xe-csrvoice:stopFail:E11149", e.getMessage()));
        } finally {
            // Whatever path was taken, the state is not left Active after a stop.
            if (currentRecoState == NS_ENUM.CurrentRecoStateActive.getValue()) {
                currentRecoState = NS_ENUM.CurrentRecoStateIdle.getValue();
            }
        }
    }

    /**
     * Closes and clears the current microphone stream; a failure on close is only logged, and the
     * field is cleared in either case.
     */
    private void stopAudioRecorder() {
        logger.debug("ContinuousSpeechRecognitionComponent : stopAudioRecorder() : begin");
        if (microphoneStream != null) {
            try {
                logger.debug("ContinuousSpeechRecognitionComponent : stopAudioRecorder() : stopping speechrecognizer...");
                microphoneStream.close();
                logger.debug("ContinuousSpeechRecognitionComponent : stopAudioRecorder() : stopping speechrecognizer...done");
            } catch (Exception e) {
                logger.debug("ContinuousSpeechRecognitionComponent : stopAudioRecorder() : stopping speechrecognizer...exception %s", e);
            } catch (Error err) {
                logger.debug("ContinuousSpeechRecognitionComponent : stopAudioRecorder() : stopping speechrecognizer...error %s", err);
            } finally {
                microphoneStream = null;
            }
        }
        logger.debug("ContinuousSpeechRecognitionComponent : disposeRecognizer() : end");
    }

    /**
     * Two outcomes: with a pending task it cancels the future, closes the microphone and clears
     * the task, leaving the recognizer itself open; with no pending task it closes the recognizer
     * and clears the field.
     */
    private void stopRecognizer() {
        logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : begin");
        if (reco != null) {
            // A cancel request on a running task leaves reco open and still referenced here. It is
            // closed later, when a canceled callback, the next stop or setup calls stopRecognizer
            // again and finds mCurrentTask_ already cleared.
            boolean requestedCancel_ = false;
            // A task counts as pending only if it exists and is neither done nor cancelled.
            if (mCurrentTask_ != null && !mCurrentTask_.isDone() && !mCurrentTask_.isCancelled()) {
                try {
                    logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : canceling running speechrecognizer...");
                    mCurrentTask_.cancel(true);
                    requestedCancel_ = true;
                    // Cancelling the future does not stop the speech SDK: closing the microphone
                    // ends its audio stream, and the SDK ends the recognition with it.
                    stopAudioRecorder();
                    logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : canceling running speechrecognizer...done");
                } catch (Exception e) {
                    logger.error("ContinuousSpeechRecognitionComponent : stopRecognizer() : canceling running speechrecognizer...exception %s", e);
                } catch (Error err) {
                    logger.error("ContinuousSpeechRecognitionComponent : stopRecognizer() : canceling running speechrecognizer...error %s", err);
                } finally {
                    mCurrentTask_ = null;
                }
            }

            // Reached when there was no pending task, or when cancelling it threw before the flag
            // was set.
            if (!requestedCancel_) {
                try {
                    logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : stopping speechrecognizer...");
                    reco.close();
                    reco = null;
                    logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : stopping speechrecognizer...done");
                } catch (Exception e) {
                    logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : stopping speechrecognizer...exception %s", e);
                } catch (Error err) {
                    logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : stopping speechrecognizer...error %s", err);
                } finally {
                    reco = null;
                }
            }
        }
        logger.debug("ContinuousSpeechRecognitionComponent : stopRecognizer() : end");
    }

    /**
     * True only while a recognizer exists and its recognition future is still pending.
     */
    private boolean isRecognizerActive() {
        return reco != null && mCurrentTask_ != null && !mCurrentTask_.isDone() && !mCurrentTask_.isCancelled();
    }


    /**
     * The old stream, if any, is closed before the new one is created and stored, so at most one
     * stream is open from here.
     */
    private MicrophoneStream createMicrophoneStream() {
        logger.debug("ContinuousSpeechRecognitionComponent : createMicrophoneStream() : begin");
        if (microphoneStream != null) {
            microphoneStream.close();
            microphoneStream = null;
        }

        microphoneStream = new MicrophoneStream(logger);
        logger.debug("ContinuousSpeechRecognitionComponent : createMicrophoneStream() : end");
        return microphoneStream;
    }


    /**
     * Builds the JSON error string sent with fail events; null platform fields are left out. For
     * example ("xe-csrvoice:setupFail:E11000", "Invalid or missing event data") gives
     * {"errorCode":"xe-csrvoice:setupFail:E11000","errorDescription":"Invalid or missing event
     * data"}. Returns null if building the JSON throws.
     */
    private String createIMErrorResponse(String errorCode, String description, String platformErrorCode, String platformErrorDescription) {
        String errorJSONStr = null;
        try {
            JSONObject errorJSON = new JSONObject();
            errorJSON.putOpt("errorCode", errorCode);
            errorJSON.putOpt("errorDescription", description);
            if (platformErrorCode != null) {
                errorJSON.putOpt("platformErrorCode", platformErrorCode);
            }
            if (platformErrorDescription != null) {
                errorJSON.putOpt("platformErrorDescription", platformErrorDescription);
            }
            errorJSONStr = errorJSON.toString();
        } catch (Exception e) {
            logger.error("ContinuousSpeechRecognitionComponent : createIMErrorResponse() : exception %s", e);
            logger.error(e);
        }

        return errorJSONStr;
    }

    private String createIMErrorResponse(String errorCode, String description) {
        return createIMErrorResponse(errorCode, description, null, null);
    }


    /**
     * Builds the JSON string for stop success, such as
     * {"successCode":"xe-csrvoice:stopSuccess:S11101","successDescription":"Recognizer was not
     * active. Nothing to stop."}; returns null if building throws.
     */
    private String createIMSuccessResponse(String successCode, String description) {
        String resultJSONStr = null;
        try {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("successCode", successCode);
            resultJSON.put("successDescription", description);
            resultJSONStr = resultJSON.toString();
        } catch (Exception e) {
            logger.error("ContinuousSpeechRecognitionComponent : createIMSuccessResponse() : exception %s", e);
            logger.error(e);
        }

        return resultJSONStr;
    }

    /**
     * Maps -1 to "Low", 0 to "Normal", 1 to "High" and -2 to "None"; any other number, such as 5,
     * gives the empty string.
     */
    public String convertSpeechRecoConfidenceEnumToString(int confidence) {
        String strConfidence = "";
        switch (confidence) {
            case -1: {
                strConfidence = "Low";
            }
            break;
            case 0: {
                strConfidence = "Normal";
            }
            break;
            case 1: {
                strConfidence = "High";
            }
            break;
            case -2: {
                strConfidence = "None";
            }
            break;
        }
        logger.debug("ContinuousSpeechRecognitionComponent : convertSpeechRecoConfidenceEnumToString() : confidence[%d] : %s", confidence, strConfidence);
        return strConfidence;
    }


    /**
     * Silences the callbacks and stops the recognizer, but raises no IM event and does not change
     * the state value here.
     */
    @Override
    public void onApplicationBackground() throws Exception {
        logger.debug("ContinuousSpeechRecognitionComponent : onApplicationBackground() : begin");
        isUserCanceled_ = true;
        stopRecognizer();
        logger.debug("ContinuousSpeechRecognitionComponent : onApplicationBackground() : end");
    }

    @Override
    public void onApplicationForeground() throws Exception {
        logger.debug("ContinuousSpeechRecognitionComponent : onApplicationForeground() : begin");
        logger.debug("ContinuousSpeechRecognitionComponent : onApplicationForeground() : end");
    }

    /**
     * Same as the application case, except that it does nothing while a permission request is in
     * progress.
     */
    @Override
    public void onContainerBackground() throws Exception {
        logger.debug("ContinuousSpeechRecognitionComponent : onContainerBackground() : begin");
        if (isRuntimePermissionRequestInProgress_) {
            logger.error(
                    "ContinuousSpeechRecognitionComponent : onContainerBackground() : Runtime permission request is in progress. Ignore onContainerBackground!");
            return;
        }

        isUserCanceled_ = true;
        stopRecognizer();
        logger.debug("ContinuousSpeechRecognitionComponent : onContainerBackground() : end");

    }

    @Override
    public void onContainerForeground() throws Exception {
        logger.debug("ContinuousSpeechRecognitionComponent : onContainerForeground() : begin");
        logger.debug("ContinuousSpeechRecognitionComponent : onContainerForeground() : end");
    }

    /**
     * No state is saved or restored; save gives null and restore reports false.
     */
    @Override
    public boolean onRestoreState(Hashtable<String, Object> hash, JSONObject arg1) throws Exception {
        return false;
    }

    @Override
    public JSONObject onSaveState() throws Exception {
        return null;
    }

    /**
     * True only on API 23 and above when at least one listed permission is not granted; below API
     * 23, with no context, or with a null or empty array, it gives false.
     */
    public boolean shouldAskPermission(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = Application.getContext();
            if (context != null && permissions != null && permissions.length > 0) {

                for (int i = 0; i < permissions.length; i++) {
                    int rc = context.checkSelfPermission(permissions[i]);
                    if (rc != PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * The target and data of the original event ride along in contextData, so the callback can
     * resume the request or address the failure event to the same target.
     */
    private void requestRuntimePermissions(int reqCode, String[] permissions, String target, Object data) {
        try {
            HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("target", target);
            contextData.put("data", data);
            Application.requestPermissions(reqCode, permissions, contextData, new IRuntimePermissionsResult() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult, HashMap<String, Object> contextData) {

                    // Cleared first, so background handling works normally again whatever the user
                    // chose.
                    isRuntimePermissionRequestInProgress_ = false;
                    // A result with no permissions or no grant codes raises nothing and resumes
                    // nothing.
                    if (permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0) {
                        boolean userGrandedPermission_ = true;
                        // A single denied permission makes the whole request count as denied.
                        for (int i = 0; i < permissions.length; i++) {
                            String permission = permissions[i];
                            int result = grantResult[i];
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                userGrandedPermission_ = false;
                            }
                            logger.debug("ContinuousSpeechRecognitionComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission,
                                    userGrandedPermission_);
                        }

                        String target = (String) contextData.get("target");
                        Object data = contextData.get("data");
                        if (userGrandedPermission_) {
                            logger.debug(
                                    "ContinuousSpeechRecognitionComponent : requestRuntimePermissions()#onRequestPermissionsResult() : User granted requested permissions.");
                            // On grant, setup resumes with the original data; start resumes
                            // through doStart, which rechecks the setup state.
                            if (requestCode == SETUP_PERMISSION_REQUEST_CODE) {
                                logger.debug("ContinuousSpeechRecognitionComponent : activate()#onRequestPermissionsResult() : resuming setup...");
                                doSetup(target, (String) data);
                            } else if (requestCode == START_PERMISSION_REQUEST_CODE) {
                                logger.debug("ContinuousSpeechRecognitionComponent : requestRuntimePermissions()#onRequestPermissionsResult() : resuming start...");
                                doStart();
                            }
                        } else {
                            logger.error("ContinuousSpeechRecognitionComponent : requestRuntimePermissions()#onRequestPermissionsResult() : User denied permission.");
                            // On denial the PERMISSIONS_ERROR JSON gains a "requiredPermissions"
                            // array with one entry per result. A denied RECORD_AUDIO with no
                            // rationale to show gives
                            // {"permission":"android.permission.RECORD_AUDIO","isPermissionGranted":false,"shouldShowRequestPermissionRationale":false,"isDoNotAskAgainCheckedByUser":true}.
                            JSONObject error = CSRComponentException.PERMISSIONS_ERROR.toJson();
                            JSONArray permissionsArray = new JSONArray();
                            if (permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0) {
                                for (int i = 0; i < grantResult.length; i++) {
                                    try {
                                        JSONObject permErrObject = new JSONObject();
                                        String permission = permissions[i];
                                        int result = grantResult[i];
                                        boolean val = (result == PackageManager.PERMISSION_GRANTED);
                                        permErrObject.putOpt("permission", permission);
                                        permErrObject.putOpt("isPermissionGranted", (val) ? true : false);
                                        if (!val) {
                                            try {
                                                boolean showRationale = Application.getContext().shouldShowRequestPermissionRationale(permission);
                                                permErrObject.putOpt("shouldShowRequestPermissionRationale", showRationale);
                                                permErrObject.putOpt("isDoNotAskAgainCheckedByUser", (!showRationale) ? true : false);
                                            } catch (Exception e) {
                                                // ignore exceptions
                                            }
                                        }
                                        permissionsArray.put(permErrObject);
                                    } catch (Exception e) {
                                        // ignore exceptions
                                    }
                                }
                            }
                            try {
                                error.putOpt("requiredPermissions", permissionsArray);
                            } catch (JSONException e) {
                                // unlikely. Ignore
                            }
                            // The request code picks the failure event name; the target is the one
                            // the original event carried.
                            if (requestCode == SETUP_PERMISSION_REQUEST_CODE) {
                                raiseIMEvent("setupFail", target, error);
                            } else if (requestCode == START_PERMISSION_REQUEST_CODE) {
                                raiseIMEvent("startFail", target, error);
                            }
                        }

                    }
                }
            }, logger);
        } catch (Exception e) {
            // If the request itself throws, the flag is cleared and the fail event carries the
            // exception text as the error description.
            isRuntimePermissionRequestInProgress_ = false;
            logger.error("ContinuousSpeechRecognitionComponent : requestRuntimePermissions() : requesting permission failed : exception : %s", e);
            logger.error(e);
            String errMsg = e.toString();
            if (reqCode == SETUP_PERMISSION_REQUEST_CODE) {
                raiseIMEvent("setupFail", target, CSRComponentException.PERMISSIONS_ERROR.toJson(errMsg));
            } else if (reqCode == START_PERMISSION_REQUEST_CODE) {
                raiseIMEvent("startFail", target, CSRComponentException.PERMISSIONS_ERROR.toJson(errMsg));
            }
        }
    }


    /**
     * The submitted task blocks on task.get and then calls the listener on the same pool thread.
     * If get throws, as after a cancel, the exception ends up in the Future returned by submit,
     * which is not kept, and the listener is never called.
     */
    private <T> void setOnTaskCompletedListener(final Future<T> task, final OnTaskCompletedListener<T> listener) {
        s_executorService.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                T result = task.get();
                listener.onCompleted(result);
                return null;
            }
        });
    }

    /**
     * Interface for defining events occurring when <code>Future</code> tasks finish.
     *
     * @param <T> Return value of task.
     */
    private interface OnTaskCompletedListener<T> {
        /**
         * Handler that will be invoked when the specified task is completed.
         *
         * @param result result of the completed task.
         */
        void onCompleted(T result);

    }


    /**
     * Error templates kept as static instances; their toJson methods build a fresh JSONObject on
     * each call, so callers may add fields to the result without changing the shared template.
     */
    static class CSRComponentException extends Exception {

        private static final long serialVersionUID = 1L;
        public final int errorCode;
        public final String errorMessage;
        public final String errorDescription;

        /**
         * The description is also passed to the Exception as its message.
         */
        public CSRComponentException(int code, String message, String errDesc, Throwable throwable) {
            super(errDesc, throwable);
            this.errorCode = code;
            this.errorMessage = message;
            this.errorDescription = errDesc;
        }

        static final String KEY_ERROR_CODE = "errorCode";
        static final String KEY_ERROR_MESSAGE = "errorMessage";
        static final String KEY_ERROR_DESCRIPTION = "errorDescription";

        /**
         * Gives the three fields under their keys; PERMISSIONS_ERROR yields
         * {"errorCode":8888,"errorMessage":"permission_error","errorDescription":"User denied
         * requested permissions."}.
         */
        public JSONObject toJson() {
            JSONObject error = new JSONObject();
            try {
                error.putOpt(KEY_ERROR_CODE, errorCode);
                error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                error.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
            } catch (Exception e) {
                // ignore
            }
            return error;
        }

        /**
         * A non-null desc replaces the stored description, as when the permission request fails
         * and the exception text is sent instead.
         */
        public JSONObject toJson(String desc) {
            JSONObject error = new JSONObject();
            try {
                error.putOpt(KEY_ERROR_CODE, errorCode);
                error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                error.putOpt(KEY_ERROR_DESCRIPTION, (desc == null) ? errorDescription : desc);
            } catch (Exception e) {
                // ignore
            }
            return error;
        }

        /**
         * When evtName is given, adds a "request" object holding it and the event data; String and
         * JSONObject data are kept as they are, other objects become their string form, and null
         * data leaves "eventData" out.
         */
        public JSONObject toJson(String desc, String evtName, Object data) {
            JSONObject error = toJson(desc);
            try {
                if (evtName != null) {
                    JSONObject requestObj = new JSONObject();
                    requestObj.putOpt("eventName", evtName);

                    if (data != null) {
                        if (data instanceof String) {
                            requestObj.putOpt("eventData", (String) data);
                        } else if (data instanceof JSONObject) {
                            requestObj.putOpt("eventData", (JSONObject) data);
                        } else {
                            requestObj.putOpt("eventData", "" + data);
                        }
                    }
                    error.putOpt("request", requestObj);
                }
            } catch (Exception e) {
                // ignore
            }
            return error;
        }

        public String toJsonString() {
            return toJson().toString();
        }

        @Override
        public String toString() {
            return "CSRComponentException: " + toJsonString();
        }

        /**
         * Codes 1000 to 1002 cover target, data and SDK errors, 8888 permission denial and 9999
         * anything unknown.
         */
        public static final CSRComponentException INVALID_EVENT_TARGET = componentEx(1000, "invalid_event_target", "Invalid event target");
        public static final CSRComponentException INVALID_EVENT_DATA = componentEx(1001, "invalid_event_data", "Invalid event data.");
        public static final CSRComponentException SDK_ERROR = componentEx(1002, "sdk_error", "SDK error.");

        public static final CSRComponentException PERMISSIONS_ERROR = componentEx(8888, "permission_error", "User denied requested permissions.");

        public static final CSRComponentException UNKNOWN_ERROR = componentEx(9999, "unknown_error", "unknown error.");


        private static CSRComponentException componentEx(int code, String message, String description) {
            return new CSRComponentException(code, message, description, null);
        }
    }

    /**
     * Names must match the incoming type string exactly and with the same case, so "Start" maps to
     * NONE.
     */
    private enum InEventName {
        setup, start, stop, NONE;

        /**
         * valueOf throws for unknown names and for null, and both cases come back as NONE.
         */
        public static InEventName get(String eventName) {
            InEventName evtName = null;
            try {
                evtName = InEventName.valueOf(eventName);
            } catch (Exception e) {
                evtName = InEventName.NONE;
            }
            return evtName;
        }

    }

    /**
     * Recognition states; currentRecoState stores their int values and every check compares
     * against getValue().
     */
    private enum NS_ENUM
    {
        CurrentRecoStateNotInitialized(0),
        CurrentRecoStateIdle(1),
        CurrentRecoStateActive(2);

        // to store the actual values
        private final int value;

        NS_ENUM(int newValue) {
            value = newValue;
        } // Constructor

        public int getValue() {
            return value;
        }
    }

}
