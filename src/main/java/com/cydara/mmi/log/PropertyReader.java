/*
 * Serves configuration values from one shared table that is loaded lazily from CuemeConfigurator
 * on first read, with typed helpers that fall back to a caller default.
 */
package com.cydara.mmi.log;

import com.cydara.cueme.config.CuemeConfigurator;

import java.util.Hashtable;

public class PropertyReader {
	
	private static Hashtable<String, String> sProperties_ = new Hashtable<String, String>();
	private static boolean sInitialized_ = false;

	private PropertyReader() {
	}

	
	/**
	 * On failure sInitialized_ stays false, so every later read retries the load.
	 */
	private static synchronized void initialize(){
		if (!sInitialized_) {
			try {
				sProperties_ = CuemeConfigurator.getMMIBrowserProperties();
				sInitialized_ = true;
			}catch(Exception e){
				CuemeLogger.getLogger().error(e);
			}
		} 
	}
	
	


	/* Get the requested property. */
	public static String getProperty(String key) {
		initialize();
		return sProperties_.get(key);
	}

	/**
	 * Entries merged before the first read are lost, because initialize replaces the whole table.
	 */
	public static synchronized void updateProperties(Hashtable<String,String> newProp){
		if(newProp != null){
			sProperties_.putAll(newProp);
		}
	}

	/**
	 * Returns the shared table itself, so callers see later updates and resets.
	 */
	public static Hashtable<String, String> getProperty() {
		initialize();
		return sProperties_;
	}	
	/**
	 * Forces a fresh load on the next read.
	 */
	public static synchronized void resetProperties(){
		sProperties_.clear();
		sInitialized_ = false;
	}
	
	public static int getIntegerProperty(String key, int defaultVal) {
		String property = getProperty(key);
		try {
			// A missing key gives parseInt(null), which throws NumberFormatException like "abc"
			// does, so both return defaultVal.
			defaultVal = Integer.parseInt(property);
		}catch(NumberFormatException nfe) {
			//ignore
		}
		return defaultVal;
	}
	
	public static Boolean getBooleanProperty(String key, Boolean defaultVal) {
		String property = getProperty(key);
		try {
			// parseBoolean never throws and returns false for null, so a missing property keeps the default.
			if (property != null) {
				defaultVal = Boolean.parseBoolean(property);
			}
		}catch(Exception e) {
			//ignore
		}
		return defaultVal;
	}
	public static boolean startsWith(String p_data, String p_prefix){
		boolean startsWith = false;
		// Leading spaces are trimmed, so " abc" matches prefix "ab"; null data gives false.
		if(p_data != null && (p_data.trim()).startsWith(p_prefix)) {
			startsWith = true;
		}
		return startsWith;
	}

}
