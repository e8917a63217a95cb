/*
 * Delivers push registration tokens to one static listener. A c2dm REGISTRATION broadcast carries
 * a ready token in "registration_id", while a cueme FCM REGISTRATION broadcast makes it request
 * the token from FirebaseInstanceId asynchronously. If no listener is set yet, the token is kept
 * in a static field and handed over when setService is called, so the token reaches the listener
 * whichever of the two happens first.
 */
package com.cydara.cueme.workbench.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

public class RegistrationReceiver extends BroadcastReceiver {
	private Logger mLogger_ = CuemeLogger.getLogger("com.cydara");
	/**
	 * Static so the listener and any pending token are shared by all receiver instances.
	 */
	private static INotificationServiceListener sService_ = null;
	private static String mRegistrationId = null;

	public RegistrationReceiver()
	{
		mLogger_.debug("RegistrationReceiver : constructor() : begin");
		
		mLogger_.debug("RegistrationReceiver : constructor() : inside constructor.");
		
		mLogger_.debug("RegistrationReceiver : constructor() : end");
	}
	
	/**
	 * Replays the stored token to the new listener at once; the stored value is kept, so a later
	 * setService call receives it too.
	 */
	public static void setService(INotificationServiceListener svc) {
		sService_ = svc;
		if (mRegistrationId != null)
			sService_.onRegistrationReceived(mRegistrationId);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		mLogger_.debug("RegistrationReceiver : onReceive() : begin");
		
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			mLogger_.debug("Received registration ID");
			final String registrationId = intent.getStringExtra("registration_id");
			mLogger_.debug("Registration id : %s", registrationId);

			String error = intent.getStringExtra("error");
			// Broadcasts with an "error" extra are ignored, leaving any stored token unchanged.
			if (error == null) {

				if (registrationId != null && sService_ != null) {
					sService_.onRegistrationReceived(registrationId);
				} else {
					// Also runs when the id is null, which overwrites an earlier pending token
					// with null.
					mRegistrationId = registrationId;
				}
			}

		}
		else if("cueme.android.fcm.intent.REGISTRATION".equals(action)) {
			try {
				String senderId	= intent.getStringExtra("sender");

				mLogger_.debug("RegistrationReceiver : onReceive() : getting FCM registration token...");
				// The token arrives asynchronously, so onReceive returns and logs its end before
				// onComplete runs.
				FirebaseInstanceId.getInstance().getInstanceId()
				       .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				           @Override
				           public void onComplete(Task<InstanceIdResult> task) {
						   mLogger_.debug("RegistrationReceiver : FirebaseInstanceId#onComplete() : begin");
				               // A failed request is only logged; the listener is not told and the
				               // stored token stays as it was.
				               if (!task.isSuccessful()) {
				            	   mLogger_.error("RegistrationReceiver : FirebaseInstanceId#onComplete() : failed to get instanceID : " + task.getException());
				                   return;
				               }

				               // Get new Instance ID token
				               	String token = task.getResult().getToken();
						mLogger_.debug("RegistrationReceiver : FirebaseInstanceId#onComplete() : getting FCM registration token...done : token=%s",token);			

    						if (token != null && sService_ != null) {
    							sService_.onRegistrationReceived(token);
    						} else {
    							mRegistrationId = token;
    						}
						mLogger_.debug("RegistrationReceiver : FirebaseInstanceId#onComplete() : end");
				           }
				       });
			}
			catch(Exception ex) {
				// Catches only failures in starting the request; failures of the task itself are
				// handled in onComplete.
				mLogger_.error("RegistrationReceiver : onReceive() : getting FCM registration token...exception %s", ex);
			}

		}
	
		mLogger_.debug("RegistrationReceiver : onReceive() : end");
	}

}
