/*
 * Collects telephony, SIM and device serial details into a flat JSONObject of string values.
 * getCellularInfo and buildCellularInfo run the same steps: query TelephonyManager, pick the build
 * serial by API level, read the ril.serialnumber property through getRilSerialNumber, map the SIM
 * state and phone type codes to labels, then copy everything into the JSON. They differ in how
 * they fail: getCellularInfo logs any exception and returns null, while buildCellularInfo lets
 * exceptions propagate. haltTesting and stopTesting only write a debug line.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cydara.mmi.log.Logger;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides information about the cellular and SIM state of the device as a JSONObject.
 *
 */
public final class CellularDetails {

	private Context context = null;
	private Logger logger = null;
	private JSONObject cachedInfo;

	public CellularDetails(Context inContext, Logger inLogger) {
		this.logger = inLogger;
		this.context = inContext;
	}

	private void haltTesting() {
		logger.debug("CellularTracker: startTesting() : stoping...");		
	}

	private void stopTesting() {
		logger.debug("CellularTracker: stopTesting() : stopping...");			
	}
	
    /**
     * Reads the telephony, SIM and serial details of the device.
     *
     * @return JSONObject with the cellular details
     */
    private JSONObject buildCellularInfo() throws JSONException {
		// Several of these getters are permission-guarded on Android and throw SecurityException
		// without the permission; here that exception passes to the caller.
		TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = TelephonyMgr.getDeviceId();
		String subscriberId = TelephonyMgr.getSubscriberId();
		String simSerialNumber = TelephonyMgr.getSimSerialNumber();
		String networkCountryIso = TelephonyMgr.getNetworkCountryIso();
		String simCountryIso = TelephonyMgr.getSimCountryIso();
		String softwareVersion = TelephonyMgr.getDeviceSoftwareVersion();
		String voiceMailNumber = TelephonyMgr.getVoiceMailNumber();
		String phoneNumber = TelephonyMgr.getLine1Number();
		String simOperatorId = TelephonyMgr.getSimOperator();
		String simOperatorName = TelephonyMgr.getSimOperatorName();
		String networkOperatorName = TelephonyMgr.getNetworkOperatorName();
		String buildSerialNumber = null;
		// API 26 (O) and later expose the serial through Build.getSerial(); older releases read
		// the static Build.SERIAL field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			buildSerialNumber = Build.getSerial();
		} else {
			buildSerialNumber = Build.SERIAL;
		}
		String serialNumber = CellularDetails.getRilSerialNumber();
		this.logger.error("CellularTracker :  readCellularInfo() :  serialNumber="+buildSerialNumber + " manufacturer.serialNumber="+serialNumber);

		String simState = "unknown";
		// Codes without a case, such as SIM_STATE_PIN_REQUIRED, keep the initial "unknown" label.
		switch (TelephonyMgr.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			simState = "absent";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			simState = "network_locked";
			break;
		case TelephonyManager.SIM_STATE_NOT_READY:
			simState = "not_ready";
			break;
		case TelephonyManager.SIM_STATE_READY:
			simState = "ready";
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			simState = "unknown";
			break;
		case TelephonyManager.SIM_STATE_PERM_DISABLED:
			simState = "permanently_disabled"; 
			break;
		}
		
		String phoneNetworkType = "";
		// Phone types without a case, for example PHONE_TYPE_SIP, leave the empty string, which is
		// still written to the JSON because it is not null.
		switch (TelephonyMgr.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			phoneNetworkType = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			phoneNetworkType = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
			phoneNetworkType = "NONE";
			break;
		}

		boolean isRoaming = TelephonyMgr.isNetworkRoaming();
		JSONObject info = new JSONObject();
		// putOpt skips a pair whose value is null, so a getter that returned null, such as a
		// missing voice mail number, leaves its key out of the result instead of storing null.
		info.putOpt("imei", imei);
		info.putOpt("serialNumber", buildSerialNumber);
		info.putOpt("manufacturerSerialNumber", serialNumber);
		info.putOpt("phoneNumber", phoneNumber);
		info.putOpt("voiceMailNumber", voiceMailNumber);
		info.putOpt("simOperatorId", simOperatorId);
		info.putOpt("simOperatorName", simOperatorName);
		info.putOpt("networkOperatorName", networkOperatorName);
		info.putOpt("simState", simState);
		info.putOpt("phoneNetworkType", phoneNetworkType);
		// Stored as the string "true" or "false", not as a JSON boolean.
		info.putOpt("isRoaming", "" + isRoaming);
		
		info.putOpt("subscriberId", subscriberId);
		info.putOpt("simSerialNumber", simSerialNumber);
		info.putOpt("networkCountryIso", networkCountryIso);
		info.putOpt("simCountryIso", simCountryIso);
		info.putOpt("softwareVersion", softwareVersion);

		return info;
	}
    
    /**
     * SystemProperties is a hidden platform class, so it is reached by name through reflection.
     * Returns the property value, "unknown" when the property is unset, or null when the class or
     * method cannot be found or the call fails, because every Exception and Error is swallowed.
     */
    private static String getRilSerialNumber()
	{
		String serial = null;
		try
		{
			//(possibly private) string for SystemProperties class
			String kSysClassName = "android.os.SystemProperties";
			// set some strings
			String kGetSerialMethod = "get";
			String kPropName = "ril.serialnumber";
			String kDefaultValue = "unknown";

			//Get the SystemProperties class and method
			Class<?> kSysClass = Class.forName(kSysClassName);
			// Matches the two-String get(key, default) overload, which is why kDefaultValue comes
			// back when the property is absent.
			Method kGetSerialMm = kSysClass.getMethod(kGetSerialMethod, String.class, String.class);

			// invoke the function 
			// it's a static method - so the receiver is ignored
			Object retVal = kGetSerialMm.invoke(kSysClass, kPropName, kDefaultValue);
			// the return value is a java.lang.String
			serial = (String) retVal;
		}
		catch(Exception | Error e) {
		}
		return serial;
	}
    	
	
	/**
	 * Same steps as buildCellularInfo, but any failure, for instance a SecurityException from a
	 * permission-guarded getter, is logged and turned into a null return, so callers must check
	 * for null.
	 */
	public final JSONObject getCellularInfo() {
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = TelephonyMgr.getDeviceId();
			String subscriberId = TelephonyMgr.getSubscriberId();
			String simSerialNumber = TelephonyMgr.getSimSerialNumber();
			String networkCountryIso = TelephonyMgr.getNetworkCountryIso();
			String simCountryIso = TelephonyMgr.getSimCountryIso();
			String softwareVersion = TelephonyMgr.getDeviceSoftwareVersion();
			String voiceMailNumber = TelephonyMgr.getVoiceMailNumber();
			String phoneNumber = TelephonyMgr.getLine1Number();
			String simOperatorId = TelephonyMgr.getSimOperator();
			String simOperatorName = TelephonyMgr.getSimOperatorName();
			String networkOperatorName = TelephonyMgr.getNetworkOperatorName();
			String buildSerialNumber = null;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				buildSerialNumber = Build.getSerial();
			} else {
				buildSerialNumber = Build.SERIAL;
			}
			//getRilSerialNumber : Using reflection API to get the SystemProperties.
			//if reflection API didn't work then it returns null
			String serialNumber = CellularDetails.getRilSerialNumber();
			this.logger.error("CellularTracker :  readCellularInfo() :  serialNumber="+buildSerialNumber + " manufacturer.serialNumber="+serialNumber);

			String simState = "unknown";
			switch (TelephonyMgr.getSimState()) {
			case TelephonyManager.SIM_STATE_ABSENT:
				simState = "absent";
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				simState = "network_locked";
				break;
			case TelephonyManager.SIM_STATE_NOT_READY:
				simState = "not_ready";
				break;
			case TelephonyManager.SIM_STATE_READY:
				simState = "ready";
				break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				simState = "unknown";
				break;
			case TelephonyManager.SIM_STATE_PERM_DISABLED:
				simState = "permanently_disabled"; 
				break;
			}
			
			String phoneNetworkType = "";
			switch (TelephonyMgr.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				phoneNetworkType = "CDMA";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				phoneNetworkType = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_NONE:
				phoneNetworkType = "NONE";
				break;
			}

			boolean isRoaming = TelephonyMgr.isNetworkRoaming();
			// A new object is built on every call; nothing is cached between calls.
			JSONObject info = new JSONObject();
			info.putOpt("imei", imei);
			
			info.putOpt("serialNumber", buildSerialNumber);
			info.putOpt("manufacturerSerialNumber", serialNumber);
			
			
			info.putOpt("phoneNumber", phoneNumber);
			info.putOpt("voiceMailNumber", voiceMailNumber);
			info.putOpt("simOperatorId", simOperatorId);
			info.putOpt("simOperatorName", simOperatorName);
			info.putOpt("networkOperatorName", networkOperatorName);
			info.putOpt("simState", simState);
			info.putOpt("phoneNetworkType", phoneNetworkType);
			info.putOpt("isRoaming", "" + isRoaming);
			
			info.putOpt("subscriberId", subscriberId);
			info.putOpt("simSerialNumber", simSerialNumber);
			info.putOpt("networkCountryIso", networkCountryIso);
			info.putOpt("simCountryIso", simCountryIso);
			info.putOpt("softwareVersion", softwareVersion);

			return info;
		} catch (Exception ex) {
			this.logger.error("CellularTracker :  getMemoryInfo() :  exception " + ex);		    
		}
		// Reached only after the catch block has logged an exception.
		return null;
	}
}
