/*
 * Callback for building an app-specific notification from custom push data, with constants naming
 * the process state passed alongside it.
 */
package com.cydara.cueme.workbench.notification;

import android.content.Context;

import org.json.JSONObject;

public interface ICustomNotificationBuilder {
	
	final String RUNNING				="running";
	final String STOPPED				="stopped";
	final String PAUSED					="paused";
	
	
	
	void onNotificationReceived(Context o, JSONObject customData, String processState);
	
}
