package com.cydara.mmi.devicecomponent.telemetry;

/**
 * Background Runnable Task for running a code for permission is granted
 */
final class PermissionGrantedTask implements Runnable {
	
	private int requestCode;
	private PermissionResultCallback handler;
	
	/**
	 * Constructor :for Background Runnable Task for running a code for permission is granted
	 * @param inPermissionResultCallback
	 * @param inRequestCode
	 */
	PermissionGrantedTask(PermissionResultCallback inPermissionResultCallback, int inRequestCode) {
		this.handler = inPermissionResultCallback;
		this.requestCode = inRequestCode;
	}

	@Override
	public final void run() {
		this.handler.component.logger.debug("AdvancedDeviceComponent : activate()#onRequestPermissionsResult()"
				+ " : User granted requested permissions.");
		
		// Only the cellular request code is acted on; the saved event target is passed on so the
		// original request runs again.
		if(this.requestCode == AdvancedDeviceComponent.CELLULAR_PERMISSION_REQUEST_CODE) {
			try {
				this.handler.component.logger.debug("AdvancedDeviceComponent : activate()#onRequestPermissionsResult()"
						+ " : starting recording...");
				//Now we have permission to record cellular details
				this.handler.component.getCellularDetails(this.handler.eventName);
				this.handler.component.logger.debug("AdvancedDeviceComponent : activate()#onRequestPermissionsResult()"
						+ " : starting recording...done");
			}
			catch(Exception error) {
				this.handler.component.logger.error("AdvancedDeviceComponent : activate()#onRequestPermissionsResult()"
						+ " : starting recording...exception %s", error);		
			}
		}
	}	
}
