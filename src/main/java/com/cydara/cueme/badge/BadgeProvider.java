package com.cydara.cueme.badge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sets the launcher badge and keeps a copy of its count in SharedPreferences. Every write is
 * skipped when BadgeUtils reports no support.
 */
public class BadgeProvider {
	
	/**
	 * Set the badge number that will be displayed on the application icon.
	 * 
	 * @param pBadgeCount 
	 *          badgeCount represents an integer that will be displayed on the badge of the application's icon. 
	 *
	 * Note:Setting a badge count does not push a notification to the user.
	 */
	public static void setBadgeCount(Context pContext, int pBadgeCount)
	{
		if (BadgeUtils.isSupported(pContext))
		{
			BadgeUtils.setBadge(pContext, pBadgeCount);
			
			// The copy is stored after the broadcast is sent, so getBadgeCount returns the last
			// value sent, whether or not the launcher acted on it.
			storeBadgeCount(pContext, pBadgeCount);
		}
	}
	
	/**
	 * Returns true if the device supports setting, getting, clearing BadgeCount , false otherwise.
	 */
	public static boolean isBadgeCountSupported(Context pContext)
	{
	 return BadgeUtils.isSupported(pContext);
	}
	
	/**
	 * Retrieves the number that is displayed on the BadgeCount of the application.
	 * 
	 */
	public static int getBadgeCount(Context pContext)
	{
		// Reads the stored copy, not the launcher. It returns 0 before any write and on devices
		// where writes were skipped.
		return readBadgeCount(pContext);
	}
	
	/**
	 * Clears the number that is displayed on the badge of the application.
	 * 
	 */
	public static void clearBadgeCount(Context pContext)
	{
				if (BadgeUtils.isSupported(pContext))
		{
			BadgeUtils.clearBadge(pContext);
		
			storeBadgeCount(pContext, 0);
		
		}
	}
	
	
	/**
	 * Increment the badgecount for the application  by the specified value.
	 * 
	 */
	public static void incrementBadgeCountBy(Context pContext, int pValue)
	{
		if (BadgeUtils.isSupported(pContext))
		{
			int badgeCount = readBadgeCount(pContext);
			
			// Nothing caps the sum, so a large increment can wrap past Integer.MAX_VALUE to a
			// negative count.
			badgeCount += pValue;
			BadgeUtils.setBadge(pContext, badgeCount);
			
			storeBadgeCount(pContext, badgeCount);
		}
    }

	/**
	 * Decrement the badgecount for the application by the specified value.
	 * 
	 */
	public static void decrementBadgeCountBy(Context pContext, int pValue)
	{
		if (BadgeUtils.isSupported(pContext))
		{
			int badgeCount = readBadgeCount(pContext);
			
			// The count is not clamped at zero. For example, a stored 2 decremented by 5 is sent
			// and stored as -3.
			badgeCount -= pValue;
			
			BadgeUtils.setBadge(pContext, badgeCount);
			
			storeBadgeCount(pContext, badgeCount);
			
			
		}
	}

	
	/**
	 * Stores the badge Count
	 * 
	 * @param pBadgeCount 
	 *          badgeCount represents an integer that will be displayed on the badge of the application's icon.
	 *
	 */
	private static void storeBadgeCount(Context pContext,int pBadgeCount)
	{
		// Uses the same file and key as readBadgeCount. apply() writes asynchronously.
		SharedPreferences sharedPref = pContext.getSharedPreferences("cuemeBadgeStorage", Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putInt("cuemeBadgeCount", pBadgeCount);
		    editor.apply();
	    }
		
	}
	
	/**
	 * Reads the sticky Badge Count number that exists for the  application.
	 * 
	 */
	private static int readBadgeCount(Context pContext)
	{
		SharedPreferences sharedPref = pContext.getSharedPreferences("cuemeBadgeStorage", Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			return sharedPref.getInt("cuemeBadgeCount", 0);
		}
		
		return 0;
	}
	
}
