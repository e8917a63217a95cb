/*
 * Receives Firebase Cloud Messaging pushes and refreshed tokens and re-broadcasts them inside the
 * app as local intents. A data payload is copied key by key into the extras of a
 * "cueme.android.fcm.intent.MESSAGE" intent, while a notification-only message is packed into one
 * JSON string instead. Both broadcasts carry the package name as category and require the
 * package-specific FCM_MESSAGE permission. A new token is sent on as a c2dm REGISTRATION
 * broadcast, which RegistrationReceiver handles.
 */
package com.cydara.cueme.workbench.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.util.Map;

import org.json.JSONObject;

public class FCMMessageReceiver extends FirebaseMessagingService {

	private static final String TAG = "Cue-me";

	private Logger mLogger_ = CuemeLogger.getLogger("com.cydara");

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		mLogger_.debug("FCMMessageReceiver : onMessageReceived() : from : " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			mLogger_.debug("FCMMessageReceiver : onMessageReceived() : Message data payload: " + remoteMessage.getData());
			mLogger_.debug("FCMMessageReceiver : onMessageReceived() : forwarding remote notification to messageReceiver...");
			// remote notification from fcm arrived. forward it locally.
			Intent in = new Intent("cueme.android.fcm.intent.MESSAGE");
			Context oContext	= getApplicationContext().getApplicationContext();
			String packageName 	= oContext.getPackageName();
			mLogger_.debug("FCMMessageReceiver : onMessageReceived() : packageName=" + packageName);
			// Intent filters match only if they declare this package as a category, so receivers
			// listening on the action alone do not get the message.
			in.addCategory(packageName);
			// extract message fields from fcm message data.
			Map<String, String> params = remoteMessage.getData();
			// Each data entry becomes a string extra under the same key, so the receiver reads the
			// pushed fields directly from the intent.
			for (String key : params.keySet()) {
				String value = params.get(key);
				in.putExtra(key, value);
			}

			// Only receivers holding this permission get the broadcast; for package "a.b" it is
			// "a.b.permission.FCM_MESSAGE".
			String permission = packageName + ".permission.FCM_MESSAGE";
			getApplicationContext().sendBroadcast(in, permission);
			mLogger_.debug("FCMMessageReceiver : onMessageReceived() : forwarding remote notification to messageReceiver...done");
		}
		else if(remoteMessage.getNotification() != null) {
			// Reached only when the data map is empty, so a message with both data and
			// notification is forwarded with its data fields only.
			RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();
			String header 	= remoteNotification.getTitle();
			String body		= remoteNotification.getBody();
			String icon		= remoteNotification.getIcon();
			Uri link		= remoteNotification.getLink();
			
			// remote notification from fcm arrived. forward it locally.
			Intent in = new Intent("cueme.android.fcm.intent.MESSAGE");
			Context oContext	= getApplicationContext().getApplicationContext();
			String packageName 	= oContext.getPackageName();
			mLogger_.debug("FCMMessageReceiver : onMessageReceived() : packageName=" + packageName);
			in.addCategory(packageName);
			JSONObject cd 	= new JSONObject();
			try {
				// putOpt skips null values, so a missing title, body or icon leaves its key out of
				// the JSON rather than storing null.
				cd.putOpt("header", header);
				cd.putOpt("body", body);
				cd.putOpt("icon", icon);
				if(link != null)
					cd.putOpt("link", link.toString());
			}
			catch (Exception ex) {
				// On failure the partly filled object is still sent below.
				mLogger_.error("FCMMessageReceiver : onMessageReceived() :  exception while creating custom data from notification on foreground : %s", ex);
			}
			
			// The whole notification arrives as one JSON string under "cd", which the receiver
			// must parse.
			in.putExtra("cd", cd.toString());

			String permission = packageName + ".permission.FCM_MESSAGE";
			getApplicationContext().sendBroadcast(in, permission);
		}
	}
	
	@Override
	public void onNewToken(String token) {
		mLogger_.debug("FCMMessageReceiver : onNewToken() : Refreshed token: " + token);

		// Each refreshed token is forwarded at once, so listeners always see the latest one.
		sendRegistrationToServer(token);
	}

	private void scheduleJob() {
	}

	private void handleNow(RemoteMessage remoteMessage) {
		mLogger_.debug("FCMMessageReceiver : handleNow() : Short lived task is done.");
		Map<String, String> params = remoteMessage.getData();
		for (String key : params.keySet()) {
			String value = params.get(key);
			Log.d(TAG, "FCMMessageReceiver : handleNow() : Short lived task is done.");
		}
	}

	/**
	 * Hands a refreshed token to RegistrationReceiver as a registration broadcast, so it reaches
	 * the registration listener the same way a requested token does.
	 */
	private void sendRegistrationToServer(String token) {
		mLogger_.debug("FCMMessageReceiver : sendRegistrationToServer() : token=" + token);
		// Uses the same action RegistrationReceiver checks first, so the token takes its
		// ready-token path rather than a new token request.
		Intent in = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		String packageName = getApplicationContext().getPackageName();
		in.addCategory(packageName);
		in.putExtra("registration_id", token);
		// Guarded by FCM_REGISTRATION, a different permission from the one used for messages.
		getApplicationContext().sendBroadcast(in, packageName + ".permission.FCM_REGISTRATION");
	}

	private void sendNotification(String messageBody) {
		mLogger_.debug("FCMMessageReceiver : sendNotification() : begin");
		mLogger_.debug("FCMMessageReceiver : sendNotification() : end");
	}
}
