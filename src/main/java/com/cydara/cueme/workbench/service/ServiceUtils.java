/*
 * Static helpers for event exchange with the DM server. They turn a received byte payload into XML
 * text, with optional decryption, wrap a ServiceEvent's XML in an events document, parse event XML
 * back into events, and upload a log file over HTTP. Other helpers gather device details into a
 * DeviceInfo, including identifiers, model, OS, a composed user-agent and app package data. Still
 * others install a configured startup cookie, read carrier data and copy streams. Static fields
 * cache the IMEI and phone number after their first read and hold the prepackaged component
 * version. setPrepackagedComponentVersion must store that version before getWorkbenchVersion can
 * return it while component updates are disabled.
 */
package com.cydara.cueme.workbench.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.PlatformService;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Helper class with common utility functions for service events.
 * 
 *
 */
public final class ServiceUtils {
	/**
	 * Sentinel values meaning not yet read. After the first read the field holds whatever the
	 * platform returned, null included, and a null result is never read again because the checks
	 * require a non-null field.
	 */
	private static String imeiFirstTimeMarker = "firstTimeImeiRead";
	private static String phoneNumberFirstTimeMarker = "firstTimePhoneNumberRead";
	
	private static Logger logger = CuemeLogger.getLogger("com.cydara");
	private static String prepackagedComponentVersion = null;
	private static String imei = imeiFirstTimeMarker;
	private static String phoneNumber = phoneNumberFirstTimeMarker;
	/**
	 * Used by loadStartupCookies when app.cookie.url is missing or equals the placeholder text, so
	 * it must be assigned before that call.
	 */
	public static String defaultCookieUrl;
	
	/**
	  * Caches the prepackage Workbench Component version.
	  */
	 public static void setPrepackagedComponentVersion(String version) {
			logger.debug("ServiceUtils: setPrepackageWorkbenchComponentVersion() : workbenchComponent version = %s ", version);
			prepackagedComponentVersion = version;
	}	
	 
	/**
	 * Returns null when decryption fails and the raw bytes do not contain an error event. The
	 * check lowercases the text, so a plain payload holding <event name="Error" is still returned.
	 * new String decodes with the platform default charset.
	 */
	public static String decryptResponse(byte[] encResponse, byte[] encryptionKey, byte[] initVector) {
        String xmlResponse = null;
        /*
         * Without an encryption key the response is handled as plain text.
         * If decryption fails, only a plain-text Error event is accepted.
         */
        if(encryptionKey != null) {
        	try {
        		xmlResponse = CryptoUtils.decryptTextWithIv(encryptionKey, encResponse, initVector);
        	} catch(Exception ex) {
        		logger.debug("decrptResponse() :: Decrypting the DM response failed, %s", new String(encResponse));
        		/* See if the incoming response is a valid error message and ignore all the other responses
        		 * We assume that the Error response will be always in unencrypted message
        		 */
        		xmlResponse = new String(encResponse);
        		if(xmlResponse.toLowerCase().indexOf("<event name=\"error\"") != -1) {
        			logger.debug("Un encrypted message is an Error response");
        		} else {
        			logger.debug("Invalid reponse, so ignoring the same.");
        			xmlResponse = null;
        		}
        	}
        } else {
        	logger.debug("Encryption key is null, so processing data as simple string");
        	xmlResponse = new String(encResponse);
        }
        
        return xmlResponse;
    }
	
	/**
     * Builds event XML from Serevice event
     */
    public static String buildEventXml(ServiceEvent event) {
        // Produces a whole document such as <?xml version="1.0" encoding="UTF-8"?><events><event
        // name="X">...</event></events> around exactly one event.
        StringBuffer eventXml = new StringBuffer();
        eventXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        eventXml.append("<events>");
        eventXml.append(event.toXml());
        eventXml.append("</events>");
        return eventXml.toString();
    }
    
    /**
     * Parses event xml into ServiceEvent array.
     * @param xmlData
     *            Event xml data
     * @return ServiceEvent array
     */
    public static ServiceEvent[] parseEvents(String xmlData) {
        // Returns null, not an empty array, on any failure. A null xmlData also ends up here,
        // because getBytes throws inside the try and the error is caught.
        ServiceEvent[] events = null;

        try {
            EventParser parser = new EventParser();
            events = parser.parseBytes(xmlData.getBytes());
        } catch (Exception e) {
			logger.error("Error while paring event xml", e, new Object[0]);
			logger.error("XMLdata: %s", xmlData);
		}

        return events;        
    };
    
    /**
	 * Load startup cookies. Startup cookies are the cookies which are added to the
	 * CookieManager. They use the below properties:
	 * app.cookie.name - name of the cookie to add to the cookie manage
	 * app.cookie.value - value of the cookie to add to the cookie manager
	 * app.cookie.url - url to use when adding the cookie to the cookie manag.  If not set, the $cueme.update.url is used.
	 * app.cookie.path - the path to use when adding the cookie to the cookie manager.  If not set, a default of "/" is used.
	 */
	public static void loadStartupCookies(){
		String cookieName = PropertyReader.getProperty("app.cookie.name");
		String cookieValue = PropertyReader.getProperty("app.cookie.value");
		String cookieUrl = PropertyReader.getProperty("app.cookie.url");
		String cookiePath = PropertyReader.getProperty("app.cookie.path");
		// Does nothing at all when app.cookie.name is blank, so the other three properties only
		// matter once a name is set.
		if(StringUtil.isNotBlank(cookieName)){
			if(cookieUrl == null || cookieUrl.equals("$cueme.update.url")) {
				cookieUrl = defaultCookieUrl;
			}

			try{
				String path = "/";
				if(cookiePath != null){
					path = cookiePath;
				}
				// A malformed URL throws MalformedURLException, which is only logged, so no cookie
				// is set.
				URL urlObj = new URL(cookieUrl);
				String domain = urlObj.getHost();
				
				//for hosts with more than two labels, drop the first label so the cookie covers the parent domain
				StringTokenizer tempTokenizer = new StringTokenizer(domain,".");
				
				// For example, the host app.example.com has three labels and becomes .example.com,
				// keeping the leading dot from indexOf, while example.com stays as it is.
				if (tempTokenizer.countTokens() > 2) {
					domain = domain.substring(domain.indexOf("."));
				}
				CookieManager cm = CookieManager.getInstance();
				String cookieSet = cookieName + "=" + cookieValue + "; " + "domain=" + domain + "; " + "Path=" + path + ";";
				logger.debug("ServiceUtils: loadStartupCookies :: Storing cookie: %s",cookieSet);
				cm.setCookie(cookieUrl, cookieSet);
				// Asks the platform cookie store to persist the cookie just set.
				CookieSyncManager.getInstance().sync();
			} catch (MalformedURLException e) {
				logger.error(e);
			}
		}
	}
	
	/**
     * Returns the device info from the platform
     */
    public static DeviceInfo getDeviceInfo() {
    	// An exception after the DeviceInfo is created is logged, and the partly filled object is
    	// returned. A failure inside the user-agent block leaves only that string partial.
    	logger.debug("ServiceUtils: getDeviceInfo :: begin");
    	
        DeviceInfo info = null;
        try {
			info = new DeviceInfo();
			info.deviceOs = PlatformService.getDeviceOS();
			info.deviceOsVersion = PlatformService.getDeviceOSVersion();
			info.deviceIdentifier = PlatformService.getCuemeDeviceIdentifier(logger);
			logger.debug("Device Identifier = %s", info.deviceIdentifier);
			
			if(imei != null && imei.equalsIgnoreCase(imeiFirstTimeMarker)) {
				//read imei for the first time
				imei = PlatformService.getIMEI(logger);
			}
			info.imei = imei;
			
			if(phoneNumber != null && phoneNumber.equalsIgnoreCase(phoneNumberFirstTimeMarker)) {
				//read phone number for the first time
				phoneNumber = PlatformService.getPhoneNumber(logger);
			}
			info.phoneNumber = phoneNumber;
			
			info.resolution = PlatformService.getResolution(logger);
			
			/*
			 * If Phone number is not available, initialize it with Device ID value.
			 */
			if(info.phoneNumber == null) {
				if(info.deviceIdentifier != null) {
					info.phoneNumber = info.deviceIdentifier;
				} else {
					info.phoneNumber = "";
				}
			}
			info.model = PlatformService.getModel();
			String ContainerId = WorkbenchSettings.getSetting("ContainerId");
			info.containerId = ContainerId;
			// Application info in the user-agent
			StringBuffer userAgent = new StringBuffer();
			try {
				final ApplicationInfo applicationInfo = Application
						.getContext().getApplicationInfo();
				final PackageManager pm = Application.getContext()
						.getPackageManager();
				final PackageInfo pi = pm.getPackageInfo(Application
						.getContext().getPackageName(), 0);

				// Slash-separated fields follow in this order: product tag, app label, package
				// name, version name, model, OS and OS version. Then come the container id (left
				// empty when blank) and Workbench- plus the version, which prints as
				// Workbench-null when no version is found.
				userAgent.append("Cue-me-3.50/")
						.append(pm.getApplicationLabel(applicationInfo)
								.toString()).append("/")
						.append(Application.getContext().getPackageName())
						.append("/").append(pi.versionName).append("/").append(
								info.model).append("/").append(info.deviceOs)
						.append("/").append(info.deviceOsVersion).append("/");
				
				if(StringUtil.isNotBlank(ContainerId)){
					userAgent.append(ContainerId);
				}
				userAgent.append("/");
				String workbenchVersion = getWorkbenchVersion();
				userAgent.append("Workbench-").append(workbenchVersion);
			} catch (Exception e) {
				logger.error("ServiceUtils: getDeviceInfo :: constructing DMUser-Agent exception : "+ e.toString());
				logger.error(e);
			}
			info.userAgent = userAgent.toString();
			// Both fields carry the same string.
			info.dmUserAgent = info.userAgent;
			
			info.memory = PlatformService.getDeviceMemory(logger);
			
			info.deviceName = PlatformService.getDeviceName(info.deviceIdentifier, logger);
			logger.debug("device name = %s ", info.deviceName);
			JSONObject appPackageInfo = null;
			appPackageInfo = PlatformService.getAppPackageInfo(logger);
			// optString supplies an empty string for a missing key. Without package info the three
			// app fields keep their defaults.
			if(appPackageInfo != null) {
				info.appId = appPackageInfo.optString("id", "");
				info.appName = appPackageInfo.optString("name", "");
				info.appVersion = appPackageInfo.optString("version", "");
			}
        } catch (Exception e) {
			logger.debug("ServiceUtils: GetDeviceinfo Exception : %s", e);
			logger.error(e);
		}
		
        logger.debug("ServiceUtils: getDeviceInfo :: end :: %s", info);
        return info;
    }
	
    /**
     * Returns the prepackaged workbenchComponent version when component updates are disabled,
     * else the version of the installed WorkbenchComponent bundle.
     */
    static String getWorkbenchVersion() {
      	logger.debug("ServiceUtils: getWorkbenchVersion() :  Begin");
    	Version version = null;
    	try {
    		if (WorkbenchSettings.isComponentUpdatesDisabled()) {
    			logger.debug("ServiceUtils: getWorkbenchVersion() :  component updates are disabled. returning prepackaged component version = %s", prepackagedComponentVersion);
    			return prepackagedComponentVersion;
    		}
    		// Get WorkbenchComponent bundle version
    		Bundle[] bundles = Launcher.context.getBundle().getBundleContext().getBundles();
    		for (int i = 0; i < bundles.length; i++) {
    			// UNINSTALLED bundles are skipped, and the first remaining bundle with that
    			// symbolic name wins.
    			if ((bundles[i].getState() != Bundle.UNINSTALLED)
    					&& (bundles[i].getSymbolicName().equals("WorkbenchComponent"))) {
    				version = bundles[i].getVersion();
    				break;
    			}
    		}
    	} catch (Exception ex) {
    		logger.debug("ServiceUtils: getWorkbenchVersion() :  exception " + ex.toString());
    	}
    	String workbenchVersion = null;
    	if (version != null) {
    		workbenchVersion = version.toString().trim();
    	}
    	return workbenchVersion;
    }
    
	/**
	 * Uploads specified log file to server.
	 * 
	 * @param eventName
	 *            String, event data sent in the EventData header
	 * @param fileName
	 *            String, log file to upload
	 * @param url
	 *            String, DM http url
	 * @param cookies
	 *            String, DM cookies
	 * @return boolean, true if succes, false otherwise.
	 * @throws FileNotFoundException 
	 */
	public static boolean uploadLogFile(String eventName, String fileName,
		String url, String cookies, boolean logUploadForTSR) throws FileNotFoundException {
		
		// The try has only a finally block, so a FileNotFoundException from opening the file
		// reaches the caller after cleanup, and so does any other exception.
		boolean status = true;
		int code;
		
		logger.debug("ServiceUtils : uploadLogFile :: file- %s", fileName);
		
		HttpAgent httpAgent = null;
		InputStream[] is = new InputStream[1];
		try{
			is[0] = new FileInputStream(fileName);
			httpAgent = new HttpAgent(url, 2, logger);
			if (cookies != null) {
				httpAgent.setCookie(cookies);
			}
			// The caller's eventName travels in the EventData header, while dmEventName is always
			// DeviceLog. The TSR header carries true or false.
			httpAgent.addHeader("dmEventName", "DeviceLog");
			httpAgent.addHeader("EventData", eventName);
			httpAgent.addHeader("protocolVer", WorkbenchSettings.getVersion());
			httpAgent.addHeader("TSR", Boolean.toString(logUploadForTSR));
			httpAgent.setProcessOutput(false);
			httpAgent.setBinaryStream(is);
			httpAgent.execute();
			
			code = httpAgent.getStatus();
			
			// Integer division groups status codes: anything from 200 to 299 gives 2 and counts as
			// success, for example 204. A code of 304 gives 3 and returns false.
			if(code / 100 == 2){
				logger.debug("ServiceUtils : uploadLogFile :: successfull");
				status = true;
			} else {
				logger.debug("ServiceUtils : uploadLogFile :: failed : Invalid response code = %d", code);
				status = false;
			}
		} finally {
			for(int i = 0; i <= 0; i++){
				FileUtils.closeQuitely(is[i], logger);
			}

			if(httpAgent != null)
				httpAgent.cleanup();
		}
		return status;
	}
	
	/**
	 * 
	 * @return JSONObject carrier info .{id:..., name:...}
	 */
	public static JSONObject getCarrierInfo(Context ctx) {
		logger.error("ServiceUtils : getCarrierInfo() : begin");
		JSONObject carrier = new JSONObject();
		try {
			TelephonyManager telephonyManager = (TelephonyManager) ctx.
				getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = telephonyManager.getNetworkOperatorName();
			String carrierId = null;
			
			if (carrierName != null && carrierName.trim().length() > 0) {
				carrier.putOpt("name",carrierName);
			}
			
			carrierId = telephonyManager.getSimOperator(); // MCC + MNC
			// A blank SIM operator is turned into null, so no id key is written.
			if (carrierId != null && carrierId.trim().length() <= 0) {
				carrierId = null;
			} 
			
			String countryCode = telephonyManager.getNetworkCountryIso();
			// The country is appended only when both parts are non-blank. For example, operator
			// 00101 with country aa gives 00101-aa, and an operator without a country is kept
			// alone.
			carrierId = (carrierId != null && countryCode != null && countryCode.trim().length() > 0)?(carrierId+"-"+countryCode):carrierId;
			carrier.putOpt("id",carrierId);
		} catch(Exception e){
			logger.error("ServiceUtils : getCarrierInfo() : exception %s", e, new Object[0]);
		}
		logger.error("ServiceUtils : getCarrierInfo() : end");
		return carrier;
	}
	
	/**
	 * Pipes data from input stream to output stream.
	 * @param in Input stream to read the data from
	 * @param out Output stream to pipe the data
	 * @param extraData Bytes written before the stream data, if not null
	 * @param l Logger to use; the class logger when null
	 * @return Returns number of bytes piped
	 */
	protected static long saveAsFile(InputStream in, OutputStream out, byte[] extraData, Logger l) {
		// The count includes extraData: 10 extra bytes plus a 2048-byte stream give 2058. After an
		// error the count so far is returned, so a short count is the only sign of failure.
		long totalBytesRead = 0;
		if(l == null) {
			l = logger;
		}
		l.debug("ServiceUtils : saveAsFile() :  begin");
		try {
			if(extraData != null) {
				out.write(extraData);
				totalBytesRead += extraData.length;
			}
			byte[] buf = new byte[1024];
			for (int bytesRead = 0; (bytesRead = in.read(buf)) != -1;) {
				totalBytesRead += bytesRead;
				out.write(buf, 0, bytesRead);
			}

			out.flush();
		} catch(Exception e) {
			l.error("ServiceUtils : saveAsFile() : totalBytesRead=%d exception %s ", Long.valueOf(totalBytesRead), e);
		}
		finally {
			// Both streams are always closed here, even on success, so callers must not write to
			// or read from them afterwards.
			FileUtils.closeQuitely(in, l);
			FileUtils.closeQuitely(out, l);
		}
		l.debug("ServiceUtils : saveAsFile() :  end : totalBytesRead=%d", totalBytesRead);
		return totalBytesRead;
	}
}
