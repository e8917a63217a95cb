package com.cydara.cueme.workbench;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class-name : ErrorObject<br>
 * 
 * Object representing error details.
 * Provides with a default error description also if only an error code is set on the object.
 */
public final class ErrorObject {
	/** hold logger for this class */
	private Logger logger = CuemeLogger.getLogger("com.cydara");
	
	/**
	 * Fields left null are omitted from toJSONObject output.
	 */
	private String errorMsg = null;
    private Integer errorCode = null;
    private String reason = null;   
    /**
     * Always present, so toJSONObject always includes addlInfo, even when empty.
     */
    private JSONObject addlInfo = new JSONObject();
    private Integer httpCode = null;
    private Boolean networkAvailable = null;
    
    /**
     * Code constants; their descriptions come from the configured error table, keyed by the
     * decimal string.
     */
    public static final Integer ERROR_CODE_101 = Integer.valueOf("101");
    public static final Integer ERROR_CODE_102 = Integer.valueOf("102");
    public static final Integer ERROR_CODE_103 = Integer.valueOf("103");
    public static final Integer ERROR_CODE_104 = Integer.valueOf("104");
    public static final Integer ERROR_CODE_105 = Integer.valueOf("105");
    public static final Integer ERROR_CODE_106 = Integer.valueOf("106");
    public static final Integer ERROR_CODE_107 = Integer.valueOf("107");
    public static final Integer ERROR_CODE_108 = Integer.valueOf("108");
    public static final Integer ERROR_CODE_109 = Integer.valueOf("109");
    private static final Integer ERROR_CODE_110 = Integer.valueOf("110");
    public static final Integer ERROR_CODE_111 = Integer.valueOf("111");
    public static final Integer ERROR_CODE_112 = Integer.valueOf("112");
    public static final Integer ERROR_CODE_113 = Integer.valueOf("113");
    public static final Integer ERROR_CODE_114 = Integer.valueOf("114");
    public static final Integer ERROR_CODE_115 = Integer.valueOf("115");
    public static final Integer ERROR_CODE_117 = Integer.valueOf("117");
    public static final Integer ERROR_CODE_118 = Integer.valueOf("118");
    public static final Integer ERROR_CODE_119 = Integer.valueOf("119");
    private static final Integer ERROR_CODE_120 = Integer.valueOf("120");
    private static final Integer ERROR_CODE_121 = Integer.valueOf("121");
    private static final Integer ERROR_CODE_122 = Integer.valueOf("122");
    public static final Integer ERROR_CODE_123 = Integer.valueOf("123");
    public static final Integer ERROR_CODE_124 = Integer.valueOf("124");
    public static final Integer ERROR_CODE_125 = Integer.valueOf("125");
    public static final Integer ERROR_CODE_127 = Integer.valueOf("127");
    private static final Integer ERROR_CODE_128 = Integer.valueOf("128");
    public static final Integer ERROR_CODE_129 = Integer.valueOf("129");
    public static final Integer ERROR_CODE_130 = Integer.valueOf("130");
    
    public static final Integer ERROR_CODE_1000 = Integer.valueOf("1000");
    private static final Integer ERROR_CODE_1001 = Integer.valueOf("1001");
    private static final Integer ERROR_CODE_1002 = Integer.valueOf("1002");
    
    public static final Integer ERROR_CODE_2001 = Integer.valueOf("2001");
    public static final Integer ERROR_CODE_4012 = Integer.valueOf("4012");
    
    public static final Integer ERROR_CODE_15002 = Integer.valueOf("15002");

    /** Server codes: the device is not authorised for the user; the client's protocol version is not supported. */
    public static final Integer ERROR_NO_AVAILABILITY = ERROR_CODE_2001;
    public static final Integer ERROR_VERSION_NOT_SUPPORTED = ERROR_CODE_115;
	
    /**
     * Creates an object which contains the ERRORCODE and passed Error
     * Msg.
     * 
     * @param errorCode
     * Error Code for the error caused
     * @param errorMsg
     * Error Description corresponding to the Error Code passed.
     */
    public ErrorObject(Integer errorCode, String errorMsg) {
        this.errorCode = errorCode;
        // A caller-supplied message wins; otherwise the description is looked up from the code.
        if (errorMsg != null) {
        	this.errorMsg = errorMsg;
        } else {
        	// A null errorCode makes Integer.toString throw through auto-unboxing, so the code
        	// must not be null here.
        	this.errorMsg = ErrorCodeLookup.getErrorCode(Integer.toString(errorCode));
        }
    }    

    /**
     * Creates an object which contains the ERRORCODE and respective
     * error message from the error code lookup.
     * 
     * @param errorCode
     * Error Code for the error caused
     */
    public ErrorObject(Integer errorCode) {
        this(errorCode, null);
    }

    /**
     * Creates an object which contains the ERRORCODE.
     * 
     * @param errorCode
     * Error Code for the error caused
     * @param httpCode
     * HTTP Code based on which error code is formed.
     */
    private ErrorObject(Integer errorCode, int httpCode) {
        this(errorCode);
        // Autoboxes the int into the nullable httpCode field.
        this.httpCode = httpCode;
    }
    
	/**
	 * @param errorCode
	 * @param errorMsg
	 * @param networkAvailable
	 */
	public ErrorObject(Integer errorCode, String errorMsg, boolean networkAvailable) {
		this(errorCode, errorMsg);
		// Stored only for JSON output as isNetworkAvailable.
		this.networkAvailable = networkAvailable;
	}
	
	/**
	 * This constructor is to create errorobject with reason from caller.
	 * @param errorCode
	 * @param errorMsg
	 * @param reason
	 */
	public ErrorObject(Integer errorCode, String errorMsg, String reason) {
	    this(errorCode, errorMsg);
	    this.reason = reason;
	}

    /**
     * @return Returns the errorMsg.
     */
    public final String getErrorMsg() {
        return this.errorMsg;
    }
    
    /**
     * @return Returns the errorCode.
     */
    public final int getErrorCode() {
        // Throws NullPointerException if errorCode was set to null through setErrorCode.
        return this.errorCode.intValue();
    }

    /**
     * @return Returns the Reason for error.
     */
    private String getReason() {
        return this.reason;
    }

    /**
     * @return Returns the httpCode.
     */
    private Integer getHttpCode() {
        return this.httpCode;
    }

    /**
     * @param errorMsg Error Message for the error.
     */
    private void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    
    /**
     * @param errorCode Error Code corresponding to the error.
     */
    private void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
    
    /**
     * @param reason Reason associated with the error.
     */
    public final void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * @param httpCode HTTP Code associated with the error.
     */
    public final void setHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
    }    
    
    /**
     * @param key
     * @param value to update the additional error status Information
     * which will not be exposed to USER directly
     */
    public final void addValue(String key, Object value) {
    	// These values go into addlInfo and appear only in the JSON form, not in toString.
    	JSONUtils.addValue(this.addlInfo, key, value, logger);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString(){
        StringBuilder buffer = new StringBuilder ();
    	buffer.append("errorCode : ").append(errorCode).append(", ");
        buffer.append("errorMsg : ").append(errorMsg).append(", ");
        // httpCode, networkAvailable and addlInfo are left out of the string form.
        buffer.append("reason : ").append(reason);
        return buffer.toString();
    }
    
    /**
     * @return boolean value indicating if there is a specific error code addressed 
     * for this instance.
     */
    public final boolean isError() {
        // A code of 0 means no error.
        return (errorCode.intValue()!=0);
    }
    
    /**
     * @return JSONObject equivalent of this class object.
     */
    public final JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
        	putIfNotNull(json, "errorCode", errorCode, logger);
            putIfNotNull(json, "errorMsg", errorMsg, logger);
            putIfNotNull(json, "httpCode", httpCode, logger);
            putIfNotNull(json, "isNetworkAvailable", networkAvailable, logger);
        	putIfNotNull(json, "reason", reason, logger);
        	putIfNotNull(json, "addlInfo", addlInfo, logger);
            logger.debug("Constructed Error Object : %s ", json.toString());
        } catch (Exception e) {
            logger.error("ErrorObject toJSONObject error.", e);
        }
        return json;
    }

    /**
     * @param extras additional key value pairs for errorobject.
     * @return JSONObject with the extra pairs set.
     */
    public final JSONObject toJSONObjectWithExtras(HashMap extras) {
        // Extras are applied after the standard fields, so an extra with the same key overwrites
        // it.
        JSONObject result = toJSONObject();
        Iterator keyIterator = extras.keySet().iterator();
        while (keyIterator.hasNext()) {
            // Keys must be Strings or the cast throws ClassCastException, which the JSONException
            // catch does not handle.
            String key = (String) keyIterator.next();
            try {
                // putOpt skips null keys or values; a value JSON rejects is silently dropped.
                result.putOpt(key, extras.get(key));
            } catch (JSONException error) {
            }
        }
        return result;
    }

	/**
	 * Puts the value into the json object when it is not null.
	 * @param json
	 * @param key
	 * @param value
	 */
	private static void putIfNotNull(JSONObject json, String key, Object value, Logger log) {
		try {
			// A put failure is only logged, so the other fields are still written.
			if (value != null) {
				json.put(key, value);
			}
		} catch (JSONException e) {
			log.error(e);
		}
	}
}
