/*
 * Playback callbacks for start, stop and abort, with no pause or resume events.
 */
package com.cydara.mmi.voice.adapter;

public interface ISynthesizerEventsHandler 
{
	public void raisePlayStartedEvent();
	public void raisePlayStoppedEvent();
	public void raisePlayAbortedEvent();
}
