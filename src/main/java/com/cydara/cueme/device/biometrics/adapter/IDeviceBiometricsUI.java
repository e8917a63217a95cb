/*
 * Contract for a biometric UI: it is given a delegate and a web view, returns its view from
 * startRender and receives string events through handleUIEvent.
 */
package com.cydara.cueme.device.biometrics.adapter;

import android.content.Context;
import android.view.View;

public interface IDeviceBiometricsUI {
	public View startRender(Context context);
	public void setDeviceBiometricsWebview(View documentWebview);
	public void setDeviceBiometricsUIDelegate(IDeviceBiometricsUIDelegate deviceBiometricsDelegate);
	public void handleUIEvent(String eventType, String eventData);
}
