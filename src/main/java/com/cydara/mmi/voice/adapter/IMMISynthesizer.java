/*
 * Contract for a speech synthesizer backend. It is set up with settings and given an
 * IMMISynthesizerEventsHandler, then plays text or a URL and can pause, resume or stop playback.
 */
package com.cydara.mmi.voice.adapter;

import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

public interface IMMISynthesizer 
{
	public void init(Hashtable<String, Object> settings) ;
	public void unInit();

	public Logger getLogger();	
	
	public void registerEventHandler(IMMISynthesizerEventsHandler handler);

	public void unprepare();
	public void prepare(String request);
	public void playText(String text);
	public void playUrl(String url);
    public void pausePlay();
    public void resumePlay();
    public abstract void stopPlay();

}
