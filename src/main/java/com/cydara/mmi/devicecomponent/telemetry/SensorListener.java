/*
 * Receives sensor events for a SensorTracker and turns each into one JSON reading per sensor type.
 * onSensorChanged picks a branch by sensor type and copies the relevant values along with sensor,
 * unit and group labels. It stores the result in the tracker's readings map under a fixed key, so
 * each new event replaces the previous one and the map holds only the latest reading per type.
 * Errors are logged through the tracker's logger, and event types with no branch are ignored.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

final class SensorListener implements SensorEventListener
{
	/**
	 * Back-reference whose readings map and logger every branch writes to and uses.
	 */
	private SensorTracker tracker;
	
	/** Constructor */
	SensorListener(SensorTracker tracker)
	{
		this.tracker = tracker;
	}
	/**
	 * Accuracy changes are dropped, so a stored reading keeps its values regardless of the
	 * sensor's reported accuracy.
	 */
	@Override public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// ignore
	}
	@Override
	public final void onSensorChanged(SensorEvent event)
	{
		// Only one branch runs per event, and each has its own try, so a JSONException or a
		// too-short values array is logged without escaping to the sensor framework.
		if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
			// illuminance (lux)
			try {
				float illuminance = event.values[0];
				JSONObject reading = new JSONObject();
				// putOpt boxes the float; a NaN or infinite value makes put throw JSONException,
				// which the catch below logs while the previous light reading stays in the map.
				reading.putOpt("illuminance", illuminance);
				reading.putOpt("unit", "lx");
				reading.put("sensor", "light");
				reading.put("group", "environment");
				tracker.readings.put("light", reading);
			}
			catch(Exception e3)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_LIGHT : exception %s", e3);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			// atmospheric pressure
			try {
				float p = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
				float pressure = event.values[0];
			    // Altitude in metres is derived against standard sea-level pressure of 1013.25
			    // hPa; e.g. 1013.25 gives 0 m and about 898.8 gives about 1000 m, with no
			    // correction for local weather.
			    float altitude = SensorManager.getAltitude(p, pressure);
				JSONObject reading = new JSONObject();
				reading.put("sensor", "pressure");
				// Pressure is stored as text with three decimals in the default locale, e.g.
				// 1013.25 becomes "1013.250 mbar", while altitude stays numeric.
				reading.putOpt("pressure", String.format("%.3f mbar", pressure));
				reading.putOpt("unit", "mbar");
				reading.putOpt("altitude", altitude);
				reading.put("group", "environment");
				tracker.readings.put("pressure", reading);
			}
			catch(Exception e4)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_PRESSURE : exception %s", e4);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
			// ambient temperature(centigrade)
			try {
				float temperature = event.values[0];
				JSONObject reading = new JSONObject();
				reading.put("sensor", "ambient_temperature");
				reading.putOpt("temperature", temperature);
				reading.putOpt("unit", "centigrade");
				reading.put("group", "environment");
				tracker.readings.put("ambient_temperature", reading);
			}
			catch(Exception e5)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_AMBIENT_TEMPERATURE : exception %s", e5);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
			// relative humidity %
			try {
				float humidity = event.values[0];
				JSONObject reading = new JSONObject();
				reading.put("sensor", "relative_humidity");
				reading.putOpt("humidity", humidity);
				reading.putOpt("unit", "%");
				reading.put("group", "environment");
				tracker.readings.put("relative_humidity", reading);
			}
			catch(Exception e6)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_RELATIVE_HUMIDITY : exception %s", e6);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// proximity (cm)
			try {
				// Distance in cm; sensors that only tell near from far report their maximum range
				// for far and a lesser value for near.
				float distance = event.values[0];
				JSONObject reading = new JSONObject();
				reading.put("sensor", "proximity");
				reading.putOpt("distance", distance);
				reading.putOpt("unit", "cm");
				reading.put("group", "position");
				tracker.readings.put("proximity", reading);
			}
			catch(Exception e7)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_PROXIMITY : exception %s", e7);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
			// GAME ROTATION VECTOR
			try {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				float[] mRotationMatrix = new float[9];
				float[] prefsValues = new float[3];
				// The 9-element array receives a 3x3 rotation matrix built from the vector's
				// components; getOrientation then fills azimuth, pitch and roll in radians.
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
				// remap in place
				SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, mRotationMatrix);
				SensorManager.getOrientation(mRotationMatrix, prefsValues);
				// Radians become degrees, e.g. π/2 gives 90; azimuth and roll span -180 to 180 and
				// pitch -90 to 90.
				float mAzimuth =(float)Math.toDegrees(prefsValues[0]);
				float mPitch = (float)Math.toDegrees(prefsValues[1]);
				float mRoll = (float)Math.toDegrees(prefsValues[2]); 
				JSONObject reading = new JSONObject();
				reading.put("sensor", "game_rotation_vector");
				reading.putOpt("x", x);
				reading.putOpt("y", y);
				reading.putOpt("z", z);
				reading.putOpt("azimuth", mAzimuth);
				reading.putOpt("pitch", mPitch);
				reading.putOpt("roll", mRoll);
				reading.putOpt("units", "n/a");
				reading.put("group", "position");					
				tracker.readings.put("game_rotation_vector", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_GAME_ROTATION_VECTOR : exception %s", e1);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// MAGNETIC FIELD
			try {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				JSONObject reading = new JSONObject();
				reading.put("sensor", "magnetic_field");
				reading.putOpt("x", x);
				reading.putOpt("y", y);
				reading.putOpt("z", z);
				// Android reports this sensor in microtesla, and the unit label says so.
				reading.putOpt("units", "microtesla");
				reading.put("group", "position");					
				tracker.readings.put("magnetic_field", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_GAME_ROTATION_VECTOR : exception %s", e1);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// ACCELEROMETER (m/s2)
			try {
				// Accelerometer values include gravity, so a device lying flat reads about 9.81 on
				// z.
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				JSONObject reading = new JSONObject();
				reading.put("sensor", "accelerometer");
				reading.putOpt("x", x);
				reading.putOpt("y", y);
				reading.putOpt("z", z);
				reading.putOpt("units", "m/s2");
				reading.put("group", "motion");
				tracker.readings.put("accelerometer", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_GAME_ROTATION_VECTOR : exception %s", e1);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// GYROSCOPE (rad/s)
			try {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				JSONObject reading = new JSONObject();
				reading.put("sensor", "gyroscope");
				reading.putOpt("x", x);
				reading.putOpt("y", y);
				reading.putOpt("z", z);
				reading.putOpt("units", "rad/s");
				reading.put("group", "motion");
				tracker.readings.put("gyroscope", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_GAME_ROTATION_VECTOR : exception %s", e1);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			// STEP COUNT
			try {
				// The step counter reports a running total since the last reboot while the sensor
				// is active, not the steps counted since listening started.
				float steps = event.values[0];
				JSONObject reading = new JSONObject();
				reading.put("sensor", "step_counter");
				reading.putOpt("steps", steps);
				reading.putOpt("units", "n/a");
				reading.put("group", "position");					
				tracker.readings.put("step_counter", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_GAME_ROTATION_VECTOR : exception %s", e1);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
			// STEP DETECT
			try {
				// Step-detector events mark a single step and carry no stored value, so this entry
				// only shows that a step was seen since the readings were last cleared.
				JSONObject reading = new JSONObject();
				reading.put("sensor", "step_detector");
				reading.putOpt("units", "n/a");
				reading.put("group", "position");					
				tracker.readings.put("step_detector", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_GAME_ROTATION_VECTOR : exception %s", e1);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_HEART_BEAT) {
			// HEART BEAT
			try {
				// As with the step detector, a heart-beat reading records only that an event
				// arrived.
				JSONObject reading = new JSONObject();
				reading.put("sensor", "heart_beat");
				reading.putOpt("units", "n/a");
				reading.put("group", "health");
				tracker.readings.put("heart_beat", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_HEART_BEAT : exception %s", e1);
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
			// HEART RATE
			try {
				float[] values = event.values;
				// The heart-rate entry holds labels only; no measured value is written to the
				// reading.
				JSONObject reading = new JSONObject();
				reading.put("sensor", "heart_rate");
				reading.putOpt("units", "n/a");
				reading.put("group", "health");
				tracker.readings.put("heart_rate", reading);
			}
			catch(Exception e1)
			{
				tracker.logger.error("SensorTracker : onSensorChanged()#TYPE_GAME_ROTATION_VECTOR : exception %s", e1);
			}
		}
	}
}
