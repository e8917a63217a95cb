package com.cydara.mmi.devicecomponent.telemetry;

/**
 * This class is used for holding Runnable for accessing Battery details.
 * This class is responsible for calling tracker.startMonitoring(); in separate thread.
 */
final class BatteryDetailsTask implements Runnable {

	private AdvancedDeviceComponent component = null;
	private BatteryDetails tracker = null;

	/**
	 * Constructor
	 * @param advancedDeviceComponent
	 * @param batteryTracker 
	 */
	BatteryDetailsTask(AdvancedDeviceComponent advancedDeviceComponent, BatteryDetails batteryTracker) {
		this.tracker = batteryTracker;
		component = null;
	}

	/**
	 * Run Battery Task :- Registers the battery receiver for starting tracking of Battery details
	 **/
	@Override
	public final void run() {
		// Only registers the receiver; battery values arrive later through broadcasts into the
		// tracker, not from this call.
		this.tracker.startMonitoring();
	}	
}
