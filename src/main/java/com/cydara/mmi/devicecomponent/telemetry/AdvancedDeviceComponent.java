/*
 * Exposes device telemetry to the IM event bus and pushes battery and power notifications back to
 * it. Incoming events are queued by handleEvent and later dispatched through processMessage, which
 * picks a collector for the event type and answers with a paired success or fail event addressed
 * to the caller's target. All outgoing events go through sendEvent, so setIMHandler must run
 * before any event can be answered. Lifecycle calls control the shared state: init starts the
 * queue, onSaveState and unInit stop it, container foreground and background register and
 * unregister the battery receiver, and reportBatteryStatus survives a save and restore.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvancedDeviceComponent implements IIMComponent, MessageProcessor{

	@Override
	public final void clearStateInfo() {
		logger.debug("AdvancedDeviceComponent : clearStateInfo() : arrived");
		
	}

	@Override
	public final String getBase() {
		return null;
	}

	@Override
	public final String getSourceId() {
		return DEVICE_SOURCE_ID;
	}

	/**
	 * Events are not handled on the caller's thread; they wait on the queue until processMessage
	 * takes them, so callers never block on the slow collectors below.
	 */
	@Override
	public final void handleEvent(IMEvent event) {
		messageQueue.addMessageToQueue(event);
	}

	@Override
	public final void imReady() {
		logger.debug("AdvancedDeviceComponent : imReady() : arrived");
		
	}

	@Override
	public final void init(@SuppressWarnings("rawtypes") Hashtable session) {
		logger.debug("AdvancedDeviceComponent : init() :: begin");

		// The null check makes init idempotent: a second call, or the one made from
		// onRestoreState, reuses a running queue instead of starting another.
		if (messageQueue == null) {
			logger.debug("AdvancedDeviceComponent : init() :: starting message queue...");
			messageQueue = new MessageQueue(this);
			messageQueue.startRunning();
			logger.debug("AdvancedDeviceComponent : init() :: starting message queue...done");
		}
		logger.debug("AdvancedDeviceComponent : init() :: end");
	}

	/**
	 * Every outgoing event carries the fixed source id xe-device; a null target is used for
	 * broadcasts that answer no particular request.
	 */
	final void sendEvent(String type, String target, Object data)
	{
		imHandler.addEvent(getSourceId(), type, target, data);
	}
	
	@Override
	public final void onApplicationBackground() {
		logger.debug("AdvancedDeviceComponent : onApplicationBackground() : inside");
		sendEvent(APP_BACKGROUND, null, null);
		
	}

	@Override
	public final void onApplicationForeground() {
		logger.debug("AdvancedDeviceComponent : onApplicationForeground() : inside");
		sendEvent(APP_FOREGROUND, null, null);
		
	}

	@Override
	public final void onContainerBackground() {
		logger.debug("AdvancedDeviceComponent : onContainerBackground() :  Begin");

		// The container event is raised only when the IM's visible app is the current application,
		// so a container change seen by a hidden app produces no event.
		String visibleAppName_ = imHandler.getAppContext();
		String appName_ = Application.getCurrentAppName();
		if (StringUtil.equals(visibleAppName_, appName_)) {
			logger.debug(
					"DeviceComponent: onContainerBackground() : Raising 'containerBackround' event for visibleAppName=%s",
					appName_);
			sendEvent(CONTAINER_BACKGROUND, null, null);
		} else {
			logger.debug(
					"DeviceComponent: onContainerBackground() : Ignoring event, application is not in visible state");
		}
		// The receiver is dropped whatever the visibility check decided, so no battery broadcasts
		// reach the bus while the container is in the background.
		unregisterBatteryReceiver();
		logger.debug("AdvancedDeviceComponent : onContainerBackground() :  End");
	}

	@Override
	public final void onContainerForeground() {
		logger.debug("AdvancedDeviceComponent : onContainerForeground() :  Begin");

		String visibleAppName_ = imHandler.getAppContext();
		String appName_ = Application.getCurrentAppName();
		if (StringUtil.equals(visibleAppName_, appName_)) {
			logger.debug(
					"DeviceComponent: onContainerForeground() : Raising 'containerForeground' event for visibleAppName=%s",
					appName_);
			sendEvent(CONTAINER_FOREGROUND, null, null);
		} else {
			logger.debug(
					"DeviceComponent: onContainerForeground() : Ignoring event, application is not in visible state");
		}
		// The receiver is registered even when reportBatteryStatus is false, because low, okay and
		// power-change broadcasts are forwarded regardless; only periodic level updates depend on
		// that flag.
		registerBatteryReceiver();
		logger.debug("AdvancedDeviceComponent : onContainerForeground() :  End");
	}

	@Override
	public final boolean onRestoreState(
			@SuppressWarnings("rawtypes") Hashtable session,
			JSONObject state) throws JSONException {
		logger.debug("DeviceComponent: onRestoreState :: start: %s", state);
		// The launcher restores in place of init, and onSaveState stopped the queue, so start one.
		init(session);
		// A null state or one without the key leaves reportBatteryStatus at its current value, so
		// restoring from an empty object keeps the default false.
		if (state != null) {
			if (state.has("ReportBatteryStatus")) {
				reportBatteryStatus = state.getBoolean("ReportBatteryStatus");
			}
		}
		logger.debug("DeviceComp: onRestoreState :: end");
		// Restore always reports success; the receiver is not re-registered here and waits for the
		// next container foreground.
		return true;
	}

	@Override
	public final JSONObject onSaveState() {
		logger.debug("DeviceComponent: onSaveState :: start");
		JSONObject state = new JSONObject();
		try {
			state.put("ReportBatteryStatus", reportBatteryStatus);
		} catch (JSONException e) {
		}
		// Cleanup runs after the flag is captured, so saving both records the state and stops the
		// queue and receiver; the queue comes back only through init.
		cleanup();
		logger.debug("DeviceComp: onSaveState :: end: %s", state);
		return state;
	}

	@Override
	public final void unInit() {
		logger.debug("uninit :: DeviceComponent");
		cleanup();
	}

	/**
	 * Both steps sit in one try, so a failure in stopQueue is logged without propagating and
	 * leaves messageQueue unchanged.
	 */
	private void cleanup() {
		logger.debug("cleanup :: DeviceComponent");
		try {
			unregisterBatteryReceiver();
			if (messageQueue != null) {
				messageQueue.stopQueue();
				messageQueue = null;
			}
		} catch (Exception ex) {
			logger.error("Exception in DeviceComponent cleanup call.", ex);
		}
	}

	/**
	 * The filter covers the five actions BatteryReceiver tells apart; any other action would reach
	 * onReceive and be ignored there.
	 */
	private void registerBatteryReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
			intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
			intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			// Start listening for the relevant battery and power broadcasts
			Context context = Application.getContext();
			context.registerReceiver(batteryReceiver, intentFilter);

		} catch (Exception ex) {
			logger.error("AdvancedDeviceComponent : init() : registering bluetooth broadcast reciever exception", ex);
		}

	}

	/**
	 * Exceptions are swallowed so this can be called when nothing is registered, as happens when
	 * cleanup follows an earlier onContainerBackground.
	 */
	private void unregisterBatteryReceiver() {
		logger.debug("DeviceComponent: unRegisterBatteryReceiver :: start");
		try {
			Context context = Application.getContext();
			context.unregisterReceiver(batteryReceiver);
		} catch (Exception ex) {

		}
		logger.debug("DeviceComponent: unRegisterBatteryReceiver :: end");
	}

	/** @see IIMComponent */
	@Override
	public final boolean addEventListener(
			@SuppressWarnings("unused") String type,
			@SuppressWarnings("unused") String handler) {

		return true;
	}

	/** @see IIMComponent */
	@Override
	public final void setBase(
			@SuppressWarnings("unused") String strBase) {

	}

	/** @see IIMComponent */
	@Override
	public final void setIMHandler(IM imHandler) {
		this.imHandler = imHandler;
	}
	
	/** @see IIMComponent */
	@Override
	public final boolean removeEventListener(
			@SuppressWarnings("unused") String type,
			@SuppressWarnings("unused") String handler) {
		// Listener registration is accepted but not stored, so removal reports false while
		// removing all reports true.
		return false;
	}

	@Override
	public final boolean removeEventListeners()
	{
		return true;
	}

	/**
	 * Null until init and set back to null by cleanup, which is how init knows whether a queue
	 * must be started.
	 */
	private MessageQueue messageQueue;
	private IM imHandler;
	private final static String	DEVICE_SOURCE_ID		= "xe-device";

	// Event Types

	private final static String	APP_BACKGROUND		= "applicationBackground";
	private final static String	APP_FOREGROUND		= "applicationForeground";
	private final static String	CONTAINER_BACKGROUND	= "containerBackground";
	private final static String	CONTAINER_FOREGROUND	= "containerForeground";

	/**
	 * Logger tag for this source.
	 */
	private final static String	LOGGER_TAG			= "com.cydara.mmi.deviceComponent";

	private final static String	DEVICE_FAIL					= "getDeviceDetailsFail";

	private final static String	DEVICE_SUCCESS				= "getDeviceDetailsSuccess";

	private final static String	CPU_FAIL					= "getCpuDetailsFail";

	private final static String	CPU_SUCCESS					= "getCpuDetailsSuccess";

	private final static String	MEMORY_FAIL					= "getMemoryDetailsFail";

	private final static String	MEMORY_SUCCESS				= "getMemoryDetailsSuccess";

	private final static String	STORAGE_FAIL				= "getStorageDetailsFail";
	private final static String	STORAGE_SUCCESS				= "getStorageDetailsSuccess";

	private final static String	CELLULAR_FAIL				= "getCellularDetailsFail";
	private final static String	CELLULAR_SUCCESS			= "getCellularDetailsSuccess";

	private final static String	BATTERY_FAIL				= "getBatteryDetailsFail";

	private final static String	BATTERY_SUCCESS				= "getBatteryDetailsSuccess";

	private final static String	SENSORS_FAIL				= "getSensorsDetailsFail";

	private final static String	SENSORS_SUCCESS				= "getSensorsDetailsSuccess";

	static int							CELLULAR_PERMISSION_REQUEST_CODE		= 6003;

	private ApplicationContext			applicationContext						= null;

	private boolean						running									= false;

	/**
	 * Package-private so BatteryReceiver can read it; true only after an
	 * enableBatteryStatusReporting event with payload "true" or a restore of a saved true.
	 */
	boolean							reportBatteryStatus						= false;

	/**
	 * Package-private and assigned once in the constructor; BatteryReceiver logs through it as
	 * well.
	 */
	Logger								logger									= null;

	public AdvancedDeviceComponent(ApplicationContext applicationContext)
	{
		this.applicationContext = applicationContext;
		this.logger = applicationContext.getLogger(LOGGER_TAG);
		this.logger.debug("AdvancedDeviceComponent : constructor() :: inside");
	}

	private void getDeviceDetails(String target) {
		logger.debug("AdvancedDeviceComponent : getDeviceDetails() : begin");
		try {

			final DeviceInfoTracker infoTracker = new DeviceInfoTracker(Application.getContext(), logger);
			sendEvent(DEVICE_SUCCESS, target, infoTracker.getReport());

		} catch (Exception e) {
			logger.error("AdvancedDeviceComponent : getDeviceDetails() : exception %s", e);
			sendEvent(DEVICE_FAIL, target, e.getMessage());
		}
		logger.debug("AdvancedDeviceComponent : getDeviceDetails() : end");
	}

	private void getCpuDetails(String target) {
		logger.debug("AdvancedDeviceComponent : getCpuDetails() : begin");
		try {
			final CpuDetails infoTracker = new CpuDetails(Application.getContext(), logger);
			sendEvent(CPU_SUCCESS, target, infoTracker.getCpuInfo());
		} catch (Exception e) {
			logger.error("AdvancedDeviceComponent : getCpuDetails() : exception %s", e);
			sendEvent(CPU_FAIL, target, e.getMessage());
		}
		logger.debug("AdvancedDeviceComponent : getCpuDetails() : end");
	}

	

	private void getMemoryDetails(String target) {
		logger.debug("AdvancedDeviceComponent : getMemoryDetails() : begin");
		try {
			final MemoryTracker infoTracker = new MemoryTracker(Application.getContext(), logger);
			sendEvent(MEMORY_SUCCESS, target, infoTracker.getReport());
		} catch (Exception e) {
			logger.error("AdvancedDeviceComponent : getMemoryDetails() : exception %s", e);
			sendEvent(MEMORY_FAIL, target, e.getMessage());
		}
		logger.debug("AdvancedDeviceComponent : getMemoryDetails() : end");
	}

	private   void getStorageDetails(String target) {

		logger.debug("DeviceComponent : getStorageDetails() : begin");

		try {
			final MemoryTracker infoTracker = new MemoryTracker(Application.getContext(), logger);
			// Prepare report
			JSONObject report = new JSONObject();
			JSONObject internalData = new JSONObject();

			// Internal figures come from static calls, while the external ones need the tracker
			// instance built above.
			final long memTotal = MemoryTracker.getTotalDataBytes();
			final long memAvail = MemoryTracker.getFreeDataBytes();

			// Internal storage is always reported as mounted; only the external entry reflects a
			// real mount check.
			internalData.putOpt("isMounted", true);
			internalData.putOpt("total", memTotal);
			internalData.putOpt("available", memAvail);
			report.putOpt("internalStorage", internalData);

			JSONObject externalData = new JSONObject();

			final boolean isStorageMounted = MemoryTracker.isExternalStorageMounted();
			final long externalMemTotal = infoTracker.getTotalExternalBytes();
			final long externalMemAvail = infoTracker.getFreeExternalBytes();

			externalData.putOpt("isMounted", isStorageMounted);
			externalData.putOpt("total", externalMemTotal);
			externalData.putOpt("available", externalMemAvail);
			report.putOpt("externalStorage", externalData);

			logger.debug("DeviceComponent : doProcessEvent()#getStorageDetails : getting storage details...done");

			sendEvent(STORAGE_SUCCESS, target, report);
		} catch (Exception e) {
			logger.error("DeviceComponent : getStorageDetails() : exception %s", e);
			sendEvent(STORAGE_FAIL, target, e.getMessage());
		} catch (Error err) {
			logger.error("DeviceComponent : getStorageDetails() : error %s", err);
			sendEvent(STORAGE_FAIL, target, err.getMessage());

		}

		logger.debug("DeviceComponent : getStorageDetails() : end");

	}

	private void getBatteryDetails(String target) {
		logger.debug("AdvancedDeviceComponent : getBatteryDetails() : begin");
		try {
			final BatteryDetails infoTracker = new BatteryDetails(Application.getContext(), logger);
			// The task collects on its own thread while this thread sleeps one second;
			// stopMonitoring then closes the window and getBatteryInfo returns what was gathered
			// in it.
			final Thread worker = new Thread(new BatteryDetailsTask(this, infoTracker));
			worker.start();

			try {
				// The sleep runs on the thread that processes the queue, so other queued events
				// wait about a second behind this request.
				Thread.sleep(1000);
			} catch (Exception ex) {
			}

			infoTracker.stopMonitoring();

			sendEvent(BATTERY_SUCCESS, target, infoTracker.getBatteryInfo());
		} catch (Exception e) {
			logger.error("AdvancedDeviceComponent : getBatteryDetails() : exception %s", e);
			sendEvent(BATTERY_FAIL, target, e.getMessage());
		}
		logger.debug("AdvancedDeviceComponent : getBatteryDetails() : end");
	}

	

	private void getSensorsDetails(String target) {
		logger.debug("AdvancedDeviceComponent : getSensorsDetails() : begin");
		try {

			final SensorTracker infoTracker = new SensorTracker(Application.getContext(), logger);
			// Same sampling pattern as battery details but with a two-second window before
			// stopListening, so sensor readings reflect roughly two seconds of events.
			final Thread worker = new Thread(new SensorDetailsTask(this, infoTracker));
			worker.start();
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
			}

			infoTracker.stopListening();

			sendEvent(SENSORS_SUCCESS, target, infoTracker.getReadings());
		} catch (Exception e) {
			logger.error("AdvancedDeviceComponent : getSensorsDetails() : exception %s", e);
			sendEvent(SENSORS_FAIL, target, e.getMessage());
		}
		logger.debug("AdvancedDeviceComponent : getSensorsDetails() : end");

	}

	private static boolean isPermissionMissing(String[] perms) {
		boolean permissionMissing = false;

		// Before Android M permissions are granted at install time, so the method returns false
		// and the caller proceeds directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = Application.getContext();

			if (context != null) {
				// With ii fixed at 0 the loop runs once and checks perms[0]; the single-element
				// array passed for cellular details is covered by that.
				for (int i = 0, ii = 0; i <= ii; i++) {
					int result = context.checkSelfPermission(perms[0]);
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionMissing = true;
						break;
					}
				}

			}
		}

		return permissionMissing;
	}

	private void requestRuntimePermissions(int permissionRequestCode,
			String[] permissions, String target, Object data) {
		try {
			HashMap<String, Object> ctx = new HashMap<String, Object>();
			ctx.put("target", target);
			// The data object is stored as its string form, so a null payload is stored as "null".
			ctx.put("data", "" + data);
			Application.requestPermissions(permissionRequestCode,
					permissions, ctx, new PermissionResultCallback(this, target, data), logger);
		} catch (Exception ex) {
			logger.error("AdvancedDeviceComponent : requestRuntimePermissions() : requesting permission failed : exception : %s", ex);
			logger.error(ex);
			// Only the cellular request code has a failure event here; for any other code the
			// failure is logged and the requester gets no reply.
			if (permissionRequestCode == CELLULAR_PERMISSION_REQUEST_CODE) {
				sendEvent(CELLULAR_FAIL,  target, ErrorUtil.permissionError.toJsonWithDescription(ex.toString()));
			}
		}
	}

	final void getCellularDetails(String target)
	{
		logger.debug("AdvancedDeviceComponent : getCellularDetails() : begin");
		try {

			final CellularDetails infoTracker = new CellularDetails(Application.getContext(), logger);

			sendEvent(CELLULAR_SUCCESS, target, infoTracker.getCellularInfo());
		} catch (Exception e) {
			logger.error("AdvancedDeviceComponent : getCellularDetails() : exception %s", e);
			sendEvent(CELLULAR_FAIL, target, e.getMessage());

		} catch (Error err) {
			logger.error("AdvancedDeviceComponent : getCellularDetails() : error %s", err);
			sendEvent(CELLULAR_FAIL, target, err.getMessage());

		}

		logger.debug("AdvancedDeviceComponent : getCellularDetails() : end");

	}

	static String	BATTERY_LOW		= "batteryLow";
	static String	BATTERY_OK		= "batteryOk";
	static String	BATTERY_STATUS	= "batteryStatus";
	static String	POWER_CONNECTED	= "powerConnected";
	static String	POWER_DISCONNECTED	= "powerDisconnected";

	/**
	 * One receiver instance for the component's lifetime, so register and unregister always act on
	 * the same object.
	 */
	private final BroadcastReceiver	batteryReceiver	= new BatteryReceiver(this);

	private void captureScreen() {
		logger.debug("AdvancedDeviceComponent : getScreenShot started");
		// The capture runs on its own thread and nothing is sent from here; any result event is
		// left to ScreenshotTask.
		final Thread worker = new Thread(new ScreenshotTask(this));
		worker.start();
		logger.debug("AdvancedDeviceComponent : getScreenShot ended");
	}

	@Override
	public final int processMessage(Object message) 
	{
		IMEvent event = (IMEvent)message;
		this.logger.debug("AdvancedDeviceComponent : doProcessEvent : type = %s", event.getTypeStr());

		final String target = event.getTarget();
		final Object data = event.getData();

		// Each case answers using the incoming event's target, so replies go back to whoever
		// asked.
		switch (DeviceAction.get(event.getTypeStr()))
		{
		case enableBatteryStatusReporting:
		{
			this.logger.debug("DeviceComponent enableBatteryStatusReporting raised ");
			// Only "true", ignoring case and surrounding spaces, enables reporting; null, "false"
			// or any other text disables it and unregisters the receiver.
			String statusStr = (String) event.getData();
			if (statusStr != null && statusStr.trim().equalsIgnoreCase("true")) {

				reportBatteryStatus = true;
				if(reportBatteryStatus)
				{
					registerBatteryReceiver();
				}

			} else {
				reportBatteryStatus = false;
				unregisterBatteryReceiver();
			}
			this.logger.debug("DeviceComponent enableBatteryStatusReporting=%b", reportBatteryStatus);
		}
		break;

		case startScreenCapture:
		{
			logger.debug("AdvancedDeviceComponent : startScreenShot event");
			captureScreen();
		}
		break;

		case getDeviceDetails:
		{

			getDeviceDetails(target);

		}
		break;

		case getCpuDetails:
		{
			getCpuDetails(target);
		}
		break;

		case getMemoryDetails:
		{

			getMemoryDetails(target);

		}
		break;

		case getStorageDetails:
		{

			getStorageDetails(target);

		}
		break;

		case getBatteryDetails:
		{

			getBatteryDetails(target);

		}
		break;

		case getSensorsDetails:
		{

			getSensorsDetails(target);

		}
		break;

		case getCellularDetails:
		{

			String[] permissions = new String[] { Manifest.permission.READ_PHONE_STATE };

			// When the permission is missing, the details are not gathered now; the request goes
			// to the runtime prompt with target and data so the callback can finish later.
			if (isPermissionMissing(permissions))
			{
				logger.error("AdvancedDeviceComponent : handleEvent()#startRecord : requires READ_PHONE_STATE permissions : " + permissions);
				requestRuntimePermissions(CELLULAR_PERMISSION_REQUEST_CODE, permissions, event.getTarget(), event.getData());
			} else {
				getCellularDetails(event.getTarget());
			}
		}
		break;

		default:
			break;
		}
		// The same value is returned for every event, whether handled, failed or unknown.
		return 0;
	}


	
}
