/*
 * Collects version values and the string keys used with the Snsr functions as interface fields.
 * Java makes every such field public, static and final whether or not final is written, so
 * VERSION_MINOR and the other int fields without it are constants too. Each field here is set from
 * a constant expression, so code built against it copies the value in and must be recompiled after
 * a change. Every field whose name ends in _EVENT starts with "^", while the other keys carry no
 * such mark.
 */
package com.veldenia.speech.snsr;

/**
 *  Constants used by the Snsr functions.
 */
public interface SnsrConstants {

    // Construct the version number
    public int VERSION_MAJOR = 6;
    /**
     * VERSION_MAJOR, VERSION_MINOR and VERSION_PATCH feed VERSION below, so changing one changes
     * that string as well.
     */
    public int VERSION_MINOR = 0;
    public int VERSION_PATCH = 0;
    /**
     * VERSION_PRE and VERSION_BUILD each hold a one-character string and play no part in VERSION.
     */
    public final String VERSION_PRE = "\0";
    public final String VERSION_BUILD = "\0";
    /**
     * Joins the three ints with periods; with 6, 0 and 0 the result is "6.0.0".
     */
    public final String VERSION = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH;
    public int VERSION_ID = 32;

    /**
     * VERSION_DSP is a separate literal and does not follow the numbers above.
     */
    public final String VERSION_DSP = "4.4.2";
    public final String NAME = "TrulyHandsfree";
    public final String INVALID_NATIVE_HANDLE = "Invalid native handle. SnsrStream object accessed after a call to .release()?";
    /**
     * SOURCE_AUDIO_PCM and SINK_AUDIO_PCM differ only in the direction of the arrow prefix, so
     * swapping them swaps the keys.
     */
    public final String SOURCE_AUDIO_PCM              = "->audio-pcm";
    public final String SINK_AUDIO_PCM                = "<-audio-pcm";
    /**
     * Each slot string ends with a period, so SLOT_0 + SAMPLE_RATE reads "0.samples-per-second".
     */
    public final String SLOT_0                        = "0.";
    public final String SLOT_1                        = "1.";
    /**
     * The "^" prefix sets these event names apart from the setting and result keys further down.
     */
    public final String LISTEN_BEGIN_EVENT            = "^listen-begin";
    public final String LISTEN_END_EVENT              = "^listen-end";
    public final String BEGIN_EVENT                   = "^begin";
    public final String END_EVENT                     = "^end";
    public final String ENROLLED_EVENT                = "^enrolled";
    /**
     * SAMPLES_EVENT differs from RES_SAMPLES only by its leading "^".
     */
    public final String SAMPLES_EVENT                 = "^sample-count";
    public final String PROG_EVENT                    = "^progress";
    public final String ADAPTED_EVENT                 = "^adapted";
    public final String RESULT_EVENT                  = "^result";
    public final String PASS_EVENT                    = "^pass";
    public final String FAIL_EVENT                    = "^fail";
    public final String PAUSE_EVENT                   = "^pause";
    public final String RESUME_EVENT                  = "^resume";
    public final String NEXT_EVENT                    = "^next";
    public final String SILENCE_EVENT                 = "^silence";
    public final String LIMIT_EVENT                   = "^limit";
    public final String DONE_EVENT                    = "^done";
    public final String TASK_TYPE                     = "task-type";
    public final String TASK_NAME                     = "task-name";
    public final String TASK_VERSION                  = "task-version";
    public final String LIBRARY_INFO                  = "library-info";
    public final String VAD                           = "vad";
    public final String PHRASESPOT                    = "phrasespot";
    public final String SAMPLE_RATE                   = "samples-per-second";
    public final String AUDIO_STREAM                  = "audio-stream";
    public final String AUDIO_STREAM_TO               = "audio-stream-to";
    public final String AUDIO_STREAM_FROM             = "audio-stream-from";
    public final String AUDIO_STREAM_FIRST            = "audio-stream-first";
    public final String AUDIO_STREAM_LAST             = "audio-stream-last";
    public final String AUDIO_STREAM_SIZE             = "audio-stream-size";
    public final String MODEL_STREAM                  = "model-stream";
    public final String SKIP_TO_MS                    = "skip-to-ms";
    public final String SKIP_TO_SAMPLE                = "skip-to-sample";
    public final String ENROLL                        = "enroll";
    public final String ENROLLMENT_TASK_INDEX         = "enrollment-task-index";
    public final String RE_ADAPT                      = "re-adapt";
    public final String TRAILING_SILENCE              = "trailing-silence";
    public final String INCLUDE_LEADING_SILENCE       = "include-leading-silence";
	public final String LISTEN_WINDOW                 = "listen-window";
	public final String LEADING_SILENCE               = "leading-silence";
    public final String DELETE_USER                   = "delete-user";
    public final String DEBUG_LOG_FILE                = "debug-log-file";
    public final String INTERACTIVE_MODE              = "interactive";
    /**
     * In these keys the field name and the string differ: each _LIST field holds an "-iterator"
     * string, and the ENROLLMENT_CONTEXT and ENROLLMENT_TARGET fields hold "ctx-enroll" and
     * "req-enroll", so searching for the string will not find the field name.
     */
    public final String ENROLLMENT_LIST               = "enrollment-iterator";
    public final String ENROLLMENT_CONTEXT            = "ctx-enroll";
    public final String ENROLLMENT_TARGET             = "req-enroll";
    public final String MODEL_LIST                    = "model-iterator";
    public final String WORD_LIST                     = "word-iterator";
    public final String PHONE_LIST                    = "phone-iterator";
    public final String PHRASE_LIST                   = "phrase-iterator";
	public final String USER_LIST 			          = "user-iterator";
    public final String REASON_LIST                   = "reason-iterator";
    public final String OPERATING_POINT_LIST          = "operating-point-iterator";
    public final String OPERATING_POINT               = "operating-point";
    public final String RES_TEXT                      = "text";
    /**
     * RES_REASON, RES_REASON_VALUE, RES_REASON_THRESHOLD, RES_REASON_PASS and RES_GUIDANCE all
     * begin with "reason", although RES_GUIDANCE has no REASON in its field name.
     */
    public final String RES_REASON                    = "reason";
    public final String RES_REASON_VALUE              = "reason-value";
    public final String RES_REASON_THRESHOLD          = "reason-threshold";
    public final String RES_REASON_PASS               = "reason-pass";
    public final String RES_GUIDANCE                  = "reason-guidance";
    public final String ACCURACY                      = "accuracy";
    public final String RES_CONF_SCORE                = "confidence-score";
    public final String RES_BEGIN_MS                  = "begin-ms";
    public final String RES_END_MS                    = "end-ms";
    public final String RES_BEGIN_SAMPLE              = "begin-sample";
    public final String RES_END_SAMPLE                = "end-sample";
    public final String RES_SNR                       = "snr";
    public final String RES_SIGNAL_ENERGY             = "signal-energy";
    public final String RES_NOISE_ENERGY              = "noise-energy";
    /**
     * The same text as SAMPLES_EVENT without the "^", so the two must not be mixed up.
     */
    public final String RES_SAMPLES                   = "sample-count";
    /**
     * These embedded keys all start with "dsp-", although their field names start with EMBEDDED.
     */
    public final String EMBEDDED_SEARCH_STREAM        = "dsp-search-stream";
    public final String EMBEDDED_ACMODEL_STREAM       = "dsp-acmodel-stream";
    public final String EMBEDDED_HEADER_STREAM        = "dsp-header-stream";
    public final String EMBEDDED_TARGET               = "dsp-target";
    public final String RES_PERCENT_DONE              = "percent-done";
    public final String SPOT_DELAY                    = "delay";
    public final String PASS_THROUGH                  = "pass-through";
    public final String ADD_CONTEXT                   = "add-context";
    public final String RES_ENROLLMENT_COUNT          = "enrollment-count";
    public final String RES_ENROLLMENT_ID             = "enrollment-id";
    public final String USER                          = "user";
    public final String HOLD_OVER                     = "hold-over";
    public final String SCORE_OFFSET                  = "score-offset";
    public final String BACKOFF                       = "backoff";
    public final String SV_THRESHOLD                  = "sv-threshold";
    public final String RES_SV_SCORE                  = "sv-score";
    public final String RES_AVAILABLE_POINT           = "available-point";
    public final String MAX_RECORDING                 = "max-recording";
    public final String SAVE_ENROLLMENT_AUDIO         = "save-enroll-audio";
    /**
     * Reads as PHRASESPOT and VAD joined by a hyphen.
     */
    public final String PHRASESPOT_VAD                = "phrasespot-vad";
    public final String AUTO_FLUSH                    = "auto-flush";
    /**
     * The field names and strings do not match word for word: LICENSE_EXPDATE holds
     * "license-exp-date", but LICENSE_EXPIRES holds "license-exp-message" and LICENSE_WARNING
     * holds "license-exp-warn".
     */
    public final String LICENSE_EXPDATE               = "license-exp-date";
    public final String LICENSE_EXPIRES               = "license-exp-message";
    public final String LICENSE_WARNING               = "license-exp-warn";
}
