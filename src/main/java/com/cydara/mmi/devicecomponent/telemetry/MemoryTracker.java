/*
 * Reports the device's RAM state and storage capacity. getReport asks the ActivityManager,
 * obtained from the Context, for a MemoryInfo snapshot and caches it as JSON on first success. The
 * static data-storage helpers and the instance external-storage helpers query StatFs directly on
 * each call and return byte counts, with -1 marking unmounted external storage.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.cydara.mmi.log.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemoryTracker {
	private Logger logger = null;

	private Context context = null;
	/**
	 * Cached memory report; once set, later getReport calls return this first snapshot rather than
	 * current memory values.
	 */
	private JSONObject report = null;
	
	/** Constructor */
	public MemoryTracker(Context context, Logger logger)
	{
		this.logger = logger;
		this.context = context;
	}
	/** Returns whether external storage is mounted */
	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount or any other state makes the external
		// helpers return -1.
		return (state.equals(Environment.MEDIA_MOUNTED));
	}
	/** Returns the number of free bytes in data storage */
	public static long getFreeDataBytes()
	{
		File root = Environment.getDataDirectory();
		StatFs statFs = new StatFs(root.getPath());
		// Bytes are the block size times the blocks free for apps, which excludes blocks reserved
		// for the system; e.g. 4096 × 250000 = 1,024,000,000, kept in a long so large volumes do
		// not overflow.
		long data = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
		return data;
	}
	/** Returns the total bytes in data storage */
	public static long getTotalDataBytes()
	{
		File root = Environment.getDataDirectory();
		StatFs statFs = new StatFs(root.getPath());
		long data = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
		return data;
	}
	/** Query available memory information */
	private JSONObject buildMemoryInfo() throws JSONException {
			// retrieve memory information
			ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
			ActivityManager m = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			m.getMemoryInfo(memory);
			JSONObject memoryInfo = new JSONObject();
		    memoryInfo.putOpt("available", memory.availMem);
		    memoryInfo.putOpt("total", memory.totalMem);
		    memoryInfo.putOpt("lowMemory", memory.lowMemory);
		    return memoryInfo;
	}
	/** Returns a device statistics report */
    public final JSONObject getReport() {
        try {
	    	// Built once; if getMemoryInfo or a put throws, report stays null, the error is logged
	    	// and the next call tries again.
	    	if(report == null) {
	    		// retrieve memory information
				ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
				ActivityManager m = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				m.getMemoryInfo(memory);
			    JSONObject memoryInfo = new JSONObject();
			    // availMem and totalMem are byte counts; lowMemory is the system's own flag, true
			    // once available memory has fallen to its low-memory threshold.
			    memoryInfo.putOpt("available", memory.availMem);
			    memoryInfo.putOpt("total", memory.totalMem);
			    memoryInfo.putOpt("lowMemory", memory.lowMemory);
			    report = memoryInfo;
	    	}
        } catch (Exception e) {
          logger.error("MemoryTracker :  getMemoryInfo() :  exception %s", e);
        }
        return report;
   }
	/** Returns the free bytes in external storage, or -1 if not mounted */
	public final long getFreeExternalBytes()
	{
		long external;
		if(isExternalStorageMounted()) {
			File root = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(root.getPath());
			external = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
		} else {
			external = -1;
		}
		return external;
	}
	/** Returns the total bytes in external storage, or -1 if not mounted */
	public final long getTotalExternalBytes()
	{
		long external;
		if(isExternalStorageMounted()) {
			File root = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(root.getPath());
			external = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
		} else {
			external = -1;
		}
		return external;
	}
}
