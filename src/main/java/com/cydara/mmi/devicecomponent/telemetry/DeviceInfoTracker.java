/*
 * Collects a one-time snapshot of the device's build properties and screen dimensions into a JSON
 * object. getReport reads the static Build fields and the default display, which it gets through
 * the Context's window service. It writes them under fixed keys and caches the result in the
 * report field, so later calls return the same object without reading again. buildInfo assembles
 * an object with the same keys but does not store it. Failures are logged through the injected
 * Logger rather than thrown, so callers must handle a null report.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cydara.mmi.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoTracker {
	private Logger logger = null;
	
	private Context context = null;
	/**
	 * Cached result of getReport. It stays null until a build succeeds, so a failed attempt is
	 * retried on the next call.
	 */
	private JSONObject report = null;
	
	/** Constructor */
	public DeviceInfoTracker(Context context, Logger logger)
	{
		this.logger = logger;
		// The Context must be able to supply the window service, since both report builders ask it
		// for the default display.
		this.context = context;
	}
	/** Query build information */
	private JSONObject buildInfo() throws JSONException {
		// retrieve build information
		String manufacturer = android.os.Build.MANUFACTURER;
		String product = android.os.Build.PRODUCT;
		String model = android.os.Build.MODEL;
		String brand = android.os.Build.BRAND;
		String device = android.os.Build.DEVICE;
		String os = "Android";
		String version = android.os.Build.VERSION.RELEASE;
		int api = android.os.Build.VERSION.SDK_INT;
		String fingerprint = android.os.Build.DISPLAY;
		String id = android.os.Build.ID;
		String bootloader = android.os.Build.BOOTLOADER;
		String hardware = android.os.Build.HARDWARE;
		// getRadioVersion may return null when the radio version is unknown; putOpt then leaves
		// the radioVersion key out instead of storing a null.
		String radio = Build.getRadioVersion();
		long buildTime = android.os.Build.TIME;
		String[] supported64bitAbis = android.os.Build.SUPPORTED_64_BIT_ABIS;
		String[] supported32bitAbis = android.os.Build.SUPPORTED_32_BIT_ABIS;
		// determine display size
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point displaySize = new Point();
		// getSize gives the area available to the app, which can exclude system decorations, so on
		// a 1080x2400 panel this may read 1080x2236 while the real metrics below read 1080x2400.
		display.getSize(displaySize);
		StringBuilder displaySizeInfo = new StringBuilder().append(displaySize.x).append("x").append(displaySize.y);
		// determine unscaled display size
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// getRealMetrics reports the full physical pixel size; it is stored under display, while
		// the app area goes under displaySize.
		display.getRealMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		StringBuilder displayInfo = new StringBuilder().append(width).append("x").append(height);
		// generate report
		JSONObject buildInfo = new JSONObject();
		// putOpt skips a key whose value is null, so absent Build fields simply do not appear in
		// the object.
		buildInfo.putOpt("manufacturer", manufacturer);
		buildInfo.putOpt("model", model);
		buildInfo.putOpt("product", product);
		buildInfo.putOpt("brand", brand);
		buildInfo.putOpt("device", device);
		buildInfo.putOpt("os", os);
		buildInfo.putOpt("version", version);
		buildInfo.putOpt("api", api);
		buildInfo.putOpt("display", displayInfo.toString());
		buildInfo.putOpt("displaySize", displaySizeInfo.toString());
		buildInfo.putOpt("displayHardware", fingerprint);
		buildInfo.putOpt("id", id);
		buildInfo.putOpt("bootloader", bootloader);
		buildInfo.putOpt("hardware", hardware);
		buildInfo.putOpt("radioVersion", radio);
		// Each ABI array becomes a JSON array; a device with no 64-bit support yields an empty
		// array rather than a missing key.
		buildInfo.putOpt("supoorted64BitsAbis", new JSONArray(supported64bitAbis));
		buildInfo.putOpt("supoorted32BitsAbis", new JSONArray(supported32bitAbis));
		// done
		return buildInfo;
	}
	/** Returns a device statistics report */
    public final JSONObject getReport() {
        try {
	    	// Built only on the first successful call, so the display size is captured once and a
	    	// later rotation or resolution change is not reflected.
	    	if(report == null) {
            	  // retrieve build information
                  String manufacturer = android.os.Build.MANUFACTURER;
                  String product = android.os.Build.PRODUCT;
                  String model = android.os.Build.MODEL;
                  String brand = android.os.Build.BRAND;
                  String device = android.os.Build.DEVICE;
                  String os = "Android";
                  String version = android.os.Build.VERSION.RELEASE;
                  int api = android.os.Build.VERSION.SDK_INT;
                  String fingerprint = android.os.Build.DISPLAY;
                  String id = android.os.Build.ID;
                  String bootloader = android.os.Build.BOOTLOADER;
                  String hardware = android.os.Build.HARDWARE;
                  String radio = Build.getRadioVersion();
                  long buildTime = android.os.Build.TIME;
                  String[] supported64bitAbis = android.os.Build.SUPPORTED_64_BIT_ABIS;
                  String[] supported32bitAbis = android.os.Build.SUPPORTED_32_BIT_ABIS;
                  // determine display size
                  Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                  Point displaySize = new Point();
                  display.getSize(displaySize);
                  StringBuilder displaySizeInfo = new StringBuilder().append(displaySize.x).append("x").append(displaySize.y);
                  // determine unscaled display size
                  DisplayMetrics displayMetrics = new DisplayMetrics();
                  display.getRealMetrics(displayMetrics);
                  int width = displayMetrics.widthPixels;
                  int height = displayMetrics.heightPixels;
                  StringBuilder displayInfo = new StringBuilder().append(width).append("x").append(height);
                  // generate report
                  JSONObject buildInfo = new JSONObject();
                  buildInfo.putOpt("manufacturer", manufacturer);
                  buildInfo.putOpt("model", model);
                  buildInfo.putOpt("product", product);
                  buildInfo.putOpt("brand", brand);
                  buildInfo.putOpt("device", device);
                  buildInfo.putOpt("os", os);
                  buildInfo.putOpt("version", version);
                  buildInfo.putOpt("api", api);
                  buildInfo.putOpt("display", displayInfo.toString());
                  buildInfo.putOpt("displaySize", displaySizeInfo.toString());
                  buildInfo.putOpt("displayHardware", fingerprint);
                  buildInfo.putOpt("id", id);
                  buildInfo.putOpt("bootloader", bootloader);
                  buildInfo.putOpt("hardware", hardware);
                  buildInfo.putOpt("radioVersion", radio);
                  buildInfo.putOpt("supoorted64BitsAbis", new JSONArray(supported64bitAbis));
                  buildInfo.putOpt("supoorted32BitsAbis", new JSONArray(supported32bitAbis));
                  // Assigned only after every put has succeeded, so a partly filled object is
                  // never cached.
                  report = buildInfo;
	    	}
        } catch (Exception e) {
          // Any exception, including a JSONException from put or a failure reaching the display,
          // is logged and swallowed; report then stays null and the method returns null.
          logger.error("DeviceInfoTracker :  getTestReport() :  exception %s", e);
        }
        return report;
   }
}
