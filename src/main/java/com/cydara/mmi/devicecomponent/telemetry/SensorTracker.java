package com.cydara.mmi.devicecomponent.telemetry;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers one listener on every sensor and keeps the latest reading per sensor name for
 * getReadings.
 */
public final class SensorTracker {
	Logger logger = null;

	private Context context = null;
	/**
	 * Keyed by a sensor name string, valued by the latest JSONObject; written from sensor
	 * callbacks and read by getReadings.
	 */
	HashMap readings = new HashMap();

	// sensor related
	private boolean listening = false;
	SensorManager sensorManager = null;
	/**
	 * A single listener instance, so one unregister call removes it from every sensor.
	 */
	private SensorEventListener listener = new SensorListener(this);
	
	/** Constructor */
	public SensorTracker(Context context, Logger logger)
	{
		this.logger = logger;
		this.context = context;
	}
	/** Pauses listening to sensor events */
	private void pauseListening()
	{
		if(listening) {
			this.stopListening();
		}
	}
	/** Resumes listening to sensor events */
	private void resumeListening()
	{
		if(listening) {
			this.startListening();
		}
	}
	/** Creates sensor listeners or resumes any previously paused listeners */
	public final void startListening()
	{
		// end listening if started up
		if(sensorManager != null) {
			try {
				sensorManager.unregisterListener(listener);
			} catch (Exception e) {}
		}
		// init variables
		this.listening = false;
		// Clearing drops readings from the previous session, so getReadings is empty until new
		// events arrive.
		this.readings.clear();
		// allocate sensor manager
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// start listening to all sensors
		List sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		Iterator it = sensors.iterator();
		while(it.hasNext()) {
			 Sensor sensor = (Sensor)it.next();
			 sensorManager.registerListener(this.listener, sensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Set only after every sensor is registered; pause and resume act only when it is true.
		this.listening = true;
	}
	/** Stops any current listeners */
	public final void stopListening()
	{
		if(sensorManager != null) {
			try {
				sensorManager.unregisterListener(listener);
			} catch (Exception e) {}
		}
	}
	/** Returns sensor readings */
	public final JSONArray getReadings() {
		// collect all sensor readings
		JSONArray environment = new JSONArray();
		// The order of the returned array follows HashMap iteration, not sensor type or arrival.
		if(this.readings != null && this.readings.size() > 0) {
			Set sensorReadingKeys = this.readings.keySet();
			Iterator it = sensorReadingKeys.iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				JSONObject reading = (JSONObject)this.readings.get(key);
				if(reading != null) {
					environment.put(reading);
				}
			}
		}
		return environment;
	}
}
