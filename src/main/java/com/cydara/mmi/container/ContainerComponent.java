/*
 * Bridges IM events from applications to the hosting container. Requests arrive through
 * handleEvent and are queued on a MessageQueue. They are later run through processMessage and
 * processEvent, which forward them to the ApplicationContext, act on the device directly (badge
 * counts, secure-screen flag, workbench, exit), or answer with an IM event. Answers the container
 * produces come back through handleCuemeContainerEvent, which reshapes some of them and raises
 * them as IM events under the x-container source id. Every outgoing event goes through addIMEvent,
 * so the IM handler set by setIMHandler must be present; unInit clears that handler and the
 * application context.
 */
package com.cydara.mmi.container;

import android.app.Activity;

import com.cydara.cueme.badge.BadgeProvider;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContainerComponent implements IIMComponent, MessageProcessor {

	/**
	 * Source id stamped on every event raised through addIMEvent and returned by getSourceId.
	 */
	private static final String CONTAINER_SOURCE_ID = "x-container";
	private static final String CONTAINER_LOGGER_NAME = "com.cydara.mmi.ContainerComponent";

	private ApplicationContext applicationContext = null;
	Logger logger = null;

	private static String CUEME_BROADCAST_EVENT = "cuemeBroadcast";
	private static String LAUNCH_APPLICATION_EVENT = "launchApplication";
	private static String GET_ACTIVE_APPLICATIONS_EVENT = "getActiveApplications";
	private static String SHOW_WORKBENCH_EVENT = "showWorkbench";
	private static String EXIT_APPLICATION_EVENT = "exitApplication";
	private static String GET_APPLICATIONS_EVENT = "getApplications";
	private static String APPLICATION_LIST_EVENT = "applicationList";
	private static String ACTIVE_APPLICATIONS_EVENT = "activeApplications";
	private static String FOREGROUND_APPLICATION_EVENT = "foregroundApplication";
	private static String APP_CONFIGURATION_EVENT = "appConfiguration";
	private static String LAUNCH_APPLICATION_SUCCESS_EVENT = "launchApplicationSuccess";
	private static String LAUNCH_APPLICATION_FAIL_EVENT = "launchApplicationFail";
	private static String BADGE_COUNT_ERROR_EVENT = "badgeCountError";
	private static String BADGE_COUNT_EVENT = "badgeCount";

	/**
	 * Set by setIMHandler and cleared by unInit; addIMEvent and the splash cases dereference it,
	 * so it must be set before such events are handled.
	 */
	private IM imHandler;
	/**
	 * Created and started in the constructor with this component as its processor; handleEvent
	 * only enqueues into it.
	 */
	private MessageQueue messageQueue;

	/**
	 * applicationContext must be non-null because the logger is fetched from it first; the queue
	 * starts running here, before any IM handler has been set.
	 */
	public ContainerComponent(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;

		this.logger = this.applicationContext.getLogger(CONTAINER_LOGGER_NAME);
		this.messageQueue = new MessageQueue(this);
		this.messageQueue.startRunning();
		logger.debug("ContainerComponent : constructor() : inside");
	}

	/**
	 * Returns the parsed count, or -1 for null, blank or non-numeric input: "7" gives 7, "" gives
	 * -1, "abc" gives -1. The blank check trims but parseInt does not, so " 5" throws and also
	 * gives -1. A negative string such as "-2" parses to -2, which callers reject as below zero.
	 */
	private static int parseBadgeCount(String compData) {
		try {
			if (compData != null && compData.trim().length() > 0)
				return Integer.parseInt(compData);
		} catch (Exception ex) {
			return -1;
		}
		return -1;
	}

	/**
	 * Reshapes the container's description of one app into the appInfo/components form sent back
	 * as appConfiguration. Any failure outside a single component is caught, and the object built
	 * up to that point is returned.
	 */
	private JSONObject buildAppConfiguration(JSONObject appData) {

		logger.debug("ContainerComponent : constructAppConfigurationJson() :  begin");
		JSONObject appConfJson = new JSONObject();

		try {

			// A missing appInfo makes appinfo null; the resulting NullPointerException is caught
			// below, and an empty object is returned.
			JSONObject appinfo = appData.optJSONObject("appInfo");
			JSONObject appInfoJson = new JSONObject();
			appInfoJson.put("APP_NAME", appinfo.optString("name"));
			appInfoJson.put("APP_ICON", "");
			appInfoJson.put("APP_VERSION", appinfo.optString("version"));
			appInfoJson.put("APP_DISPLAYNAME", appinfo.optString("display_name"));
			appInfoJson.put("APP_DESCRIPTION", appinfo.optString("description"));
			appInfoJson.put("APP_RELEASENOTES", appinfo.optString("release_notes"));
			// APP_ISOFFLINE is true only when app_type is "0". optString gives "" for a missing
			// key, so a missing app_type yields false.
			appInfoJson.put("APP_ISOFFLINE", appinfo.optString("app_type").equalsIgnoreCase("0"));
			appInfoJson.put("APP_LAUNCHED", true);
			appInfoJson.put("IS_PAUSED", false);
			appConfJson.putOpt("appInfo", appInfoJson);

			JSONArray compArray = new JSONArray();
			// A missing components array leaves compList null. The loop then throws, and the
			// result keeps appInfo but has no components key.
			JSONArray compList = appData.optJSONArray("components");

			for (int i = 0; i < compList.length(); i++) {
				JSONObject compInfo = compList.optJSONObject(i);

				if (compInfo != null) {
					JSONObject compInfoJson = new JSONObject();
					String compName = null;
					// A failure inside this block drops only this component; the loop carries on
					// with the rest.
					try {

						compName = compInfo.optString("name");
						compInfoJson.putOpt("name", compName);
						compInfoJson.putOpt("version", compInfo.optString("version"));
						compInfoJson.putOpt("impl_version", compInfo.optString("impl_version"));
						compInfoJson.putOpt("class_name", compInfo.optString("class_name"));

						// optString never returns null here, so a missing type is "" and lands in
						// the module branch. For example, "CUEME_RESOURCE_MODULE" gives resource,
						// "" or "module" gives module, and any other value gives component.
						String compType = compInfo.optString("type");
						String compTypeStr = null;
						if (compType != null && compType.equalsIgnoreCase("CUEME_RESOURCE_MODULE")) {
							compTypeStr = "resource";
						} else if (compType != null
								&& (compType.equalsIgnoreCase("CUEME_INSTALLABLE_MODULE") || compType.equalsIgnoreCase("module") || compType.trim().equals(""))) {
							compTypeStr = "module";
						} else {
							// Any other type value is treated as a component id. It becomes the
							// sourceId, and initialized reports whether the application context
							// has that component initialized.
							compTypeStr = "component";

							if (applicationContext.isComponentInitialized(compType)) {
								compInfoJson.putOpt("initialized", true);
								compInfoJson.putOpt("sourceId", compType);
							} else {
								compInfoJson.putOpt("initialized", false);
								compInfoJson.putOpt("sourceId", compType);
							}

						}

						compInfoJson.putOpt("type", compTypeStr);

						compArray.put(compInfoJson);

					} catch (Exception e) {
						logger.error("ContainerComponent : constructAppConfigurationJson() : constructing compInfo=%s exception %s", compName, e);
					}
				}
			}
			appConfJson.put("components", compArray);

		} catch (Exception ex) {
			logger.debug("ContainerComponent : constructAppConfigurationJson() :  exception %s", ex);
		}

		logger.debug("ContainerComponent : constructAppConfigurationJson() :  end");
		return appConfJson;
	}

	/**
	 * Handles one queued IM event. Its target is taken as the requesting app id, and its data is
	 * cast to String, so a non-String payload throws ClassCastException, which the outer catch
	 * logs.
	 */
	private void processEvent(IMEvent evt) {
		logger.debug("ContainerComponent doProcessEvent : %s", evt);
		try {
			if (evt != null) {

				String cmdType = evt.getTypeStr();
				String appId = evt.getTarget();
				String data = (String) evt.getData();

				// If CommandType.get returns null, switching on it throws NullPointerException,
				// which is logged below. Types with no case are ignored.
				switch (CommandType.get(evt.getTypeStr())) {
				// Broadcast and launch requests reach the container with the original type string
				// and data unchanged.
				case cuemeBroadcast:
					applicationContext.sendCuemeContainerEvent(this, cmdType, appId, data);
					break;
				case launchApplication:
					applicationContext.sendCuemeContainerEvent(this, cmdType, appId, data);
					break;
				// Query requests send fixed command names with no data; the answers return through
				// handleCuemeContainerEvent.
				case getAllApplications:
					applicationContext.sendCuemeContainerEvent(this, "getAllApplications", appId, null);
					break;
				case getActiveApplications:
					applicationContext.sendCuemeContainerEvent(this, "getActiveApplications", appId, null);
					break;
				case showWorkbench:
					applicationContext.showWorkbench();
					break;
				case exitApplication:
					applicationContext.exitApplication();
					break;
				case getAppConfiguration:
					applicationContext.sendCuemeContainerEvent(this, "getAppConfiguration", appId, data);
					break;
				case getForegroundApplication:
					applicationContext.sendCuemeContainerEvent(this, "getForegroundApplication", appId, null);
					break;
				// Splash events are addressed to the IM handler's app context rather than to the
				// event's target.
				case startSplash: {
					String imSourceId = imHandler.getAppContext();
					applicationContext.sendCuemeContainerEvent(this, "startSplash", imSourceId, null);
					break;
				}
				case stopSplash: {
					String imSourceId = imHandler.getAppContext();
					applicationContext.sendCuemeContainerEvent(this, "stopSplash", imSourceId, null);
					break;
				}
				// The flag change is posted to the current activity's UI thread; with no current
				// activity, the request is dropped without any reply.
				case enableSecureScreen: {
					Activity activity = Application.getContext();
					if (activity != null) {
						activity.runOnUiThread(new SecureFlagEnabler(this));
					}
					break;
				}
				case disableSecureScreen: {
					Activity activity = Application.getContext();
					if (activity != null) {
						activity.runOnUiThread(new SecureFlagDisabler(this));
					}
					break;
				}
				// All badge cases follow one pattern. An unsupported device, an invalid count or
				// any exception is answered with a badgeCountError event to appId carrying a
				// message. Successful set, clear, increment and decrement raise no event.
				case setBadgeCount: {
					try {
						logger.debug("ContainerComponent : doProcessEvent()#setBadgeCount : setting badgeCount...");
						Activity activity = Application.getContext();
						if (BadgeProvider.isBadgeCountSupported(activity)) {
							// Anything below zero, including the -1 returned for unparseable data,
							// is reported as an invalid value.
							int badgeCount = parseBadgeCount(data);
							if (badgeCount < 0) {
								logger.error("ContainerComponent : doProcessEvent()#setBadgeCount : Invalid badge count value=%s", data);
								addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "Invalid badge count value " + data);
							} else {
								BadgeProvider.setBadgeCount(activity, badgeCount);
								logger.debug("ContainerComponent : doProcessEvent()#setBadgeCount : setting badgeCount success");
							}
						} else {
							logger.error("ContainerComponent : doProcessEvent()#setBadgeCount : No device support.");
							addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "No device support.");
						}
						logger.debug("ContainerComponent : doProcessEvent()#setBadgeCount : setting badgeCount...done");
					} catch (Exception e) {
						logger.error("ContainerComponent : doProcessEvent()#setBadgeCount : setting badgeCount...exception %s", e, new Object[0]);
						// getMessage may be null, in which case the error event carries null data.
						addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, e.getMessage());
					}
					break;
				}
				case getBadgeCount: {
					try {
						logger.debug("ContainerComponent : doProcessEvent()#getBadgeCount : reading badgeCount...");
						Activity activity = Application.getContext();
						if (BadgeProvider.isBadgeCountSupported(activity)) {
							int badgeCount = BadgeProvider.getBadgeCount(activity);
							logger.debug("ContainerComponent : doProcessEvent()#getBadgeCount : read badgeCount=" + badgeCount);
							// The count goes back as a decimal string, so 4 is sent as "4".
							addIMEvent(BADGE_COUNT_EVENT, appId, "" + badgeCount);
						} else {
							logger.error("ContainerComponent : doProcessEvent()#getBadgeCount : No device support.");
							addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "No device support.");
						}
						logger.debug("ContainerComponent : doProcessEvent()#getBadgeCount : reading badgeCount...done");
					} catch (Exception e) {
						logger.error("ContainerComponent : doProcessEvent()#getBadgeCount : reading badgeCount...exception %s", e, new Object[0]);
						addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, e.getMessage());
					}
					break;
				}
				case clearBadgeCount: {
					try {
						logger.debug("ContainerComponent : doProcessEvent()#clearBadgeCount : clearing badgeCount...");
						Activity activity = Application.getContext();
						if (BadgeProvider.isBadgeCountSupported(activity)) {
							BadgeProvider.clearBadgeCount(activity);
							logger.debug("ContainerComponent : doProcessEvent()#clearBadgeCount : clearing badgeCount success");
						} else {
							logger.error("ContainerComponent : doProcessEvent()#clearBadgeCount : No device support.");
							addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "No device support.");
						}
						logger.debug("ContainerComponent : doProcessEvent()#clearBadgeCount : clearing badgeCount...done");
					} catch (Exception e) {
						logger.error("ContainerComponent : doProcessEvent()#clearBadgeCount : clearing badgeCount...exception %s", e, new Object[0]);
						addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, e.getMessage());
					}
					break;
				}
				case incrementBadgeCountBy: {
					try {
						logger.debug("ContainerComponent : doProcessEvent()#incrementBadgeCountBy : incrementing badgeCount...");
						Activity activity = Application.getContext();
						if (BadgeProvider.isBadgeCountSupported(activity)) {
							int badgeCount = parseBadgeCount(data);
							if (badgeCount < 0) {
								logger.error("ContainerComponent : doProcessEvent()#incrementBadgeCountBy : Invalid badge count value=%s", data);
								addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "Invalid badge count value " + data);
							} else {
								BadgeProvider.incrementBadgeCountBy(activity, badgeCount);
								logger.debug("ContainerComponent : doProcessEvent()#incrementBadgeCountBy : incrementing badgeCount success");
							}
						} else {
							logger.error("ContainerComponent : doProcessEvent()#incrementBadgeCountBy : No device support.");
							addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "No device support.");
						}
						logger.debug("ContainerComponent : doProcessEvent()#incrementBadgeCountBy : incrementing badgeCount...done");
					} catch (Exception e) {
						logger.error("ContainerComponent : doProcessEvent()#incrementBadgeCountBy : incrementing badgeCount...exception %s", e, new Object[0]);
						addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, e.getMessage());
					}
					break;
				}
				case decrementBadgeCountBy: {
					try {
						logger.debug("ContainerComponent : doProcessEvent()#decrementBadgeCountBy : decrementing badgeCount...");
						Activity activity = Application.getContext();
						if (BadgeProvider.isBadgeCountSupported(activity)) {
							int badgeCount = parseBadgeCount(data);
							if (badgeCount < 0) {
								logger.error("ContainerComponent : doProcessEvent()#decrementBadgeCountBy : Invalid badge count value=%s", data);
								addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "Invalid badge count value " + data);
							} else {
								BadgeProvider.decrementBadgeCountBy(activity, badgeCount);
								logger.debug("ContainerComponent : doProcessEvent()#decrementBadgeCountBy : decrementing badgeCount success");
							}
						} else {
							logger.error("ContainerComponent : doProcessEvent()#decrementBadgeCountBy : No device support.");
							addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, "No device support.");
						}
						logger.debug("ContainerComponent : doProcessEvent()#decrementBadgeCountBy : decrementing badgeCount...done");
					} catch (Exception e) {
						logger.error("ContainerComponent : doProcessEvent()#decrementBadgeCountBy : decrementing badgeCount...exception %s", e, new Object[0]);
						addIMEvent(BADGE_COUNT_ERROR_EVENT, appId, e.getMessage());
					}
					break;
				}
				}
			}
		} catch (Exception e) {
			logger.error("ContainerComponent doProcessEvent : exception %s", e, new Object[0]);
		} catch (NoSuchMethodError e) {
			// NoSuchMethodError is an Error, not an Exception, so it needs its own clause; any
			// other Error reaches the Throwable catch in processMessage.
			logger.error("ContainerComponent doProcessEvent : NoSuchMethodError exception %s", e, new Object[0]);
		}
	}

	/**
	 * Raises an event under this component's source id; a null imHandler makes this throw
	 * NullPointerException.
	 */
	private void addIMEvent(String eventName, String appId, Object data) {
		imHandler.addEvent(getSourceId(), eventName, appId, data);
	}

	/**
	 * Receives the container's answers to requests that processEvent forwarded and raises them as
	 * IM events for appId. Only the getAllApplications case catches its own exceptions, so a
	 * failure in addIMEvent elsewhere reaches the caller.
	 */
	public void handleCuemeContainerEvent(String eventName, String appId, String data) {

		// broadcast target; stays null unless the data carries a cbType
		String target = null;

		logger.debug("handleCuemeContainerEvent : eventName %s target %s  data = %s ", eventName, appId, data);

		switch (CommandType.get(eventName)) {
		case cuemeBroadcast: {
			// Only data that looks like a JSON object and contains both "cbType" and "cbData" is
			// unpacked. For example, {"cbType":"news","cbData":"hi"} yields target "news" and data
			// "hi".
			if (StringUtil.startsWith(data, "{") && StringUtil.endsWith(data, "}") && data != null
					&& data.indexOf("cbType") != -1 && data.indexOf("cbData") != -1) {

				JSONObject jData = JSONUtils.getJsonObject(data, logger);
				if (jData == null) {
					logger.debug("handleCuemeContainerEvent : Failed to parse cuemebroadcast JSON : ");
				} else {
					target = jData.optString("cbType", null);
					data = jData.optString("cbData", null);
				}

			}
			// Without a parsed cbType, the broadcast goes out with a null target and the raw data;
			// appId is not used in this case.
			addIMEvent(CUEME_BROADCAST_EVENT, target, data);
			break;
		}
		case getAllApplications: {

			try {
				logger.debug("ContainerComponent : handleCuemeContainerEvent()#getAllApplications : formatting data...");
				// A parse failure, or an element that is not an object (optJSONObject then gives
				// null), aborts the whole case. The exception is only logged, and no
				// applicationList event is sent. Icons are blanked in place before the list is
				// sent.
				JSONArray jsArr = new JSONArray(data);
				for (int i=0;i<jsArr.length();i++) {
					JSONObject appObj = jsArr.optJSONObject(i);
					appObj.put("APP_ICON", "");
				}
				addIMEvent(APPLICATION_LIST_EVENT, appId, jsArr);
				logger.debug("ContainerComponent : handleCuemeContainerEvent()#getAllApplications : formatting data...done");
			} catch (Exception e) {
				logger.debug("ContainerComponent : handleCuemeContainerEvent()#getAllApplications : formatting data...exception %s", e);
			}
			break;
		}
		case getActiveApplications: {
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#getActiveApplications : raising result data...");
			addIMEvent(ACTIVE_APPLICATIONS_EVENT, appId, data);
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#getActiveApplications : raising result data...done");
			break;
		}
		case getAppConfiguration: {
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#getAppConfiguration : raising result data...");
			// If getJsonObject yields null, buildAppConfiguration catches the resulting exception,
			// and an empty appConfiguration object is still sent.
			JSONObject appConfigJson = buildAppConfiguration(JSONUtils.getJsonObject(data,logger));
			addIMEvent(APP_CONFIGURATION_EVENT, appId, appConfigJson);
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#getAppConfiguration : raising result data...done");
			break;
		}
		case getForegroundApplication: {
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#getForegroundApplication : raising result data...");
			addIMEvent(ACTIVE_APPLICATIONS_EVENT, appId, data);
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#getForegroundApplication : raising result data...done");
			break;
		}
		case launchApplicationSuccess: {
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#launchApplicationSuccess : raising result data...");
			addIMEvent(LAUNCH_APPLICATION_SUCCESS_EVENT, appId, data);
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#launchApplicationSuccess : raising result data...done");
			break;
		}
		case launchApplicationFail: {
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#launchApplicationFail : raising result data...");
			addIMEvent(LAUNCH_APPLICATION_FAIL_EVENT, appId, data);
			logger.debug("ContainerComponent : handleCuemeContainerEvent()#launchApplicationFail : raising result data...done");
			break;
		}
		}
	}

	@Override
	public String getSourceId() {
		return CONTAINER_SOURCE_ID;
	}

	@Override
	public boolean addEventListener(String type, String handler) {
		return true;
	}

	@Override
	public boolean removeEventListener(String type, String handler) {
		return false;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	@Override
	public JSONObject onSaveState() {
		logger.debug("ContainerComponent : onSaveState : inside ");
		return null;
	}

	@Override
	public boolean onRestoreState(Hashtable eventHandler, JSONObject param) {
		// Nothing is restored; false is returned whatever the input.
		logger.debug("ContainerComponent : onRestoreState : inside ");
		return false;
	}

	@Override
	public void clearStateInfo() {
	}

	@Override
	public void setIMHandler(IM im) {
		imHandler = im;
	}

	@Override
	public String getBase() {
		return null;
	}

	@Override
	public void setBase(String base) {
	}

	@Override
	public void init(Hashtable param) {
	}
	
	@Override
	public void unInit() {
		imHandler = null;
		applicationContext = null;
	    logger.debug("uninit :: ContainerComponent");
	  }

	@Override
	public void handleEvent(IMEvent evt) {
		messageQueue.addMessageToQueue(evt);
	}

	@Override
	public void onContainerForeground() {
		logger.debug("ContainerComponent : onContainerForeground : inside ");
	}

	@Override
	public void onContainerBackground() {
		logger.debug("ContainerComponent : onContainerBackground : inside ");
	}

	@Override
	public void onApplicationForeground(){
		logger.debug("ContainerComponent : onApplicationForeground : inside");
	}
	
	@Override
	public void onApplicationBackground(){
		logger.debug("ContainerComponent : onApplicationBackground : inside");
	}

	@Override
	public void imReady() {

	}

	@Override
	public int processMessage(Object msg) {
		logger.debug("ContainerComponent: processMessage() start");

		try{ 
			processEvent((IMEvent)msg);
		} catch (Exception e) {
			logger.error(e);
		} catch (Throwable tr) {
			logger.error(tr);
		}
		logger.debug("ContainerComponent: processMessage() end");
		return 0;
	}

}
