package com.cydara.cueme.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.util.List;

/**
 * Sends badge broadcasts to the launcher. Support only means that this package's launcher activity
 * was found; its class name is looked up once and cached.
 */
public class BadgeUtils 
{
	private static String sLauncherClassName_ = null;
	private static boolean sInitialized_ = false ;
	private  static  Logger mLogger_ = null; 
	
	/**
	 * Initialize BadgeCounter Utils.
	 * @param pContext - Context
	 */
	public static void init(Context pContext)
	{
		
		
		if (null == pContext)
		{
		 return;
		}
		
		// The lookup runs once per process. If it returned null, sInitialized_ is already true, so
		// badges stay unsupported until the process restarts.
		if (false ==   sInitialized_)
		{
		  sLauncherClassName_ = initializeLauncherClassName(pContext);
	      sInitialized_ = true;
		}
	}
	
	/**
	 * Initializes the ClassName of the Launcher Activity of the Application.
	 */
	private static String  initializeLauncherClassName(Context pContext)
	{
		log("BadgeUtils : initializeLauncherClassName() : begin");
		String className = null;
		
		try {
			if (pContext == null )
			{
				log("BadgeUtils : initializeLauncherClassName() : context is null.");
				return null;
			}

			PackageManager pm = pContext.getPackageManager();

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// Lists every launcher activity on the device, and the loop takes the first one that
			// belongs to this package.
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);


			for (ResolveInfo resolveInfo : resolveInfos) {
				String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
				if (pkgName.equalsIgnoreCase(pContext.getPackageName())) {

					className = resolveInfo.activityInfo.name;

					log("BadgeUtils : initializeLauncherClassName : className : " + className);

					return className;
				}
			}
		}
		catch (Exception e)
		{
			logError("BadgeUtils : initializeLauncherClassName() : exception " + e);
		}
		catch (Error e)
		{
			// Errors end here as well as exceptions. Either way the class name stays null and
			// badges are reported unsupported.
			logError("BadgeUtils : initializeLauncherClassName() : exception " + e);
		}
		
	    log("BadgeUtils : initializeLauncherClassName() : end");
		
		
		return className;
	}
	
	
	/**
	 * Checks if the BadgeCounter support is available for the launcher of the device or not.
	 * 
	 * @param pContext 
	 *          Context
	 *          
	 * @return boolean value indicating whether Badge  support is available for the launcher of the device or not.
	 */
	public static boolean isSupported(Context pContext)
	{
	   boolean  isBadgeSupported = false;
		
	   if (null == pContext)
	   {
			return isBadgeSupported;
	   }
	   
	   //Will obtain the launcher classname for the application.
	   init(pContext);
	   
	   // Support is decided without knowing whether the launcher handles the broadcast.
	   if (sLauncherClassName_ != null )
	   {
		   isBadgeSupported = true;
	   }
	   
	   return isBadgeSupported;
	
	}
	
	/**
	 * Set the badge number that will be displayed on the application icon.
	 * 
	 * @param pBadgeCount 
	 *          badgeCount represents an integer that will be displayed on the badge of the application's icon. 
	 *
	 * Note:Setting a badge count does not push a notification to the user.
	 */
	public static void setBadge(Context pContext, int pBadgeCount)
	{   
		log("BadgeUtils : setBadge : begin");
		
		if (isSupported(pContext) )
		{
			setBadgeSamsung(pContext,pBadgeCount);
		}
		else
		{
		  log("BadgeUtils : setBadge : badge is not supported.");
		}
		
		log("BadgeUtils : setBadge : end");
		
	}
	
	/**
	 * Clears the badge shown for the application.
	 * 
	 */
	public static void clearBadge(Context pContext)
	{

				log("BadgeUtils : clearBadge() : begin");
	    if (isSupported(pContext) )
		{
			 clearBadgeSamsung(pContext);
		}
		else
		{
		  logError("BadgeUtils : clearBadge() : badge is not supported.");	
		}
		
	} 
	
	/**
	 * Clears the badge for the  application in Samsung Galaxy devices.
	 * @param pContext
	 */
	private static void clearBadgeSamsung(Context pContext)
	{
		log("BadgeUtils : clearBadgeSamsung() : begin");
		// Clearing is the same broadcast with a count of 0.
		setBadgeSamsung(pContext, 0);
		log("BadgeUtils : clearBadgeSamsung() : end");
	}

	/**
	 * Sets the BadgeCount for the application in Samsung Galaxy devices.
	 * @param pContext
	 * @param pBadgeCount
	 */
	private static void setBadgeSamsung(Context pContext,int pBadgeCount)
	{
			log("BadgeUtils : setBadgeSamsung() : begin : count=" + pBadgeCount);
		    // The launcher identifies the icon by package and launcher class name. The count is
		    // sent as given, including negatives.
		    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		    intent.putExtra("badge_count", pBadgeCount);
		    intent.putExtra("badge_count_package_name", pContext.getPackageName());
		    intent.putExtra("badge_count_class_name", sLauncherClassName_);
		    pContext.sendBroadcast(intent);

			log("BadgeUtils : setBadgeSamsung() : end");
	}

	
	/************
	 * Logging Utils
	 **************/

	private static void log(String pLineFormat,Object...pLineArgs)
	{
		// Messages are dropped silently until a logger exists.
		getLogger();
		if (mLogger_ != null)
		{
			mLogger_.debug(pLineFormat, pLineArgs);
		}
	}
	
	private static void  logError(String pLineFormat,Object...pLineArgs)
	{
		getLogger();
		if (mLogger_ != null)
		{
			mLogger_.error(pLineFormat, pLineArgs);
		}
	}

	//===================================================================================
	/********************
	 * Obtain Logger for this class.
	 *********************/
		
	private static synchronized void getLogger() {
		
		// Logging stays off until Application has a context. The logger is created once and then
		// reused. Any creation failure is retried on the next call.
		if (mLogger_ == null )
		{
			if ( Application.getContext() != null)
			{
			  // Create the logger for this class. 
			   try {
				 
				   mLogger_ = CuemeLogger.getLogger("com.cydara");
				 
			   
			   }
			   catch (Exception e)
			   {
				 // ignore, logging stays disabled.
			   }
			}
		}
	}
	//==========================================================================================
}
