/*
 * Receives IM events and hands them to a MessageQueue; the queue feeds them back through
 * processMessage, which picks an action from the event's type string. Each action calls DMService,
 * asks the application context to log out, show the workbench or change the log level, or updates
 * local upload settings. DMService answers through the IDMResponse raise methods, which turn
 * server results into outgoing IM events tagged "x-dm" and choose a success or fail event type.
 * The constructor starts the queue, and init or onRestoreState must then take the service from
 * params before any event reaches DMService. unInit and onSaveState stop the queue and detach from
 * the service; onSaveState first saves the upload throttle state, which onRestoreState reads back.
 */
package com.cydara.mmi.dmcomponent;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.cueme.workbench.helper.IDMResponse;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DMComponent.
 */
public class DMComponent implements IIMComponent, MessageProcessor, IDMResponse {

	// Source Id of this Component, to be sent to Im framework
	private static final String sourceId = "x-dm";

	/**
	 * Supplies the logger and is the target of the logout, show-workbench and log-level calls.
	 */
	private ApplicationContext appContext;
	private static final String loggerName = "com.cydara.mmi.dmcomponent";
	private Logger logger = null;

	/**
	 * Set by setIMHandler; every outgoing event and sendAppEvent go through it, so it must be set
	 * before any event is raised.
	 */
	private IM imHandler;

	/**
	 * Stays null until registerWithService runs from init or onRestoreState; queued events that
	 * reach it earlier fail and are logged by the catch blocks.
	 */
	private DMService dmService;

	/* Next two variables are for Upload logs API control */
	// Time interval to be considered for upload logs
	private long uploadInterval = 10 * 60 * 1000; // 10 minutes
	// the last upload log request time.
	private Date lastUploadBeginTime = null;

	/* Queue for incoming events, processed by processMessage */
	private MessageQueue messageQueue;

	/**
	 * Instantiates a new DM component.
	 * 
	 * @param _appContext
	 *            the app context
	 */
	public DMComponent(ApplicationContext _appContext) {

		this.appContext = _appContext;
		logger = appContext.getLogger(loggerName);

		// Created with this component as its processor so each queued event comes back through
		// processMessage; it is started here so handleEvent can enqueue at once.
		messageQueue = new MessageQueue(this);
		messageQueue.startRunning();

		logger.debug("DMComponent : constructor() : inside");

	}

	// Out event list
	private static final String appEventResponseEvent = "appEventResponse";
	private static final String appEventResponseFailEvent = "appEventResponseFail";
	private static final String updateDeviceNameDoneEvent = "updateDeviceNameDone";
	private static final String updateDeviceNameFailEvent = "updateDeviceNameFail";
	private static final String getUserDevicesResponseEvent = "getUserDevicesResponse";
	private static final String getUserDevicesResponseFailEvent = "getUserDevicesResponseFail";
	private static final String removeDeviceDoneEvent = "removeDeviceDone";
	private static final String removeDeviceFailEvent = "removeDeviceFail";
	private static final String getCuemeInfoResponseEvent = "getCuemeInfoResponse";
	private static final String getUserAuthenticationDetailsResponseEvent = "getUserAuthenticationDetailsResponse";
	private static final String uploadCompleteEvent = "uploadComplete";
	private static final String uploadIgnoredEvent = "uploadIgnored";

	// Incoming event list
	private enum InEventName {
		/**
		 * Names must match incoming type strings exactly, because valueOf is case-sensitive.
		 * getDeviceName and upload have no switch case and take the default branch.
		 */
		appEvent, updateDeviceName, getDeviceName, getUserDevices, removeDevice, getCuemeInfo, getUserAuthenticationDetails, uploadLogs, logoutWorkbench, showWorkbench, upload, setLogLevel, setUploadInterval, NONE;

		/**
		 * valueOf throws for an unknown name and for null; both are caught and mapped to NONE. For
		 * example "uploadlogs" or a null type gives NONE, which the switch logs as unknown.
		 */
		public static InEventName get(String aValue) {
			InEventName retVal = null;
			try {
				retVal = InEventName.valueOf(aValue);
			} catch (Exception e) {
				retVal = InEventName.NONE;
			}
			return retVal;
		}
	};

	// Debug levels
	private static final String traceLevel = "trace";
	private static final String debugLevel = "debug";
	private static final String warningLevel = "warning";
	private static final String errorLevel = "error";

	/**
	 * Runs the same switch as processMessage. Throwable is caught, so a failing handler or a bad
	 * cast is logged and goes no further.
	 */
	private void dispatchEvent(IMEvent anEvent) {

		logger.debug("DMComponent Handle Event : %s", anEvent);

		Object jsonData = anEvent.getData();
		String jsonTarget = anEvent.getTarget();

		if (anEvent != null) {

			try {
				InEventName inEvent = InEventName.get(anEvent.getTypeStr());

				switch (inEvent) {

				case appEvent: {
					logger.debug("appEvent event raised");

					// The data is cast to String; non-String data throws ClassCastException, which
					// the surrounding catch logs.
					sendAppEvent(jsonTarget, (String) jsonData);
					break;
				}

				case updateDeviceName: {
					logger.debug("updateDeviceName event raised");
					dmService.updateDeviceName((String) jsonData);
					break;
				}

				case getUserDevices: {
					logger.debug("getUserDevices event raised");
					dmService.getUserDevices();
					break;
				}

				case removeDevice: {
					logger.debug("removeDevice event raised");
					dmService.deleteDeviceName((String) jsonData);
					break;
				}

				case getCuemeInfo: {

					logger.debug("getCuemeInfo event raised");

					JSONObject retVal = dmService.getCuemeInfo();
					logger.debug("DMComponent: raiseCuemeInfoResponse() :start");

					// The literal text "null" is sent when the service returns nothing, so
					// listeners always get a string payload.
					String response = "null";
					if (retVal != null) {
						response = retVal.toString();
					}

					addEvent(getCuemeInfoResponseEvent, null, response);

					logger.debug("DMComponent: raiseCuemeInfoResponse() :end");
					break;
				}

				case getUserAuthenticationDetails: {

					logger.debug("getUserAuthenticationDetails event raised");

					// Boolean.valueOf gives true only for "true" in any letter case; null or any
					// other text gives false.
					boolean needPassword = Boolean.valueOf((String) jsonData);
					logger.error("EventGetUserAuthenticationDetails needPassword data = %s flag=%b", jsonData,
							needPassword);

					JSONObject retVal = dmService.getUserAuthenticationDetails(needPassword);
					logger.debug("DMComponent: raiseUserAuthenticationDetailsResponse() :start");

					String response = "null";
					if (retVal != null) {
						response = retVal.toString();
					}
					// Uses the five-argument addEvent with a true flag rather than the addEvent
					// helper, and sets no target.
					this.imHandler.addEvent(sourceId, getUserAuthenticationDetailsResponseEvent, null, response, true);

					logger.debug("DMComponent: raiseUserAuthenticationDetailsResponse() :end");
					break;
				}

				case uploadLogs: {
					logger.debug("uploadLogs event raised");
					uploadLogs();
					break;
				}

				case logoutWorkbench: {
					logger.debug("logoutWorkbench event raised");
					appContext.logoutWorkbench();
					break;
				}

				case showWorkbench: {
					logger.debug("showWorkbench event raised");
					appContext.showWorkbench();
					break;
				}
				case setLogLevel: {
					logger.debug("DMComponent: setLogLevel event raised ");
					setLogLevel((String) jsonData);
					break;
				}
				case setUploadInterval: {
					logger.debug("DMComponent: setUploadInterval event raised ");
					setUploadInterval((String) jsonData);
					break;
				}
				default: {
					logger.debug("Unknown DMComponent event :: %s", anEvent.getTypeStr());
					break;
				}
				}

			} catch (Throwable t) {

				logger.error("DMComponent handleEvent exception Event[%s]", t, anEvent);
			}
		}

	}

	/**
	 * Sets the upload interval.
	 * 
	 * @param latestInterval
	 *            the new upload interval in milliseconds
	 */
	private synchronized void setUploadInterval(String latestInterval) {

		// Synchronized with uploadLogs. Blank or null input leaves the interval unchanged.
		// Unparsable text such as "10m" is logged and the old value is kept, while "300000" sets
		// five minutes. A value of 0 or less lets every upload through unless the clock has moved
		// backwards.
		logger.debug("DMComponent : setUploadInterval() : Begin %s", latestInterval);

		if (!StringUtil.isBlankOrNull(latestInterval)) {
			try {

				uploadInterval = Long.parseLong(latestInterval);

			} catch (Exception e) {
				logger.debug("DMComponent : setUploadInterval() : exception provided interval=%s exception: %s",
						latestInterval, e.getMessage());
			}
			logger.debug("DMComponent : setUploadInterval() : log.upload.interval = %d ms", uploadInterval);
		}

		logger.debug("DMComponent : setUploadInterval() : End ");
	}

	/**
	 * The queue is stopped first so no queued event reaches DMService after it is deregistered and
	 * cleaned up. If a step throws, the remaining steps in the try are skipped, but the upload
	 * timestamp is still reset.
	 */
	private void releaseResources() {

		logger.debug("cleanup :: DMComponent");

		try {
			messageQueue.stopQueue();

			dmService.deregister(this);

			dmService.cleanup();

		} catch (Exception e) {
			logger.error("Exception in DMComponent cleanup call.", e);
		}

		/* Reset Upload logs API control */
		lastUploadBeginTime = null;

	}

	/**
	 * Send app event.
	 * 
	 * @param target
	 *            the target
	 * @param data
	 *            the data
	 */
	private void sendAppEvent(String target, String data) {

		try {

			// The IM handler's app context is forwarded with the target used as the event name,
			// such as "AppLaunch" or "AppExit". Failures are only logged, so init and unInit carry
			// on.
			dmService.sendAppEvent(imHandler.getAppContext(), target, data);

		} catch (Exception exc) {

			logger.error("DMComponent : sendAppEvent : exception Event[%s] exception %s", target, exc);

		}

	}

	/**
	 * Adds the event.
	 * 
	 * @param type
	 *            the type
	 * @param target
	 *            the target
	 * @param data
	 *            the data
	 */
	private void addEvent(String type, String target, String data) {

		// Every event sent here carries the fixed source id and the IM handler's default for the
		// extra flag.
		imHandler.addEvent(sourceId, type, target, data);
	}

	/**
	 * @param type
	 * @param target
	 * @param data
	 * @param secure
	 */
	private void addEventWithoutTarget(String type, String target, String data, boolean secure) {

		// Always passes a null target and true, whatever values are given for target and secure.
		imHandler.addEvent(sourceId, type, null, data, true);
	}

	@Override
	public void init(Hashtable params) {

		// Must run before sendAppEvent, which dereferences dmService.
		registerWithService(params);

		// initialized
		sendAppEvent("AppLaunch", "");
	}

	@Override
	public boolean onRestoreState(Hashtable params, JSONObject aJson) {

		// Registers first so dmService is available again. optLong returns 0 when the key is
		// missing, so a saved state without "uploadInterval" sets the interval to 0.
		// lastUploadBeginTime changes only when its key is present.
		registerWithService(params);

		logger.debug("DMComponent : onRestoreState() : start: %s", aJson);

		if (aJson != null) {
			try {

				uploadInterval = aJson.optLong("uploadInterval");

				if (aJson.has("lastUploadBeginTime")) {
					lastUploadBeginTime = new Date(aJson.optLong("lastUploadBeginTime"));
				}

			} catch (Exception ex) {
				logger.error(ex);
			}
		}

		logger.debug("DMComponent : onRestoreState() : end");
		return true;
	}

	@Override
	public void imReady() {

		// Only logs; the flag passed is not stored.
		setCuemeReady(true);

	}

	private synchronized void setCuemeReady(boolean cuemeReady) {
		// APP load complete
		logger.debug("setCuemeReady() : isCuemeReady flag=%b", true);
	}

	private void registerWithService(Hashtable params) {

		// Not guarded: params must hold a DMService under "serviceProxy", otherwise the cast or
		// register call throws to the caller.
		dmService = (DMService) params.get("serviceProxy");
		dmService.register(this);
	}

	/**
	 * The listener methods keep no state and always report success.
	 */
	@Override
	public boolean addEventListener(String arg0, String arg1) {
		// Do nothing for now.
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		// Do nothing for now.
		return true;
	}

	@Override
	public boolean removeEventListener(String arg0, String arg1) {
		// Do nothing for now.
		return true;
	}

	@Override
	public void setIMHandler(IM handler) {

		this.imHandler = handler;
	}

	// Events are queued and handled in processMessage
	@Override
	public void handleEvent(IMEvent event) {

		// Returns at once; the event is handled later when the queue calls processMessage.
		messageQueue.addMessageToQueue(event);

	}

	@Override
	public void onContainerForeground() {
		logger.debug("DMComponent : onContainerForeground() : inside");

	}

	@Override
	public void onContainerBackground() {
		logger.debug("DMComponent : onContainerBackground() : inside");

	}

	@Override
	public void onApplicationForeground() {
		logger.debug("DMComponent : onApplicationForeground() : inside");

	}

	@Override
	public void onApplicationBackground() {
		logger.debug("DMComponent : onApplicationBackground() : inside");

	}

	@Override
	public void unInit() {
		logger.debug("uninit :: DMComponent");

		// AppExit is sent before releaseResources because release cleans up the service that
		// delivers it.
		sendAppEvent("AppExit", "");

		releaseResources();

	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	@Override
	public void clearStateInfo() {
		// Do nothing.
	}

	@Override
	public String getBase() {
		// Do nothing.
		return null;
	}

	@Override
	public void setBase(String arg0) {
		// Do nothing.

	}

	/**
	 * Saves the interval, plus the last upload start as epoch milliseconds when one exists, which
	 * onRestoreState rebuilds with new Date(long). Resources are released after the values are
	 * read, because release clears the timestamp.
	 */
	@Override
	public JSONObject onSaveState() throws JSONException {

		logger.debug("onSaveState :: DMComponent :  start");
		JSONObject object = new JSONObject();

		object.put("uploadInterval", uploadInterval);
		if (lastUploadBeginTime != null) {
			object.put("lastUploadBeginTime", lastUploadBeginTime.getTime());
		}

		releaseResources();

		logger.debug("onSaveState :: DMComponent :  end: %s", object);

		return object;
	}

	// =======================MessageProcesser section===============================

	@Override
	public int processMessage(Object obj) {

		// The outer catch handles an obj that is not an IMEvent (ClassCastException); the inner
		// catch handles failures in a handler. Both are logged, and 0 is returned in every case.
		logger.debug("DMComponent : processMessage");

		try {

			IMEvent anEvent = (IMEvent) obj;

			logger.debug("DMComponent Handle Event : %s", anEvent);

			Object jsonData = anEvent.getData();
			String jsonTarget = anEvent.getTarget();

			if (anEvent != null) {

				try {
					// Any unmatched type string becomes NONE and ends in the default branch.
					InEventName inEvent = InEventName.get(anEvent.getTypeStr());

					switch (inEvent) {

					case appEvent: {
						logger.debug("appEvent event raised");

						sendAppEvent(jsonTarget, (String) jsonData);
						break;
					}

					case updateDeviceName: {
						logger.debug("updateDeviceName event raised");
						dmService.updateDeviceName((String) jsonData);
						break;
					}

					case getUserDevices: {
						logger.debug("getUserDevices event raised");
						dmService.getUserDevices();
						break;
					}

					case removeDevice: {
						logger.debug("removeDevice event raised");
						dmService.deleteDeviceName((String) jsonData);
						break;
					}

					case getCuemeInfo: {

						logger.debug("getCuemeInfo event raised");

						JSONObject retVal = dmService.getCuemeInfo();
						logger.debug("DMComponent: raiseCuemeInfoResponse() :start");

						String response = "null";
						if (retVal != null) {
							response = retVal.toString();
						}

						addEvent(getCuemeInfoResponseEvent, null, response);

						logger.debug("DMComponent: raiseCuemeInfoResponse() :end");
						break;
					}

					case getUserAuthenticationDetails: {

						logger.debug("getUserAuthenticationDetails event raised");

						// Same conversion as in dispatchEvent: only "true" in any case yields
						// true.
						boolean needPassword = Boolean.valueOf((String) jsonData);
						logger.error("EventGetUserAuthenticationDetails needPassword data = %s flag=%b", jsonData,
								needPassword);

						JSONObject retVal = dmService.getUserAuthenticationDetails(needPassword);
						logger.debug("DMComponent: raiseUserAuthenticationDetailsResponse() :start");

						String response = "null";
						if (retVal != null) {
							response = retVal.toString();
						}
						// Sends the response with the extra true flag and no target, as in
						// dispatchEvent.
						this.imHandler.addEvent(sourceId, getUserAuthenticationDetailsResponseEvent, null, response,
								true);

						logger.debug("DMComponent: raiseUserAuthenticationDetailsResponse() :end");
						break;
					}

					case uploadLogs: {
						logger.debug("uploadLogs event raised");
						uploadLogs();
						break;
					}

					case logoutWorkbench: {
						logger.debug("logoutWorkbench event raised");
						appContext.logoutWorkbench();
						break;
					}

					case showWorkbench: {
						logger.debug("showWorkbench event raised");
						appContext.showWorkbench();
						break;
					}
					case setLogLevel: {
						logger.debug("DMComponent: setLogLevel event raised ");
						setLogLevel((String) jsonData);
						break;
					}
					case setUploadInterval: {
						logger.debug("DMComponent: setUploadInterval event raised ");
						setUploadInterval((String) jsonData);
						break;
					}
					default: {
						logger.debug("Unknown DMComponent event :: %s", anEvent.getTypeStr());
						break;
					}
					}

				} catch (Throwable t) {

					logger.error("DMComponent handleEvent exception Event[%s]", t, anEvent);
				}
			}

		} catch (Exception e) {
			logger.error(e);
		}
		return 0;
	}

	// ===============================================================

	/*
	 * Data Manager Implementation
	 */

	/**************************** Application Events *****************************/
	@Override
	public void raiseUploadLogsComplete(String fileName) {

		// The file name goes in the target slot and the payload is null.
		addEvent(uploadCompleteEvent, fileName, null);
	}

	@Override
	public void raiseAppEventResponse(String dataFromServer) {

		try {

			// The fail event is chosen only when the response parses to an object containing
			// "errorCode". For example {"errorCode":1} gives appEventResponseFail; a response
			// without that key, or one that yields null, gives appEventResponse. The raw server
			// text is forwarded in both cases.
			JSONObject respObj = JSONUtils.getJsonObject(dataFromServer, logger);

			if (respObj != null && respObj.has("errorCode")) {

				addEvent(appEventResponseFailEvent, null, dataFromServer);

			} else {

				addEvent(appEventResponseEvent, null, dataFromServer);
			}

		} catch (Exception exc) {
			logger.error(exc);
		}
	}

	/**************************** Device Name Events *****************************/

	@Override
	public void raiseUpdateDeviceNameResponse(boolean success, String dataFromServer) {

		logger.debug("DMComponent: raiseUpdateDeviceNameResponse() :start");

		// The success flag comes from the service, and the payload is forwarded unchanged to
		// either event.
		if (success) {

			addEvent(updateDeviceNameDoneEvent, null, dataFromServer);

		} else {

			addEvent(updateDeviceNameFailEvent, null, dataFromServer);
		}

		logger.debug("DMComponent: raiseUpdateDeviceNameResponse() :end");
	}

	@Override
	public void raiseUserDevicesResponse(String response) {

		try {

			JSONObject respObj = JSONUtils.getJsonObject(response, logger);

			// The same errorCode test as raiseAppEventResponse, choosing between the device list
			// success and fail events.
			if (respObj != null && respObj.has("errorCode")) {

				addEvent(getUserDevicesResponseFailEvent, null, response);

			} else {

				addEvent(getUserDevicesResponseEvent, null, response);
			}

		} catch (Exception exc) {
			logger.error(exc);
		}
	}

	@Override
	public void raiseRemoveDeviceResponse(boolean success, String deviceName, String dataFromServer) {

		logger.debug("DMComponent: raiseRemoveDeviceResponse() :start");

		if (success) {

			// Names are compared ignoring case. When the removed device is this one, the workbench
			// is logged out and no removeDeviceDone event is sent.
			String currentDeviceName = dmService.getCurrentDeviceName();
			if (deviceName != null && currentDeviceName != null && currentDeviceName.equalsIgnoreCase(deviceName)) {

				// The current device was removed, so log out of the
				// workbench immediately
				appContext.logoutWorkbench();

			} else {
				addEvent(removeDeviceDoneEvent, deviceName, dataFromServer);
			}

		} else {

			addEvent(removeDeviceFailEvent, deviceName, dataFromServer);
		}

		logger.debug("DMComponent: raiseRemoveDeviceResponse() :end");
	}

	/**
	 * Besides answering, this raises an uploadIgnored event whenever it returns true. For example,
	 * with an interval of 600000 ms and a last start 240000 ms ago, 240000 < 600000, so the
	 * request is ignored and the reason text quotes 600000 ms.
	 */
	private boolean isUploadTooSoon() {

		// False when uploadLogs is not invoked before. Therefore upload will be
		// processed.
		if (lastUploadBeginTime != null) {

			// True ( = too soon ) when uploadLogs is invoked before and time
			// diff between now and then is less than the interval.
			long date = (new Date()).getTime() - lastUploadBeginTime.getTime();
			// Elapsed time equal to the interval counts as allowed, since the test is strictly
			// less-than.
			if (date < uploadInterval) {

				logger.error("DMComponent : ignoreUpload() : PREVIOUS LOGS ARE BEING UPLOADED, ( %d < %d ) ms", date,
						uploadInterval);
				logger.error(
						"DMComponent : Cannot process uploadLog request now, Previous logs are being uploaded, please try after some time.");

				String reason = "Upload interval too short. minimum interval time required is " + uploadInterval
						+ " ms";
				addEvent(uploadIgnoredEvent, null, reason);

				return true;
			}
		}

		return false;
	}

	/**
	 * Synchronized with setUploadInterval so the interval cannot change between the throttle
	 * check and recording the new start time.
	 */
	private synchronized void uploadLogs() {

		// The start time is recorded before the service is called, so the interval is measured
		// from the request and not from completion, even if the upload later fails.
		logger.debug("DMComponent: uploadLogs() : start ");

		if (isUploadTooSoon() == false) {

			// remember upload requested time
			lastUploadBeginTime = new Date();

			// Ask the DMService to actually initiate the upload action
			JSONObject params = new JSONObject();
			// Asks the service to include its default files; the call's last argument is passed as
			// false.
			JSONUtils.addValue(params, "defaultFiles", true, logger);

			// The name is built from the local time down to the second with underscores, so names
			// sort by time.
			String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
			dmService.uploadLogs(fileName, params, false);

			logger.debug("DMComponent: uploadLogs() : end ");
		}
	}

	private synchronized void setLogLevel(String _level) {

		logger.debug("DMComponent: setLogLevel() : start ");

		// The default of 2 matters only for non-blank input; blank or null input changes nothing
		// because setLogLevel on the context is never called.
		int printLevel = 2;

		if (!StringUtil.isBlankOrNull(_level)) {
			_level = _level.trim();

			// Names map case-insensitively after trimming: trace 1, debug 2, warning 3, error 4.
			// For example " Warning " gives 3, while "info" gives -1 and is not applied.
			if (_level.equalsIgnoreCase(traceLevel)) {
				printLevel = 1;

			} else if (_level.equalsIgnoreCase(debugLevel)) {
				printLevel = 2;

			} else if (_level.equalsIgnoreCase(warningLevel)) {
				printLevel = 3;

			} else if (_level.equalsIgnoreCase(errorLevel)) {
				printLevel = 4;

			} else {

				// invalid value
				printLevel = -1;
			}

			logger.debug("x-dm : setDebugLevel [%s = %d]", _level, printLevel);

			if (printLevel != -1) {

				appContext.setLogLevel(null, printLevel);

			}
		}

		logger.debug("DMComponent: setLogLevel() : end ");
	}

	/**
	 * Turns a null object into the text "null" and sends the response with the extra true flag,
	 * matching the inline getUserAuthenticationDetails branch.
	 */
	private void raiseUserAuthenticationDetailsResponse(JSONObject jsonObject) {

		logger.debug("DMComponent: raiseUserAuthenticationDetailsResponse() :start");

		String response = "null";
		if (jsonObject != null) {
			response = jsonObject.toString();
		}
		this.imHandler.addEvent(sourceId, getUserAuthenticationDetailsResponseEvent, null, response, true);

		logger.debug("DMComponent: raiseUserAuthenticationDetailsResponse() :end");
	}

	/**
	 * Same null-to-"null" handling as above, but sent through the addEvent helper with no target.
	 */
	private void raiseCuemeInfoResponse(JSONObject jsonObject) {

		logger.debug("DMComponent: raiseCuemeInfoResponse() :start");

		String response = "null";
		if (jsonObject != null) {
			response = jsonObject.toString();
		}

		addEvent(getCuemeInfoResponseEvent, null, response);

		logger.debug("DMComponent: raiseCuemeInfoResponse() :end");
	}

}
