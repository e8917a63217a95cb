/*
 * Holds a battery status JSON object and ties a broadcast receiver, built with a reference to this
 * instance, to ACTION_BATTERY_CHANGED broadcasts. startMonitoring registers it and stopMonitoring
 * unregisters it, both through Application.getContext(), and getBatteryInfo hands out the object.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import org.json.JSONObject;

/**
 * This class keeps the latest battery information as a JSONObject.
 * It registers a receiver which updates that information every time the battery status changes.
 *
 */
public final class BatteryDetails {

	Logger logger = null;
	private final BroadcastReceiver batteryReceiver = new BatteryDetailsReceiver(this);
	private Context context = null;
	/**
	 * Starts as an empty object, so before any update getBatteryInfo returns an empty object
	 * rather than null.
	 */
	JSONObject batteryInfo = new JSONObject();

	public BatteryDetails(Context inContext, Logger inLogger) {
		this.logger = inLogger;
	}

	public final void startMonitoring() {
		try
		{
			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			Application.getContext().registerReceiver(batteryReceiver, batteryFilter);
		}
		catch(Exception error)
		{
			logger.error("DeviceComponent : init() : registering bluetooth broadcast reciever exception", error);
		}
	}

	public final void stopMonitoring() {
		logger.debug("DeviceComponent: unRegisterBatteryReceiver :: start");
		try
		{
			// Android throws IllegalArgumentException when the receiver is not registered, so
			// calling this without a prior startMonitoring is absorbed here.
			Application.getContext().unregisterReceiver(batteryReceiver);
		}
		catch(Exception ex){
			//ignore exception
		}
		logger.debug("DeviceComponent: unRegisterBatteryReceiver :: end");
	}

	public final JSONObject getBatteryInfo()
	{
		return batteryInfo;
	}


}
