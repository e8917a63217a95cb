package com.cydara.cueme.im;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A component registered with IM by its source id; the id must be unique, since a second
 * registration with the same id replaces the first.
 */
public interface IIMComponent {
	public void init(Hashtable initProperties);
	public void imReady(); // Called when IM has finished parsing SCXML and is ready to process events. Components must not send any events to IM before this is called.
	public void unInit();
	public String getSourceId();
	public void handleEvent(IMEvent event);	
	public boolean removeEventListeners();
	public boolean addEventListener(String eventType, String targetId);
	public boolean removeEventListener(String eventType,String targetId);
	public String getBase();
	public void setBase(String base);
	public void setIMHandler(IM imHandler);
	public void onApplicationForeground();
	public void onApplicationBackground();
	public void onContainerForeground();
	public void onContainerBackground();

	public void clearStateInfo();
	
	public JSONObject onSaveState() throws JSONException;

	public boolean onRestoreState(Hashtable attributes, JSONObject savedState) throws JSONException;
	
}
