/*
 * Maps a request type string to a constant by exact, case-sensitive name. Null or unknown names
 * yield NONE because valueOf's exception is swallowed.
 */
package com.cydara.mmi.devicecomponent;

enum DeviceEventType {
    enableBatteryStatusReporting,
    startScreenCapture,
    getStorageDetails,
    getMemoryDetails,
    getCpuDetails,
    NONE;



    public static DeviceEventType get(String type) {
        DeviceEventType ret = NONE;
        try  {
            ret = DeviceEventType.valueOf(type);
        }
        catch(Exception e) {
        }
        return ret;
    }
}
