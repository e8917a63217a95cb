package com.cydara.mmi.devicecomponent.telemetry;

/**
 * This class is used for holding Runnable for accessing sensor details.
 * This class is responsible for calling tracker.startListening(); in separate thread.
 */
final class SensorDetailsTask implements Runnable {

	private AdvancedDeviceComponent component = null;
	private SensorTracker tracker = null;

	/**
	 * Constructor
	 * @param advancedDeviceComponent
	 * @param sensorTracker 
	 */
	SensorDetailsTask(AdvancedDeviceComponent advancedDeviceComponent, SensorTracker sensorTracker) {
		this.tracker = sensorTracker;
		component = null;
	}

	/**
	 * Run Sensor Task :- Starts tracking of sensor details
	 **/
	@Override	
	public final void run() {
		// Only starts listening; this task returns and sends nothing itself.
		this.tracker.startListening();
	}	
}
