/*
 * Static helpers that gather device and app facts for the Android host: identifiers, package
 * version, memory, OS version, model and screen size, all reached through
 * Application.getContext(). Several of them catch failures, log them through the passed Logger and
 * return null. getDeviceMemory, getAndroidId and the final fallback in getResolution do not catch.
 * Identifier lookups chain: getIMEI and getPhoneNumber fall back to getAndroidId because the IMEI
 * and phone readers return only null. getDeviceName uses the Bluetooth adapter name only when
 * PropertyReader enables it.
 */
package com.cydara.mmi.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class PlatformService {

	private static String getBluetoothName(Logger logger) {
		logger.debug("PlatformService :: getBluetoothProfileName : start");
		String name = null;
		// Catching Throwable means Errors as well as exceptions are logged and swallowed. The name
		// then stays null, as it does when there is no adapter.
		try {
			BluetoothAdapter ba = ((BluetoothAdapter) BluetoothAdapter.getDefaultAdapter());
			if (ba != null) {
				name = ba.getName();
			}
		} catch (Throwable e) {
			logger.error("PlatformService : getBluetoothProfileName ", e);
						
		}
		logger.debug("PlatformService :: getBluetoothProfileName : end %s",name);
		return name;
	}

	/**
	 * May still return null if neither setting holds a value. getIMEI and getPhoneNumber then pass
	 * that null on to their callers.
	 */
	public static String getAndroidId() {
		// Try the Android Secure setting first
	    String androidId = Settings.Secure.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Fall back to the system setting.
	    if(androidId == null)
	    {
	    	androidId = Settings.System.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	    }
		return androidId;
	}
	/**
	 * Get application package information.
	 * @param logger
	 * @return name, id, version and version code of the application package.
	 */
	public static JSONObject getAppPackageInfo(Logger logger) {
		JSONObject result = new JSONObject();
		try{
			ApplicationInfo applicationInfo = Application.getContext().getApplicationInfo();
			PackageManager packageManager = Application.getContext().getPackageManager();				
			// An exception at any step is logged, and the object is returned with whatever keys
			// were already put. A failed package lookup here or on the next line therefore gives
			// an empty object.
			String versionName = packageManager.getPackageInfo(applicationInfo.packageName,0).versionName;
			int versionCode = packageManager.getPackageInfo(applicationInfo.packageName,0).versionCode;
			result.put("name", packageManager.getApplicationLabel(applicationInfo).toString());
			result.put("id", applicationInfo.packageName);
			result.put("version", versionName);
			result.put("version", versionName);			
			result.putOpt("versionCode", versionCode);		
		} catch(Exception ex){
			logger.error(ex);
		}	

		return result;
	}
	
	/**
	 * Get application package version.
	 * @param logger
	 * @return version name of the application package.
	 */
	public static String getAppPackageVersion(Logger logger) {
		// Stays null if the package lookup throws.
		String result = null;
		try{
			ApplicationInfo applicationInfo = Application.getContext().getApplicationInfo();
			PackageManager packageManager = Application.getContext().getPackageManager();				
			result = packageManager.getPackageInfo(applicationInfo.packageName,0).versionName;
		} catch(Exception ex){
			logger.error(ex);
		}	
		return result;
	}

	public static String getCuemeDeviceIdentifier(Logger logger) {
		// Gives the same value as getAndroidId, including null.
		return getAndroidId();		
	}

	/**
	 * Get IMEI of device. Reading the IMEI is disabled.
	 * @param logger
	 * @return always null.
	 */
	
	public static String getDeviceIMEI(Logger logger) {
		try{
			logger.trace("PlatformService: getDeviceIMEI() : imei requirement for registration is disabled.");
		}
		catch(Exception exp){
			logger.error("PlatformService: getDeviceIMEI() : Exception while getting imei : " + exp.getMessage());		
		}
		catch(Error err) {
			logger.error("PlatformService: getDeviceIMEI() : Exception while getting imei : error " + err.getMessage());
		}
		// Nothing is read. This null return is what sends getIMEI and getPhoneNumber on to their
		// fallbacks.
		return null;		
	}

	/**
	 * Returns the MAC address of the devices wifi.
	 */
	public static String getDeviceMAC(Logger logger) {
		String macAddress = null;
		try
		{
			// Any exception, such as a null service or connection info, is logged and null is
			// returned. Otherwise the value is whatever WifiInfo reports.
			WifiManager wifiManager = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		}catch(Exception exp){
			logger.error("PlatformService: getDeviceMAC :: Exception while getting imei", exp );
		}		
		return macAddress;		
	}

	public static String getDeviceMemory(Logger logger) {		
		// Not wrapped in try, so a failure here reaches the caller.
		ActivityManager am = (ActivityManager) Application.getContext().getSystemService(Context.ACTIVITY_SERVICE);		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		logger.debug("PlatformService: getDeviceMemory :: available memory : %s , threshold : %s", mi.availMem, mi.threshold);
		// availMem is in bytes and is returned as a decimal string, e.g. "1073741824".
		return  mi.availMem + "";
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceName(String defaultDeviceName, Logger logger){
		logger.debug("PlatformService :: getDeviceName : start %s", defaultDeviceName);

		/*
		 * The property "use.bluetooth.for.deviceName" switches this on. If it
		 * is true we try to use the bluetooth adapter name. Else we stick with
		 * the default.
		 */
		String bluetoothName = null;
		// The property defaults to false, so without it the Bluetooth lookup is never made.
		if( com.cydara.mmi.util.PropertyReader.getBooleanProperty("use.bluetooth.for.deviceName", false) ){
			bluetoothName = getBluetoothName(logger);
		}
		// A null Bluetooth name keeps the caller's default. That happens when the lookup is
		// disabled, there is no adapter, or reading the name failed.
		if( bluetoothName != null )
			defaultDeviceName = bluetoothName;
		
		logger.debug("PlatformService :: getDeviceName : end %s", defaultDeviceName);
		return defaultDeviceName;
	}

	public static String getDeviceOS() {
		return "Android";
	}

	public static String getDeviceOSVersion() {
		String version = Build.VERSION.RELEASE;

		if(version != null){
			// Keeps everything up to one character past the first dot. "7.1.2" gives index 1 and
			// length 5 >= 3, so the result is "7.1". "10" has no dot, and "8." is shorter than
			// index+2, so both are returned unchanged.
			int index = version.indexOf(".");
			if( index != -1 && version.length() >= (index+2) ){
				version = version.substring(0,index+2);
			}
		}
		return version;
	}

	/**
	 * Read the phone number of device. Reading the phone number is disabled.
	 * @param logger
	 * @return always null.
	 */
	public static String getDevicePhoneNumber(Logger logger) {
		try{
			logger.trace("PlatformService: getDeviceIMEI() : phoneNumber requirement for registration is disabled.");
		}
		catch(Exception exp){
			logger.error("PlatformService: getDevicePhoneNumber() :: Exception while reading phone no : " + exp.getMessage());		
		}
		catch(Error err) {
			logger.error("PlatformService: getDevicePhoneNumber() :: Exception while reading phone no : error " + err.getMessage());
		}
		return null;				
	}
	
	public static String getIMEI(Logger logger) {
		// getDeviceIMEI always returns null, so this always ends with the Android ID.
		String imei = getDeviceIMEI(logger);
		if( imei == null ){
			imei = getAndroidId();	
		}
		
		return imei;
	}	

	public static String getModel() {
		// Joins manufacturer and model with one space, e.g. "MAKER" and "X1" give "MAKER X1".
		return getModelManufacturer() + " " + getDeviceModel();
	}

	public static String getModelManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getPhoneNumber(Logger logger) {
		String phone =null;
		// Only the exact string "true" selects the simulator path. Otherwise the order is phone
		// number, then IMEI, then Android ID, each tried when the previous one is blank.
		if("true".equals(PropertyReader.getProperty("isSimulator"))){
			phone = getAndroidId();
		}else{
			phone = getDevicePhoneNumber(logger);
			logger.debug("PlatformService:getPhoneNumber :: phone= %s",phone);
			if(StringUtil.isBlank(phone)){
				//Try to get via IMEI
				phone = getDeviceIMEI(logger);
				logger.debug("PlatformService:getPhoneNumber :: Using IMEI = %s",phone);
				if(StringUtil.isBlank(phone)){			
					//Try to get via Device ID
					logger.debug("PlatformService:getPhoneNumber :: Using Android ID= %s",phone);
					phone = getAndroidId();
				}
			}
		}
		return phone;	
	}
	
	/**
	 * Read the display resolution of the device screen.
	 * @return resolution of the device screen
	 */
	public static String getResolution(Logger logger) {
		int width=0, height = 0;
		boolean getResolution = false;
		String resolutionStr = null;
		// Above API 16, getRealSize gives the full display size. If it throws, getResolution stays
		// false and the DisplayMetrics fallback below runs.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			try{			
				Point size   = new Point();				
				Application.getContext().getWindowManager().getDefaultDisplay().getRealSize(size);
				width  = size.x;
				height = size.y;
				getResolution = true;
				logger.debug("getResolution: %s",size.toString());
			}
			catch(Exception e)
			{
				logger.error(e);
			}
		}
		else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{ // API 11 to 16
			// For API 11 to 16 the raw size is read by reflection. Any reflection failure is
			// logged and leaves the flag false, so the fallback runs. The display lookup itself
			// sits outside the try.
			Display display = Application.getContext().getWindowManager().getDefaultDisplay();
			try{		
				Method methodRawWidth  = Display.class.getMethod("getRawWidth");
				Method methodRawHeight = Display.class.getMethod("getRawHeight");					
				width   = (Integer) methodRawHeight.invoke(display);
				height  = (Integer) methodRawWidth.invoke(display);
				logger.debug("PlatformService: getResolution :: Workbench : raw width: %s  height:%s",width, height);
				getResolution = true;				
			} catch (NoSuchMethodException nsme) {
				logger.error("PlatformService: getResolution :: get raw dimension error:",nsme);
			} catch (IllegalArgumentException iae) {
				logger.error("PlatformService: getResolution :: get raw dimension error:",iae);
			} catch (IllegalAccessException iaae) {
				logger.error("PlatformService: getResolution :: get raw dimension error:",iaae);
			} catch (InvocationTargetException ite) {
				logger.error("PlatformService: getResolution :: get raw dimension error:",ite);
			}
		}
		else
		{
			getResolution = false;
		}
		// The fallback is not in a try. DisplayMetrics may report only the usable area, so it can
		// be smaller than the raw size.
		if(getResolution == false)
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager)Application.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			height = dm.heightPixels;
			logger.debug("PlatformService: getResolution :: width: %d height:%d",width, height);
		}			
		
		// The larger side always comes first, so orientation does not change the result. 1080 wide
		// by 1920 high gives "1920x1080", as does 1920 by 1080.
		if(width > height){
			resolutionStr = width+"x"+ height;
		}else{
			resolutionStr = height+"x"+ width;
		}
		logger.debug("PlatformService: getResolution :: resolution- %s",resolutionStr);
		return resolutionStr;
	
	}
	/**
	 * Read the serial number of sim of device. Reading it is disabled.
	 * @param logger
	 * @return always null.
	 */
	public static String getSimSerialNumber(Logger logger) {
		return null;
	}
}
