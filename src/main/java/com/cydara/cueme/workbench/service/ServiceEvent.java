/*
 * Models one named event with string parameters and turns it into an XML event element. The
 * constructor maps the name to a numeric code through a static table that is built once on first
 * use, and unknown names get -1. It also stamps the event with a formatted timestamp and its
 * creation millis, moving the time forward 5 ms when it equals the previous event's time.
 * Parameters go into a map through putParam or putCdataParam. The latter also records the key in
 * cdataFlags, so toXml writes that value as CDATA instead of an escaped attribute. toString prints
 * the parameters for logging with sensitive keys masked, and a response object can be attached
 * after handling.
 */
package com.cydara.cueme.workbench.service;

import com.cydara.cueme.workbench.helper.IDMResponse;
import com.cydara.cueme.workbench.xmlentity.XmlEscaper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A simple pojo to hold the event data. All the supported events are define in this class.
 *
 */
public final class ServiceEvent {
	//******* Event Name String Constants *************
    private static String deviceLogResponseEvent = "DeviceLogResponse";
    /**
     * Several names here, such as DeviceLog, CloseSession, NotificationStatusUpdate and
     * OfflineAuthentication, have no entry in the code map, so events built with them report code
     * -1.
     */
    private static String getNotificationsEvent ="GetNotifications";
    private static String getNotificationsResponseEvent ="GetNotificationsResponse";
    private static String validateTokenEvent ="ValidateToken";
    private static String validateTokenResponseEvent ="ValidateTokenResponse";
    
    private static String updateKeyEvent = "UpdateKey";
    private static String updateKeyResponseEvent = "UpdateKeyResponse";
    private static String updateDeviceParamsEvent = "UpdateDeviceParams";
    private static String updateDeviceParamsResponseEvent = "UpdateDeviceParamsResponse";   
    
    private static String notificationStatusUpdateEvent = "NotificationStatusUpdate";
    private static String recordEventsEvent = "RecordEvents";
    private static String recordEventsResponseEvent = "RecordEventsResponse";
    
    private static String logoutEvent = "Logout";
    private static String logoutResponseEvent = "LogoutResponse";
    private static String offlineAuthenticationEvent = "OfflineAuthentication";
    
    private static String onRegisterResponseEvent = "OnRegisterResponse";
    private static String errorEvent = "Error";
    private static String getUpdateXmlEvent = "GetUpdateXml";
    private static String getUpdateXmlResponseEvent = "GetUpdateXmlResponse";
    private static String downloadResourceEvent = "downloadResource";
    private static String deregisterEvent = "Deregister";
    private static String deregisterResponseEvent = "DeregisterResponse";
    private static String applicationInstallEvent = "ApplicationInstall";
    private static String componentInstallEvent = "ComponentInstall";
    private static String componentUninstallEvent = "ComponentUninstall";
    private static String applicationUninstallEvent = "ApplicationUninstall";
    private static String appEventEvent = "AppEvent";
    private static String appEventResponseEvent = "AppEventResponse";
    private static String getUserDevicesEvent = "GetUserDevices";
    private static String getUserDevicesResponseEvent = "GetUserDevicesResponse";
    private static String removeDeviceEvent = "RemoveDevice";
    private static String removeDeviceResponseEvent = "RemoveDeviceResponse";
    private static String closeSessionEvent = "CloseSession";
    private static String authenticateEvent = "Authenticate";
    private static String authenticateResponseEvent = "AuthenticateResponse";
    private static String updateDeviceNameEvent = "UpdateDeviceName";
    private static String updateDeviceNameResponseEvent = "UpdateDeviceNameResponse";
    private static String connectEvent = "Connect";
    private static String connectResponseEvent = "ConnectResponse";
    private static String deviceLogEvent = "DeviceLog";

    //******* Event Code Integer Constants *************
    private static int registerCode = 1;
    /**
     * The numbering has gaps: 11 to 14, 21, 22, 27, 28 and 34 have no constant here, and the
     * reservedCode fields never enter the code map.
     */
    private static int onRegisterResponseCode = 2;
    private static int errorCode = 3;
    private static int getUpdateXmlCode = 4;
    private static int getUpdateXmlResponseCode = 5;
    private static int downloadResourceCode = 6;
    private static int applicationInstallCode = 7;
    private static int componentInstallCode = 8;
    private static int componentUninstallCode = 9;
    private static int applicationUninstallCode = 10;
    private static int appEventCode = 15;
    
    /**
     * Register is the one name that ensureCodeMap puts in through this field rather than a
     * literal, so renaming this value changes the key that maps to code 1.
     */
    private static String registerEvent = "Register";
    
    private static int logoutCode = 47;
    private static int logoutResponseCode = 48;
    private static int reservedCode16 = 16;
    
    private static int authenticateCode = 17;
    private static int authenticateResponseCode = 18;
    private static int connectCode = 19;
    private static int connectResponseCode = 20;
    private static int deregisterCode = 23;
    private static int deregisterResponseCode = 24;
    private static int updateDeviceNameCode = 25;
    private static int updateDeviceNameResponseCode = 26;
    private static int appEventResponseCode = 29;
    private static int getUserDevicesResponseCode = 30;
    private static int removeDeviceCode = 31;
    private static int removeDeviceResponseCode = 32;
    private static int getUserDevicesCode = 33;
    private static int getNotificationsCode = 35;
    private static int getNotificationsResponseCode = 36;
    private static int updateKeyCode = 37;
    private static int updateKeyResponseCode = 38;
    private static int updateDeviceParamsCode = 39;
    private static int updateDeviceParamsResponseCode = 40;
    private static int validateTokenCode = 41;
    private static int validateTokenResponseCode = 42;
    private static int recordEventsCode = 43;
    private static int recordEventsResponseCode = 44;
    private static int reservedCode45 = 45;
    private static int reservedCode46 = 46;
    
	/**
	 * Set once by the constructor and written unchanged as the name attribute of the event
	 * element.
	 */
	private String name;
	/**
	 * The caller's map is stored by reference, not copied. It is created lazily by the put
	 * methods, and every read path assumes String keys and String values.
	 */
	private Map params;
	/**
	 * Holds Boolean.TRUE for each key written through putCdataParam; toXml consults it only
	 * through isCdataParam.
	 */
	private Map cdataFlags = new Hashtable();
	private IDMResponse response;
	/**
	 * Stays null if both date patterns throw, and toXml then writes the literal text null as the
	 * EVENT_TIMESTAMP value.
	 */
	private String timestamp = null;
    /**
     * Millis of the possibly adjusted date; it stays 0 when neither format attempt succeeds,
     * because it is assigned only after formatting.
     */
    private long createdTime;
    /**
     * -1 when the constructor's name is absent from the code map.
     */
    private int code;
	
    

    
    /** Creates a new instance of ServiceEvent */
    public ServiceEvent(String s, Map params) {
        // The map must exist before getCodeByName reads it; the synchronized builder fills it only
        // on the first construction.
        ensureCodeMap();
        this.code = getCodeByName(s);
        this.name = s;
        this.params = params;
        try{
            // XXX prints an ISO offset such as +05:30. If building or using this pattern throws,
            // the catch block repeats the same steps with the z zone-name pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS 'GMT'XXX");
            
            Date date = new Date();
            // Compares with the previous event's date, so two events created in the same
            // millisecond get distinct values. For example, a previous 1000 ms and a current 1000
            // ms yield 1005 ms, and lastTimestamp is updated only after formatting succeeds.
            date = uniqueDate(date, lastTimestamp);
            this.timestamp = sdf.format(date);
            lastTimestamp = date;
            this.createdTime = date.getTime();
            
        }catch (Exception ex){
        	try{
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS z");
	            Date date = new Date();
	            date = uniqueDate(date, lastTimestamp);
	            this.timestamp = sdf.format(date);
	            lastTimestamp = date;
	            this.createdTime = date.getTime();
	        }catch (Exception ex2){
	            // Ignore exception; the timestamp stays unset.
	        }
        }
    }

    public final String getName(){
        return this.name;
    }

    public final Map getParams(){
        return this.params;
    }

    /**
     * A null name or value is skipped without notice, though the map is still created. A key
     * already flagged by putCdataParam keeps its CDATA output when it is overwritten here.
     */
    public final void putParam(String name, String value){
        if(this.params == null)
            this.params = new HashMap();
        
        if(name != null && value != null) {
        	this.params.put(name, value);                    
        }
    }

    /**
     * A null value adds nothing. A non-null value is stored, and its key is flagged so toXml wraps
     * it in CDATA.
     */
    public final void putCdataParam(String name, String value, boolean useCdata){
        if(this.params == null)
            this.params = new HashMap();
        
        if(value != null) {
        	this.params.put(name, value);                        
            this.cdataFlags.put(name, Boolean.TRUE);
        }
    }


    /**
     * Returns null rather than an empty array when there are no params; the order follows the
     * map's key iteration.
     */
    private String[] getParamNames(){
        String nameArray[] = null;
        if(this.params == null || this.params.size() == 0)
        {
            nameArray = null;
        }else{
            nameArray = new String[this.params.size()];
            Iterator keyIterator = this.params.keySet().iterator();
            int indexCount = 0;
            while(keyIterator.hasNext())
            {
                nameArray[indexCount++] = (String)keyIterator.next();
            }
        }
        return nameArray;
    }

    public final void setResponse(IDMResponse response){
        this.response = response;
    }

    public final IDMResponse getResponse(){
        return this.response;
    }

    /**
     * Returns null both when the key is absent and when no map exists, and the cast throws if a
     * stored value is not a String.
     */
    public final String getParam(String name){
        String tmpVal  = null;
        if(this.params == null || this.params.size() == 0){
            tmpVal  = null;
        }else{
            tmpVal  = (String)this.params.get(name);
        }
        return tmpVal;
    }

    /**
     * Unlike getParam, an absent key yields defaultValue, while a key present with a null value
     * yields null.
     */
    private String getParamOrDefault(String name, String defaultValue)
    {
        String tmpVal;
        if(this.params == null || this.params.size() == 0)
            tmpVal = defaultValue;
        else
        if(!this.params.containsKey(name))
            tmpVal = defaultValue;
        else
            tmpVal = (String)this.params.get(name);
        return tmpVal;
    }

    /**
     * The code argument becomes the event name. A null code returns null; otherwise the event is
     * built with null params and then given a one-entry map holding name and value.
     */
    private static ServiceEvent createEvent(String code, String name, String value) {
        ServiceEvent serviceEvent = null;
        if(code == null)
        {
            serviceEvent = null;
        }else{
            serviceEvent = new ServiceEvent(code, null);
            serviceEvent.params = new HashMap();
            serviceEvent.params.put(name, value);
        }
        return serviceEvent;
    }

    public static ServiceEvent createEventFromParams(String name, Map params) {
        return new ServiceEvent(name, params);
    }

    @Override
    public final String toString() {
        // Every entry ends with a comma and a space, the last one included. For example, params
        // a=1 and USER_ID=x print as ServiceEvent[name=Logout params{ a=1, USER_ID=****, }].
        StringBuffer sb = new StringBuffer();
        sb.append("ServiceEvent[name=");
        sb.append(this.name);
        sb.append(" params{ ");        
        if (this.params != null) {
        	for (Iterator itr = this.params.keySet().iterator(); itr.hasNext();) {
        		String key = (String) itr.next();
        		if (isSensitiveParam(key)) {
        			sb.append(key + "=****, ");
        		} else {
        			sb.append(key + "=" + (String)this.params.get(key) + ", ");
        		}
        	}
        }
        sb.append("}]");
        return sb.toString();        
    }

    /**
     * Matching ignores case but not spelling: user_id is masked, while userId is printed in full.
     * A null key would throw here.
     */
    private static boolean isSensitiveParam(String key) {
        return key.equalsIgnoreCase("USER_ID") ||
        	   key.equalsIgnoreCase("DM_USER_ID") ||
        	   key.equalsIgnoreCase("dmId") ||
        	   key.equalsIgnoreCase("USER_PASSWORD") ||
        	   key.equalsIgnoreCase("USER_PASSWORD_DIGEST") ||
        	   key.equalsIgnoreCase("WorkbenchKey") ||
        	   key.equalsIgnoreCase("UserEncryptionKey") ||
        	   key.equalsIgnoreCase("DeviceEncryptionKey") ||
        	   key.equalsIgnoreCase("OfflineResourceKey") ||
        	   key.equalsIgnoreCase("OfflineAccessCode") ||
        	   key.equalsIgnoreCase("EncryptionKey") ||
        	   key.equalsIgnoreCase("initVector") ||
        	   key.equalsIgnoreCase("UserOfflineEncryptionKey");
    }
    

    /**
     * Three generated params always come before the caller's: EVENT_TIMESTAMP, CreatedTime and
     * ProcessedTime. ProcessedTime reads the clock on each call, so repeated calls on one event
     * give different XML.
     */
    public final String toXml() {
        StringBuffer buf = new StringBuffer();
        buf.append("<event name=\"");
        buf.append(this.name);
        buf.append("\">");
        
        buf.append("<param name=\"EVENT_TIMESTAMP\" value=\"");
        buf.append(this.timestamp);
        buf.append("\" />");
        
        buf.append("<param name=\"CreatedTime\" value=\"");
        buf.append(this.createdTime);
        buf.append("\" />");
        
        buf.append("<param name=\"ProcessedTime\" value=\"");
        buf.append(new Date().getTime());
        buf.append("\" />");

        if(this.params != null) {
        	for (Iterator itr = this.params.keySet().iterator(); itr.hasNext();) {
        		String key = (String) itr.next();
        		buf.append("<param name=\"");
        		buf.append(key);
        		
        		String value = (String) this.params.get(key);
        		// A CDATA param produces element content such as <param name="k"
        		// ><![CDATA[v]]></param>, and its value is not escaped. Any other param produces
        		// <param name="k" value="v" /> with the value passed through XmlEscaper, and a
        		// null value gives an empty attribute.
        		boolean isCdata = isCdataParam(key);
        		if(isCdata) {
        			buf.append("\" >");
        			buf.append("<![CDATA[");
        			if(value != null) {
        				buf.append(value);
        			}
        			buf.append("]]>");
        			buf.append("</param>");
        		} else {
        			buf.append("\" value=\"");
	                if(value != null) {
	                	buf.append(XmlEscaper.INSTANCE.escape(value));
	                }
	                buf.append("\" />");//End Param tag        			
        		}
        	}
        }
        buf.append("</event>");
        return buf.toString();
    }
    
    public final int getCode() {
    	return this.code;
    }
    


    /**
     * Checks if the parameter is of type CDATA. 
     * @param param
     * @return true if param is of type CDATA
     */
    private boolean isCdataParam(String param) {
    	boolean isCdata = false;
    	
    	// A key counts as CDATA only while it is still in params and has a flag; the only flag
    	// value ever stored is Boolean.TRUE.
    	if(param != null
    			&& this.params != null
    			&& this.params.containsKey(param)
    			&& this.cdataFlags != null
    			&& this.cdataFlags.containsKey(param)) {
    			isCdata = ((Boolean)this.cdataFlags.get(param)).booleanValue();    		
    	}
    	return isCdata;    		
    }
    
    /**
     * Assigned and filled by ensureCodeMap, and only read afterwards.
     */
    private static Map codeByName = null;
    
    /**
     * Synchronized on the class, so constructors running together on first use build the table
     * only once.
     */
    private synchronized static void ensureCodeMap() {
    	if(codeByName == null) {
    		codeByName = new HashMap();
    		codeByName.put("AppEvent", new Integer(appEventCode));
    		codeByName.put("ApplicationInstall", new Integer(applicationInstallCode));
    		codeByName.put("ApplicationUninstall", new Integer(applicationUninstallCode));
    		codeByName.put("Authenticate", new Integer(authenticateCode));
    		codeByName.put("AuthenticateResponse", new Integer(authenticateResponseCode));
    		codeByName.put("ComponentInstall", new Integer(componentInstallCode));
    		codeByName.put("ComponentUninstall", new Integer(componentUninstallCode));
    		codeByName.put("Connect", new Integer(connectCode));
    		codeByName.put("ConnectResponse", new Integer(connectResponseCode));
    		codeByName.put("downloadResource", new Integer(downloadResourceCode));
    		codeByName.put("Error", new Integer(errorCode));
    		codeByName.put("GetUpdateXml", new Integer(getUpdateXmlCode));
    		codeByName.put("GetUpdateXmlResponse", new Integer(getUpdateXmlResponseCode));
    		codeByName.put(registerEvent, new Integer(registerCode));
    		codeByName.put("OnRegisterResponse", new Integer(onRegisterResponseCode));
    		codeByName.put("UpdateKey", new Integer(updateKeyCode));
    		codeByName.put("UpdateKeyResponse", new Integer(updateKeyResponseCode));
    		codeByName.put("Deregister", new Integer(deregisterCode));
    		codeByName.put("DeregisterResponse", new Integer(deregisterResponseCode));
    		codeByName.put("UpdateDeviceName", new Integer(updateDeviceNameCode));
    		codeByName.put("UpdateDeviceNameResponse", new Integer(updateDeviceNameResponseCode));
            codeByName.put("AppEventResponse",new Integer(appEventResponseCode));
    		codeByName.put("GetUserDevicesResponse",new Integer(getUserDevicesResponseCode));
    		codeByName.put("RemoveDevice",new Integer(removeDeviceCode));
    		codeByName.put("RemoveDeviceResponse",new Integer(removeDeviceResponseCode));
    		codeByName.put("GetUserDevices",new Integer(getUserDevicesCode));
    		codeByName.put("GetNotifications", new Integer(getNotificationsCode));
    		codeByName.put("GetNotificationsResponse", new Integer(getNotificationsResponseCode));
    		codeByName.put("UpdateDeviceParams", new Integer(updateDeviceParamsCode));
    		codeByName.put("UpdateDeviceParamsResponse", new Integer(updateDeviceParamsResponseCode));
    		codeByName.put("ValidateToken", new Integer(validateTokenCode));
    		codeByName.put("ValidateTokenResponse", new Integer(validateTokenResponseCode));  
    		codeByName.put("RecordEvents", new Integer(recordEventsCode));
    		codeByName.put("RecordEventsResponse", new Integer(recordEventsResponseCode));  
    		codeByName.put("Logout", new Integer(logoutCode));
    		codeByName.put("LogoutResponse", new Integer(logoutResponseCode));
    	}    	
    }
    
    /**
     * Lookups are case-sensitive: Logout returns 47, while logout returns -1.
     */
    private static int getCodeByName(String name) {
    	Integer code = (Integer) codeByName.get(name);
    	if (code != null) {
    		return code.intValue();
    	} else {
    		return -1;
    	}
    }

    /**
     * Shared by all instances and written by every successful constructor, so uniqueDate always
     * compares against the most recent event's date.
     */
    private static Date lastTimestamp = null;
    /**
     * The parameter shadows the static field, and the constructor passes that field in. Only an
     * exact millisecond match is moved, and by 5 ms: previous 1000 and current 1000 give 1005,
     * while current 1001 is kept.
     */
    private static Date uniqueDate(Date d, Date lastTimestamp) {  
    	// Adjust timestamp if 2 events are coming at same millis
        long ts = d.getTime();
        if(null != lastTimestamp && lastTimestamp.getTime() == ts) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(ts + 5);
                d = calendar.getTime();
        }
        return d;
    }

	

}
