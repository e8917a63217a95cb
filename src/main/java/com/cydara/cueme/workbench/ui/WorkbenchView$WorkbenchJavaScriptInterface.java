package com.cydara.cueme.workbench.ui;

import android.webkit.JavascriptInterface;

import com.cydara.cueme.workbench.CuemeSettings;
import com.cydara.cueme.workbench.ErrorObject;
import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript bridge exposed to the workbench page.
 */
final class WorkbenchView$WorkbenchJavaScriptInterface {

	/**
	 * Counts authenticate calls for logging only; it is never reset in this class.
	 */
	int authenticationAttempts = 0;
	/**
	 * Name of the app whose launch is in progress; guards against a second launch of the same app
	 * until it is cleared.
	 */
	public String mLaunchAppName_;
	final WorkbenchView workbench;

	WorkbenchView$WorkbenchJavaScriptInterface(WorkbenchView workbench) 
	{
		this.workbench = workbench;
	}
	
	@JavascriptInterface
	public final void stopSplash()
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : start");
		boolean isSplashEnabled = workbench.splashEnabled;
		if(!isSplashEnabled)
		{
			workbench.logger.error("WorkbenchJavaScriptInterface : stopSplash() : container splash is not enabled.");
		}
		else {
			if(workbench.splashRunning) 
			{
				// Splash views must be touched on the UI thread; bridge methods are called on a
				// WebView background thread.
				Application.getContext().runOnUiThread(new StopSplashTask(this)); 
			} 
			else
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : splash is already stopped..");
			}
			workbench.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : end");
		}
	}
	
	@JavascriptInterface
	public final void startSplash()
	{		
		workbench.logger.debug("WorkbenchJavaScriptInterface : startSplash() : start");
		if(!workbench.splashEnabled)
		{
			workbench.logger.error("WorkbenchJavaScriptInterface : startSplash() : container splash is not enabled.");
		} 
		else 
		{
			if(!workbench.splashRunning) 
			{
				Application.getContext().runOnUiThread(new StartSplashTask(this)); 
			} 
			else
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface: startSplash() : splash is already playing.");
			}
			workbench.logger.debug("WorkbenchJavaScriptInterface : startSplash() : end");
		}
	}
	
	@JavascriptInterface
	public final void propagateCredentials(String data)
	{
		JSONObject json;
		try {
			json = new JSONObject(data);
			workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : start");
			// A JSON object with no entries stops here, before any type dispatch.
			if(!JSONUtils.isNotEmpty(json))
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input is empty/blank");
				return;
			} 
			else 
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input : %s", json);
				String type = json.optString("type");
				if(StringUtil.isBlankOrNull(type))
				{
					workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : has no type attribute");
					return;
				} 
				else if(type.equals("intent"))
				{
					workbench.handleIntentRequest(json);
				}
				else if(type.equals("url")) 
				{
					workbench.launchUrl(json);
				}
			}
		} catch (Exception e) {
			workbench.logger.error(e);
		}
		workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : end");
	}
	
	@JavascriptInterface
	public final void checkForUpdates()
	{
		// Pre-increment then assign: the counter goes up by exactly one, for example from 2 to 3.
		workbench.checkForUpdatesCount = ++workbench.checkForUpdatesCount;
		workbench.logger.debug("WorkbenchJavaScriptInterface : checkForUpdates() : begin : checkForUpdatesCounts=%d", workbench.checkForUpdatesCount);
		workbench.setPreference("checkingForUpdates", "");
		// All updates disabled reports "no updates" at once, without asking the service.
		if(CuemeSettings.WorkbenchSettings.isAllUpdatesDisabled())
		{
			workbench.hideSnackbarMessage();
			workbench.logger.debug("Updates are disabled");
			workbench.setPreference("noUpdatesAvailable", "");
		}
		else if(workbench.service.hasPendingUpdates())
		{
			//schedule a task to download and parse update.xml
			workbench.logger.debug("WorkbenchView : checkForUpdates() : Some updates are pending for client. requires downloading update.xml to check for updates.");

			workbench.service.scheduleUpdateCheck();
		}
		else 
		{
			//nothing has changed since the last update
			workbench.logger.debug("WorkbenchView : checkForUpdates() : Nothing has changed since last update.[UpdateInfo] : Raising no updates available.");
			workbench.noUpdatesAvailable();
		}
	}
	
	@JavascriptInterface
	public final void setUserAuthParam(String username) {
		workbench.service.setUserAuthParam(username);
	}
	@JavascriptInterface
	public final String collectOfflineAccessCode() {
		// Returns the string "true" only when all three conditions hold; JavaScript receives text,
		// not a boolean.
		return Boolean.toString(CuemeSettings.WorkbenchSettings.isOfflineAuthentication() 
				&& CuemeSettings.WorkbenchSettings.isAdditionalPasscodeEnabled() 
				&& workbench.service.isOfflineAccessCodeRequired());
	}
	@JavascriptInterface
	public final void setOfflineAccessCode(String passcode) {
		workbench.logger.debug("WorkbenchJavaScriptInterface : setOfflineAccessCode");
		workbench.setPreference("startingUpdate", "");
		workbench.service.setOfflineAccessCode(passcode);
	}
	@JavascriptInterface
	public final String validateOfflineAccessCode(String passcode) {
		// Any exception from the service counts as an invalid passcode; otherwise it is valid.
		boolean valid = true;
		try {
			workbench.service.validateOfflineAccessCode(passcode);
		} catch (Exception e) {
			workbench.logger.error("WorkbenchView : validateOfflineAccessCode() : offline passcode validatiion failed %s", e);
			valid = false;
		}
		return valid ? "true" : "false";
	}
	
	@JavascriptInterface
	public final boolean verifyOfflineAuthParams() {
		boolean result = false;
		workbench.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : begin");
		try {
			result = workbench.service.verifyOfflineAuthParams();
		} catch (Exception e) {
			workbench.logger.error("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : exception %s", e);
		}
		
		workbench.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : end");
		return result;
	}
	
	@JavascriptInterface
	public final void verifyOfflineAccessCode(String passcode)
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAccessCode ");
		workbench.service.verifyOfflineAccessCode(passcode);
	}
	
	@JavascriptInterface
	public final void performUpdates(String updateJsonList) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : performUpdates : %s" ,updateJsonList);
		workbench.setPreference("startingUpdate", "");
		
		// Cache clearing happens before installing, so updated components are not served from the
		// old WebView cache.
		boolean clearCache = CuemeSettings.WorkbenchSettings.getBooleanSetting("clearCache.onComponentUpdate", false);
		if(clearCache)
		{
			workbench.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...");
			workbench.clearWebViewCache(false);
			workbench.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...done");
		}
		workbench.installHandler.installUpdates(updateJsonList, workbench.service.getUserName());
	}
	
	@JavascriptInterface
	public final void restartPlatform() {
		workbench.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : begin");
		// Only finishes the activity; any restart depends on what happens after the activity ends.
		workbench.activity.getActivity().finish(); 
		workbench.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : end");
	}
	
	@JavascriptInterface
	public final void sendCuemeBroadcast(String data, String target) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : begin");
		JSONObject json = new JSONObject();
		JSONUtils.addValue(json, "eventName", "cuemeBroadcast", workbench.logger);
		JSONUtils.addValue(json, "data", data, workbench.logger);
		JSONUtils.addValue(json, "target", target, workbench.logger);
		// A null first argument sends the event with no source application.
		workbench.processCuemeContainerEvent(null, json);
		workbench.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : end");
	}
	
	@JavascriptInterface
	public final void exit()
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : exit() : begin");
		workbench.activity.runOnUiThread(new ExitTask(this)); 
		workbench.logger.debug("WorkbenchJavaScriptInterface : exit() : end");
	}
	
	@JavascriptInterface 
	public final void showLoginPage()
	{
		workbench.showScreen(WorkbenchView.loginPageUrl);
	}
	
	@JavascriptInterface
	public final void reconnect() 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : Reconnect request from user");
		// Runs off the bridge thread so the page call returns at once.
		new Thread(new RefreshTask(this)).start();
	}
	
	@JavascriptInterface
	public final void logout() 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : logout request from user");
		new Thread(new LogoutTask(this)).start();
	}
	
	@JavascriptInterface
	public final String getCuemeDmUser() 
	{
		String user =  workbench.service.getUserName();
		workbench.logger.debug("WorkbenchJavaScriptInterface : getCuemeDmUser :: %s", user);
		return user;
	}
	
	@JavascriptInterface
	public final void setAllowedOrientations(String orientations) {
		workbench.activity.setOrientations(orientations);
	}
	
	@JavascriptInterface
	public final void authenticate(String mUserName_,String mPassword_) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : authenticate");
		authenticate(mUserName_, mPassword_, null);
	}
	
	@JavascriptInterface
	public final void authenticate(String mUserName_, String mPassword_, String message) 
	{
		// Each overload call counts once; the two-argument form reaches here with a null message.
		authenticationAttempts = ++authenticationAttempts;
		workbench.logger.debug("WorkbenchJavaScriptInterface : authenticate() : authenticationAttemptCount=%d", authenticationAttempts);
		new Thread(new AuthenticateTask(this, message, mUserName_, mPassword_)).start();
	}

	@JavascriptInterface
	public final void launchApplication(final String appName, final String launchParams) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : launchApplication() :  begin : appName=%s, launchParams=%s", appName, launchParams);
		boolean isLaunchApp = false;
		
		// Defaults to true, so the splash is stopped on launch unless the property turns it off.
		boolean isSplashStoppedOnLaunch = PropertyReader.getBooleanProperty("container.splash.stopOnAppLaunch", true);
		
		// The splash stop is queued on the UI thread and does not wait for the launch below.
		if(workbench.splashEnabled && isSplashStoppedOnLaunch && workbench.splashRunning) 
		{
			Application.getContext().runOnUiThread(new LaunchSplashStopTask(this)); 
		}
		
		JSONObject jsonObject;
		boolean launchInBackground = false;
		if(JSONUtils.isJSON(launchParams)) {
			jsonObject = JSONUtils.getJsonObject(launchParams, workbench.logger);
			if(jsonObject != null) {
				launchInBackground = jsonObject.optBoolean("launchInBackground", false);
			}
		}

		// The same name as the launch in progress is ignored; for example, a double tap launches
		// once.
		if(StringUtil.equals(mLaunchAppName_, appName))
		{
			workbench.logger.debug("WorkbenchJavaScriptInterface : launchApplication() : application=%s is already being launched. Do nothing here.", appName);
		}
		else if(workbench.isApplicationRunning(appName))
		{
			// A running app asked to launch in background is left as it is.
			if(!launchInBackground) {
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...", appName);
				workbench.bringRunningApplicationForeground(appName);
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...done", appName);
			}
		}
		else 
		{
			try
			{
				// Set before launching so that repeated calls during the launch are caught by the
				// check above.
				mLaunchAppName_ = appName;
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...", appName);
				isLaunchApp = workbench.doLaunchApplication(appName, launchParams);
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...done", appName);
				
				JSONObject json = new JSONObject();
				// The state callback fires after doLaunchApplication returns without throwing,
				// whatever boolean it returned.
				json.putOpt("state", "launched");
				json.putOpt("applicationName", appName);
				workbench.onApplicationStateChange(appName, json);
				
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s raisied workbench.onApplicationStateChange callback with launch status.", appName);
				
			} 
			catch (LaunchApplicationException e) 
			{
				workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception %s", appName, e);
				workbench.setErrorMsg(e.toJson());
				workbench.handleError();
				
				if(e.isApplicationRestartRequired())
				{
					workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...failed. It is suggested to restart the application and re-try. errorDetails : %s", appName, e);
					workbench.displayDialog("Application download was not complete. Please restart the application.");
				}
			}
			catch (Exception e)
			{
				workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception#1 %s", appName, e);
				// Unexpected failures are wrapped with error code 127 so the page gets the same
				// error JSON shape.
				LaunchApplicationException le = new LaunchApplicationException(ErrorObject.ERROR_CODE_127, e.getMessage(), e.toString());
				workbench.setErrorMsg(le.toJson());
				workbench.handleError();
			}
			finally 
			{
				// On success the name is cleared later by the cooldown task; on failure it is
				// cleared now so a retry is allowed.
				if(isLaunchApp)
					new Thread(new LaunchCooldownReset(this)).start();
				else
					mLaunchAppName_ = null;
			}
		}
	}

	@JavascriptInterface
	public final String getDeregisteredLoggedInUserId() 
	{
		return workbench.mismatchedUser;
	}
	
	/**
	 * Test if a user is online/connected to the network.
	 *
	 * @return True if user connected to the network. false otherwise
	 */
	@JavascriptInterface 
	public final String isOnline() 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : isOnline :: %s", !workbench.service.isOffline());
		return String.valueOf(!workbench.service.isOffline());
	}
	
	/**
	 * Deregister user.
	 */
	@JavascriptInterface
	public final void deregister(String op) 
	{
		// Only the exact string "yes" deregisters; anything else, including null, exits the
		// workbench.
		if(StringUtil.equals(op, "yes"))
			workbench.service.deregister();
		else
			workbench.service.exitWorkbench();
	}

	/**
	 * Gets the applications available for user.
	 *
	 * @return the applications
	 */
	@JavascriptInterface 
	public final String getApplications() 
	{
		JSONArray applications = workbench.getApplicationsForUser();
		String appsAsString = null;
		// An empty list returns null, not "[]".
		if(JSONUtils.isNotEmpty(applications))
			appsAsString = applications.toString();
		return appsAsString;
	}
	
	/**
	 * Gets the active applications.
	 *
	 * @return the active applications
	 */
	@JavascriptInterface 
	public final String getActiveApplications() 
	{
		workbench.logger.debug("WorkbenchView :  getActiveApplications() :  begin");
		String appsAsString = null;
		try {
			if(workbench.appOrder != null) 
			{
				// A snapshot of appOrder at call time, in its current order.
				JSONArray applications = new JSONArray(workbench.appOrder.toArray()); 
				if(JSONUtils.isNotEmpty(applications))
					appsAsString = applications.toString();
				return appsAsString;
			}	
		} catch (JSONException e) {
			workbench.logger.debug("WorkbenchView :  getActiveApplications() :  exception %s ", e);
		}
		workbench.logger.debug("WorkbenchView :  getActiveApplications() :  end");
		return appsAsString;
	}
	
	@JavascriptInterface 
	public final void exitApplication(String appName) 
	{
		workbench.logger.debug("WorkbenchView :  exitApplication() :  begin :  appName=%s", appName);
		// Unknown names and an empty map do nothing; exit failures are logged and not reported to
		// the page.
		if(workbench.runningApps != null && workbench.runningApps.size() > 0) 
		{
			ContainerServices c = workbench.runningApps.get(appName);
			if(c != null) 
			{
				try
				{
					workbench.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...", appName);
					c.exitApplication();
					workbench.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...done", appName);
				} 
				catch (Exception e) 
				{
					workbench.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...exception %s", appName, e);
				}
			}
		}
	}
	
	@JavascriptInterface
	public final void exitAllApplications() 
	{
		workbench.logger.debug("WorkbenchView :  exitAllApplications() :  begin ");
		workbench.exitAllApplications();
		workbench.logger.debug("WorkbenchView :  exitApplication() :  end ");
	}
	
	@JavascriptInterface
	public final String getWBNotifications(String clinet_id,boolean includeResponses){
		// Falls back to an empty JSON array when both sources are null or an exception occurs.
		String notifications  = "[]";
		try{
			JSONArray notificationsforAppOld = workbench.service.getNotifications("WorkbenchApplication", clinet_id,includeResponses);
			JSONArray containerNotifications =  workbench.service.getContainerNotifications();
			// Workbench notifications come first, followed by the container notifications.
			if(notificationsforAppOld !=null)
				containerNotifications = JSONUtils.addAll(notificationsforAppOld, containerNotifications, workbench.logger);	
			if (containerNotifications!=null)
				notifications = containerNotifications.toString();
		}catch (Exception e) {
			workbench.logger.error(e);
		}
		return notifications;	
	}
	
	@JavascriptInterface 
	public final void updateNotificationStatus(String notificationStatus){
		try{
			workbench.logger.debug("WorkbenchView: updateNotificationStatus : %s", notificationStatus);
			workbench.service.updateNotificationStatus("WorkbenchApplication", notificationStatus);	
		}catch (Exception e) {
			workbench.logger.error(e);
			
		}
	}
	
	@JavascriptInterface
	public final void clearData() {
		workbench.logger.debug("clear data begin");
		workbench.clearAppData();
		// The activity is finished from a separate thread after the data is cleared.
		new Thread(new DelayedActivityFinish(this)).start();
		
		
	}
	
	
}
