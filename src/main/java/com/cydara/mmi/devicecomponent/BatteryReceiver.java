/*
 * Turns battery and power broadcasts into DeviceComponent events. Battery-changed reports go out
 * only while reportBatteryStatus is set, low and okay events always carry the current level, and
 * power connect or disconnect events carry no data. The level is sent as the string form of
 * level/scale, read from the broadcast, or from the sticky battery-changed intent if the broadcast
 * has no level.
 */
package com.cydara.mmi.devicecomponent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver {

  private DeviceComponent deviceComponent;
  
  BatteryReceiver (DeviceComponent deviceComponent) {
    super();
    this.deviceComponent = deviceComponent;
  }
  
  /**
   * Get the current battery level
   * @param batteryStatus the battery status
   * @return battery level as a fraction of the scale
   */
  private static float getBatteryLevel(Intent batteryStatus)  {
    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // Float division, so a level of 45 on a scale of 100 gives 0.45. If both extras are absent,
    // -1/-1 gives 1.0, and a scale of 0 gives Infinity or NaN rather than an exception.
    return ((float) level / (float) scale);
  }

  @Override
  public final void onReceive(Context ctx, Intent intent) {
	  
    deviceComponent.logger.debug("DeviceComponent : BatteryReceiver : intent: %s :: Action : %s, mReportBatteryStatus_=%b",
    intent.toString(), intent.getAction(), deviceComponent.reportBatteryStatus);

    // report battery status irrespective of PAGE app is in focus or not.
    final String action = intent.getAction();

    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
        // Only this branch is gated by the flag. The other actions raise events whenever the
        // receiver is registered.
        if (deviceComponent.reportBatteryStatus) {
            boolean isCharging = false; // charging state is not read from the intent
            if (!isCharging) {
                float battery = getBatteryLevel(intent) ;
                deviceComponent.raiseEvent(DeviceComponent.batteryStatusEvent, null, "" + battery);
            }
        }
    }

    else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
      // A null receiver returns the last sticky battery-changed broadcast without registering
      // anything. That result may be null, in which case the level is read from this intent and
      // falls back to the -1 defaults.
      Intent batteryStatus = intent.hasExtra(BatteryManager.EXTRA_LEVEL) ? intent : ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      float battery = getBatteryLevel(batteryStatus != null ? batteryStatus : intent) ;
      deviceComponent.raiseEvent(DeviceComponent.batteryOkEvent, null, "" + battery);
    }

    else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
      Intent batteryStatus = intent.hasExtra(BatteryManager.EXTRA_LEVEL) ? intent : ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      float battery = getBatteryLevel(batteryStatus != null ? batteryStatus : intent) ;
      deviceComponent.raiseEvent(DeviceComponent.batteryLowEvent, null, "" + battery);
    }

    else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
      deviceComponent.raiseEvent(DeviceComponent.powerConnectedEvent, null, null);
    }

    else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
      deviceComponent.raiseEvent(DeviceComponent.powerDisconnectedEvent, null, null);
    }

    deviceComponent.logger.debug("DeviceComponent : BatteryReceiver : onReceive() : End");
  }
}
