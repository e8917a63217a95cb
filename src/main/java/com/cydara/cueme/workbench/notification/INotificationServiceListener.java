/*
 * Receives push messages as JSON and registration tokens; RegistrationReceiver calls
 * onRegistrationReceived.
 */
package com.cydara.cueme.workbench.notification;

import org.json.JSONObject;

public interface INotificationServiceListener {
	void onMessageReceived(JSONObject message) throws Exception;
	void onRegistrationReceived(String registrationId);
}
