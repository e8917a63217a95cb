/*
 * Shared constants for the voice layer: short numeric codes, each equal to the number in its name,
 * and string names for requests and for recognizer and synthesizer state events. As interface
 * fields they are implicitly public, static and final, and a class that implements the interface
 * can use them unqualified. The defined codes run from 1001 to 1026, 1031 to 1050 and 1091 to
 * 1093, with no constants for the values in between.
 */
package com.cydara.mmi.voice.events;

public interface VoiceConstants 
{
	/**
	 * Declared as short; every value here fits, since a short reaches 32767.
	 */
	public static final short CODE_1091=1091;
	public static final short CODE_1092=1092;
	public static final short CODE_1093=1093;
	
	public static final short CODE_1031=1031;
	public static final short CODE_1032=1032;
	public static final short CODE_1033=1033;
	public static final short CODE_1034=1034;
	public static final short CODE_1035=1035;
	public static final short CODE_1036=1036;
	public static final short CODE_1037=1037;
	public static final short CODE_1038=1038;
	public static final short CODE_1039=1039;
	
	public static final short CODE_1040=1040;
	public static final short CODE_1041=1041;
	public static final short CODE_1042=1042;
	public static final short CODE_1043=1043;
	public static final short CODE_1044=1044;
	
	public static final short CODE_1045=1045;
	public static final short CODE_1046=1046;
	public static final short CODE_1047=1047;
	
	public static final short CODE_1048=1048;
	public static final short CODE_1049=1049;
	public static final short CODE_1050=1050;

	// voice events, declared as strings
	public static final String PREPARE="prepare";
	/**
	 * The names are camelCase strings, and grammar outcomes come in Done and Fail pairs for add,
	 * remove and remove-all.
	 */
	public static final String UN_PREPARE="unPrepare";
	public static final String ADD_GRAMMAR="addGrammar";
	/**
	 * A numeric code placed among the string names; nothing in this interface links it to
	 * ADD_GRAMMAR.
	 */
	public static final short CODE_1001=1001;
	public static final String ADD_GRAMMAR_DONE="addGrammarDone";
	public static final String ADD_GRAMMAR_FAIL="addGrammarFail";
	public static final String REMOVE_GRAMMAR_DONE="removeGrammarDone";
	public static final String REMOVE_GRAMMAR_FAIL="removeGrammarFail";
	public static final String REMOVE_ALL_GRAMMARS_DONE="removeAllGrammarsDone";
	public static final String REMOVE_ALL_GRAMMARS_FAIL="removeAllGrammarsFail";
	
	public static final String PROCESSING="processing";
	public static final String PROCESSING_COMPLETE="processingComplete";
	public static final String VOICE_RESULTS_COMPLETE="voiceResultsComplete";
	
	
	
	/**
	 * Recognizer selection names, matched by the synthesizer group below: prepare, use, using,
	 * failure, get and the plural list name.
	 */
	public static final String PREPARE_RECOGNIZER="prepareRecognizer";
	public static final String USE_RECOGNIZER="useRecognizer";
	public static final String USING_RECOGNIZER="usingRecognizer";
	public static final String FAIL_TO_USE_RECOGNIZER="failToUseRecognizer";
	public static final String GET_RECOGNIZER="getRecognizer";
	public static final String RECOGNIZERS="recognizers";
	
	public static final String PREPARE_SYNTHESIZER="prepareSynthesizer";
	public static final String USE_SYNTHESIZER="useSynthesizer";
	public static final String USING_SYNTHESIZER="usingSynthesizer";
	public static final String FAIL_TO_USE_SYNTHESIZER="failToUseSythesizer";
	public static final String GET_SYNTHESIZER="getSynthesizer";
	public static final String SYNTHESIZERS="synthesiers";	
	
	/**
	 * Pause and resume each have a request name and a matching past-tense name.
	 */
	public static final String PAUSE_PLAY="pausePlay";
	public static final String PLAY_PAUSED="playPaused";
	public static final String RESUME_PLAY="resumePlay";
	public static final String PLAY_RESUMED="playResumed";
	
	/**
	 * The plural forms ADD_GRAMMARS and REMOVE_GRAMMARS are separate names beside the singular
	 * ADD_GRAMMAR and REMOVE_GRAMMAR.
	 */
	public static final String ADD_GRAMMARS="addGrammars";
	
	public static final String REMOVE_GRAMMAR="removeGrammar";
	
	public static final String REMOVE_GRAMMARS="removeGrammars";
	
	public static final String REMOVE_ALL_GRAMMARS="removeAllGrammars";
	
	/**
	 * Start and stop names exist for both recognize and synthesize.
	 */
	public static final String START_RECOGNIZE="startRecognize";
	public static final String START_SYNTHESIZE="startSynthesize";
	
	public static final String STOP_RECOGNIZE="stopRecognize";
	public static final String STOP_SYNTHESIZE="stopSynthesize";
	
	public static final String PLAY_URL="playUrl";
	public static final String PLAY_TEXT="playText";
	
	public static final String CANCEL="cancel";
	
	public static final String KEEP_ALIVE="keepAlive";
	
	// recognizer state events
	
	public static final String INITIALIZED="initialized";
	public static final String READY="ready";
	public static final String VOICE_RESULT="voiceResult";
	public static final String RECORDING="recording";
	public static final String RECORDING_COMPLETE="recordingComplete";
	public static final String RECORDING_ABORTED="recordingAborted";
	public static final String RECOGNIZING="recognizing";
	
	// synthesizer state events
	public static final String SYNTHESIZING="synthesizing";
	/**
	 * The value here is playCompleted, while the synthesizer handler's matching callback is named
	 * raisePlayStoppedEvent.
	 */
	public static final String PLAY_STARTED="playStarted";
	public static final String PLAY_COMPLETED="playCompleted";
	public static final String PLAY_ABORTED="playAborted";
	
	/**
	 * Unlike the camelCase names above, NO_MATCH and NO_INPUT have all-lowercase values.
	 */
	public static final String HELP="help";
	public static final String NO_MATCH="nomatch";
	public static final String NO_INPUT="noinput";
	
	
	
	/**
	 * Codes 1002 to 1009 carry on directly from CODE_1001, which is declared among the string
	 * names.
	 */
	public static final short CODE_1002=1002;
	public static final short CODE_1003=1003;
	public static final short CODE_1004=1004;
	public static final short CODE_1005=1005;
	public static final short CODE_1006=1006;
	public static final short CODE_1007=1007;
	public static final short CODE_1008=1008;
	public static final short CODE_1009=1009;
	
	public static final short CODE_1010=1010;
	public static final short CODE_1011=1011;
	public static final short CODE_1012=1012;
	public static final short CODE_1013=1013;
	public static final short CODE_1014=1014;
	public static final short CODE_1015=1015;
	public static final short CODE_1016=1016;
	public static final short CODE_1017=1017;
	public static final short CODE_1018=1018;
	public static final short CODE_1019=1019;
	
	/**
	 * The last block ends at 1026; no constants cover 1027 to 1030.
	 */
	public static final short CODE_1020=1020;
	public static final short CODE_1021=1021;
	public static final short CODE_1022=1022;
	public static final short CODE_1023= 1023;
	public static final short CODE_1024=1024;
	public static final short CODE_1025=1025;
	public static final short CODE_1026=1026;
}
