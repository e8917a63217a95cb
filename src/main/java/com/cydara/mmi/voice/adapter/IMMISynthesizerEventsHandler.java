/*
 * Callback interface a synthesizer uses to report that playback started, stopped, aborted, paused
 * or resumed.
 */
package com.cydara.mmi.voice.adapter;

public interface IMMISynthesizerEventsHandler
{
	public void raisePlayStartedEvent();
	public void raisePlayStoppedEvent();
	public void raisePlayAbortedEvent();
    public void raisePlayPausedEvent();
    public void raisePlayResumedEvent();

	
}
