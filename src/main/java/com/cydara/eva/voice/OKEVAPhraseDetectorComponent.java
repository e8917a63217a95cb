/*
 * Listens for "activate" and "deactivate" events from the IM bus and starts or stops phrase
 * spotting on the microphone, answering each request with a success or fail event. handleEvent
 * only puts the event on a MessageQueue, which hands it back to processMessage and then
 * doProcessEvent. init must run first: it reads the logger from the config, then builds the Snsr
 * SDK, the PhraseSpot detector and the AudioRecorder on the UI thread. activate checks the
 * RECORD_AUDIO permission, takes the recorder lock and starts PhraseSpot, and a spotted phrase
 * raises "trigger". Lifecycle callbacks stop recording on background, pause or save, and call
 * activate again on foreground, resume or restore while mIsActivated_ is still true.
 */
package com.cydara.eva.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.audio.AudioRecorder;
import com.cydara.cueme.platform.audio.IRecorderCallback;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.voice.support.IPhraseSpotRecogntionListener;
import com.cydara.eva.voice.support.PhraseSpot;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.veldenia.speech.snsr.Snsr;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This component is responsible for detecting ok_eva phrase utterance in speech.
 */
public class OKEVAPhraseDetectorComponent implements IIMComponent, MessageProcessor, IRecorderCallback {
    /**
     * Maps an incoming event type string to a switch case. The constant names are lowercase so
     * that valueOf matches the exact strings "activate" and "deactivate"; NONE is the fallback for
     * everything else.
     */
    private enum InEventName {
        activate,
        deactivate,
        NONE;

        /**
         * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
         * null, and both are caught, so the result is never null. Because valueOf is
         * case-sensitive, "Activate" or "ACTIVATE" also maps to NONE and ends in the default
         * branch of doProcessEvent.
         */
        public static InEventName get(String value) {
            InEventName retval = null;

            try {
                retval = valueOf(value);

            } catch (Exception ex) {
                retval = NONE;
            }
            return retval;
        }
    }

    /**
     * OKEVAPhraseComponentException
     */
    static class OKEVAPhraseComponentException extends Exception {

        private static final long serialVersionUID = 1L;
        /**
         * These keys are also used by constructError, so error JSON built here and error JSON
         * built there share the same field names.
         */
        static final String KEY_ERROR_CODE = "errorCode";
        static final String KEY_ERROR_MESSAGE = "errorMessage";
        static final String KEY_ERROR_DESCRIPTION = "errorDescription";

        /**
         * Numeric code, short machine-readable message and human-readable description; the
         * description is also passed to Exception as its message.
         */
        public final int errorCode;
        public final String errorMessage;
        public final String errorDescription;

        /**
         * cause may be null. The prebuilt constants in General are all created without one.
         */
        public OKEVAPhraseComponentException(int errorCode, String errorMessage, String errorDescription,
                                             Throwable cause) {
            super(errorDescription, cause);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDescription = errorDescription;
        }

        /**
         * putOpt leaves out a key whose value is null, so a null message or description just drops
         * that field. A JSONException is swallowed, and the object built so far is returned.
         */
        public JSONObject toJson() {
            JSONObject errorInfo = new JSONObject();

            try {
                errorInfo.putOpt(KEY_ERROR_CODE, errorCode);
                errorInfo.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                errorInfo.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);

            } catch (Exception ex) {

            }
            return errorInfo;
        }

        public String toJsonString() {
            return toJson().toString();
        }

        @Override
        public String toString() {
            return "OKEVAPhraseComponentException: " + toJsonString();
        }

        /**
         * Builds a descriptor with no cause. It is used only to create the constants in General.
         */
        private static OKEVAPhraseComponentException componentEx(int errorCode, String errorMessage,
                                                                 String errorDescription) {
            return new OKEVAPhraseComponentException(errorCode, errorMessage, errorDescription, null);
        }

        /**
         * Prebuilt error descriptors. In this class they are not thrown: constructError reads
         * their code, message and default description to build the JSON payload of a fail event.
         */
        static final class General {
            public static final OKEVAPhraseComponentException INVALID_EVENT_TARGET = componentEx(1000,
                    "invalid_event_target", "Invalid event target");
            public static final OKEVAPhraseComponentException INVALID_EVENT_DATA = componentEx(1001,
                    "invalid_event_data", "Invalid event data.");
            public static final OKEVAPhraseComponentException SDK_ERROR = componentEx(1002, "sdk_error",
                    "SDK error.");
            public static final OKEVAPhraseComponentException ACTIVATE_ERROR = componentEx(1003, "activate_error",
                    "activate error");
            public static final OKEVAPhraseComponentException DEACTIVATE_ERROR = componentEx(1004, "deactivate_error",
                    "deactivate error");
            public static final OKEVAPhraseComponentException PERMISSIONS_ERROR = componentEx(8888, "permission_error",
                    "User denied requested permissions.");
            public static final OKEVAPhraseComponentException UNKNOWN_ERROR = componentEx(9999, "unknown_error",
                    "unknown error.");
        }

    }

    /**
     * Logger name passed to IApplicationContext.getLogger in initialize.
     */
    private static final String OKEVA_COMPONENT_LOGGER = "com.cydara.voice.eva";

    /**
     * Returned by getSourceId and passed as the source of every event raised through raiseIMEvent.
     */
    private static final String SOURCE_ID = "x-okeva";

    /**
     * Names of the outgoing events. Activate requests are answered with activateSuccess or
     * activateFail, deactivate requests with deactivateSuccess or deactivateFail, and a spotted
     * phrase raises trigger.
     */
    private static final String S_EventActivateSuccess = "activateSuccess";

    private static final String S_EventActivateFail = "activateFail";

    private static final String S_EventDeactivateSuccess = "deactivateSuccess";

    private static final String S_EventDeactivateFail = "deactivateFail";

    private static final String S_EventTrigger = "trigger";

    /**
     * Passed to Application.requestPermissions and checked again in the result callback, so only
     * the reply to this request is handled.
     */
    private static int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Set by initialize from the "appContext" entry of the config. It is used only to obtain the
     * logger.
     */
    private IApplicationContext mAppContext_;

    /**
     * Set by setIMHandler. raiseIMEvent dereferences it, so it must be set before any activate,
     * deactivate or phrase result can be reported.
     */
    private IM mIMHandler_;
    private Logger mLogger_ = null;
    /**
     * Null until the runnable posted by init has run on the UI thread. stopRecording checks for
     * null, but startRecording and the "already activated" check in activate use it directly.
     */
    private PhraseSpot mVoicePhrase_ = null;
    /**
     * A non-null value means this component currently holds the recorder lock. getRecorderLock
     * reuses a held token instead of acquiring again, and releaseLock clears it only after a
     * successful release.
     */
    private Object mRecorderToken_ = null;
    /**
     * Created in init with this component as its callback, so the recorder-lock callbacks below
     * come back to this object.
     */
    private AudioRecorder mAudioRecorder_ = null;
    /**
     * Becomes true only when startRecording reports success. deactivate, onPhraseSpot and the
     * start path of activate set it to false. Background, pause and save stop recording but leave
     * it true, which is how the foreground, resume and restore handlers know to reactivate.
     * onSaveState also stores it.
     */
    private boolean mIsActivated_ = false;
    /**
     * Set only when the UI-thread part of init finishes without throwing. While it is false,
     * activate and deactivate answer with SDK_ERROR. That includes the time between init returning
     * and the posted runnable running.
     */
    private boolean isSdkInitialized = false;
    /**
     * Message of the exception or error thrown during SDK setup, used as the description of
     * SDK_ERROR. When it is null, constructError falls back to the default "SDK error."
     * description.
     */
    private String mSdkError_ = null;

    /**
     * True while the system RECORD_AUDIO dialog is pending. onContainerBackground and
     * onContainerForeground return early during that time, so lifecycle changes caused by the
     * dialog neither stop recording nor start a second activate.
     */
    private boolean isRuntimePermissionRequestInProgress_ = false;


    /**
     * The model file packaged with the app.
     */
    private static final String DEFAULT_OKEVA_MODEL_PATH = "assets/models/okeva/trigger_om_x_en_us_01s_okeva_sfs14_a51d9f15.snsr";

    /**
     * PhraseSpot listener.
     */
    private IPhraseSpotRecogntionListener mListener = new IPhraseSpotRecogntionListener() {
        // Log only; no state changes.
        @Override
        public void onStart() {
            mLogger_.debug("OKEVAPhraseDetectorComponent : IPhraseSpotRecogntionListener#onStart() : callabck arrived.");

        }

        // Only logs. mIsActivated_ is left as it is, so a later activate still sees the flag and
        // checks isRunning.
        @Override
        public void onStop() {

            mLogger_.error(
                    "OKEVAPhraseDetectorComponent : IPhraseSpotRecogntionListener#onStop() : callback arrived.");
        }

        // Clears mIsActivated_ so the lifecycle handlers will not restart detection by themselves,
        // then raises "trigger" with a null target and the recognizer's result as data. Recording
        // is not stopped and the lock is not released here. The next activate takes its restart
        // path, because the flag is now false, and calls stopRecording before starting again.
        @Override
        public void onPhraseSpot(String result) {
            mLogger_.debug("OKEVAPhraseDetectorComponent : IPhraseSpotRecogntionListener#onPhraseSpot() : result=%s",
                    result);
            mIsActivated_ = false;

            raiseIMEvent(S_EventTrigger, null, result);
        }

        // Only logs. No fail event is raised and mIsActivated_ is unchanged.
        @Override
        public void onTimeout() {
            mLogger_.error(
                    "OKEVAPhraseDetectorComponent : IPhraseSpotRecogntionListener#onTimeout() : timeout occurred.");
        }

        // Recognizer errors are logged only. Nothing is reported over the IM bus.
        @Override
        public void onError(String errorCode, String errorDetails) {
            mLogger_.error(
                    "OKEVAPhraseDetectorComponent : IPhraseSpotRecogntionListener#onError() : errorCode=%s  errorDetails=%s",
                    errorCode, errorDetails);
        }
    };

    /**
     * The queue gets this component as its processor: each message added by handleEvent comes back
     * through processMessage.
     */
    private MessageQueue mEventsQueue_ = new MessageQueue(this);

    /**
     * The queue starts running at construction, before init has set the logger or the IM handler.
     */
    public OKEVAPhraseDetectorComponent() {
        mEventsQueue_.startRunning();
    }

    @Override
    public String getBase() {
        return null;
    }

    @Override
    public String getSourceId() {
        return SOURCE_ID;
    }

    /**
     * Only enqueues the event. activate or deactivate runs later, when the queue calls
     * processMessage.
     */
    @Override
    public void handleEvent(IMEvent evt) {
        mEventsQueue_.addMessageToQueue(evt);
    }

    /**
     * target is the target of the request being answered. It is null for trigger events and for
     * the reactivation started by lifecycle handlers.
     */
    private void raiseIMEvent(String eventName, String target, Object data) {

        mIMHandler_.addEvent(SOURCE_ID, eventName, target, data);
    }

    /**
     * Dispatches one queued event by its type string. Unknown types are logged as NONE and get no
     * reply event.
     */
    public void doProcessEvent(IMEvent event) {

        mLogger_.debug("OKEVAPhraseDetector : doProcessEvent() : begin : type = %s", event.getTypeStr());
        // InEventName.get never returns null, so an unknown or null type string cannot make this
        // switch throw.
        switch (InEventName.get(event.getTypeStr())) {
        case activate: {
            mLogger_.debug("OKEVAPhraseDetector : doProcessEvent()#activate : activating...");
            activate(event.getTarget(), event.getData());
            mLogger_.debug("OKEVAPhraseDetector : doProcessEvent()#activate : activating...done");
            break;
        }
        case deactivate: {
            mLogger_.debug("OKEVAPhraseDetector : doProcessEvent()#deactivate : deactivating...");
            deactivate(event.getTarget(), event.getData());
            mLogger_.debug("OKEVAPhraseDetector : doProcessEvent()#deactivate : deactivating...done");
            break;
        }
        default: {
            mLogger_.error("OKEVAPhraseDetector : doProcessEvent() : unhandled event name : %s",
                    InEventName.get(event.getTypeStr()));
            break;
        }
        }
    }

    /**
     * Synchronized with deactivate, so the two never run at the same time on this instance. Order
     * of steps: reject if the SDK is not ready, reply success if detection is already running, ask
     * for RECORD_AUDIO if needed, otherwise stop any old session and start a new one. Exactly one
     * activate reply is raised on each path, except when a permission callback arrives that does
     * not match.
     */
    public synchronized void activate(String target, Object data) {

        mLogger_.debug("OKEVAPhraseDetector : activate() :  begin");
        if (isSdkError()) {
            mLogger_.debug("OKEVAPhraseDetector : activate() : sdk error : %s", mSdkError_);
            raiseIMEvent(S_EventActivateFail, target,
                    constructError(OKEVAPhraseComponentException.General.SDK_ERROR, mSdkError_, "activate", null));
            return;
        }

        // Both checks are needed because the flag can stay true after a lifecycle handler has
        // stopped PhraseSpot. Example: after onApplicationBackground the flag is true but
        // isRunning is false, so the call falls through and restarts detection instead of replying
        // "already activated".
        if (mIsActivated_ && mVoicePhrase_.isRunning()) {
            mLogger_.debug("OKEVAPhraseDetector : activate() : okeva is already activated. do nothing.");
            raiseIMEvent(S_EventActivateSuccess, target, "Okeva is already activated.");
            return;
        }

        // True only on API 23 or later when RECORD_AUDIO is not yet granted. On older platforms
        // the install-time grant is relied on.
        boolean isPermissionRequired = shouldAskPermission(
                new String[] { Manifest.permission.RECORD_AUDIO });

        if (isPermissionRequired) {

            mLogger_.error("OKEVAPhraseDetector : activate() : need runtime permissions.");

            try {
                // Set before the dialog is shown so the container lifecycle handlers ignore it. It
                // is cleared in the result callback or in the catch block below.
                isRuntimePermissionRequestInProgress_ = true;

                // Kept as finals so the callback can call activate again with the original
                // request's target and data.
                final String fTarget = target;
                final Object fData = data;
                // An empty map passed through to the callback. The callback does not read its
                // callBackData parameter.
                HashMap<String, Object> callBackData = new HashMap<>();
                Application.requestPermissions(RECORD_AUDIO_PERMISSION_REQUEST_CODE,
                        new String[] { Manifest.permission.RECORD_AUDIO },
                        callBackData,
                        new IRuntimePermissionsResult() {

                            @Override
                            public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResult, HashMap<String, Object> callBackData) {

                                isRuntimePermissionRequestInProgress_ = false;

                                // Handles only the reply to this request code with non-empty
                                // arrays. Any other reply returns without raising an event.
                                if ((requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE)
                                        && (permissions != null && permissions.length > 0)
                                        && (grantResult != null && grantResult.length > 0)) {

                                    // Only the first entry is checked, because only RECORD_AUDIO
                                    // was requested.
                                    String permissionName = permissions[0];
                                    int permissionRequestResult = grantResult[0];
                                    if (permissionName != null
                                            && permissionName.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)
                                            && permissionRequestResult == PackageManager.PERMISSION_GRANTED) {

                                        // After a grant, activate runs again. shouldAskPermission
                                        // now returns false, so that call goes straight to the
                                        // start path and sends the real activate reply.
                                        mLogger_.error("OKEVAPhraseDetector : " +
                                                "activate()#onRequestPermissionsResult() : User granted RECORD_AUDIO permission");

                                        // call the method again now that permission is granted.
                                        activate(fTarget, fData);
                                    } else {
                                        mLogger_.error("OKEVAPhraseDetector : " +
                                                "activate()#onRequestPermissionsResult() : User denied RECORD_AUDIO permission.");
                                        // The description names the denied permission, and the
                                        // request section records "activate" as the failed event.
                                        JSONObject error = constructError(
                                                OKEVAPhraseComponentException.General.PERMISSIONS_ERROR,
                                                "User denied RECORD_AUDIO permission.", "activate", null);
                                        // add permissions info if we can get.
                                        try {
                                            JSONArray permissionInfo = new JSONArray();

                                            // Repeats the outer check, so the per-permission
                                            // details are added only when both arrays have
                                            // entries.
                                            if (permissions != null
                                                    && permissions.length > 0
                                                    && grantResult != null
                                                    && grantResult.length > 0) {

                                                // Each entry has its own try block, so a failure on
                                                // one index drops only that entry and the rest of
                                                // the array is still built.
                                                for (int i = 0; i < grantResult.length; i++) {
                                                    try {

                                                        JSONObject permissionEntry = new JSONObject();

                                                        String thePermission = permissions[i];
                                                        boolean isGranted = grantResult[i] == PackageManager.PERMISSION_GRANTED ? true
                                                                : false;

                                                        permissionEntry.putOpt("permission", thePermission);
                                                        permissionEntry.putOpt("isPermissionGranted", isGranted);

                                                        if (!isGranted) {
                                                            try {
                                                                // After a denial, a false rationale flag is read as
                                                                // the user having chosen not to be asked again. That
                                                                // is why isDoNotAskAgainCheckedByUser is its
                                                                // negation. Example: denied with "don't ask again"
                                                                // gives false and true.
                                                                boolean shouldShowRationale = Application.getContext()
                                                                        .shouldShowRequestPermissionRationale(
                                                                                thePermission);
                                                                permissionEntry.putOpt(
                                                                        "shouldShowRequestPermissionRationale",
                                                                        shouldShowRationale);
                                                                permissionEntry.putOpt(
                                                                        "isDoNotAskAgainCheckedByUser", !shouldShowRationale);

                                                            } catch (Exception e) {
                                                                
                                                            }

                                                        }
                                                        permissionInfo.put(permissionEntry);
                                                    } catch (Exception e) {
                                                        
                                                    }
                                                }
                                            }

                                            // The array can be empty if every entry failed. The
                                            // error is still raised either way.
                                            error.putOpt("requiredPermissions", permissionInfo);
                                        } catch (Exception e) {
                                            
                                        }
                                        // Replies with fTarget, the target of the original
                                        // activate request, and not a null lifecycle target.
                                        raiseIMEvent(S_EventActivateFail, fTarget, error);
                                    }
                                }
                            }
                        },
                        mLogger_);
            } catch (Exception e) {

                // Clears the flag when the request could not be started, so container lifecycle
                // handling resumes, and reports PERMISSIONS_ERROR with the exception text as its
                // description.
                isRuntimePermissionRequestInProgress_ = false;
                mLogger_.error("OKEVAPhraseDetector : capturePicture() :" +
                        " requesting permission failed : exception : %s", e);
                mLogger_.error(e);

                raiseIMEvent(S_EventActivateFail, target, constructError(
                        OKEVAPhraseComponentException.General.PERMISSIONS_ERROR, e.toString(), "activate", null));
            }
        } else {
            // no runtime permissions needed.
            isRuntimePermissionRequestInProgress_ = false;
            // Cleared before restarting, so an exception from startRecording leaves the component
            // marked inactive and the lifecycle handlers will not try to reactivate.
            mIsActivated_ = false;
            try {
                mLogger_.debug("OKEVAPhraseDetector : activate() :  stop reco thread...");
                // Stops any running session and releases a held lock first, so the start below
                // begins from a known state. A failure here is logged, and starting is still
                // tried.
                stopRecording();
                mLogger_.debug("OKEVAPhraseDetector : activate() :  stop reco thread...done");
            } catch (Exception ex) {
                mLogger_.error("OKEVAPhraseDetector : activate() :  stop reco thread...exception %s", ex);
            }

            try {
                mLogger_.debug("OKEVAPhraseDetector : activate() :  starting reco thread...");
                // startRecording throws when the recorder lock cannot be acquired, which ends in
                // ACTIVATE_ERROR with "Failed to acquire recorder lock." as its description. A
                // false return from PhraseSpot.start leads to the fixed "Failed to activate ok_eva
                // recognition." description.
                mIsActivated_ = startRecording();
                mLogger_.debug("OKEVAPhraseDetector : activate() :  starting reco thread...done : isActivated="
                        + mIsActivated_);

                if (mIsActivated_) {
                    raiseIMEvent(S_EventActivateSuccess, target, "Success");
                } else {
                    raiseIMEvent(S_EventActivateFail, target, constructError(
                            OKEVAPhraseComponentException.General.ACTIVATE_ERROR, "Failed to activate ok_eva recognition.", "activate", null));
                }
            } catch (Exception ex) {
                mLogger_.error("OKEVAPhraseDetector : activate() : activating okeva...exception %s", ex);
                raiseIMEvent(S_EventActivateFail, target, constructError(
                        OKEVAPhraseComponentException.General.ACTIVATE_ERROR, ex.getMessage(), "activate", null));

            } catch (Error err) {
                // Errors are also caught and turned into an activateFail reply instead of leaving
                // activate.
                mLogger_.error("OKEVAPhraseDetector : activate() : activating okeva...error %s", err);
                raiseIMEvent(S_EventActivateFail, target, constructError(
                        OKEVAPhraseComponentException.General.ACTIVATE_ERROR, err.getMessage(), "activate", null));
            }
            mLogger_.debug("OKEVAPhraseDetector : activate() :  end");
        }
    }

    /**
     * Synchronized with activate. It needs the SDK to be ready; otherwise it answers
     * deactivateFail with SDK_ERROR, even when nothing is running.
     */
    public synchronized void deactivate(String target, Object data) {

        mLogger_.debug("OKEVAPhraseDetector : deactivate() : begin");
        if (isSdkError()) {
            mLogger_.debug("OKEVAPhraseDetector : activate() : sdk error : %s", mSdkError_);
            raiseIMEvent(S_EventDeactivateFail, target,
                    constructError(OKEVAPhraseComponentException.General.SDK_ERROR, mSdkError_, "deactivate", null));
            return;
        }

        // Cleared before stopping, so lifecycle handlers will not restart detection even if the
        // stop below fails.
        mIsActivated_ = false;

        mLogger_.debug("OKEVAPhraseDetector : deactivate(): deactivating...");
        // The result depends only on releasing the recorder lock. An exception while stopping
        // PhraseSpot is logged inside stopRecording and does not affect the reply.
        boolean isSuccess = stopRecording();
        if (isSuccess)
            raiseIMEvent(S_EventDeactivateSuccess, target, "Success");
        else
            raiseIMEvent(S_EventDeactivateFail, target, constructError(
                    OKEVAPhraseComponentException.General.DEACTIVATE_ERROR, "Failed to stop recorder.", "deactivate", null));
        mLogger_.debug("OKEVAPhraseDetector : deactivate(): deactivating...done : isSuccess=" + isSuccess);

        mLogger_.debug("OKEVAPhraseDetector : deactivate() : end");
    }

    /**
     * The lock is taken first and PhraseSpot is started only when it is held. If start returns
     * false, the token stays in mRecorderToken_ until the next stopRecording releases it.
     */
    private boolean startRecording() throws Exception {

        mLogger_.debug("OKEVAPhraseDetector : startRecording() :  begin");

        // acquire recorder lock.
        mLogger_.debug("OKEVAPhraseDetector : startRecording() :  acquiring recorder lock...");
        boolean acquiredRecorderLock = getRecorderLock();
        mLogger_.debug(
                "OKEVAPhraseDetector : startRecording() :  acquiring recorder lock...done : acquiredRecorderLock="
                        + acquiredRecorderLock);
        if (!acquiredRecorderLock) {
            mLogger_.error(
                    "OKEVAPhraseDetector : startRecording() :  Failed to activate okeva : failed to acquire recorder lock.");
            throw new Exception("Failed to acquire recorder lock.");
        }

        boolean isActivated = mVoicePhrase_.start();

        mLogger_.debug("OKEVAPhraseDetector : startRecording() : end : isActivated=" + isActivated);
        return isActivated;
    }

    /**
     * Does not throw. PhraseSpot stop failures are logged, and the result is that of releaseLock,
     * which is true when no lock was held.
     */
    private boolean stopRecording() {

        mLogger_.debug("OKEVAPhraseDetector : stopRecording() : begin");

        try {
            // The null check covers calls made before init has built the detector, such as unInit
            // or a lifecycle handler.
            if (mVoicePhrase_ != null && mVoicePhrase_.isRunning()) {
                mLogger_.debug("OKEVAPhraseDetector : stopRecording() : stopping okeva recorder...");
                mVoicePhrase_.stop();
                mLogger_.debug("OKEVAPhraseDetector : stopRecording() : stopping okeva recorder...done");

            } else {
                mLogger_.debug("OKEVAPhraseDetector : stopRecording() : okeva recorder is not running.");
            }
        } catch (Exception ex) {
            mLogger_.error("OKEVAPhraseDetector : stopRecording() : stopping okeva recorder...exception %s", ex);
        }

        // release recorder lock.
        mLogger_.debug("OKEVAPhraseDetector : stopRecording() : releasing lock...");
        // Runs even when PhraseSpot was not running, so a lock kept after a failed start is still
        // given back.
        boolean isSuccess = releaseLock();
        mLogger_.debug("OKEVAPhraseDetector : stopRecording() : releasing lock...done");

        mLogger_.debug("OKEVAPhraseDetector : stopRecording() : end : isSuccess=" + isSuccess);
        return isSuccess;
    }

    @Override
    public boolean removeEventListener(String uri, String name) {
        return true;
    }

    @Override
    public void setBase(String base) {

    }

    @Override
    public void setIMHandler(IM handler) {

        // Must be called before any event is raised. raiseIMEvent has no null check.
        mIMHandler_ = handler;
    }

    @Override
    public void init(Hashtable<String, Object> config) throws Exception {

        initialize(config);
        // init sensory sdk.
        mLogger_.debug("OKEVAPhraseDetectorComponent : init() : begin");

        // initialized on UI thread.
        Application.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // reset the error.
                mSdkError_ = null;

                try {
                    mLogger_.debug("OKEVAPhraseDetectorComponent : init() : initializing snsr...");
                    // Initialize the SNSR SDK.
                    Snsr.init(Application.getContext());

                    mLogger_.debug("OKEVAPhraseDetectorComponent : init() : Snsr initialized.");

                    // The detector is built with the model packaged in the app's assets, a 0
                    // argument passed unchanged, and mListener for its callbacks.
                    mVoicePhrase_ = new PhraseSpot(DEFAULT_OKEVA_MODEL_PATH,
                            0,
                            mListener, mLogger_);

                    // Passing this component registers it for the recorder-lock callbacks handled
                    // further down.
                    mAudioRecorder_ = new AudioRecorder(OKEVAPhraseDetectorComponent.this, mLogger_);

                    // we have initialized intance successfully.
                    // mark the flag to true.
                    isSdkInitialized = true;

                    mLogger_.debug("OKEVAPhraseDetectorComponent : init() : initializing snsr...done");
                } catch (Exception e) {
                    mLogger_.error("OKEVAPhraseDetectorComponent : init() : initialized snsr exception %s", e);
                    // getMessage can return null, and then SDK_ERROR falls back to its default
                    // description.
                    mSdkError_ = e.getMessage();
                } catch (Error err) {
                    mLogger_.error("OKEVAPhraseDetectorComponent : init() : initialized snsr exception %s", err);
                    mSdkError_ = err.getMessage();
                }
            }
        });

        mLogger_.debug("OKEVAPhraseDetectorComponent : init() : end");
    }

    /**
     * True both before the UI-thread setup has finished and after it has failed.
     */
    private boolean isSdkError() {
        return !isSdkInitialized;
    }

    /**
     * Called by init and by onRestoreState. The config must hold "appContext" as an
     * IApplicationContext; a missing entry gives null, and getLogger then throws
     * NullPointerException.
     */
    private void initialize(Hashtable<String, Object> config) {
        mAppContext_ = (IApplicationContext) config.get("appContext");

        mLogger_ = mAppContext_.getLogger(OKEVA_COMPONENT_LOGGER);

        mLogger_.debug("OKEVAPhraseDetectorComponent : initialize() : initialized.");
    }

    @Override
    public void unInit() throws Exception
    {

        // The event queue is stopped first, then recording is stopped and the lock released.
        // mIsActivated_ is left as it is.
        mLogger_.debug("OKEVAPhraseDetectorComponent : unInit() : begin");

        // stop the queue
        mEventsQueue_.stopQueue();

        stopRecording();
        mLogger_.debug("OKEVAPhraseDetectorComponent : unInit() : end");
    }

    /**
     * Only logs the flag; nothing else depends on it here.
     */
    public synchronized void setCuemeReady(boolean isCuemeReady) {

        mLogger_.debug("OKEVAPhraseDetector : setCuemeReady() : isCuemeReady flag=%b", isCuemeReady);
    }

    @Override
    public int processMessage(Object msg) {

        IMEvent event = (IMEvent) msg;
        doProcessEvent(event);
        return 0;
    }

    @Override
    public boolean addEventListener(String uri, String name) {
        return true;
    }

    @Override
    public boolean removeEventListeners() {
        return true;
    }

    @Override
    public void clearStateInfo() {
        mLogger_.debug("OKEVAPhraseDetector : clearStateInfo() : arrived");
    }

    @Override
    public void imReady() {
        mLogger_.debug("OKEVAPhraseDetector : imReady() : arrived");

        // Readiness from the IM side only leads to the log line in setCuemeReady.
        setCuemeReady(true);
        mLogger_.debug("OKEVAPhraseDetector : imReady() : setCuemeReady() raised.");

    }

    @Override
    public void recordStarted() {
        mLogger_.debug("OKEVAPhraseDetector : recordStarted() : callback recordStarted. No action.");

    }

    @Override
    public void recordStopped() {
        mLogger_.debug("OKEVAPhraseDetector : recordStopped() : callback recordStopped. No action.");

    }

    @Override
    public void errorInRecording(String errorDetails) {
        mLogger_.debug("OKEVAPhraseDetector : errorInRecording() : callback errorInRecording. No action.");

    }

    @Override
    public boolean relinquishRecorderLock() {
        mLogger_.debug("OKEVAPhraseDetector : relinquishRecorderLock() : returning true.");
        return true;
    }

    @Override
    public void recorderLockReacquired(Object lock) {

        mLogger_.debug("OKEVAPhraseDetector : recorderLockReacquired() : begin : lock:%s", lock);

        // release whatever we got now.
        mRecorderToken_ = lock;
        mLogger_.debug("OKEVAPhraseDetector : recorderLockReacquired() : releasing lock...");
        releaseLock();
        mLogger_.debug("OKEVAPhraseDetector : recorderLockReacquired() : releasing lock...done");
        mLogger_.debug("OKEVAPhraseDetector : recorderLockReacquired() : end");
    }

    @Override
    public void recorderLockRelinquished() {

        mLogger_.debug("OKEVAPhraseDetector : recorderLockRelinquished() : begin");

        // stop recording.
        try {
            stopRecording();
        } catch (Exception ex) {
            mLogger_.error("OKEVAPhraseDetector : recorderLockRelinquished() : exception %s", ex);
        }
        mLogger_.debug("OKEVAPhraseDetector : recorderLockRelinquished() : end");

        mRecorderToken_ = null;
    }

    /**
     * Returns true exactly when a token is held afterwards. An existing token is reused, and an
     * exception from acquireLock is logged and counts as not acquired.
     */
    private boolean getRecorderLock() {

        mLogger_.debug("OKEVAPhraseDetector : getRecorderLock() : begin");
        if (mRecorderToken_ == null) {
            try {
                mRecorderToken_ = mAudioRecorder_.acquireLock();
            } catch (Exception ex) {
                mLogger_.error(ex);
            }
        }
        boolean isLockAcquired = mRecorderToken_ != null;
        mLogger_.debug("OKEVAPhraseDetector : getRecorderLock() : end : acquiredLock=" + isLockAcquired);
        return isLockAcquired;
    }

    /**
     * Returns true when no token is held. On failure the token is kept, so a later call tries to
     * release it again.
     */
    private boolean releaseLock() {

        mLogger_.debug("OKEVAPhraseDetector : releaseLock() : begin : lock=" + mRecorderToken_);

        boolean isSuccess = true;
        if (mRecorderToken_ != null) {
            try {
                mLogger_.debug("OKEVAPhraseDetector : releaseLock() : releasing audio recorder lock...");
                mAudioRecorder_.releaseLock(mRecorderToken_);
                mRecorderToken_ = null;
                mLogger_.debug("OKEVAPhraseDetector : releaseLock() : releasing audio recorder lock...done");
            } catch (InvalidLockException e) {
                isSuccess = false;
                mLogger_.error("OKEVAPhraseDetector : releaseLock() : releasing audio recorder lock...InvalidLockException %s", e);
            } catch (Exception ex) {
                isSuccess = false;
                mLogger_.error("OKEVAPhraseDetector : releaseLock() : releasing audio recorder lock...exception %s", ex);
            }
        }
        mLogger_.debug("OKEVAPhraseDetector : releaseLock() : end : isSuccess=" + isSuccess);
        return isSuccess;
    }

    @Override
    public void onApplicationBackground() throws Exception {
        mLogger_.debug("OKEVAPhraseDetector : onApplicationBackground start.");
        // stop the recording if it is running.
        stopRecording();

        mLogger_.debug("OKEVAPhraseDetector : onApplicationBackground end.");
    }

    @Override
    public void onApplicationForeground() throws Exception {

        mLogger_.debug("OKEVAPhraseDetector : onApplicationForeground() : begin");
        if (mIsActivated_) {
            mLogger_.debug("OKEVAPhraseDetector : onApplicationForeground() : re-activating okeva recorder...");
            // re-activate the recorder.
            activate(null, null);
            mLogger_.debug("OKEVAPhraseDetector : onApplicationForeground() : re-activating okeva recorder...done");
        } else {
            mLogger_.debug("OKEVAPhraseDetector : onApplicationForeground() : " +
                    "okeva recorder was in deactivated state. no need to re-activate now.");
        }
        mLogger_.debug("OKEVAPhraseDetector : onApplicationForeground() : end");
    }

    /**
     * Same as onApplicationBackground: recording stops and the flag is kept for
     * onApplicationResumed.
     */
    public void onApplicationPaused() throws Exception {
        mLogger_.debug("OKEVAPhraseDetector : onApplicationPaused start.");
        // stop the recording if it is running.
        stopRecording();

        mLogger_.debug("OKEVAPhraseDetector : onApplicationPaused end.");
    }

    /**
     * Same as onApplicationForeground: detection restarts only if it was active before the pause.
     */
    public void onApplicationResumed() throws Exception {
        mLogger_.debug("OKEVAPhraseDetector : onApplicationResumed. start : mIsActivated_ = %s", mIsActivated_);
        if (mIsActivated_) {
            mLogger_.debug("OKEVAPhraseDetector : onApplicationResumed() : re-activating okeva recorder...");
            // re-activate the recorder.
            activate(null, null);
            mLogger_.debug("OKEVAPhraseDetector : onApplicationResumed() : re-activating okeva recorder...done");
        } else {
            mLogger_.debug("OKEVAPhraseDetector : onApplicationResumed() : " +
                    "okeva recorder was in deactivated state. no need to re-activate now.");
        }
        mLogger_.debug("OKEVAPhraseDetector : onApplicationResumed. end.");
    }

    @Override
    public JSONObject onSaveState() throws Exception {

        mLogger_.debug("OKEVAPhraseDetector : onSaveState. start.");
        stopRecording();
        JSONObject stateInfo = new JSONObject();

        stateInfo.put("isActivated", mIsActivated_);

        mLogger_.debug("OKEVAPhraseDetector : onSaveState end : data : %s", stateInfo);
        return stateInfo;
    }

    @Override
    public boolean onRestoreState(Hashtable<String, Object> config, JSONObject stateInfo) throws Exception {

        initialize(config);
        mLogger_.debug("OKEVAPhraseDetector : onRestoreState() : begin : stateInfo : %s", stateInfo);

        if (JSONUtils.isNotEmpty(stateInfo)) {
            mIsActivated_ = stateInfo.optBoolean("isActivated");

            if (mIsActivated_) {
                mLogger_.debug("OKEVAPhraseDetector : onRestoreState() : re-activating okeva recorder...");
                // re-activate the recorder.
                activate(null, null);
                mLogger_.debug("OKEVAPhraseDetector : onRestoreState() : re-activating okeva recorder...done");
            } else {
                mLogger_.debug("OKEVAPhraseDetector : onRestoreState() : okeva recorder was in deactivated state. no need to re-activate now.");
            }
        }
        mLogger_.debug("OKEVAPhraseDetector : onRestoreState() : end");
        return true;
    }

    @Override
    public void onContainerBackground() throws Exception {

        mLogger_.debug("OKEVAPhraseDetector : onContainerBackground() :  begin : mIsActivated = " + mIsActivated_);
        if (isRuntimePermissionRequestInProgress_) {
            mLogger_.error("OKEVAPhraseDetector : onContainerBackground() : Runtime permission request is in progress. Ignore onContainerBackground!");
            return;
        }
        
        // Container/app went into background.
        // stop the recording if it is running.
        stopRecording();

        mLogger_.debug("OKEVAPhraseDetector : onContainerBackground() :  end");
    }

    @Override
    public void onContainerForeground() throws Exception {

        mLogger_.debug("OKEVAPhraseDetector : onContainerForeground() :  begin : mIsActivated = " + mIsActivated_);
        
        if (isRuntimePermissionRequestInProgress_) {
            mLogger_.error("OKEVAPhraseDetector : onContainerForeground() : Runtime permission request is in progress. Ignore onContainerBackground!");
            return;
        }
        
        if (mIsActivated_) {
            mLogger_.debug("OKEVAPhraseDetector : onContainerForeground() : re-activating okeva recorder...");
            // re-activate the recorder.
            activate(null, null);
            mLogger_.debug("OKEVAPhraseDetector : onContainerForeground() : re-activating okeva recorder...done");
        } else {
            mLogger_.debug("OKEVAPhraseDetector : onContainerForeground() : " +
                    "okeva recorder in deactivated state. no need to re-activate now.");
        }
        mLogger_.debug("OKEVAPhraseDetector : onContainerForeground() : end");
    }

    /**
     * Builds the error JSON for the given exception, description and request.
     */
    private JSONObject constructError(OKEVAPhraseComponentException ex,
                                      String errorDetails,
                                      String eventName,
                                      JSONObject eventData) {
        // Returns null when ex is null. The callers here always pass a General constant. An
        // exception while filling the object is swallowed and leaves a partial object.
        JSONObject error = null;
        if (null != ex) {
            error = new JSONObject();
            try {
                error.putOpt(OKEVAPhraseComponentException.KEY_ERROR_CODE, ex.errorCode);
                error.putOpt(OKEVAPhraseComponentException.KEY_ERROR_MESSAGE, ex.errorMessage);
                // errorDetails replaces the default description when it is given. Example: a
                // failed deactivate gives
                // {"errorCode":1004,"errorMessage":"deactivate_error","errorDescription":"Failed
                // to stop recorder.","request":{"eventName":"deactivate"}}.
                error.putOpt(OKEVAPhraseComponentException.KEY_ERROR_DESCRIPTION,
                        (null == errorDetails ? ex.errorDescription : errorDetails));

                // add request eventName and data.
                // the event was on which request failure happened.
                if (eventName != null) {
                    JSONObject requestInfo = new JSONObject();
                    requestInfo.putOpt("eventName", eventName);
                    // The callers here pass null for eventData, so "eventData" is never added.
                    if (eventData != null) {
                        requestInfo.putOpt("eventData", eventData);
                    }
                    error.putOpt("request", requestInfo);
                }

            } catch (Exception exp) {

            }
        }
        return error;
    }

    /**
     * Returns true at the first permission that is not granted. It returns false below API 23,
     * when the context is null, or when the array is null or empty. Example: RECORD_AUDIO denied
     * on API 30 gives true, and activate asks the user.
     */
    public boolean shouldAskPermission(String[] permissions) {

        // only in case of M version or greater we need to ask
        // for runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Context context = Application.getContext();
            if (context != null && permissions != null && permissions.length > 0) {

                for (int i = 0; i < permissions.length; i++) {
                    int permissionResult = context.checkSelfPermission(permissions[i]);

                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
