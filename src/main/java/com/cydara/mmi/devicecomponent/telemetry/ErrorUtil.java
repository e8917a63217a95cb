package com.cydara.mmi.devicecomponent.telemetry;

import org.json.JSONObject;

/**
 * Provides custom Exception with different error code, message.
 * Also provides toJson() to convert exception detail in JSON object.
 */
final class ErrorUtil extends Exception {

	private int errorCode;

	private String errorMessage;

	private String errorDescription;

	private static String errorCodeKey = "errorCode";

	private static String errorMessageKey = "errorMessage";

	private static String errorDescriptionKey = "errorDescription";
	
	private static final long serialVersionUID = 1L;

	private static ErrorUtil invalidEventTargetError = ErrorUtil.create(1000, "invalid_event_target", "Invalid event target");

	private static ErrorUtil invalidEventDataError = ErrorUtil.create(1001, "invalid_event_data", "Invalid event data.");
	
	private static ErrorUtil recognizerError = ErrorUtil.create(1002, "recognizer_error", "recognizer error");

	private static ErrorUtil synthesizerError = ErrorUtil.create(1002, "synthesizer_error", "synthesizer error");

	/**
	 * Shared instance. toJson builds a new JSONObject on each call, so callers may add keys to the
	 * result without changing this object.
	 */
	public static final ErrorUtil permissionError = ErrorUtil.create(8888, "permission_error", "User denied requested permissions.");
	
	private static ErrorUtil unknownError = ErrorUtil.create(9999, "unknown_error", "unknown error.");

	/**
	 * Private constructor: Use for creating multiple ErrorUtil object of different type like invalidEventData etc..
	 * @param code
	 * @param message
	 * @param description
	 * @param throwable : not used
	 */
	private ErrorUtil(int code, String message, String description, Throwable throwable) {
		// The description doubles as the exception message, so getMessage() returns it.
		super(description, null);
		this.errorCode = code;
		this.errorMessage = message;
		this.errorDescription = description;
	}

	/**
	 * This method is used for creating new ErrorUtil object of different type like invalidEventData etc..
	 * @param code
	 * @param message
	 * @param description
	 * @return
	 */
	private static ErrorUtil create(int code, String message, String description) {
		return new ErrorUtil(code, message, description, null);
	}
	
	/**
	 * Builds the error JSON together with the request that caused it.
	 <b><u>Event Response: Failed</u></b>
	
	<pre>
	{
	    "errorCode": 2001,
	    "errorMessage": "Invalid parameter value",
	    "errorDescription": "<optional error message provided by the underlying library>",
	    "request": {
	      "eventName": "<provided by app>",
	      "eventData": "<whatever data that was passed in by the app>"
	    }
	  }
	</pre>
	
	 * @param description
	 * @param eventName
	 * @param eventData
	 * @return
	 */
	private JSONObject buildEventRequest(String description, String eventName, Object eventData) {
		// A null description keeps the stored one, and an empty string replaces it.
		JSONObject result = this.toJsonWithDescription(description);
		try {
			// No request block is added without an event name, and any data passed with a null
			// name is dropped.
			if(eventName != null) {
				JSONObject request = new JSONObject();
				request.putOpt("eventName", eventName);
				if(eventData != null) {
					if(eventData instanceof String) {
						request.putOpt("eventData", (String)eventData);
					}
					else if(eventData instanceof JSONObject) {
						request.putOpt("eventData", (JSONObject)eventData);
					}
					else {
						// Anything else, such as a number, is stored in its string form, e.g. 42
						// becomes "42".
						request.putOpt("eventData", ""+eventData);
					}
				}
				result.putOpt("request", request);
			}
		}
		catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * This methods is used for converting ErrorUtil object to JSON String.
	 * @return String
	 */
	private String toJsonString() {
		JSONObject json = toJson();
		return json.toString();
	}

	/**
	 * This methods is used for converting ErrorUtil object to a JSON object.
	 * @return JSONObject
	 */
	public JSONObject toJson() {
		// putOpt leaves out null fields, and JSON errors are swallowed, so a partly filled object
		// can be returned.
		JSONObject json = new JSONObject();
		try {
			json.putOpt(errorCodeKey, this.errorCode);
			json.putOpt(errorMessageKey, this.errorMessage);
			json.putOpt(errorDescriptionKey, this.errorDescription);
		}
		catch(Exception ex) {
		}
		return json;
	}
	
	/**
	 * This methods is used for converting ErrorUtil object to a JSON object.
	 * This methods uses description param to set description of the error
	 * @param description
	 * @return JSONObject
	 */
	public JSONObject toJsonWithDescription(String description) {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(errorCodeKey, this.errorCode);
			json.putOpt(errorMessageKey, this.errorMessage);
			json.putOpt(errorDescriptionKey, (description == null ? this.errorDescription : description));
		}
		catch(Exception ex) {
		}
		return json;
	}

	/**
	 * This methods is used for converting ErrorUtil object to a readable string.
	 * @return String : string which contains BiometricsAuthComponentException with description and is in json string form.
	 */
	public String toString() {
		return "BiometricsAuthComponentException: " + toJson().toString();
	}

}
