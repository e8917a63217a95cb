package com.cydara.mmi.devicecomponent.telemetry;

import android.content.pm.PackageManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for handling onRequestPermissionsResult method callback
 * Read more about this from android docs.
 * Use to handle result ie grant or deny permission request,
 * after the ask for permission dialog
 */
final class PermissionResultCallback implements IRuntimePermissionsResult {
	
	/**
	 * The original event name and data are kept so the granted path can repeat the request and the
	 * denied path can report it.
	 */
	final AdvancedDeviceComponent component;
	final String eventName;
	final Object eventData;
	
	PermissionResultCallback(AdvancedDeviceComponent advancedDeviceComponent, String inEventName, Object inEventData) {
		this.component = advancedDeviceComponent;
		this.eventName = inEventName;
		this.eventData = inEventData;
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, HashMap resultData) {
		// A null or empty result sends no event at all, neither success nor failure.
		if(permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
			String permssion = null;
			boolean hasPermission = true;
			
			for (int i=0;i<permissions.length;i++) {
				permssion = permissions[i];
				// Every permission must be granted. Once one is denied the flag stays false for
				// the rest of the loop, so each log line shows the running result, not that
				// permission's own state.
				hasPermission = hasPermission && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				this.component.logger.debug("AdvancedDeviceComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permssion, hasPermission);					
			}
			if(hasPermission) {
				// The granted work runs on its own thread rather than inside this callback.
				Runnable task = new PermissionGrantedTask(this, requestCode);
				Thread thread = new Thread(task);
				thread.start();				
			}
			else {
				this.component.logger.error("AdvancedDeviceComponent : activate()#onRequestPermissionsResult() : User denied permission.");
				JSONObject error = ErrorUtil.permissionError.toJson();
				
				JSONArray requiredPermissions = new JSONArray();
				
				if(permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
					for (int i=0;i<grantResults.length;i++) {
						try {
							JSONObject permssionOb = new JSONObject();
							permssion = permissions[i];
							hasPermission = (grantResults[i] == PackageManager.PERMISSION_GRANTED);							
							permssionOb.putOpt("permission", permssion);
							permssionOb.putOpt("isPermissionGranted", hasPermission);
							
							if(!hasPermission) {
								try {
									//If the user turned down the permission request in the past and chose the Don't ask again option in the permission request system dialog.
									// You can use this to indicate your app always asks for a permission because of the app's basic functionality.
									boolean shouldShowRequestPermissionRationale = (Application.getContext().shouldShowRequestPermissionRationale(permssion));
									permssionOb.putOpt("shouldShowRequestPermissionRationale", shouldShowRequestPermissionRationale);
									permssionOb.putOpt("isDoNotAskAgainCheckedByUser", !shouldShowRequestPermissionRationale);
								}
								catch (Exception ex) {
								}									
							}							
							requiredPermissions.put(permssionOb);							
						}
						catch (Exception ex) {
						}
					} 					
				}	
				
				try {
					error.putOpt("requiredPermissions", requiredPermissions);
				} catch (JSONException ex) {
				}
												
				// Only the cellular request code produces a failure event; for other codes the
				// denial is only logged.
				if(requestCode == AdvancedDeviceComponent.CELLULAR_PERMISSION_REQUEST_CODE) {
					component.sendEvent("getCellularDetailsFail", this.eventName, error);	
				}
			}
		}		
	}
}
