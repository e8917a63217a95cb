/*
 * Reads /proc/cpuinfo once into a JSONObject of string pairs and caches it, so later getCpuInfo
 * calls return the same object without reading the file again.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import android.content.Context;

import com.cydara.mmi.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

/**
 * This class provides the CPU information read from /proc/cpuinfo as a JSONObject.
 *
 */
public final class CpuDetails {

	private Context context = null;

	private Logger logger = null;

	private JSONObject cpuInfoCache = null;

	public CpuDetails(Context inContext, Logger inLogger) {
		this.logger = inLogger;
	}
	
	
	private static JSONObject readCpuInfo() throws IOException {
		JSONObject info = new JSONObject();
		
		String k;
		String v;
		BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
		String line;
		String filed[];
		while ((line = br.readLine()) != null) {
			// Each "key : value" line becomes one pair: "model name\t: ARMv7  rev 4" gives key
			// model_name, renamed cpu_model, with value "ARMv7 rev 4". Lines with nothing after
			// the colon are skipped, text after a second colon is dropped, and a repeated key such
			// as processor keeps its last value.
			filed = line.split(":");
			if(filed.length > 1) {
				k = filed[0].trim().replace(" ", "_");
				if(k.equals("model_name")) {
					k = "cpu_model";
				}

				v = filed[1].trim();
				if(k.equals("cpu_model")){
					//replace multiple spaces with a single space
					v = v.replaceAll("\\s+" , " ");
				}
				try {
					info.putOpt(k, v);
				}
				catch (Exception ex) {
				}	
			}
		}
		br.close();
		return info;
	}

	
	public final JSONObject getCpuInfo() {
		// On failure the cache stays null, so this returns null and the next call tries the file
		// again.
		if(this.cpuInfoCache == null) {
			
			try {
				cpuInfoCache = CpuDetails.readCpuInfo();
				return cpuInfoCache;
			}
			catch(Exception ex) {
				this.logger.error("CpuTracker :  getCpuInfo() :  exception %s", ex);
			}
		}
		return cpuInfoCache;
	}
}
