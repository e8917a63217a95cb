/*
 * Runs a signature-capture component that takes IM events, queues them for a worker thread, and
 * opens a signing shell activity through the application context. init or onRestoreState must run
 * first, because loadConfiguration sets appContext and logger, and nearly every other method uses
 * them. processMessage maps each queued event to an InEventName and then launches the shell,
 * forwards content to the open shell, or switches or lists the views. The shell reports back
 * through setSignShell and the completion callbacks, which raise IM events under the source
 * "x-sign". onSaveState records the last launch and the shell state, and onRestoreState relaunches
 * from them.
 */
package com.cydara.mmi.signature;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.signature.shell.DefaultSignatureUI;
import com.cydara.mmi.signature.shell.SignShell;
import com.cydara.mmi.signature.ui.ISignatureUI;
import com.cydara.mmi.util.DMUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.InvalidClassException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanriNia implements IIMComponent, MessageProcessor {
	public static final String		PARAM_TARGET				= "TARGET";
	public static final String		S_EventComplete				= "complete";
	public static final String		S_EventViewList				= "views";
	public static final String		PARAM_SAVEIMG				= "SAVEIMG";
	public static final String		SIGNATURE_COMPONENT_LOGGER	= "com.cydara.mmi.signature";
	private IM						imHandler;
	private SignShell				signShell;
	private IApplicationContext		appContext;
	/**
	 * Key into customViews that picks the UI class at launch; it starts as "default" and is
	 * changed by useView or by a valid app default view in loadConfiguration.
	 */
	private String					currentViewKey;
	/**
	 * Maps view keys to Class objects; loadConfiguration replaces it with the validated map and,
	 * when that map is non-empty, adds a "default" entry.
	 */
	private HashMap					customViews;
	private Logger					logger;
	/**
	 * Holds the data, saveAsImage flag and target of the last launch; setSignShell(null) clears
	 * it, and onSaveState stores it.
	 */
	private JSONObject				shellParams;
	// worker thread will be used when message arrive to process it in a
	// separate thread
	private MessageQueue			messageQueue;

	public LanriNia() {
		currentViewKey = "default";
		customViews = new HashMap();
		logger = null;
		shellParams = null;
		// The queue gets this object as its processor, so it calls processMessage for each event
		// that handleEvent adds.
		messageQueue = new MessageQueue(this);

		messageQueue.startRunning();
	}

	/**
	 * Returns the class stored under currentViewKey, and falls back to DefaultSignatureUI only if
	 * the lookup throws; a key with no entry yields null, which is passed on as is.
	 */
	private Class getLaunchViewClass() {
		Class viewClass = null;

		try {
			viewClass = (Class) customViews.get(currentViewKey);

		} catch (Exception e) {
			logger.debug("Unable to get ViewClass");
			viewClass = DefaultSignatureUI.class;
		}

		logger.debug("getLaunchViewClass : %s", viewClass);

		return viewClass;
	}

	/**
	 * Builds the properties that SignShell receives, records shellParams, starts the activity,
	 * then blocks the calling thread until the shell registers through setSignShell or the retries
	 * run out.
	 */
	private void launchSignShell(String url, boolean saveAsImage, String target, JSONObject shellConfig) {
		logger.debug("launchSignShell : saveAsImage: %b", saveAsImage);

		HashMap properties = new HashMap();
		// Passing this object lets the shell call back into setSignShell and the completion
		// methods.
		properties.put("component", this);
		properties.put("URL", url);
		properties.put(PARAM_TARGET, target);
		properties.put(PARAM_SAVEIMG, saveAsImage);
		properties.put("signUIClass", getLaunchViewClass());
		properties.put("shellConfig", shellConfig);
		properties.put("IApplicationContext", appContext);

		try {
			// make necessary changes while saving state
			shellParams = new JSONObject();
			shellParams.put("data", url);
			shellParams.put("saveAsImage", saveAsImage);
			shellParams.put("target", target);

		} catch (JSONException e) {
			logger.error(e);
		}

		try {
			appContext.startActivity(getSourceId(), SignShell.class, null, properties);
		} catch (InvalidClassException e) {
			logger.error(e);
		}

		logger.debug("LanriNia.launchSignShell() : waiting for shell : %d", (new Date()).getTime());
		// Fifty waits of up to 100 ms bound the wait at roughly 5 seconds; if the shell registers
		// after 320 ms, the loop ends after about four waits.
		int retryTimeout = 50;
		// wait until the shell registers itself or the retries run out
		while (signShell == null && retryTimeout > 0) {
			try {
				synchronized (this) {
					if (retryTimeout > 0) {
						wait(100);
						retryTimeout--;
					}
				}
			} catch (InterruptedException x) {
				// An interrupt skips the decrement, so that wait does not count against the
				// retries.
				continue;
			}
		}
		logger.debug("LanriNia.launchSignShell() : Got shell : %d", (new Date()).getTime());
	}

	/**
	 * The appContext must be in initParams under "appContext", and the logger comes from it; when
	 * no custom view validates, currentViewKey is left as it was.
	 */
	private void loadConfiguration(Hashtable initParams) throws Exception {
		appContext = (IApplicationContext) initParams.get("appContext");
		logger = appContext.getLogger(SIGNATURE_COMPONENT_LOGGER);

		JSONObject customViewsConfiguration = DMUtils.getCustomViewsConfiguration(initParams, logger);
		logger.debug("Sign : All CustomViews : %s", customViewsConfiguration);

		customViews = DMUtils.validateCustomViews(customViewsConfiguration, ISignatureUI.class, logger);
		logger.debug("Sign : Valid CustomViews : %s", customViews);

		if (MapUtils.isNotEmpty(customViews)) {

			String appDefaultViewKey = DMUtils.getAppDefaultView(initParams, customViewsConfiguration, logger);
			logger.debug("Sign : AppDefaultKey obtained from config is %s", appDefaultViewKey);

			Class appDefaultClass = null;

			// Validating AppDefaultView
			if (StringUtil.isNotBlank(appDefaultViewKey) && customViews.containsKey(appDefaultViewKey)) {
				logger.debug("Sign : AppDefaultKey %s is a valid key.", appDefaultViewKey);
				currentViewKey = appDefaultViewKey;
				appDefaultClass = (Class) customViews.get(appDefaultViewKey);

			} else {
				// Logging error for admin
				logger.error("Sign : AppDefaultView %s is not configured correctly thus using DefaultSignUI as default class",
						appDefaultViewKey);
				// For example, if the configured default is "blue" but "blue" is not a valid view,
				// currentViewKey stays unchanged and "default" maps to DefaultSignatureUI.
				appDefaultClass = DefaultSignatureUI.class; // Final fallback
			}

			// Setting the app default view class as "default"
			customViews.put("default", appDefaultClass);

		}

	}

	private synchronized void setCuemeReady(boolean flag) {
		logger.debug("setCuemeReady() : isCuemeReady flag=%b", true);
	}

	/**
	 * Shared by unInit and onSaveState, so saving state also stops the queue and closes any open
	 * shell.
	 */
	private void cleanup() {
		logger.debug("cleanup :: LanriNia");

		// do necessary cleanup here
		messageQueue.stopQueue();

		if (signShell != null)
			signShell.closeShell();
	}

	/***
	 * default method implementation
	 */
	@Override
	public boolean addEventListener(String event, String uri) {
		return true;
	}

	@Override
	public void clearStateInfo() {
	}

	/**
	 * The shell calls this when it closes; it is reported as "complete", with the uri as target
	 * and no data.
	 */
	public void closeComplete(String uri) {
		raiseIMEvent(S_EventComplete, uri, null);
	}

	@Override
	public String getBase() {
		return null;
	}

	public Logger getLogger(String name) {
		return appContext.getLogger(name);
	}

	@Override
	public String getSourceId() {
		// The same id names this component's activity in launchSignShell.
		return "x-sign";
	}

	/***
	 * enqueue the messages for async processing
	 * 
	 * @param message
	 */
	@Override
	public void handleEvent(IMEvent message) {
		// Returns at once; the work happens later on the queue's thread in processMessage.
		messageQueue.addMessageToQueue(message);
	}

	@Override
	public void imReady() {
		logger.debug("LanriNia : imReady() : arrived");
		setCuemeReady(true);
		logger.debug("LanriNia : imReady() : setCuemeReady() raised.");
	}

	/**
	 * Initialize the component here
	 */
	@Override
	public void init(Hashtable initParams) throws Exception {
		loadConfiguration(initParams);
	}

	/**
	 * let the shell handle it
	 */
	@Override
	public void onApplicationBackground() throws Exception {
		logger.debug("LanriNia : onApplicationBackground ");
		if (signShell != null) {
			signShell.notifyAppStateChange("onAppBackground");
		}
	}

	/**
	 * let the shell handle it
	 */
	@Override
	public void onApplicationForeground() throws Exception {
		logger.debug("LanriNia : onApplicationForeground ");
		if (signShell != null) {
			signShell.notifyAppStateChange("onAppForeground");
		}
	}

	/**
	 * let the shell handle it
	 */
	@Override
	public void onContainerBackground() throws Exception {
		logger.debug("LanriNia : onContainerBackground ");
		if (signShell != null) {
			signShell.notifyAppStateChange("onContainerBackground");
		}
	}

	/**
	 * let the shell handle it
	 */
	@Override
	public void onContainerForeground() throws Exception {
		logger.debug("LanriNia : onContainerForeground ");
		if (signShell != null) {
			signShell.notifyAppStateChange("onContainerForeground");
		}
	}

	/**
	 * reloads the configuration and relaunches the shell if it was open
	 */
	@Override
	public boolean onRestoreState(Hashtable initParams, JSONObject state) throws Exception {
		// Configuration is reloaded first, because launchSignShell needs appContext and logger.
		loadConfiguration(initParams);

		logger.debug("LanriNia : onRestoreState :: start %s", state);

		// The shell is relaunched only when a launch was saved and not cleared by a close; the
		// saved shell state becomes the new shell's shellConfig, and getBoolean throws if
		// saveAsImage is missing.
		if (state != null && state.has("shellParams")) {
			JSONObject shellParams = state.getJSONObject("shellParams");
			JSONObject signShell = state.optJSONObject("signShell");
			logger.debug("launchSignShell : shellParams: %b", shellParams);
			launchSignShell(shellParams.optString("data"), shellParams.getBoolean("saveAsImage"),
					shellParams.optString("target"), signShell);
		}

		logger.debug("LanriNia : onRestoreState :: end ");
		return true;
	}

	@Override
	public JSONObject onSaveState() throws Exception {

		logger.debug("LanriNia : onSaveState :: start ");

		JSONObject state = new JSONObject();

		// Save the last state of this shell
		if (shellParams != null)
			state.put("shellParams", shellParams);

		if (signShell != null) {
			// The shell's own state is read before cleanup closes it below.
			state.put("signShell", signShell.saveState());
		}

		cleanup();

		logger.debug("LanriNia : onSaveState :: end %s", state);

		return state;
	}

	/**
	 * Implements the message processing, handle the different events
	 */ 
	@Override
	public int processMessage(Object pMessage) {
		// Unknown type names map to NONE and reach the default branch; exceptions from any branch,
		// such as a non-String data cast, are logged, and the result is 0 in every case.
		IMEvent event = (IMEvent) pMessage;
		logger.debug("Signature Handle Event : %s", event);

		Object data = event.getData();
		String target = event.getTarget();

		try {
			if (event != null) {
				switch (InEventName.get(event.getTypeStr())) {
				case captureSignature: {
					logger.debug("SignatureComponrent : capturesignature event raised");
					// Data is the URL for the shell; this plain capture passes saveAsImage false,
					// and the image variant below passes true.
					launchSignShell((String) data, false, target, null);
					break;
				}
				case captureSignatureImage: {
					logger.debug("SignatureComponrent : captureSignatureImage event raised");
					launchSignShell((String) data, true, target, null);
					break;
				}

				case setURL: {
					logger.debug("SignatureComponrent : setURL event raised");
					// setURL, setContent and UIEvent do nothing when no shell is registered.
					if (signShell != null)
						signShell.loadUrl((String) data);
					break;
				}

				case setContent: {
					logger.debug("SignatureComponrent : setContent event raised");
					if (signShell != null)
						signShell.loadContent((String) data);
					break;
				}

				case UIEvent: {
					logger.debug("SignatureComponrent : UIEvent event raised");
					if (signShell != null)
						signShell.dispatchUIEvent(target, event.getData());
					break;
				}

				case useView: {
					String view = (String) data;

					logger.debug("LanriNia : useview : start ");
					try {

						// A blank id, no configured views or an unknown key each raise
						// failToUseView with a reason; a match raises usingView and takes effect
						// at the next launch.
						if (StringUtil.isBlankOrNull(view)) {
							raiseIMEvent("failToUseView", view, "View id empty/null");
							break;
						}

						if (MapUtils.isEmpty(customViews)) {
							raiseIMEvent("failToUseView", view, "Custom Views are not configured.");
							break;
						}

						if (customViews.containsKey(view)) {
							logger.debug("Sign : View %s found, making it as a currentKey.", view);
							currentViewKey = view;
							raiseIMEvent("usingView", view, null);

						} else {
							raiseIMEvent("failToUseView", view, "View not found.");
						}

					} catch (Exception e) {
						raiseIMEvent("failToUseView", view, "Failed to switch view");
					}

					logger.debug("LanriNia : useview : end ");
					break;
				}
				case getView:
					if (MapUtils.isNotEmpty(customViews)) {
						// Lists the map keys, including "default" when loadConfiguration added it;
						// an empty map sends null data.
						JSONArray arr = new JSONObject(customViews).names();
						raiseIMEvent(S_EventViewList, null, arr);
					} else
						raiseIMEvent(S_EventViewList, null, null);
					break;
				default:
					logger.debug("Sign Unknown Event :: %s", event.getTypeStr());
					break;
				}
			}

		} catch (Exception e) {
			logger.error(e);
		}

		return 0;
	}

	public void raiseIMEvent(String eventName, String target, Object data) {
		// Every event is raised with "x-sign" as its source.
		imHandler.addEvent("x-sign", eventName, target, data);
	}

	public void raiseUIEvent(String eventName, Object data) {
		// UI events travel as IM events named "UIEvent", with the UI event name as target.
		raiseIMEvent("UIEvent", eventName, data);
	}

	/***
	 * default method implementation
	 */
	@Override
	public boolean removeEventListener(String event, String event_id) {
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	public void saveAsImageComplete(byte[] imageData, String target) {
		logger.debug("Sending image as Byte Array.");
		// The image bytes go out as setSignatureImage for the launch target.
		raiseIMEvent("setSignatureImage", target, imageData);
	}

	public void saveComplete(String signatureData, String target) {
		// A null signature raises nothing.
		if (signatureData != null)
			raiseIMEvent("setSignature", target, signatureData);
	}

	@Override
	public void setBase(String base) {
	}

	@Override
	public void setIMHandler(IM imHandler) {
		this.imHandler = imHandler;
	}

	/**
	 * The shell registers itself here and passes null when it closes; clearing shellParams then
	 * stops a later save from relaunching it.
	 */
	public void setSignShell(SignShell shell) {
		signShell = shell;
		// means the shell might have closed
		if (shell == null) {
			shellParams = null;
		}
	}

	/**
	 * close down the component
	 */
	@Override
	public void unInit() throws Exception {
		logger.debug("unInit :: LanriNia");
		cleanup();
	}
	
	enum InEventName {
		captureSignature, captureSignatureImage, setURL, setContent, UIEvent, NONE, useView, getView;
		/**
		 * valueOf is case-sensitive and throws on null or unknown names, and both of these cases
		 * map to NONE.
		 */
		public static InEventName get(String str) {
			InEventName eventName;
			try {
				eventName = InEventName.valueOf(str);
			} catch (Exception x) {
				eventName = NONE;
			}
			return eventName;
		}
	}
}
