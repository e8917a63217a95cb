package com.cydara.cueme.im;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * A component registered with IM by its source id; the id must be unique, since a second
 * registration with the same id replaces the first.
 */
public interface IIMComponent {
	public void init(Hashtable<String,Object> initProperties) throws Exception;
	public void imReady(); // Called when IM has finished parsing SCXML and is ready to process events. Components must not send any events to IM before this is called.
	public void unInit() throws Exception;
	public String getSourceId();
	public void handleEvent(IMEvent event);	
	public boolean removeEventListeners();
	public boolean addEventListener(String eventType, String targetId);
	public boolean removeEventListener(String eventType,String targetId);
	public String getBase();
	public void setBase(String base);
	public void setIMHandler(IM imHandler);
	public void onApplicationForeground() throws Exception;
	public void onApplicationBackground() throws Exception;
	public void onContainerForeground() throws Exception;
	public void onContainerBackground() throws Exception;

	public void clearStateInfo();
	
	public JSONObject onSaveState() throws Exception;

	public boolean onRestoreState(Hashtable<String,Object> attributes, JSONObject savedState) throws Exception;
	
}
