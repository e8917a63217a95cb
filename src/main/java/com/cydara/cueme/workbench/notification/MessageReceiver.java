/*
 * Turns incoming push-message broadcasts into either a callback to a registered service listener
 * or a system notification. onReceive reads the intent extras, parses the JSON custom data into a
 * type, title, body, id and deep-link settings, and classifies the message as silent, secure or
 * broadcast. Silent messages only go to the listener. Secure and broadcast messages go through
 * consumeBroadcastMessage, which may forward to the listener, hand off to a dynamically loaded
 * plugin, or build the notification itself from manifest meta-data and configuration properties.
 * The listener, plugin instance, id counter and console-logging decision are static and shared by
 * every receiver instance.
 */
package com.cydara.cueme.workbench.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.cueme.deeplink.DeepLinkActivity;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.NotificationActivity;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.PropertyReader;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

	/**
	 * Channel used on API 26+ when the message names no category or names one that is not
	 * registered; created on demand in consumeBroadcastMessage.
	 */
	private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "EVA_Notifications_Channel";
	private static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Default";
	private static final String DEFAULT_NOTIFICATION_CHANNEL_DESCRIPTION = "Notifications";
	
	/**
	 * Configuration key whose value is the fully qualified class name of an
	 * ICustomNotificationBuilder loaded by initializeNotificationPlugin.
	 */
	private static final String CUEME_NOTIFICATION_CLASS = "cueme.notification.customview";
	
	/**
	 * Fallback masking text for secure notifications when the notification.secureMessageTitle
	 * property is blank or unreadable.
	 */
	private static final String SECURE_NOTIFICATION_DISPLAY_TITLE = "Secure content";
	
	/**
	 * Key looked up first in the custom data and then in its nested "data" JSON; a non-empty value
	 * routes the tap to DeepLinkActivity.
	 */
	private static final String PARAM_EVA_IN_APP_DEEPLINK = "evaInAppDeeplink";
	/**
	 * When true, a message already delivered to the foreground listener is still placed on the
	 * notification bar.
	 */
	private static final String PARAM_EVA_ADD_TO_NOTIFICATION_CENTER_ON_FOREGROUND = "evaAddToNotificationCenterIfForeground";
	
	/**
	 * Static counter shared by all instances; each message pre-increments it, so the first
	 * generated id is 2, unless the custom data supplies its own "id".
	 */
	private static int notifId_ = 1;
	
	/**
	 * Cached plugin instance; stays null when none is configured or loading failed, in which case
	 * loading is retried on the next broadcast message.
	 */
	private static ICustomNotificationBuilder mNotificationPluginExtension_ = null;
	
	/**
	 * Lazily filled by getLogger once the workbench context exists; until then logging falls back
	 * to logcat.
	 */
	private Logger mLogger_ = null; 
	
	private enum CuemeNotificationType {
		SILENT, SECURE, BRODCAST
	}

	/**
	 * Listener that receives the custom-data JSON while the workbench is running; stays null until
	 * setService is called.
	 */
	private static INotificationServiceListener sService_ = null;
	/**
	 * Tri-state cache for consoleDebugEnabled: -1 not yet checked, 0 disabled, 1 enabled.
	 */
	private static int consoleLoggingSupported_ = -1;
	/**
	 * Default passed to useAppLabelAsTitle when the notification.useAppLabelAsTitle property is
	 * absent or not "true"/"false".
	 */
	private static boolean useAppLabelAsTitle_ =  true;

	public static void setService(INotificationServiceListener svc) {
		sService_ = svc;
	}
	
	
	/**
	 * A non-null application context is taken as the sign that the workbench is running; both
	 * forwarding paths and getLogger depend on it.
	 */
	private boolean isWorkbenchRunning() {
		return (Application.getContext() != null);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the two push actions checked below are processed; any other action is ignored
		// without setting a result.
		String action = intent.getAction();
		
		log("MessageReceiver : onReceive() : Begin : intent.acion=" + action);
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action) || 
				"cueme.android.fcm.intent.MESSAGE".equals(action)	) {
			final String message = intent.getStringExtra("payload");
			final String customData = intent.getStringExtra("cd");
			final String sound = intent.getStringExtra("sound");
			final String badge = intent.getStringExtra("badge");
			
			log("MessageReceiver : onReceive() : payload \t:  %s" , message);
			log("MessageReceiver : onReceive() : customData\t:  %s" , customData);
			
			// Dumps every extra for diagnostics; values are logged as their toString form.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Set<String> keys = extras.keySet();
				Iterator<String> itr = keys.iterator();
		        while (itr.hasNext()) {
		            String key = itr.next();
		            Object value = extras.get(key);
		            log("MessageReceiver : onReceive() : extra [" + key + "] = " + value);
		        }
			}
			
			try {
				// Pre-increment so the counter always moves, even when the custom data overrides
				// the id; the id is later the notify id and the PendingIntent request code.
				int id = ++notifId_;
				// Defaults used when custom data is absent or not JSON: the raw payload becomes
				// the title and the message is treated as a broadcast.
				String type = "b"; // b=brodcast, s=secure
				String title = message;
				String body = "";
				String data = "";
				String evaInAppDeeplink = null;
				boolean evaAddToNotificationCenterOnForeground=false;
				
				JSONObject serviceJsonData_ = null;
				// Only text starting with "{" after trimming is parsed; otherwise title stays as
				// the raw payload and body, data and deep link keep their defaults.
				if (customData != null && customData.trim().startsWith("{")) {
					
					try {
						serviceJsonData_ = new JSONObject(customData);
						// optString without a default returns an empty string for missing keys, so
						// a JSON object without "header" yields an empty title and the message is
						// later classified as silent.
						type = serviceJsonData_.optString("type", type);
						title = serviceJsonData_.optString("header");
						body = serviceJsonData_.optString("body");
						data = serviceJsonData_.optString("data");
						// A custom "id" lets the sender replace an earlier notification with the
						// same id.
						id = serviceJsonData_.optInt("id",id);
						// Check for in-app url in the notification's custom data
						evaInAppDeeplink = serviceJsonData_.optString(PARAM_EVA_IN_APP_DEEPLINK, evaInAppDeeplink);
						evaAddToNotificationCenterOnForeground = serviceJsonData_.optBoolean(PARAM_EVA_ADD_TO_NOTIFICATION_CENTER_ON_FOREGROUND, evaAddToNotificationCenterOnForeground);
					}
					catch(Exception e) {
						logError("MessageReceiver : onReceive() : Failed to parse notification customData=%s, exception=%s", customData, e);
					}
					// Check for in-app url in the notification's user data
					if (evaInAppDeeplink == null && data != null && data.trim().length() > 0 && data.trim().startsWith("{")) {
						try {
							JSONObject userData = new JSONObject(data);
							evaInAppDeeplink = userData.optString(PARAM_EVA_IN_APP_DEEPLINK, evaInAppDeeplink);
							evaAddToNotificationCenterOnForeground = userData.optBoolean(PARAM_EVA_ADD_TO_NOTIFICATION_CENTER_ON_FOREGROUND, evaAddToNotificationCenterOnForeground);
						}
						catch(Exception e) {
							logError("MessageReceiver : onReceive() : Failed to parse user data to retrieve evaInAppDeeplink exception=%s", e);
						}
					}
				}
				else {
					log("MessageReceiver : onReceive() : Invalid customData format : expected JSON format: customData=%s", customData);
				}
				
				// putOpt skips null values, so absent sound, badge or unparseable custom data
				// simply leave those keys out of the JSON handed to the plugin.
				JSONObject payloadJson = new JSONObject();
				payloadJson.putOpt("type", type);
				payloadJson.putOpt("title", title);
				payloadJson.putOpt("body", body);
				payloadJson.putOpt("sound", sound);
				payloadJson.putOpt("badge", badge);
				payloadJson.putOpt("notifId", id);
				if (customData != null) {
					payloadJson.putOpt("customData", serviceJsonData_);
				}
				
		        log("MessageReceiver : onReceive() : isCuemeContainerRunning = %s , notificationType = %s " , isWorkbenchRunning(), type);
			
				// Example: custom data {"type":"s","header":"Alert"} gives SECURE; {"header":"Hi"}
				// gives BRODCAST; {"body":"x"} has an empty header and gives SILENT.
				switch(getCuemeNotificationType(title, type) ) {
					case SILENT: {
						boolean isWipeNotif_ = false;
						try {
							// data is an empty string when missing, which makes this constructor
							// throw; the empty catch then leaves the wipe flag false.
							JSONObject reqData = new JSONObject(data);
							String  str = reqData.optString("wipedevice", null);
							// Only the string "true" (any case, trimmed) sets the flag; a JSON
							// boolean is also read as "true" by optString.
							if (str != null && str.trim().equalsIgnoreCase("true")) {
								isWipeNotif_ = true;
							}
							else {
								isWipeNotif_ = false;
							}
						}
						catch(Exception e) {}
						log("MessageReceiver : onReceive() : received silent notification : isWipeNotif_=%b" , isWipeNotif_);
						consumeSilentNotification(context, serviceJsonData_, isWipeNotif_);
					}
					break;
					case SECURE: {
						log("MessageReceiver : onReceive() : received secure notification : %s" , title);
						boolean isSecure = true;
						consumeBroadcastMessage(context, id, title, body, payloadJson, serviceJsonData_, isSecure, evaInAppDeeplink, evaAddToNotificationCenterOnForeground);
	
					}
					
					break;
					case BRODCAST: {
						log("MessageReceiver : onReceive() : received brodcast notification : title=%s : message=%s" , title, message);
						boolean isSecure = false;
						consumeBroadcastMessage(context, id, title, body, payloadJson, serviceJsonData_, isSecure, evaInAppDeeplink, evaAddToNotificationCenterOnForeground);
					}
					break;
					default: {
						log("MessageReceiver : onReceive() : received invalid notification : type=%s title=%s : message=%s" , type, title, message);
					}
					break;
					
				}

			} catch (JSONException e) {
				logError("MessageReceiver : onReceive() : JSONException : %s" , e);
			} catch (Exception e) {
				logError("MessageReceiver : onReceive() : Exception : %s" , e);
			}
			log("MessageReceiver : onReceive() : End");

			// Exceptions above are all caught, so an ordered broadcast always reports RESULT_OK to
			// its sender once a push action was handled.
			if(isOrderedBroadcast()) {
				setResultCode(Activity.RESULT_OK);
			}
		}
	}
	
	
	/**
	 * Forwards the parsed custom data to the listener only while the workbench is running and a
	 * listener is set; otherwise the message is dropped with just log output, and no notification
	 * is ever shown for it.
	 */
	private void consumeSilentNotification(Context context, JSONObject serviceData, boolean wipeDevice) {
		log("MessageReceiver : silentNotification() :: Begin : %s" , serviceData);
		if (isWorkbenchRunning() && sService_ != null) {
			try {
				log("MessageReceiver : consumeBrodcastMessage() : Container is running : Forwarding notification onto cueme sevice...");
				sService_.onMessageReceived(serviceData);
				log("MessageReceiver : consumeBrodcastMessage() : Container is running : Forwarding notification onto cueme sevice...done");
			}catch(Exception e) {
				log("MessageReceiver : consumeBrodcastMessage() : Container is running : Forwarding notification onto cueme sevice...exception %s" , e);
			}
		}
		log("MessageReceiver : silentNotification() :: End");
	}

	
	/**
	 * broadcast message received from FCM.  If container is running, fire message received event
	 * for business layer to do necessary processing.  If container is running and in background, create
	 * notification instance and place into the system notification bar.   
	 */
	private void consumeBroadcastMessage(Context context, int notifId, String notifTitleText, String notifBodyText, JSONObject payloadJson, JSONObject customData, boolean isSecure, String evaInAppDeeplink, boolean addToNotificationCenterOnForeground) {
		log("MessageReceiver : consumeBrodcastMessage() : Begin");
		// if container is active and is in foreground state, notifier the cue-me service.
		boolean isRunning = isWorkbenchRunning();
		// Starts true so the notification bar is used whenever the message is not successfully
		// delivered to a foreground listener.
		boolean placeOnNotificationBar_ = true;
		if ( isRunning && sService_ != null ) {
			if (!Application.isCuemePaused()) {
				try {
					log("MessageReceiver : consumeBrodcastMessage() : Container is running and in foreground : Forwarding notification onto cueme sevice...");
					sService_.onMessageReceived(customData);
					// Set only after onMessageReceived returns normally; if the listener throws,
					// the flag stays true and a notification is still shown.
					placeOnNotificationBar_ = addToNotificationCenterOnForeground; // may be false to skip the notification bar
					log("MessageReceiver : consumeBrodcastMessage() : Container is running and in foreground : Forwarding notification onto cueme sevice...done");
				}catch(Exception e) {
					logError("MessageReceiver : consumeBrodcastMessage() : Container is running and in foreground  Forwarding notification onto cueme sevice...exception %s" , e);
				}
			}
			else {
				log("MessageReceiver : consumeBrodcastMessage() : Container is running and in background : Need to show notification.");
			}
		}
		// create plugin...
		initializeNotificationPlugin(context);

		// The first condition is redundant with the flag when not running, since the flag stays
		// true in that case; only the foreground delivery path can clear it.
		if (!isRunning || placeOnNotificationBar_) {
			log("MessageReceiver : consumeBrodcastMessage() : Container is not running or in background : need to show notification.");
			// A configured plugin takes over display entirely; none of the default building below
			// runs for it.
			if (mNotificationPluginExtension_ != null) {
				log("MessageReceiver : consumeBrodcastMessage() : custom handling : Forwarding to custom notification handler..");
				String cuemeState = getCuemeState(isRunning);
				mNotificationPluginExtension_.onNotificationReceived(context, payloadJson, cuemeState);
				log("MessageReceiver : consumeBrodcastMessage() : custom handling : Forwarding to custom notification handler..done");
			}
			else {
				Bundle metaDataBundle = null;
				PackageManager packageManager = context.getPackageManager();
				try {
					  // GET_META_DATA is needed for appInfo.metaData to be filled; a failure
					  // leaves the bundle null and all meta-data overrides are skipped.
					  ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					  metaDataBundle = appInfo.metaData;
				  }catch(Exception e) { logError("MessageReceiver : consumeBrodcastMessage() :  reading metadata bundle error " + e); }


				try {
					log("MessageReceiver : consumeBrodcastMessage() : Container is not running or in background : default handling : notification is created and placed by container.");
					String title = notifTitleText;
					String body = notifBodyText;
					
					// Reads configuration on every message, so property changes take effect
					// without restarting.
					boolean useAppLabelTitle = useAppLabelAsTitle(useAppLabelAsTitle_);

					if (useAppLabelTitle) {
						String appLabel = getApplicationLabel(context);
						if (metaDataBundle != null) {
							String evaNotificationTitle = metaDataBundle.getString("eva_notification_title");
							if(evaNotificationTitle != null && evaNotificationTitle.trim().length() > 0) {
								log("MessageReceiver : consumeBrodcastMessage() :  setting configured notificationTitle=" + evaNotificationTitle);
								appLabel = evaNotificationTitle;
							}
						}
						
						// Example: header "Order shipped" with body "Track it" becomes title
						// "MyApp" and body "Order shipped"; the original body is dropped. If the
						// label cannot be read, title and body stay unchanged.
						if (appLabel != null) {
							body = title;
							title = appLabel;
							
							log("MessageReceiver : consumeBrodcastMessage() :  using app label as title and actual messageheader as body text.");
						}
					}
					else {
						log("MessageReceiver : consumeBrodcastMessage() :  disabled using app label as title.");
					}

					// getIdentifier returns 0 when no drawable named "icon" exists; the meta-data
					// icon, if present, replaces it.
					int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
					if (metaDataBundle != null) {
						int evaNotificationIconResId = metaDataBundle.getInt("eva_notification_icon", -1);
						if (evaNotificationIconResId != -1) {
							icon = evaNotificationIconResId;
						}
					}
					
					// -1 means no color; both a missing meta-data entry and a failed getColor
					// lookup leave it at -1 so setColor is skipped.
					int backgroundColor = -1;
					if (metaDataBundle != null) {
						int evaNotificationBackgroundColorResId = metaDataBundle.getInt("eva_notification_background_color", -1);
						if (evaNotificationBackgroundColorResId != -1) {
							log("MessageReceiver : consumeBrodcastMessage() :  setting notification background color : resId = %s" , evaNotificationBackgroundColorResId);
							backgroundColor = this.getColor(context, evaNotificationBackgroundColorResId );
						}
					}

					// Replaced with an empty object so the option lookups below and the intent
					// extra never see null; the extra then carries "{}".
					if (customData == null) {
						customData = new JSONObject();
					}
					
					JSONObject options = customData.optJSONObject("options");
					String channelId = null;
					
					// Channels exist only on API 26+; on older versions channelId stays null and
					// no channel is set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if ( options != null) {
							String categoryId = options.optString("category", null);
							// A requested category is used only if a channel with that id is
							// already registered; this code never creates it.
							if ( categoryId != null && categoryId.trim().length() > 0) {
								NotificationChannel channel = getNotificationChannel(context, categoryId);
								
								if (channel != null) {
									channelId = categoryId;
								}
								else {
									log("MessageReceiver : consumeBrodcastMessage() : The notification channel '" + categoryId + "' is not available. Using default notification channel.");
								}
							}
						}
						
						if ( channelId == null ) {
							String defaultId = DEFAULT_NOTIFICATION_CHANNEL_ID;
							boolean showBadge = this.showBadge();
							NotificationChannel channel = getNotificationChannel(context, defaultId);

							if (channel == null) {
								// With notification.showBadge set to "false" the new default
								// channel is created with badges off; because channel settings are
								// fixed after creation, changing the property later does not
								// affect an existing channel.
								if (createNotificationChannel(context , defaultId, DEFAULT_NOTIFICATION_CHANNEL_NAME , DEFAULT_NOTIFICATION_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_DEFAULT, !showBadge)
										&& getNotificationChannel(context, defaultId) != null) {
									channelId = defaultId;
									log("MessageReceiver : consumeBrodcastMessage() : Created default notification channel '" + channelId + "' successfully");
								}
							}
							else {
								channelId = defaultId;
							}
						}
					}
					
					// The Context-only builder constructor is used on every API level, with the
					// channel applied separately through setChannelId.
					Notification.Builder notificationBuilder = new Notification.Builder(context);
					notificationBuilder.setSmallIcon(icon);
					notificationBuilder.setWhen(System.currentTimeMillis());
					// Auto-cancel removes the notification when the user taps it.
					notificationBuilder.setAutoCancel(true);
					 
					if (backgroundColor != -1) {
						log("MessageReceiver : consumeBrodcastMessage() :  setting notification background color : %d" , backgroundColor);
						notificationBuilder.setColor(backgroundColor);
					}
					
					String group = null;
					// The top-level "group" is consulted only when an "options" object exists and
					// lacks its own "group"; without options no group is set.
					if (options != null) {
						group = options.optString("group", null);
						if (group == null) {
							group = customData.optString("group", null);
						}
					}
					
					if (group != null && group.trim().length() > 0) {
						log("MessageReceiver : consumeBrodcastMessage() :  setting notification group : %s" , group);
						notificationBuilder.setGroup(group.trim());
					}
					
					if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
						if ( channelId != null && channelId.trim().length() > 0) {
							log("MessageReceiver : consumeBrodcastMessage() :  setting notification channel '%s'" , channelId);
							notificationBuilder.setChannelId(channelId);
						}
						else {
							log("MessageReceiver : consumeBrodcastMessage() :  Failed to set notification channel : null.");
						}
					}
					
					// Secure content is masked in one of two ways: with the app label as title,
					// the body is replaced by the masking text; without it, the title itself
					// becomes the masking text and no body text is set.
					if (isSecure) {
						if (useAppLabelTitle) {
							log("MessageReceiver : consumeBrodcastMessage() :  secure notification : masked text content.");
							// for secure notification, apply secure content masking to message body text.
							notificationBuilder.setContentTitle(title);
							Notification.BigTextStyle style = new Notification.BigTextStyle().setBigContentTitle(title);
							body = getSecureContentTitle();
							if (body != null && body.trim().length() > 0) {
								style = style.bigText(body);
								notificationBuilder.setContentText(body);
								notificationBuilder.setStyle(style);
							}

						}
						else{
							log("MessageReceiver : consumeBrodcastMessage() :  secure notification : masked title content.");
							// for secure notification, apply secure content masking to message content
							title = getSecureContentTitle();
							notificationBuilder.setContentTitle(title);
							new Notification.BigTextStyle().setBigContentTitle(title);
						}
						
					}
					else {
						notificationBuilder.setContentTitle(title);
						Notification.BigTextStyle style = new Notification.BigTextStyle().setBigContentTitle(title);
						// Blank bodies get no content text or big-text style, leaving a title-only
						// notification.
						if (body != null && body.trim().length() > 0) {
							style = style.bigText(body);
							notificationBuilder.setContentText(body);
							notificationBuilder.setStyle(style);
						}
					}
					
					// Default sound and lights are always requested; a "default" sound value
					// additionally sets the notification ringtone URI explicitly.
					notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

					String sound = payloadJson.optString("sound");
					if(sound != null && sound.equals("default")) {
						notificationBuilder.setSound(RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
					
					Intent intent = null;
					
					// A non-empty deep link sends the tap to DeepLinkActivity with the link as
					// intent data; otherwise NotificationActivity opens. Both receive the custom
					// data as a JSON string extra.
					if (evaInAppDeeplink != null && evaInAppDeeplink.length() > 0) {
						log("MessageReceiver : consumeBrodcastMessage() :  creating intent with evaInAppDeeplink...");
						Uri uri = Uri.parse(evaInAppDeeplink);
			            intent = new Intent(context, DeepLinkActivity.class);
			            intent.setData(uri);
			            log("MessageReceiver : consumeBrodcastMessage() :  creating intent with evaInAppDeeplink...done");
					}
					else {
						intent = new Intent(context, NotificationActivity.class);
					}
					
					intent.putExtra("notificationData", customData.toString());

					log("MessageReceiver : consumeBrodcastMessage() :  placing barodcast notif on notification bar...");
					// use the notification id as request code so each notification gets its own pending intent
					PendingIntent pIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					// Build notification
					notificationBuilder.setContentIntent(pIntent);
					Notification notification;
					// getNotification is used up to API 15 and build from API 16 on.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						notification = notificationBuilder.getNotification();
					} else {
						notification = notificationBuilder.build();
					}

					NotificationManager notificationManager = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Posting with an id already showing replaces that notification instead of
					// adding a new one.
					notificationManager.notify(notifId, notification);
				}catch(Exception e) {
					logError("MessageReceiver : consumeBrodcastMessage() :  placing barodcast notif on notification bar...exception " + e);
				}
			}
		}
	
	}
	
	/**
	 * Paused takes precedence over the running flag; otherwise the value is "running" or
	 * "stopped". The string is passed to the plugin with each notification.
	 */
	private String getCuemeState(boolean isWorkbenchRunning) {
		String state = null;
		if (Application.isCuemePaused()) {
			state = "paused";
		}
		else {
			state = isWorkbenchRunning ? "running": "stopped";
		}
		
		return state;
	}


	/**
	 * Returns null if the label cannot be read, which makes the caller keep the message header as
	 * the title.
	 */
	private String getApplicationLabel(Context context) {
		String appLabel = null;
		try {
			ApplicationInfo info = context.getApplicationInfo();
			PackageManager pm = context.getPackageManager();
			appLabel = pm.getApplicationLabel(info).toString();
			
		}
		catch(Exception e) {
			log("EVACuemeNotificationExtension : getApplicationLabel() : exception while reading app label : " + e.toString());
		}
		return appLabel;
	}




	/**
	 * An empty or whitespace-only title always means silent, whatever the type; only type "s" (any
	 * case, trimmed) yields secure, and every other type, including null, yields broadcast.
	 */
	private CuemeNotificationType getCuemeNotificationType(String title, String type) {
		if (title == null || title.trim().equals("")) {
			return CuemeNotificationType.SILENT;
		}
		else if (type != null && type.trim().equalsIgnoreCase("s")) {
			return CuemeNotificationType.SECURE;
		}
		return CuemeNotificationType.BRODCAST;
	}

	
	/**
	 * Prefers the workbench logger; without it, writes to logcat only if console debugging is
	 * enabled. If the message does not match its arguments, String.format throws and the raw
	 * message is logged instead.
	 */
	private void log(String msg, Object... args) {
		getLogger();
		if ( this.mLogger_ != null) {
			mLogger_.debug(msg, args);
		}
		else if (consoleDebugEnabled()) {
			try {
				String finalMsg = String.format(msg, args);
				Log.d("Cue-me", finalMsg);
			}
			catch(Exception e) {
				Log.d("Cue-me", msg);
			}
		}
	}
	
	/**
	 * Same routing as log, at error level.
	 */
	private void logError(String msg, Object... args) {
		getLogger();
		if ( this.mLogger_ != null) {
			mLogger_.error(msg, args);
		}
		else if (consoleDebugEnabled()) {
			try {
				String finalMsg = String.format(msg, args);
				Log.e("Cue-me", finalMsg);
			}
			catch(Exception e) {
				Log.e("Cue-me", msg);
			}
		}
	}

	/**
	 * The decision is computed once and cached for the life of the process.
	 */
	private static boolean consoleDebugEnabled() {
		if (consoleLoggingSupported_ == 1) {
			return true;
		}
		if (consoleLoggingSupported_ == 0) {
			return false;
		}
		// Set to 0 before reading so that any throwable while reading configuration leaves console
		// logging disabled rather than unresolved.
		consoleLoggingSupported_ = 0;
		boolean isDebuggingEnabled_ = false;
		try {
			Hashtable<String, String> logProperties = CuemeConfigurator.getLogProperties();
			if (logProperties != null && logProperties.size() > 0) {
				String logLevel = logProperties.get("log.level");
				// Only log levels "1" and "2" enable console output.
				if (logLevel != null && (logLevel.trim().equals("1") || logLevel.trim().equals("2"))) {
					isDebuggingEnabled_ = true;
				}
			}
		}
		catch(RuntimeException e) {}
		catch(Exception | Error e) {}
		catch(Throwable e) {}
		consoleLoggingSupported_ = isDebuggingEnabled_ ? 1 : 0;
		
		return consoleLoggingSupported_ == 1;
	}

	/**
	 * Synchronized so concurrent calls on one instance do not both create the logger; a failed
	 * lookup leaves it null and is retried on the next log call.
	 */
	private synchronized void getLogger() {
		if ( mLogger_ == null && Application.getContext() != null) {
			try {
				mLogger_ = CuemeLogger.getLogger("com.cydara");
			}
			catch(Exception e ) {
				
			}
		}
	}
	

	/**
	 * Loads the configured class through the context class loader and instantiates it with its
	 * no-argument constructor. Any failure, including a class that does not implement
	 * ICustomNotificationBuilder, is logged and leaves the field null.
	 */
	private void initializeNotificationPlugin(Context context) {
		if (mNotificationPluginExtension_  == null) {
			String notificationPlugin = (String) CuemeConfigurator.getNordaLiaProperties().get(CUEME_NOTIFICATION_CLASS);
			if (isNotBlank(notificationPlugin)) {
				log("MessageReceiver : initializeNotificationPlugin() :  pluginClass=%s", notificationPlugin);
				try {
					log("MessageReceiver : initializeNotificationPlugin() : loading plugin from main dex...");
					Class<?> pluginClazz = context.getClassLoader().loadClass(notificationPlugin); 
					log("MessageReceiver : initializeNotificationPlugin() : loading plugin from main dex...done");
					if (pluginClazz != null) {
						try {
							log("MessageReceiver : initializeNotificationPlugin() : instantiate instance...");
							mNotificationPluginExtension_ = (ICustomNotificationBuilder)pluginClazz.newInstance();
							log("MessageReceiver : initializeNotificationPlugin() : instantiate instance...done");
						}
						catch(Exception e) {
							log("MessageReceiver : initializeNotificationPlugin() : instantiate instance : Exception %s", e);
						}
					}
					else {
						log("MessageReceiver : initializeNotificationPlugin() : instantiate instance : Unable to locate login extension class=%s", notificationPlugin);
					}
				}
				catch(Throwable e) {
					log("MessageReceiver : initializeNotificationPlugin() : loading plugin from main dex...exception %s", e);
				}
			}
		}
	}

	private boolean isNotBlank(String input) {
		return input != null && input.trim().length() > 0;
	}

	
	private static String getSecureContentTitle() {
		String secureNotificationTitle = SECURE_NOTIFICATION_DISPLAY_TITLE;
		try {
			// A non-blank property value replaces the built-in masking text; read failures keep
			// the default.
			String title = PropertyReader.getProperty("notification.secureMessageTitle");
			if (title != null && title.trim().length() > 0) {
				secureNotificationTitle = title;
			}
		}catch(Exception e) {}
		return secureNotificationTitle;
	}
	

	
	/**
	 * Only "true" or "false" (any case, trimmed) change the result; any other value, a missing
	 * property or a read failure returns the supplied default.
	 */
	private boolean useAppLabelAsTitle(boolean defaultValue) {
		boolean useAppLabel_ = defaultValue;
		try {
			String property = PropertyReader.getProperty("notification.useAppLabelAsTitle");
			if (property != null && property.trim().length() > 0) {
				if (property.trim().equalsIgnoreCase("true")) {
					useAppLabel_ = true;
				}
				else if (property.trim().equalsIgnoreCase("false")) {
					useAppLabel_ = false;
				}
			}
		}catch(Exception e) {
			log("MessageReceiver : useAppLabelAsTitle() : reading configuration exception %s", e);
		}
		
		log("MessageReceiver : useAppLabelAsTitle() : useAppLabel_=" + useAppLabel_);
		return useAppLabel_;
	}
	
	/**
	 * Badges are on unless the property is exactly "false" (any case, trimmed).
	 */
	private boolean showBadge() {
		boolean showBadge = true;
		try {
			String property = PropertyReader.getProperty("notification.showBadge");
			if (property != null && property.trim().length() > 0) {
				if (property.trim().equalsIgnoreCase("false")) {
					showBadge = false;
				}
			}
		}catch(Exception e) {
			log("MessageReceiver : showBadge() : reading configuration exception %s", e);
		}
		
		log("MessageReceiver : showBadge() : showBadge=" + showBadge);
		return showBadge;
	}

	
	@TargetApi(26)
	private boolean createNotificationChannel(Context context, String channelId, String channelName, String channelDescription, int importance, boolean disableBadge) {
		boolean created = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
	
			try {
				NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
				channel.setDescription(channelDescription);
				
				if(disableBadge) {
					channel.setShowBadge(false);
				}
				// Register the channel with the system; you can't change the importance 
				// or other notification behaviors after this
				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
				created = true;
			}
			catch(Exception e) {
				logError("messageReceiver : createNotificationChannel() : channedlId=" + channelId +  " exception : " + e.toString());
			}
			catch(Error e) {
				logError("messageReceiver : createNotificationChannel() : channedlId=" + channelId +  " error : " + e.toString());
			}
		}
		
		return created;
	}
	
	@TargetApi(26)
	private NotificationChannel getNotificationChannel(Context context, String channelId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				return notificationManager.getNotificationChannel(channelId);
			}
			catch(Exception e) {
				logError("messageReceiver : getNotificationChannel() : channedlId=" +channelId +  " exception : " + e.toString());
			}
			catch(Error e) {
				logError("messageReceiver : getNotificationChannel() : channedlId=" + channelId +  " error : " + e.toString());
			}
		}
		
		return null;
	}
	

	
	/**
	 * Returns the resolved color, or -1 when the resource is missing or the lookup fails; API 23+
	 * uses Context.getColor and older versions use the Resources method.
	 */
	private int getColor(Context context, int id) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return context.getColor(id);
			} else {
				return context.getResources().getColor(id);
			}
		} catch (Exception | Error e) {
			return -1;
		}
	}

}
