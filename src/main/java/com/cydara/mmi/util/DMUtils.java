/*
 * Reads renderer and custom-view settings from a system Hashtable whose "configuration" and
 * "addlInfo" entries hold JSONObjects. View class names found there are resolved through
 * ApplicationUtil's classpath-and-bundle search under the "UI-Component" header. The lookup
 * methods catch exceptions, log them and return null, false or an empty map. The string constants
 * name the table keys and the container message names.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class DMUtils {

	public static final String CONFIGURATION = "configuration";
	public static final String CUEME_INFO = "cuemeInfo";
	public static final String ADDL_INFO = "addlInfo";
	public static final String AUTH_INFO = "authInfo";
	public static final String AUTH_TOKEN = "authToken";
	public static final String RENDERER  = "renderer";
	public static final String DEFAULT  = "default";
	public static final String CUSTOM_VIEWS  = "customViews";
	public static final String CUEME_REFRESH  = "cuemeRefresh";
	public static final String UI_COMPONENT = "UI-Component";
	public static final String APP_LAUNCH_PARAMS = "appLaunchParams";
	public static final String APP_RESTORE_PARAMS = "appRestoreParams";
	public static final String APP_CONTEXT = "appContext";
	public static final String CUEME_ACTIVITY_PARAMS = "CuemeActivityParams";

	//Sendcontainerevent messages
	public static final String CONTAINER_ON_CONTAINER_EVENT = "onContainerEvent";
	public static final String CONTAINER_SEND_CONTAINER_EVENT = "sendContainerEvent";

	//Container messages Request
	public static final String CONTAINER_NOTIFICATION_MSG_REQ = "Notification";
	public static final String CONTAINER_SETONLINEMODE_MSG_REQ = "setOnlineMode";
	public static final String CONTAINER_TSR_MSG_REQ = "TSR";

	public static final String CONTAINER_ON_APP_RESUME_REQ = "onContainerForeground";
	public static final String CONTAINER_ON_APP_PAUSE_REQ = "onContainerBackground";
	public static final String CONTAINER_ON_APP_BACKGROUND_REQ = "onAppBackground";
	public static final String CONTAINER_ON_APP_FOREGROUND_REQ = "onAppForeground";


	/**
	 * The name in configuration.renderer is returned only if the custom-views object has a key of
	 * that name; that object is read from addlInfo when the caller passes null. For example,
	 * renderer "grid" with custom views {"grid": "..."} gives "grid", and a missing renderer
	 * (optString yields "") gives null.
	 */
	public static final String getAppDefaultView(Hashtable cueme,JSONObject customViewsConfig,Logger logger){

		String viewName = null;
		try{
			if(cueme.containsKey(CONFIGURATION)){
				JSONObject configuration = (JSONObject)cueme.get(CONFIGURATION);
				viewName = configuration.optString(RENDERER);
				
				if(StringUtil.isNotBlank(viewName)){
					if(customViewsConfig == null){
						customViewsConfig = getCustomViewsConfiguration(cueme,logger);
					}
					
					if(!StringUtil.isNotBlank(viewName) || customViewsConfig == null || !customViewsConfig.has(viewName)){
						viewName = null;
					}
				}else{
					viewName = null;
				}
			}
		}catch(Exception e){
			logger.error(e);
			viewName =null;
		}

		logger.debug("DMUtils getAppDefaultView  : %s",viewName);
		return viewName;
	}

	/**
	 * Uses the same view-name check as getAppDefaultView, then loads the class named under that
	 * key in addlInfo.configuration.renderer; a table without "configuration" gives null.
	 */
	public static final Class getCustomUIClass(Hashtable sysTable,Logger logger){
		Class customUI =null;
		try{
			if(sysTable.containsKey(CONFIGURATION)){
				JSONObject configuration = (JSONObject)sysTable.get(CONFIGURATION);
				String viewName = configuration.optString(RENDERER);
				
				if(StringUtil.isNotBlank(viewName)){
					// A missing addlInfo entry, or one without "configuration", raises an
					// exception that the catch below logs, so the method returns null.
					JSONObject addlInfo = (JSONObject)sysTable.get(ADDL_INFO);
					logger.debug("addlInfo: %s", addlInfo);
					JSONObject cusConfiguration = (JSONObject)addlInfo.get(CONFIGURATION);

					JSONObject customViewsConfig = cusConfiguration.optJSONObject(RENDERER);

					if(StringUtil.isNotBlank(viewName) && customViewsConfig != null && customViewsConfig.has(viewName)){
						String cusUIClazzName = (String)customViewsConfig.getString(viewName);
						customUI = ApplicationUtil.getClassFromClassPath(UI_COMPONENT, cusUIClazzName,logger);
					}else{
						customUI = null;
					}
				}else{
					customUI = null;
				}

				logger.debug("Custom UI Class name  : "+customUI.getName());
			}
		}catch(Exception e){
			logger.error(e);
		}
		return customUI;
	}

	/**
	 * Returns addlInfo.configuration.renderer as a JSONObject; optJSONObject yields null when that
	 * key is absent or is not an object.
	 */
	public static final JSONObject getCustomViewsConfiguration(Hashtable sysTable,Logger logger){

		JSONObject cusViewsConfig = null;
		try{
			if(sysTable.containsKey(ADDL_INFO)){
				JSONObject addlInfo = (JSONObject)sysTable.get(ADDL_INFO);
				logger.debug("addlInfo: %s", addlInfo);
				JSONObject configuration = (JSONObject)addlInfo.get(CONFIGURATION);

				cusViewsConfig = configuration.optJSONObject(RENDERER);

			}
		}catch(Exception e){
			logger.error(e);
			cusViewsConfig = null;
		}
		logger.debug("DMUtils : getCustomViewsConfiguration(). %s",cusViewsConfig);
		return cusViewsConfig;
	}

	public static Class getProviderClass(String className,Logger logger){
		return ApplicationUtil.getClassFromClassPath(UI_COMPONENT, className,logger);
	}
	/**
	 * Gives false when the key is absent; a non-Boolean value throws ClassCastException, which is
	 * ignored, so the result is also false.
	 */
	public static final Boolean isCuemeRefreshRequest(Hashtable sysTable){

		boolean refresh = false;
		try{
			if(sysTable.containsKey(CUEME_REFRESH)){
				refresh = (Boolean)sysTable.get(CUEME_REFRESH);
			}
		}catch(Exception e){

		}
		return refresh;
	}
	/**
	 * Each key maps to the class named by its string value, kept only if the class loads and is
	 * assignable to clazz. asSubclass throws ClassCastException for an unrelated class, and a
	 * non-string value fails its cast; both are logged and skip only that key. For example,
	 * {"list":"a.B"} with a.B extending clazz gives {"list": a.B}.
	 */
	public static HashMap validateCustomViews(JSONObject customViewsJo,Class clazz,Logger logger){
		HashMap m = new HashMap();
		if(JSONUtils.isNotEmpty(customViewsJo)){
			Iterator keys = JSONUtils.getKeys(customViewsJo).iterator();
			
			while(keys.hasNext()){
				String key = (String) keys.next();
				try{
					String value = (String)customViewsJo.get(key);
					
					Class cl = getProviderClass(value,logger);
					if(cl != null){
						cl.asSubclass(clazz);
						m.put(key, cl);
					}
				}catch(Throwable t){
					logger.error(t);
				}
			}
		}
		return m;
	}
}
