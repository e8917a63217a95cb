/*
 * Defines string constants for a speech recognition component: event names, attribute keys for
 * success, error, setup and result payloads, and coded status strings with readable messages. The
 * coded strings follow "xe-csrvoice:<event>:<code>", where the middle segment is one of the event
 * names, such as setupFail or startFail. init() fills the shared statusMap from code to message.
 * The map starts empty and holds entries only after init() has run, so any lookup before that
 * returns null.
 */
package com.cydara.eva.csr.support;

import java.util.HashMap;

/**
 * Every member is static, so the class is used without instances, and statusMap is its only
 * mutable state.
 */
public class CSREvents
{

    //Start and stop specific
    public static final String S_EventSetup = "setup";
    /**
     * Each phase has a request, success and fail name; the fail names and startSuccess and
     * stopSuccess reappear as the middle segment of the coded status strings below.
     */
    public static final String S_EventSetupSuccess = "setupSuccess";
    public static final String S_EventSetupFail = "setupFail";
    public static final String S_EventStart = "start";
    public static final String S_EventStartSuccess = "startSuccess";
    public static final String S_EventStartFail = "startFail";
    public static final String S_EventStop = "stop";
    public static final String S_EventStopSession = "stopSession";
    public static final String S_EventStopSessionSuccess = "stopSessionSuccess";
    public static final String S_EventStopSessionFail = "stopSessionFail";
    public static final String S_EventStopSuccess = "stopSuccess";
    public static final String S_EventStopFail = "stopFail";

    //Attribute named of the 'success' object
    public static final String S_SuccessAttrCode = "successCode";
    /**
     * Key names for a success object's code and description; the description for a code can be
     * looked up in statusMap once init() has run.
     */
    public static final String S_SuccessAttrDescription = "successDescription";

    //Success events
    public static final String S_StartSuccess = "xe-csrvoice:startSuccess:S11050";
    /**
     * Each _Msg constant is the text that init() pairs with the code constant declared just above
     * it.
     */
    public static final String S_StartSuccess_Msg = "Start success";
    public static final String S_StopSuccess = "xe-csrvoice:stopSuccess:S11100";
    public static final String S_StopSuccess_Msg = "Stop success";
    /**
     * Both stop success strings share the stopSuccess segment and differ only in the trailing
     * code, so consumers must compare the whole string rather than the event segment.
     */
    public static final String S_StopSuccessNothingToStop ="xe-csrvoice:stopSuccess:S11101";
    public static final String S_StopSuccessNothingToStop_Msg = "Nothing to stop";

    //Attribute named of the 'error' object
    public static final String S_ErrorAttrCode = "errorCode";
    /**
     * Key names for an error object's code and description, mirroring the success keys above.
     */
    public static final String S_ErrorAttrDescription = "errorDescription";

    //Setup error events
    public static final String S_SetupFailInvalidOrMissingApiRegion ="xe-csrvoice:setupFail:E11051";
    /**
     * The api region code above and S_StartFailDeviceOffline end in the same code, but their
     * middle segments differ, so the full strings never collide as map keys.
     */
    public static final String S_SetupFailInvalidOrMissingEventData ="xe-csrvoice:setupFail:E11000";
    public static final String S_SetupFailInvalidOrMissingEventData_Msg = "Invalid or missing event data";
    public static final String S_SetupFailUnknownVersion ="xe-csrvoice:setupFail:E11001";
    public static final String S_SetupFailUnknownVersion_Msg = "Unknown version";
    public static final String S_SetupFailUnsupportedOrObsoleteVersion ="xe-csrvoice:setupFail:E11002";
    public static final String S_SetupFailUnsupportedOrObsoleteVersion_Msg = "Version unsupported or obsolete";
    public static final String S_SetupFailUnknownDefaultRecoMode ="xe-csrvoice:setupFail:E11003";
    public static final String S_SetupFailUnknownDefaultRecoMode_Msg = "Unknown recognition mode";
    public static final String S_SetupFailUnknownLocale ="xe-csrvoice:setupFail:E11004";
    public static final String S_SetupFailInternalError ="xe-csrvoice:setupFail:E11049";
    public static final String S_SetupFailInternalError_Msg = "Internal error";
    public static final String S_SetupFailInvalidOrMissingApiKey ="xe-csrvoice:setupFail:E11050";
    public static final String S_SetupFailInvalidOrMissingApiKey_Msg = "Invalid or missing api key";


    //Start error events
    public static final String S_StartFailDeviceOffline ="xe-csrvoice:startFail:E11051";
    public static final String S_StartFailDeviceOffline_Msg = "Device is offline";
    public static final String S_StartFailInternalError ="xe-csrvoice:startFail:E11099";
    public static final String S_StartFailInternalError_Msg = "Internal error";
    public static final String S_StartFailNothingToStart ="xe-csrvoice:startFail:E11050";
    public static final String S_StartFailNothingToStart_Msg = "Nothing to start";

    //Stop error events
    public static final String S_StopFailInternalError ="xe-csrvoice:stopFail:E11149";
    public static final String S_StopFailInternalError_Msg = "Internal error";
    public static final String S_StopFailSetupNotComplete ="xe-csrvoice:stopFail:E11100";
    public static final String S_StopFailSetupNotComplete_Msg = "Setup not complete";

    //Speech errors
    public static final String S_SpeechErrorInternalError ="xe-csrvoice:speechError:E11199";
    public static final String S_SpeechErrorInternalError_Msg = "Internal error";
    /**
     * Speech error strings carry the speechError segment, matching S_EventSpeechError declared
     * further down.
     */
    public static final String S_SpeechErrorNoInputTimeout ="xe-csrvoice:speechError:E11150";
    public static final String S_SpeechErrorNoInputTimeout_Msg = "Timed out, no input";
    public static final String S_SpeechErrorTooMuchInputTimeout ="xe-csrvoice:speechError:E11151";
    public static final String S_SpeechErrorTooMuchInputTimeout_Msg = "Timed out, too much input";

    //Setup data
    public static final String S_SetupAttrVersion = "version";
    /**
     * Key names for fields of the setup event's data.
     */
    public static final String S_SetupAttrAPIKey = "apiKey";
    public static final String S_SetupAttrSpeechRegion = "speechRegion";
    public static final String S_SetupAttrRecoMode = "recoMode";
    public static final String S_SetupAttrNoInput = "noInput";
    public static final String S_SetupAttrTooMuchInput= "tooMuchInput";
    public static final String S_SetupAttrtimeoutsInSeconds= "timeoutsInSeconds";

    //speech result
    public static final String S_EventPartialSpeechResult = "partialSpeechResult";
    /**
     * Two result events, partial and final; the keys that follow name the fields of a speech
     * result.
     */
    public static final String S_EventFinalSpeechResult = "finalSpeechResult";
    public static final String S_SpeechResultAttrDisplayText = "displayText";
    public static final String S_SpeechResultAttrResultText = "resultText";
    public static final String S_SpeechResultAttrResultConfidence = "confidence";

    //speech errors
    public static final String S_EventSpeechError = "speechError";


    //Common mapping of error codes and messages
    public static HashMap<String, String> statusMap = new HashMap<>();

    /**
     * Puts 16 code-to-message pairs into statusMap: 5 setupFail, 1 startSuccess, 3 startFail, 2
     * stopSuccess, 2 stopFail and 3 speechError. HashMap.put replaces the value for an existing
     * key, so calling init() again leaves the same 16 entries. The map has no synchronization of
     * its own, so init() should finish before other threads read it.
     */
    public static void init() {

        //SetupFail
        statusMap.put(S_SetupFailInvalidOrMissingEventData,  S_SetupFailInvalidOrMissingEventData_Msg);
        statusMap.put(S_SetupFailUnknownVersion,  S_SetupFailUnknownVersion_Msg);
        statusMap.put(S_SetupFailUnsupportedOrObsoleteVersion,  S_SetupFailUnsupportedOrObsoleteVersion_Msg);
        statusMap.put(S_SetupFailUnknownDefaultRecoMode,  S_SetupFailUnknownDefaultRecoMode_Msg);
        statusMap.put(S_SetupFailInternalError,  S_SetupFailInternalError_Msg);

        //StartSuccess
        statusMap.put(S_StartSuccess,  S_StartSuccess_Msg );

        //StartFail
        statusMap.put(S_StartFailNothingToStart,  S_StartFailNothingToStart_Msg);
        statusMap.put(S_StartFailDeviceOffline,  S_StartFailDeviceOffline_Msg );
        statusMap.put(S_StartFailInternalError, S_StartFailInternalError_Msg );

        //StopSuccess
        statusMap.put(S_StopSuccess, S_StopSuccess_Msg );
        statusMap.put(S_StopSuccessNothingToStop, S_StopSuccessNothingToStop_Msg);

        //StopFail
        statusMap.put(S_StopFailSetupNotComplete, S_StopFailSetupNotComplete_Msg );
        statusMap.put(S_StopFailInternalError, S_StopFailInternalError_Msg );

        //Speech Errors
        statusMap.put(S_SpeechErrorNoInputTimeout, S_SpeechErrorNoInputTimeout_Msg );
        statusMap.put(S_SpeechErrorTooMuchInputTimeout, S_SpeechErrorTooMuchInputTimeout_Msg );
        statusMap.put(S_SpeechErrorInternalError, S_SpeechErrorInternalError_Msg );
    }
}
