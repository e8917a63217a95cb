/*
 * Starts push-notification registration for the app and keeps the resulting token.
 * registerForNotifications reads the sender id from properties and passes it to
 * registerDynamicReceivers. That method either broadcasts an FCM registration request inside the
 * app, or asks the GSF package's registration service to register with a pending intent back to
 * RegistrationReceiver. These calls return no token; it arrives later through setNotifToken and is
 * read with getNotifToken. isUsingNotifications decides from the declared receivers and the
 * notification.enableFCM property, and all state is static and shared across the process.
 */
package com.cydara.cueme.workbench.notification2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cydara.cueme.workbench.notification.RegistrationReceiver;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PropertyReader;

public final class NotificationUtils
{
	private static String REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
	private final static String GSF_PACKAGE = "com.google.android.gsf";
	
	// Intent key to get the application set into the registration intent
	private static String EXTRA_APP = "app";
	
	// Intent key to get the sender set into the registration intent
	private static String EXTRA_SENDER = "sender";
	
    private static final String FCM_REGISTRATION_ACTION = "cueme.android.fcm.intent.REGISTRATION";
    	
	/**
	 * Null until setNotifToken is called, after which it holds the last token set.
	 */
	private static String notifToken;
	
	private static Logger logger = CuemeLogger.getLogger("com.cydara");
	
	/**
	 * Once set to true it is never reset, so later calls keep reporting true even if the property
	 * changes.
	 */
	private static boolean usingNotifications = false;

	/**
	 * Throws RuntimeException when notification.sender.id is missing or blank, before any intent
	 * is sent. The single sender id is wrapped in an array, so the comma join yields it unchanged.
	 */
	public static void registerForNotifications(Activity activity)
	{
		logger.debug("NotificationUtils : registerForNotifications() : begin");
		
		String notificationSenderId = PropertyReader.getProperty("notification.sender.id");
		
		if(notificationSenderId == null || notificationSenderId.trim().length() <= 0)
		{
			throw new RuntimeException("notification.sender.id property not set. Disable notifications or set the property");
		}
		
		String senders[] = new String[1];
		senders[0] = notificationSenderId;
		
		registerDynamicReceivers(activity, senders);
		
        logger.debug("NotificationUtils : registerForNotifications() : end");
	}

	/**
	 * True when the manifest declares RegistrationReceiver or notification.enableFCM is true. A
	 * failed package lookup is logged and falls through to the property check.
	 */
	public static boolean isUsingNotifications()
	{
		// check if registered for GCM notifications
		
		try
		{
			Context context = Application.getContext();
			
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
		    if(packageInfo != null)
		    {
		    	if(packageInfo.receivers != null)
		    	{
			        for(ActivityInfo activityInfo : packageInfo.receivers)
			        {
			        	logger.debug("NotificationUtils: isUsingNotifications :: Receiver : %s", activityInfo.name);
			        	if(activityInfo.name != null)
			        	{
				        	// Compares against the fully qualified class name, which is how the
				        	// package manager reports declared receivers.
				        	if(activityInfo.name.equals(RegistrationReceiver.class.getName()))
				        	{
				        		usingNotifications = true;
				        		break;
				        	}
			        	}
			        }
			    }
		    }
		}
		catch(PackageManager.NameNotFoundException e) 
		{
			logger.error("NotificationUtils: Exception in usingNotification : ", e);
		}
		
        if(!usingNotifications)
        {
        	boolean enableFCM = PropertyReader.getBooleanProperty("notification.enableFCM", false);
        	logger.debug("NotificationUtils : isUsingNotifications() : FCM notification enabled=%s", enableFCM);

        	if(enableFCM)
        		usingNotifications = true;
        }
        
        logger.debug("NotificationUtils : isUsingNotifications() : isEnabled=%s", usingNotifications);
		return usingNotifications;

	}
	
	/**
	 * Joins the sender ids with commas, so ["111","222"] gives "111,222", and sends the result in
	 * the sender extra. Throws IllegalArgumentException for a null or empty array.
	 */
	private static void registerDynamicReceivers(Context context, String... senderIds)
	{
		logger.debug("NotificationUtils: register :: Register dynamic receivers Started..");
		logger.debug("Register dynamic receivers Done");
		
		
        boolean enableFCM = PropertyReader.getBooleanProperty("notification.enableFCM", false);

        if (senderIds == null || senderIds.length == 0)
        {
            throw new IllegalArgumentException("No senderIds");
        }

        StringBuilder builder = new StringBuilder(senderIds[0]);

        for (int i = 1; i < senderIds.length; i++)
        {
        	builder.append(',').append(senderIds[i]);
        }

        String senderId = builder.toString();

        // With notification.enableFCM the request is an in-app broadcast. It reaches only
        // receivers that match the package name as category and hold the
        // <package>.permission.FCM_REGISTRATION permission.
        if(enableFCM)
        {
            logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...");

            String packageName = context.getApplicationContext().getPackageName();
            String permisionStr = packageName + ".permission.FCM_REGISTRATION";

            Intent intent = new Intent(FCM_REGISTRATION_ACTION);
            intent.addCategory(packageName);
            intent.putExtra("sender", senderId);

            context.sendBroadcast(intent, permisionStr);

            logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...done");
        }
        else
        {
        	// Trigger registration process
        	logger.debug("Registering app %s  of senders %s", context.getPackageName(), senderId);
        	
        	Intent registrationIntent = new Intent(REGISTER_ACTION);
        	registrationIntent.setPackage(GSF_PACKAGE);

        	// The pending intent tells the registration service where to send its answer: a
        	// broadcast to RegistrationReceiver. FLAG_IMMUTABLE stops the service from altering
        	// that intent.
        	registrationIntent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(context, RegistrationReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        	
        	registrationIntent.putExtra(EXTRA_SENDER, senderId);
        	context.startService(registrationIntent);
        }    
	}

	/**
	 * Uses the same sender join and the same choice between broadcast and service, decided by
	 * notification.enableFCM, as registerDynamicReceivers.
	 */
	private static void requestRegistration(Context context, String... senderIds)
	{
		boolean enableFCM = PropertyReader.getBooleanProperty("notification.enableFCM", false);

        if (senderIds == null || senderIds.length == 0)
        {
            throw new IllegalArgumentException("No senderIds");
        }

        StringBuilder builder = new StringBuilder(senderIds[0]);

        for (int i = 1; i < senderIds.length; i++)
        {
        	builder.append(',').append(senderIds[i]);
        }

        String senderId = builder.toString();

        if(enableFCM)
        {
            logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...");

            String packageName = context.getApplicationContext().getPackageName();
            String permisionStr = packageName + ".permission.FCM_REGISTRATION";

            Intent intent = new Intent(FCM_REGISTRATION_ACTION);
            intent.addCategory(packageName);
            intent.putExtra("sender", senderId);

            context.sendBroadcast(intent, permisionStr);

            logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...done");
        }
        else
        {
        	// Trigger registration process
        	logger.debug("Registering app %s  of senders %s", context.getPackageName(), senderId);
        	
        	Intent registrationIntent = new Intent(REGISTER_ACTION);
        	registrationIntent.setPackage(GSF_PACKAGE);

        	registrationIntent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(context, RegistrationReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        	
        	registrationIntent.putExtra(EXTRA_SENDER, senderId);
        	context.startService(registrationIntent);
        }    
        

    }
    
    /**
     * Returns the ids joined by commas, so ["a"] gives "a" and ["a","b"] gives "a,b". Null or
     * empty input throws IllegalArgumentException.
     */
    private static String joinSenderIds(String... senderIds)
    {
    	if (senderIds == null || senderIds.length == 0)
        {
            throw new IllegalArgumentException("No senderIds");
        }

        StringBuilder builder = new StringBuilder(senderIds[0]);

        for (int i = 1; i < senderIds.length; i++)
        {
            builder.append(',').append(senderIds[i]);
        }

        return builder.toString();
    }
    
    /**
     * Stores the token process-wide for getNotifToken. The value is not checked, so passing null
     * clears it.
     */
    public static void setNotifToken (String token)
	{
		NotificationUtils.notifToken = token;
	}
	
	public static String getNotifToken()
	{
		logger.debug(" Returning getNotifToken : %s", notifToken);
		return notifToken;
	}
}
