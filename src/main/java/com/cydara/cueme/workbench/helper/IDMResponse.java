/*
 * Callbacks that DMService hands to WorkbenchService so that asynchronous device, event and
 * log-upload results reach the application.
 */
package com.cydara.cueme.workbench.helper;

public interface IDMResponse {
	public void raiseAppEventResponse(String response);
	public void raiseRemoveDeviceResponse(boolean callBackId, String deviceName, String status);
	public void raiseUpdateDeviceNameResponse(boolean callBackId, String deviceName);
	public void raiseUploadLogsComplete(String callBackId);
	public void raiseUserDevicesResponse(String devices);
}
