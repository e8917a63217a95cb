/*
 * Runs at application start: when the container.security.enableSSLPinning property is true, it
 * initializes TrustKit certificate pinning from the app's network security configuration. Any
 * Exception or Error from that step is logged and swallowed, so startup carries on without
 * pinning. The log helpers write to the Android log only when the configured log level is "1" or
 * "2". That check runs once, and its result is cached in a static flag shared by both helpers.
 */
package com.cydara.cueme.workbench.cuemelauncher;

import android.app.Application;
import android.util.Log;

import com.datatheorem.android.trustkit.TrustKit;
import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.mmi.util.PropertyReader;

import java.util.Hashtable;

public class CuemeApplication extends Application
{
	private static final String LOG_TAG = "Cue-me";
	
	/**
	 * Tri-state cache: -1 means not yet checked, 1 enabled, 0 disabled; once set it is never
	 * recomputed, so later changes to the log properties are not seen.
	 */
	private static int sConsoleLoggingSupported = -1;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		try
		{
            if (PropertyReader.getBooleanProperty("container.security.enableSSLPinning", false))
            {
            	log("network security configuration enabled.");
                TrustKit.initializeWithNetworkSecurityConfiguration(this);
            }
		}
		catch (Exception ex)
		{
			logError("CuemeApplication : onCreate() :  initializing ssl pinning exception %s", ex);
		}
		catch (Error er)
		{
			logError("CuemeApplication : onCreate() :  initializing ssl pinning error %s", er);
		}
	}
	
	private static void log(String string, Object... params)
    {
		// Formatting or logging failures are swallowed so a bad format string never breaks the
		// caller.
		try 
		{
			if (consoleDebugEnabled())
				Log.d(LOG_TAG, String.format(string, params));
		} 
		catch(Exception e) { }
    }
	
	private static void logError(String string, Object... params)
    {
		try 
		{
			if (consoleDebugEnabled())
				Log.e(LOG_TAG, String.format(string, params));
		} 
		catch(Exception e) { }
    }
	
	private static boolean consoleDebugEnabled()
    {
		if(sConsoleLoggingSupported == 1)
			return true;
		if(sConsoleLoggingSupported == 0)
			return false;
		
		boolean enabled = false;
		try
		{
			Hashtable<String,String> logProps_ = CuemeConfigurator.getLogProperties();
			
			if(logProps_ != null && logProps_.size() > 0)
			{
				String logLevel = logProps_.get("log.level");
				// Values are trimmed first, so " 2 " enables console logging while "3" or "" does
				// not.
				if (logLevel != null && (logLevel.trim().equals("1") || logLevel.trim().equals("2")))
					enabled = true;
			}
		}
		catch(Throwable t) { }
		
		// A failure reading the properties leaves enabled false, which is cached as 0 just like an
		// explicit level.
		sConsoleLoggingSupported = (enabled) ? 1 : 0;
		return enabled;
    }
}
