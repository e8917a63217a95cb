/*
 * Keeps a BatteryDetails tracker's battery information current from battery broadcasts, writing
 * each value into the tracker's batteryInfo JSON object and logging through its logger. Every
 * broadcast first updates level and percentage. ACTION_BATTERY_CHANGED then fills status,
 * charging, charging type, health, temperature, voltage and technology, while the low, power
 * connected and power disconnected actions each set a single key. Keys are only ever overwritten,
 * never removed, so the object holds the latest value seen for each key.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Gets triggered when any change occur in Battery status
 */
final class BatteryDetailsReceiver extends BroadcastReceiver {

	/**
	 * The tracker owns the batteryInfo object this receiver writes into; the receiver keeps no
	 * state of its own.
	 */
	private BatteryDetails tracker;

	BatteryDetailsReceiver(BatteryDetails batteryTracker) {
		super();
		tracker = batteryTracker;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {		
		// The action may be null; then none of the action branches match, and only the level step
		// can write anything.
		String intentAction = intent.getAction();
		try {
			// -1 marks a missing extra. Missing and zero levels are skipped, leaving any earlier
			// value in place.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// Scale is the level of a full battery; the percentage is the level measured against
			// it.
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Level and scale are read for every action, not only ACTION_BATTERY_CHANGED; a
			// broadcast without them writes nothing here.
			if(level > 0)
			{
				tracker.batteryInfo.putOpt("level", level);
				// A missing or zero scale skips the percentage, so there is never a division by
				// zero; level 45 of scale 100 gives 45.
				if((level > 0) && (scale > 0)) {
					// Multiplying before dividing keeps integer division from giving 0 whenever
					// the level is below the scale. The result is truncated: level 3 of scale 7
					// gives 42.
					int batteryLevelInPercentage = level * 100 / scale;
					tracker.batteryInfo.putOpt("levelInPercent", batteryLevelInPercentage);
				}
			}

			/*
	         * Specifying all the variables required for finding out the Battery status of the device.
	         * The collected values are stored in the tracker's battery information.
	         */
			if (Intent.ACTION_BATTERY_CHANGED.equals(intentAction)) {
				// Each field below is written only when its extra is present, positive and matches
				// a listed constant; otherwise the value from an earlier broadcast stays.
				int battery_health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
				int battery_plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				int battery_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				String battery_technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				int battery_temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
				int battery_voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
	            
				/*
	            	* Checking the Battery status (if battery is full, charging or not charging) and storing it in the battery information
	             */
				if(battery_status > 0)
				{
					if(battery_status == BatteryManager.BATTERY_STATUS_FULL)
					{
						tracker.batteryInfo.putOpt("status", "full");
					}
					else if(battery_status == BatteryManager.BATTERY_STATUS_CHARGING)
					{
						tracker.batteryInfo.putOpt("status", "charging");
					}
					else if(battery_status == BatteryManager.BATTERY_STATUS_DISCHARGING)
					{
						tracker.batteryInfo.putOpt("status", "discharging");
					}
					else if(battery_status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
					{
						tracker.batteryInfo.putOpt("status", "not_charging");
					}
				}
	            
				/*
	            	* To find out the device is in charging or not and if in charging then the charing mode (whether the charging is over usb or ac)
	             */
				if(battery_plugged > 0)
				{
					// Any positive plugged value sets charging to true. An unplugged value of 0
					// writes nothing, so only ACTION_POWER_DISCONNECTED sets charging back to
					// false, and chargingType keeps its last value.
					tracker.batteryInfo.putOpt("charging", true);
					
					// A plug type other than the three listed still sets charging but leaves
					// chargingType as it was.
					if(battery_plugged == BatteryManager.BATTERY_PLUGGED_AC) {
						tracker.batteryInfo.putOpt("chargingType", "ac");
					}
					else if(battery_plugged == BatteryManager.BATTERY_PLUGGED_USB) {
						tracker.batteryInfo.putOpt("chargingType", "usb");
					}
					else if(battery_plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
						tracker.batteryInfo.putOpt("chargingType", "wireless");
					}
					
				}

				if(battery_health > 0)
				{
					// BATTERY_HEALTH_UNKNOWN is a positive constant, so it passes the check above
					// and is stored as "unknown".
					if(battery_health == BatteryManager.BATTERY_HEALTH_COLD) {
						tracker.batteryInfo.putOpt("health", "cold");
					}
					else if(battery_health == BatteryManager.BATTERY_HEALTH_DEAD) {
						tracker.batteryInfo.putOpt("health", "dead");
					}
					else if(battery_health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
						tracker.batteryInfo.putOpt("health", "over_voltage");
					}
					else if(battery_health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
						tracker.batteryInfo.putOpt("health", "overheat");
					}
					else if(battery_health == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
						tracker.batteryInfo.putOpt("health", "unknown");
					}
					else if(battery_health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
						tracker.batteryInfo.putOpt("health", "unspecified_failure");
					}
					else if(battery_health == BatteryManager.BATTERY_HEALTH_GOOD) {
						tracker.batteryInfo.putOpt("health", "good");
					}
				}

				if(battery_temperature > 0)
				{
					// Temperature arrives in tenths of a degree: 312 is stored as 31.2.
					tracker.batteryInfo.putOpt("temperature", battery_temperature / 10.0f);
				}

				if(battery_voltage > 0)
				{
					// Stored as the raw millivolt value, without conversion.
					tracker.batteryInfo.putOpt("voltage", battery_voltage);
				}

				// Blank strings are skipped, but the value is stored untrimmed.
				if(battery_technology != null && battery_technology.trim().length() > 0)
				{
					tracker.batteryInfo.putOpt("technology", battery_technology);
				}
			} else if(Intent.ACTION_BATTERY_LOW.equals(intentAction)) {
				// Warning is called when power is low					
				tracker.batteryInfo.putOpt("status", "low");
			} else if(Intent.ACTION_POWER_CONNECTED.equals(intentAction)) {
				// When device is ready for charging
				tracker.batteryInfo.putOpt("charging", true);
			} else if(Intent.ACTION_POWER_DISCONNECTED.equals(intentAction)) {
				// When device is not ready for charging 
				tracker.batteryInfo.putOpt("charging", false);
			}
		}
		catch (Exception ex) {
			// A JSON failure partway through keeps the fields already written by this broadcast.
			tracker.logger.error("DeviceComponent : BatteryReceiver : intentAction : %s : exception", intent.getAction(), ex);
		}
		// Logged after every broadcast, whether or not the update failed.
		tracker.logger.debug("DeviceComponent : BatteryReceiver : onReceive() : End");
	}
}
