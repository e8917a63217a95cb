package com.cydara.mmi.util;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

/**
 * Lazily loaded, process-wide cache of browser properties with optional overrides.
 */
public class PropertyReader{
	
	private static Logger logger = CuemeLogger.getLogger("com.cydara");
	
	private static Hashtable properties = new Hashtable();
	private static boolean propertiesLoaded = false;

	private PropertyReader(){
		
	}
	
	/**
	 * If loading fails the flag stays false, so the next access retries; overrides added meanwhile
	 * are replaced on a successful load.
	 */
	private static synchronized void loadProperties(){
		if( ! propertiesLoaded ){
			try {
				properties = CuemeConfigurator.getMMIBrowserProperties();
				propertiesLoaded = true;
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}
	
	/**
	 * Any value other than "true" (case-insensitive), including a missing one, yields false rather
	 * than the default; the default only applies if an exception is thrown.
	 */
	public static boolean getBooleanProperty(String key, boolean defaultValue){
		boolean checkProperty = defaultValue;
		try{
			String value = getProperty(key); 
			checkProperty = Boolean.valueOf(value).booleanValue();
		}catch(Exception e){
		}
		return checkProperty;
	}
	/**
	 * Returns the property from the browser properties if it exists.
	 * @param key - Property key
	 * @param defaultVal - Default value of the property
	 * @return property if it exists or otherwise returns default value
	 */
	public static int getIntegerProperty(String key, int defaultVal){
		// A missing key gives null, which parseInt rejects, so the default is returned.
		String defaultValue = getProperty(key);
		int newValue = defaultVal;
		try{
			newValue = Integer.parseInt(defaultValue);
		}catch(NumberFormatException nfe){
		}
		return newValue;
	}
	
	/**
	 * Returns the property from the browser properties if it exists.
	 * @param key name of the property
	 * @return property if it exists, null otherwise.
	 */
	public static String getProperty(String key){
		loadProperties();
		return (String) properties.get(key);		
	}
	
	/**
	 * Returns the property from the browser properties if it exists.
	 * @param key name of the property
	 * @param defaultValue
	 * @return property if it exists or defaultValue otherwise
	 */
	public static String getProperty(String key, String defaultValue){
		String prop = null;
		try{
			prop = getProperty(key);
		}catch(Exception e){
			prop = defaultValue;
			
		}
		if(prop == null)
			prop = defaultValue;
		return prop;
	}
	
	/**
	 * Returns all the properties.
	 * @return the loaded properties
	 */
	public static Hashtable getProperty(){
		loadProperties();
		return properties;
	}

	/**
	 * Clears the properties so they are loaded again on next access.
	 */
	public static synchronized void resetProperties(){
		// A later load replaces the table with a fresh one from the configurator, discarding
		// updateProperties overrides.
		properties.clear();
		propertiesLoaded = false;
	}
	
	/**
	 * Updates the properties with new overriding properties.
	 * @param updatedProperties
	 */
	public static synchronized void updateProperties(Hashtable updatedProperties){
		if(updatedProperties!=null)
			properties.putAll(updatedProperties);
	}
}
