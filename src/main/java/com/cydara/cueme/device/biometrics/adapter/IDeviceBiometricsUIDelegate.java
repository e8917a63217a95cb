/*
 * Callbacks a biometric UI uses to fetch loggers, register itself, raise events carrying any data
 * object, and cancel.
 */
package com.cydara.cueme.device.biometrics.adapter;

import com.cydara.mmi.log.Logger;

public interface IDeviceBiometricsUIDelegate {
	public Logger getLogger(String loggerId);
	public void registerDeviceBiometricsUI(IDeviceBiometricsUI deviceBiometricsUI);
	public void raiseUIEvent(String eventType, Object eventData);
	public void cancel();	
}
