/*
 * Forwards device-management calls from an application to a WorkbenchService. Asynchronous
 * operations pass the currently registered IDMResponse as their callback, and synchronous lookups
 * return the service's result directly. setService must be called before any forwarding method.
 * Only one listener is held at a time, and calls made with none registered pass null to the
 * service.
 */
package com.cydara.cueme.workbench.helper;

import com.cydara.cueme.workbench.service.WorkbenchService;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMService{
	private WorkbenchService mService_;
	private IDMResponse mDMResponse_ = null;

	public void setService(WorkbenchService wbService){
		mService_ = wbService;
	}

	/**
	 * A new registration replaces any earlier listener without notifying it.
	 */
	public void register(IDMResponse dmResponse){
		mDMResponse_ = dmResponse;
	}

	/**
	 * Clears the current listener whatever argument is passed, even if a different listener is
	 * registered.
	 */
	public void deregister(IDMResponse dmResponse){
		mDMResponse_ = null;
	}

	public void cleanup(){
		mDMResponse_ = null;
	}
	
	public void updateDeviceName(String deviceName){
		mService_.updateDeviceName(deviceName, mDMResponse_);
	}

	public void sendAppEvent(String eventType, String eventTypeId, String eventData){
		mService_.sendAppEvent(eventType, eventTypeId, eventData, mDMResponse_);
	}


	public String getCurrentDeviceName(){
		return mService_.getCurrentDeviceName();
	}

	/**
	 * The boolean passed to getNotifications is what separates this call from
	 * getNotificationsById.
	 */
	public JSONArray getNotifications(String userId, String deviceName){
		return mService_.getNotifications(userId, deviceName, false);
	}

	/**
	 * Same call as getNotifications, with the flag set to true.
	 */
	public JSONArray getNotificationsById(String userId, String deviceName){
		return mService_.getNotifications(userId, deviceName, true);
	}

	public void updateNotificationStatus(String id, String status){
		mService_.updateNotificationStatus(id, status);
	}

	public void getUserDevices(){
		mService_.getUserDevices(mDMResponse_);
	}
	
	public void deleteDeviceName(String deviceName){
		mService_.removeDevice(deviceName, mDMResponse_);
	}

	public JSONObject getCuemeInfo(){
		return mService_.getClientInfo();
	}

	public JSONObject getUserAuthenticationDetails(boolean useCached){
		return mService_.buildLoginParams(useCached);
	}

	public void uploadLogs(String id, JSONObject params, boolean compressed) {
		mService_.uploadLogs(id, params, mDMResponse_, compressed);
	}
	
	public JSONObject getAuthToken(){
		return mService_.getOutParams();
	}
}
