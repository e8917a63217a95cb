/*
 * Defines what ContainerServices asks of the hosting application: logging, messaging, activity
 * start and exit, databases and component state, on top of the resource encryption operations.
 */
package com.cydara.cueme.workbench.helper;

import com.cydara.mmi.db.DBException;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.IResourceEncryptionHandler;

import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IApplicationContext extends IResourceEncryptionHandler {
	/**
	 * When passed as encDb to getDataBase(name, encDb), ContainerServices uses the primary key, or
	 * the default key, instead of the app-type key.
	 */
	public static final int OFFLINE_CAPABLE= 0;
	public Logger getLogger(String log_file_name);
	public boolean handleMessage(Object source, String event_type, JSONObject event_data);
	public void startActivity(String app_name,Class app_class,HashMap app_params,HashMap user_params)throws InvalidClassException;
	public boolean checkDatabaseExist(String target);
	public void exitApplication();
	public Database getDataBase(String databaseName);
	public Database getDataBase(String databaseName, int encDb)throws DBException;
	public void setLogLevel(String appName,int logLevel);
	/**
	 * ContainerServices passes itself as the context and returns null if this throws.
	 */
	public Map getComponentStateInfo(Object context) throws JSONException;
	public void sendAppEvent(String eventType, String eventData);
}
