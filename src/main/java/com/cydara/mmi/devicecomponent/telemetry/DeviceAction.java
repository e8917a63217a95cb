/*
 * Lists the device actions a request name can select.
 */
package com.cydara.mmi.devicecomponent.telemetry;

enum DeviceAction {
	
	enableBatteryStatusReporting,
	
	startScreenCapture,
	
	getDeviceDetails,
	
	getCpuDetails,

	getMemoryDetails,
    
	getStorageDetails,
  
	getBatteryDetails,
	
	getSensorsDetails,

	getCellularDetails,

	NONE;
	
	/**
	 * valueOf is case-sensitive; an unmatched or null name maps to NONE.
	 */
	public static DeviceAction get(String name) {
        try {
            return valueOf(name);
        }
        catch (Exception localException) {
            return NONE;
        }
    }
}
