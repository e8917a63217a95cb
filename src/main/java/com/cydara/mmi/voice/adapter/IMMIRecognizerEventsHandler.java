/*
 * Callback interface through which a recognizer reports its state: readiness, recording and
 * processing stages, each voice result as a grammar and value pair, and the outcome of adding or
 * removing grammars as a boolean status. It also reports help, no-match and no-input conditions.
 */
package com.cydara.mmi.voice.adapter;

public interface IMMIRecognizerEventsHandler {
    // handlers for the state callbacks

    public void raiseReadyEvent();
    public void raiseVoiceResultEvent(String grammar,String value);
    public void raiseRecordingStartedEvent();
    public void raiseRecordingCompleteEvent();
    public void raiseRecordingErrorEvent(String str);
    public void raiseRecordingAbortedEvent();
    public void raiseProcessingEvent();
    public void raiseProcessingCompleteEvent();
    public void raiseAddGrammarStatusEvent(String grammar, boolean status);
    public void raiseRemoveGrammarStatusEvent(String grammar, boolean status);
    public void raiseRemoveAllGrammarsStatusEvent(String grammar, boolean status);
    public void raiseVoiceResultsCompleteEvent();

    public void raiseHelpEvent();
    public void raiseNoMatchEvent();
    public void raiseNoInputEvent();


}
