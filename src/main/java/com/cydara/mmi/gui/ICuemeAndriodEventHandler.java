package com.cydara.mmi.gui;

import org.json.JSONObject;

/** Interface for cueme android event handler *
 */
public interface ICuemeAndriodEventHandler {

	String PARAM_NAME = "name";
	String PARAM_APP_NAME = "appName";
	
	// -------  Event Names
	
	// fired when a gesture is perfromed.
	// NOT FOR APPLICATION USE USE
	String SWIPE_DETECTED = "swipeDetected";

	// fired when running state of an application changes.
	String APP_STATE_CHANGE = "appStateChange"; 

	// fired all the active views of an android application are destroyd.
	//  Primarily when a user close the application's  application window.
	String APP_VIEWS_DESTROYED = "appViewsDestroyed";

	// fired all the active views of an application and their containers are destroyed.
	//  Primarily when a user close the application's last application window.
	String ALL_APP_VIEWS_DESTROYED = "allAppViewsDestroyed";	

	// fired when the containing application comes in foreground
	String ON_CONTAINER_FOREGROUND = "onContainerForeground"; 

	// fired when the containing application goes to background. 
	String ON_CONTAINER_BACKGROUND = "onContainerBackground";

	// fired when an application is launched
	String ON_APP_FOREGROUND = "onAppForeground"; 

	// fired when an application goes to background state.
	String ON_APP_BACKGROUND = "onAppBackground";
	
	// ------- Event States

	// new state of the application.
	String NEW_STATE = "newState"; 

	// ------ Handler Functions

	// handles a cueme event.
	public void handleCuemeEvent(JSONObject cuemeEvent);
}
