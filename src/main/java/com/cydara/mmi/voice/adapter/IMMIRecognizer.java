/*
 * Contract for a speech recognizer backend. It is set up with a settings table and given an
 * IMMIRecognizerEventsHandler for results. Grammars are managed by id and URL, and recognition is
 * started, run or stopped with JSON requests.
 */
package com.cydara.mmi.voice.adapter;

import java.util.Hashtable;

import org.json.JSONObject;

public interface IMMIRecognizer 
{
	
	public void init(Hashtable<String, Object> settings);
	
	public void unInit();
	
	public boolean isLocal();
	
	public void registerEventHandler(IMMIRecognizerEventsHandler handler);
	
	public void unprepare();
	
	public void prepare(String request);
		
	public void addGrammar(String id, String url);
	
	public void removeGrammar(String id, String url);
		
	public void removeAllGrammars();
	
	public void startRecognize(JSONObject request);
	
	public void recognize(JSONObject request);

	public void stopRecognize();

}
