/*
 * Loads the log properties from CuemeConfigurator once and returns them as strings, ints or
 * booleans, using a caller default when a key is absent or, for ints, non-numeric.
 */
package com.cydara.mmi.log;

import com.cydara.cueme.config.CuemeConfigurator;

import java.util.Hashtable;

class LogPropertyReader
{
    private static Hashtable<String, String> sProperties_ = new Hashtable<String, String> ();
    private static boolean sInitialized_ = false;
    
    private LogPropertyReader(){}
    
	private static synchronized void initialize()
	{ 
		if (!sInitialized_)
		{
			try 
			{
				sProperties_ = CuemeConfigurator.getLogProperties();
				// Set only after a successful load, so a failed load keeps the empty table and the
				// next lookup tries again.
				sInitialized_ = true;
		    }
			catch (Exception e)
			{
			    System.out.println("LogPropertyReader EXCEPTION");
			}
		}
	}
	
	public static String getProperty(String name)
	{ 
		initialize();
		return sProperties_.get(name);
	}
	
	public static String getProperty(String name, String defaultValue)
	{
		String retValue = getProperty(name);
		return retValue != null ? retValue : defaultValue;
	}
	
	public static int getIntegerProperty(String name, int defaultVal)
	{ 
		try
		{
			// parseInt throws NumberFormatException on a missing (null) or non-numeric value, so
			// both cases return defaultVal.
			defaultVal = Integer.parseInt(getProperty(name));
		}
		catch (NumberFormatException e) {}
		return defaultVal;
	}
	
	public static boolean getBooleanProperty(String name,boolean defaultVal)
	{ 
		try
		{
			String value = getProperty(name);
			if (value != null)
				defaultVal = Boolean.valueOf(value);
		}
		catch (Exception e) {}
		return defaultVal;
	}
}
