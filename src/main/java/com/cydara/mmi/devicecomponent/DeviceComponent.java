/*
 * Takes requests as IMEvent objects through handleEvent, queues them, and answers each from the
 * queue by raising events through raiseEvent under the x-device source id. Requests switch battery
 * reporting, start a screenshot on its own thread, or build memory and storage JSON from
 * MemoryTracker. One BatteryReceiver shares this object's flag, logger and event names; it is
 * registered on enable or container foreground, and unregistered on disable, container background
 * and cleanup. init or onRestoreState must run before handleEvent, and onSaveState and unInit stop
 * the queue.
 */
package com.cydara.mmi.devicecomponent;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.mmi.devicecomponent.telemetry.MemoryTracker;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceComponent implements IIMComponent, MessageProcessor {

    private final static String sourceId = "x-device";
    private static final String loggerName = "com.cydara.mmi.deviceComponent";

    //device sent event constants

    private static final String containerForegroundEvent = "containerForeground";
    private static final String containerBackgroundEvent = "containerBackground";
    private static final String applicationForegroundEvent = "applicationForeground";
    private static final String applicationBackgroundEvent = "applicationBackground";

    private static final String screenCaptureCompleteEvent = "onScreenCaptureComplete";
    private static final String screenCaptureFailEvent = "onScreenCaptureFail";
    private static final String screenshotEvent = "screenshot";
    private static final String memoryDetailsSuccessEvent = "getMemoryDetailsSuccess";
    private static final String memoryDetailsFailEvent = "getMemoryDetailsFail";
    private static final String storageDetailsSuccessEvent = "getStorageDetailsSuccess";
    private static final String storageDetailsFailEvent = "getStorageDetailsFail";



    /**
     * Read by BatteryReceiver on each battery-changed broadcast. Set by
     * enableBatteryStatusReporting and onRestoreState, and saved by onSaveState under the key
     * ReportBatteryStatus.
     */
    boolean reportBatteryStatus = false;


    /**
     * Package-private so BatteryReceiver can pass these as event types to raiseEvent.
     */
    static String batteryLowEvent = "batteryLow";
    static String batteryOkEvent = "batteryOk";
    static String batteryStatusEvent = "batteryStatus";
    static String powerConnectedEvent = "powerConnected";
    static String powerDisconnectedEvent = "powerDisconnected";

    private IM imHandler;
    private MessageQueue messageQueue;
    private ApplicationContext applicationContext = null;
    private boolean started = false;
    /**
     * Shared with BatteryReceiver and ScreenshotTask, which log through this field.
     */
    Logger logger = null;

    public DeviceComponent(ApplicationContext as) {
        this.applicationContext = as;
        logger = this.applicationContext.getLogger(loggerName);
        logger.debug("DeviceComponent : constructor() :: inside");
    }

    /**
     * Requires setIMHandler to have run. Called from queue processing, from the receiver's
     * onReceive and from the screenshot thread.
     */
    final void raiseEvent(String type, String userAction, Object data) {
        this.imHandler.addEvent(getSourceId(), type, userAction, data);
    }

    /**
     * A single instance for the component's lifetime, so unregisterReceiver removes the same
     * object that registerReceiver added.
     */
    private final BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

    /**
     * Battery-changed is a sticky broadcast, so the receiver gets the last one right after
     * registering. A failure is only logged and leaves the receiver unregistered.
     */
    private void registerBatteryReceiver()    {
        try {
            IntentFilter bluetoothFilters = new IntentFilter();
            bluetoothFilters.addAction(Intent.ACTION_BATTERY_CHANGED);
            bluetoothFilters.addAction(Intent.ACTION_BATTERY_LOW);
            bluetoothFilters.addAction(Intent.ACTION_BATTERY_OKAY);
            bluetoothFilters.addAction(Intent.ACTION_POWER_CONNECTED);
            bluetoothFilters.addAction(Intent.ACTION_POWER_DISCONNECTED);
            Application.getContext().registerReceiver(batteryReceiver, bluetoothFilters);
        } catch (Exception e) {
            logger.error("DeviceComponent : init() : registering bluetooth broadcast reciever exception", e, new Object[0]);
        }

    }

    /**
     * Unregisters first, then stops the queue and nulls it so a later init builds a new one. If
     * stopQueue throws, the shared catch logs it and messageQueue stays set.
     */
    private void cleanup()    {
        logger.debug("cleanup :: DeviceComponent");
        try {
            unregisterBatteryReceiver();
            if (messageQueue != null){
                messageQueue.stopQueue();
                messageQueue = null;
            }
        }
        catch (Exception e) {
            logger.error("Exception in DeviceComponent cleanup call.", e, new Object[0]);
        }

    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered. The empty
     * catch absorbs it, so disable, background and cleanup can call this in any state.
     */
    private void unregisterBatteryReceiver(){
        logger.debug("DeviceComponent: unRegisterBatteryReceiver :: start");
        try{
            Application.getContext().unregisterReceiver(batteryReceiver);
        } catch (Exception exception) {
        }
        logger.debug("DeviceComponent: unRegisterBatteryReceiver :: end");
    }

    /** Captures a screenshot on a background thread */
    private void captureScreenshot(){
        logger.debug("DeviceComponent : getScreenShot started");
        // Returns before the capture finishes. ScreenshotTask raises the result events from this
        // new thread, and each request starts its own thread.
        Thread task = new Thread(new ScreenshotTask(this));
        task.start();
        logger.debug("DeviceComponent : getScreenShot ended");
    }

    public boolean addEventListener(String s, String s1)    {
        return true;
    }

    public void clearStateInfo() {
        logger.debug("DeviceComponent : clearStateInfo() : arrived");
    }

    /**
     * The event's target is passed back as userAction on memory and storage replies.
     */
    public void doProcessEvent(IMEvent imEvent)    {
        logger.debug("DeviceComponent : doProcessEvent : type = %s", imEvent.getTypeStr());
        String userAction = imEvent.getTarget();

        // Null or unknown type strings map to NONE. NONE, getCpuDetails and any unlisted constant
        // raise nothing.
        switch(DeviceEventType.get(imEvent.getTypeStr())) {
            case enableBatteryStatusReporting: {
                logger.debug("DeviceComponent enableBatteryStatusReporting raised ");
                // The data must be a String or null, or this cast throws. Only "true" after
                // trimming, in any case (e.g. " TRUE "), enables reporting; anything else, null
                // included, disables it and unregisters the receiver.
                String data2 = (String) imEvent.getData();
                if ((data2 != null) && (data2.trim().equalsIgnoreCase("true"))) {
                    reportBatteryStatus = true;
                    if (reportBatteryStatus)  {
                        registerBatteryReceiver();
                    }
                }
                else {
                    reportBatteryStatus = false;
                    unregisterBatteryReceiver();
                }
                logger.debug("DeviceComponent enableBatteryStatusReporting=%b", reportBatteryStatus);
            }
            break;
            case startScreenCapture: {
                logger.debug("DeviceComponent : startScreenShot event");
                captureScreenshot();
            }
            break;

            case getMemoryDetails: {
                logger.debug("AdvancedDeviceComponent : getMemoryDetails() : begin");
                try{
                    MemoryTracker memoryTracker = new MemoryTracker(Application.getContext(), logger);
                    // On success the JSON report is the event data. Any exception instead raises
                    // the fail event with its message, which may be null.
                    JSONObject jsonObject = memoryTracker.getReport();
                    raiseEvent(memoryDetailsSuccessEvent, userAction, jsonObject);

                }
                catch (Exception e) {
                    logger.error("AdvancedDeviceComponent : getMemoryDetails() : exception %s", e, new Object[0]);
                    raiseEvent(memoryDetailsFailEvent, userAction, e.getMessage());
                }
                logger.debug("AdvancedDeviceComponent : getMemoryDetails() : end");
            }
            break;
            case getStorageDetails:{
                try {
                    // Only the external figures use this instance; the internal ones come from
                    // static MemoryTracker methods.
                    MemoryTracker memoryTracker = new MemoryTracker(Application.getContext(), logger);
                    JSONObject jsonObject = new JSONObject();
                    JSONObject internal = new JSONObject();
                    long total = MemoryTracker.getTotalDataBytes();
                    long available = MemoryTracker.getFreeDataBytes();
                    boolean isMounted = true; // always mounted
                    internal.putOpt("isMounted", isMounted);
                    internal.putOpt("total", total);
                    internal.putOpt("available", available);
                    jsonObject.putOpt("internalStorage", internal);

                    JSONObject external = new JSONObject();
                    boolean isExtMounted = MemoryTracker.isExternalStorageMounted();
                    long externalTotal = memoryTracker.getTotalExternalBytes();
                    long externalAvailable = memoryTracker.getFreeExternalBytes();
                    external.putOpt("isMounted", isExtMounted);
                    external.putOpt("total", externalTotal);
                    external.putOpt("available", externalAvailable);
                    jsonObject.putOpt("externalStorage", external);

                    logger.debug("DeviceComponent : doProcessEvent()#getStorageDetails : getting storage details...done");
                    raiseEvent(storageDetailsSuccessEvent, userAction, jsonObject);
                }
                catch (Exception e) {
                    logger.error("DeviceComponent : getStorageDetails() : exception %s", e, new Object[0]);
                    raiseEvent(storageDetailsFailEvent, userAction, e.getMessage());
                }
                catch (Error e) {
                    logger.error("DeviceComponent : getStorageDetails() : error %s", e, new Object[0]);
                    raiseEvent(storageDetailsFailEvent, userAction, e.getMessage());
                }
            }
            break;

            case getCpuDetails:
            case NONE:
            default:
        }


    }

    public String getBase() {
        return null;
    }

    public String getSourceId()    {
        return this.sourceId;
    }

    /**
     * Only enqueues. messageQueue is null before init and after cleanup, so init or onRestoreState
     * must run first.
     */
    public void handleEvent(IMEvent event) {
        messageQueue.addMessageToQueue(event);
    }

    public void imReady() {
        logger.debug("DeviceComponent : imReady() : arrived");

    }

    /**
     * A second call keeps the running queue; the hashtable is not read.
     */
    public void init(Hashtable hashtable)   {
        logger.debug("DeviceComponent : init() :: begin");
        if (messageQueue == null) {
            logger.debug("DeviceComponent : init() :: starting message queue...");
            messageQueue = new MessageQueue(this);
            messageQueue.startRunning();
            logger.debug("DeviceComponent : init() :: starting message queue...done");
        }
        logger.debug("DeviceComponent : init() :: end");
    }

    public void onApplicationBackground() {
        logger.debug("DeviceComponent : onApplicationBackground() : inside");
        raiseEvent(applicationBackgroundEvent, null, null);
    }

    public void onApplicationForeground() {
        logger.debug("DeviceComponent : onApplicationForeground() : inside");
        raiseEvent(applicationForegroundEvent, null, null);
    }

    public void onContainerBackground() {
        logger.debug("DeviceComponent : onContainerBackground() :  Begin");
		
		// The container event is raised only when the handler's app context equals the current app
		// name. The receiver is unregistered either way, so battery and power events stop in the
		// background.
		String imProperty = this.imHandler.getAppContext();
		
		String AppName = Application.getCurrentAppName();
		if(StringUtil.equals(imProperty, AppName ))	{
			
			logger.debug("DeviceComponent: onContainerBackground() : Raising 'containerBackround' event for visibleAppName=%s", AppName);
			
			raiseEvent(containerBackgroundEvent, null, null);
			
		}
		else {
			logger.debug("DeviceComponent: onContainerBackground() : Ignoring event, application is not in visible state");
		}
		
        unregisterBatteryReceiver();
        logger.debug("DeviceComponent : onContainerBackground() :  End");
    }

    public void onContainerForeground() {
        logger.debug("DeviceComponent : onContainerForeground() :  Begin");
		
		String imProperty = this.imHandler.getAppContext();
		
		String AppName = Application.getCurrentAppName();
		if(StringUtil.equals(imProperty, AppName ))	{
			
			logger.debug("DeviceComponent: onContainerForeground() : Raising 'containerForeground' event for visibleAppName=%s", AppName);
			
			raiseEvent(containerForegroundEvent, null, null);
			
		}
		else {
			logger.debug("DeviceComponent: onContainerForeground() : Ignoring event, application is not in visible state");
		}
		
		
        // Registers regardless of reportBatteryStatus, so low, okay and power events resume in the
        // foreground while battery-changed reports stay gated by the flag.
        registerBatteryReceiver();
        logger.debug("DeviceComponent : onContainerForeground() :  End");
    }

    public boolean onRestoreState(Hashtable hashtable, JSONObject jsonObject) throws JSONException {
        logger.debug("DeviceComponent: onRestoreState :: start: %s", jsonObject);
        // The launcher restores in place of init, and onSaveState stopped the queue, so start one.
        init(hashtable);

        // A null object or a missing key keeps the current flag. A value that getBoolean cannot
        // read as a boolean throws JSONException to the caller. The receiver is not registered
        // here; that waits for enableBatteryStatusReporting or onContainerForeground.
        if (jsonObject != null) {
            if (jsonObject.has("ReportBatteryStatus")) {
                reportBatteryStatus =  jsonObject.getBoolean("ReportBatteryStatus");
            }

        }
        logger.debug("DeviceComp: onRestoreState :: end");

        return true;
    }

    public JSONObject onSaveState()   {
        logger.debug("DeviceComponent: onSaveState :: start");

        // The flag is captured before cleanup stops the queue and unregisters the receiver, so
        // init or onRestoreState must run before the component takes events again.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ReportBatteryStatus", reportBatteryStatus);

        } catch (JSONException e) {
        }
        cleanup();

        logger.debug("DeviceComp: onSaveState :: end: %s", jsonObject);

        return jsonObject;
    }

    /**
     * The queue built in init gets this component as its processor. Each message is cast to
     * IMEvent, matching what handleEvent enqueues, and the result is always 0.
     */
    public int processMessage(Object event)    {
        this.doProcessEvent((IMEvent)event);
        return 0;
    }

    public boolean removeEventListener(String s, String s1)    {
        return false;
    }

    public boolean removeEventListeners() {
        return true;
    }

    public void setBase(String base)    {
    }

    public void setIMHandler(IM iM) {
        this.imHandler = iM;
    }

    public void unInit()    {
        logger.debug("uninit :: DeviceComponent");
        cleanup();
    }
}
