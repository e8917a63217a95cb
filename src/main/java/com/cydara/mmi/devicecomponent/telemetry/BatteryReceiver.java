/*
 * Turns battery and power broadcasts into IM events on the owning component. The five registered
 * actions are split: battery-changed becomes a batteryStatus event only while reporting is
 * enabled, low and okay carry the current charge fraction, and power connect or disconnect carry
 * no data.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver{

	/**
	 * All events leave through this component's sendEvent, so they share its source id and IM
	 * handler.
	 */
	private AdvancedDeviceComponent component;

	BatteryReceiver(AdvancedDeviceComponent mapImpl)
	{
		super();
		this.component  = mapImpl;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		component.logger.debug("AdvancedDeviceComponent : BatteryReceiver : intent: %s :: Action : %s, mReportBatteryStatus_=%b", 
				intent.toString(), intent.getAction(), component.reportBatteryStatus);
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)
				|| Intent.ACTION_BATTERY_LOW.equals(action)
				|| Intent.ACTION_BATTERY_OKAY.equals(action)
				|| Intent.ACTION_POWER_CONNECTED.equals(action)
				|| Intent.ACTION_POWER_DISCONNECTED.equals(action)) {

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				boolean isDeviceCharging = false;

				// Gated on the component's flag, so frequent battery-changed broadcasts reach the
				// bus only after reporting has been enabled.
				if (component.reportBatteryStatus && !isDeviceCharging) {
					
					float batteryLevel = readBatteryLevel(intent);
					component.sendEvent(AdvancedDeviceComponent.BATTERY_STATUS, null, "" + batteryLevel);
				}

			} else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
				// If the intent lacks a level, the sticky battery-changed intent is fetched by
				// registering a null receiver; if that also returns null, the original intent is
				// read.
				Intent status = intent.hasExtra(BatteryManager.EXTRA_LEVEL) ? intent : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				float batteryLevel = readBatteryLevel(status != null ? status : intent);
				component.sendEvent(AdvancedDeviceComponent.BATTERY_OK, null, "" + batteryLevel);
			} else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
				Intent status = intent.hasExtra(BatteryManager.EXTRA_LEVEL) ? intent : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				float batteryLevel = readBatteryLevel(status != null ? status : intent);
				component.sendEvent(AdvancedDeviceComponent.BATTERY_LOW, null, "" + batteryLevel);
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				component.sendEvent(AdvancedDeviceComponent.POWER_CONNECTED, null, null);
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				component.sendEvent(AdvancedDeviceComponent.POWER_DISCONNECTED, null, null);
			}

		}
		component.logger.debug("AdvancedDeviceComponent : BatteryReceiver : onReceive() : End");
	}
	/**
	 * Charge as a fraction of the scale: level 45 with scale 100 gives 0.45, sent as the string
	 * "0.45".
	 */
	private static float readBatteryLevel(Intent intent) {
		return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent
				.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	}

	
}
