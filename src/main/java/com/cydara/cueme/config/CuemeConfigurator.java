package com.cydara.cueme.config;

import com.datatheorem.android.trustkit.TrustKit;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Every value is a string, numbers and booleans included, so readers must parse them. Each getter
 * builds a fresh Hashtable on every call.
 */
public class CuemeConfigurator {

    /**
     * @return Hashtable<String,String> having container properties
     */
	public static Hashtable<String, String> getNordaLiaProperties() {
		//Init the Hashtable
		Hashtable<String, String> containerConfig = new Hashtable<String, String>();
		
		/*
		 * Place here your container properties using key/values
		 * The container will be initialized with the given properties
		 */
	     containerConfig.put("MultiUserAuthentication", "true");
	     containerConfig.put("offline.authentication", "true");
	     // Value is in milliseconds: 300000 ms is 5 minutes.
	     containerConfig.put("offline.authentication.interval", "300000");
	     containerConfig.put("disable.component.updates", "true");
	     containerConfig.put("disable.resource.updates", "false");
	     containerConfig.put("disable.all.updates", "false");	     
	     containerConfig.put("notifications.poll.enable", "true");
	     // Value is in milliseconds: 300000 ms is 5 minutes.
	     containerConfig.put("notifications.poll.interval", "300000");       
	     // Value is in milliseconds: 1800000 ms is 30 minutes.
	     containerConfig.put("tokenvalidation.interval", "1800000");
	     containerConfig.put("clearCache.onLogout", "true");    
	     containerConfig.put("clearCache.onExit", "true");	
	     
	     
	     // Value is in milliseconds: 1000 ms is 1 second.
	     containerConfig.put("report.events.waiting.time", "1000");
		
		
		// Same text as BuildConfig.CONTAINER_ID but written out rather than referenced, so change
		// both together.
		containerConfig.put("ContainerId", "com.chubb.esis.claimantportal");
		containerConfig.put("container.optimization.extractPrepackageOnStartup", "true");
		containerConfig.put("container.optimization.disableComponentStatusReporting", "true");
		containerConfig.put("container.optimization.useTransactionsForWorkbenchDb", "true");
		containerConfig.put("container.optimization.reAttemptOnPartialDownloadError", "true");
		// Value is in milliseconds: 15000 ms is 15 seconds.
		containerConfig.put("container.optimization.serverDelayLimit", "15000");
		
		// Same text as BuildConfig.DM_SERVER_DELAY_MESSAGE, repeated as a literal; keep both in
		// step.
		containerConfig.put("container.optimization.serverDelayMessage", "ClaimDesk seems to be taking longer than usual. Thank you for your patience.");

		System.out.println("getNordaLiaProperties. success ");

		return containerConfig;
	}


    /**
     * @return Hashtable<String,String> having log properties
     */
	public static Hashtable<String, String> getLogProperties() {
		Hashtable<String, String> config = new Hashtable<String, String>();

		// Same number as LogHelper.ERROR.
		config.put("log.level", "4");

		// The log directory size is bounded by "log.file.size" and "log.file.count".
		config.put("log.file.size", "1024");
		config.put("log.file.count", "3");

	    //Activate log uploading, Logs will be uploaded for every 60 seconds
		config.put("log.upload.interval", "60000");

		config.put("log.package.root", "com.cydara");

		System.out.println("getLogProperties. success ");
		return config;
	} 

	/**
	 * @return Hashtable<String,String> having mmi browser properties
	 */
	public static Hashtable<String, String> getMMIBrowserProperties() {

		Hashtable<String, String> mmiBrowserConfig = new Hashtable<String, String>();
		
		 mmiBrowserConfig.put("workbench.titlebar.visible", "false");
		 mmiBrowserConfig.put("workbench.notificationbar.visible", "true");
		 
		 mmiBrowserConfig.put("screenshot.enable", "true"); 
		
		 mmiBrowserConfig.put("security.cookie", "SMSESSION");
		 
		 /*
		  * Splash Screen Configuration
		  */
		 mmiBrowserConfig.put("container.splash.enable", "true");
		 
		 mmiBrowserConfig.put("container.splash.startOnContainerLaunch", "true");
		 
		 mmiBrowserConfig.put("container.splash.stopOnAppLaunch", "false");
		 
		 mmiBrowserConfig.put("container.splash.type", "webview");
		 
		 mmiBrowserConfig.put("container.splash.backgroundColor", "#131417");
		 
		/*
		* Analytics configuration
		*/
		mmiBrowserConfig.put("container.analytics.enable", "false");
		mmiBrowserConfig.put("container.analytics.plugin", "com.cydara.container.analytics.adobe.CuemeAnalyticsAgent");


		//Background Screen masking - turned off
		mmiBrowserConfig.put("container.security.maskApplicationScreenOnBackground", "false");

		mmiBrowserConfig.put("container.security.enableSSLPinning", "true");
		mmiBrowserConfig.put("container.security.cleartextTrafficPermitted", "false");
		// Enables the inmemory encryption and decryption
		mmiBrowserConfig.put("container.security.im.inmemory.encrypt", "true");
		
		// Workbench and application database encryption stay enabled
		mmiBrowserConfig.put("disable.workbench.database.encryption", "false");
		mmiBrowserConfig.put("disable.application.database.encryption", "false");
		
		// Maximum number of applications
		mmiBrowserConfig.put("multiple.applications.limit", "5");
		
		mmiBrowserConfig.put("workbench.multiple.applications", "false");

		
		 //Handle the pause functionality of webview for all apps
		 //and pass the same to Application.
		 mmiBrowserConfig.put("AppPauseSupported", "false");
		 
		 // The recorder captures 8-bit, 8000 Hz, one channel: 8000 × 1 byte × 1 = 8000 bytes per
		 // second.
		 mmiBrowserConfig.put("recorder.encoding", "THREEGPP");
		 mmiBrowserConfig.put("recorder.bits", "8");
		 mmiBrowserConfig.put("recorder.rate", "8000");
		 mmiBrowserConfig.put("recorder.channel", "1");
		 
		 // TTS output is 16-bit PCM, 8000 Hz, one channel: 8000 × 2 bytes × 1 = 16000 bytes per
		 // second.
		 mmiBrowserConfig.put("tts.encoding", "PCM");
		 mmiBrowserConfig.put("tts.bits", "16");
		 mmiBrowserConfig.put("tts.rate", "8000");		
		 mmiBrowserConfig.put("tts.channel", "1");

		 // Both timeouts are 60000 ms, which is 60 seconds.
		 mmiBrowserConfig.put("dmserver.timeout", "60000");
		 mmiBrowserConfig.put("dmserver.readTimeout", "60000");
		 
		 mmiBrowserConfig.put("use.bluetooth.for.deviceName", "false");
				    
		 // Same text as BuildConfig.FILE_PROVIDER_PATH, repeated as a literal; keep both in step.
		 mmiBrowserConfig.put("file.provider.authority", "com.chubb.esis.claimantportal.fileprovider");
		 mmiBrowserConfig.put("file.provider.authority.path", "sharefolder/");
		 
		 // Same text as BuildConfig.NOTIFICATION_SENDER_ID, repeated as a literal; keep both in
		 // step. The system property notification.sender.id gives runs and tests another value.
		 mmiBrowserConfig.put("notification.sender.id", System.getProperty("notification.sender.id", "YOUR_NOTIFICATION_SENDER_ID"));
		 
		 //Don't grab the notification title from App Display name.
		 mmiBrowserConfig.put("notification.useAppLabelAsTitle", "false");
		 
		 mmiBrowserConfig.put("notification.enableFCM", "true");
		 
		 //Disable the Application side back button functionality.
		 mmiBrowserConfig.put("disable.application.backButton", "true");
	     
		 /*
		  * Voice biometric enrollment and authentication settings.
		  */
		 mmiBrowserConfig.put("eva.biometricauth.enrollment.liveness", "true");
		 // The enrollment message below quotes this phrase, so change the two together.
		 mmiBrowserConfig.put("eva.biometricauth.enrollment.passphrase", "Northwind, its me");
		 mmiBrowserConfig.put("eva.biometricauth.enrollment.instruction.message", "You can say \"Northwind it's me\" three times to enroll.");
		 // Enrollment allows 60000 ms (60 s); authentication allows 15000 ms (15 s).
		 mmiBrowserConfig.put("eva.biometricauth.enrollment.timeout", "60000");
		 mmiBrowserConfig.put("eva.biometricauth.authentication.timeout", "15000");
		 
		 // Format is "extension:content type".
		 mmiBrowserConfig.put("file.ext.content.type", "pdf:application/pdf");
		 
		 //Allow default browser's third party cookie functionality.
		 mmiBrowserConfig.put("browser.allowThirdpartyCookies", "true");
		mmiBrowserConfig.put("browser.enableCache", "true");
		mmiBrowserConfig.put("browser.loadResourcesUsingFileProtocol", "false");

		System.out.println("getMMIBrowserProperties. success ");
		return mmiBrowserConfig;
    }
    
    /**
     * @return Hastable containing the plugins to be enabled
     */
	public static Hashtable<String,String> getContainerPlugins() {
		// The table is returned empty, so no plugins are listed.
		Hashtable<String,String> containerPlugins = new Hashtable<String, String>();
		
		return containerPlugins;    
    }
	
	/**
	 * @return Hastable containing the error codes to be enabled
	 */
	public static Hashtable<String,String> getErrorCodes(){		
    	// Keys are strings. "116" and "126" are not in the table, so lookups for them find
    	// nothing.
    	Hashtable<String,String> errorCodes = new Hashtable<String, String>();
    	
    	errorCodes.put("101", "Invalid response");
    	errorCodes.put("102", "Connection Failure");
    	errorCodes.put("103", "Update Failed. Contact admin.");
    	errorCodes.put("104", "Invalid response from server.");
    	errorCodes.put("105", "Invalid Content-Type");
    	errorCodes.put("106", "Internal Error");
    	errorCodes.put("107", "Failed download");
    	errorCodes.put("108", "Failed to open Workbench Datastore.");
    	errorCodes.put("109", "DM server url is not set.");
    	errorCodes.put("110", "Connection Failure. Offline login is not allowed.");
    	errorCodes.put("111", "Invalid offline code.");
    	errorCodes.put("112", "Authentication failed. Please do online login.");
    	errorCodes.put("113", "OfflineLogin not allowed. Reason : Date Expired.");
    	errorCodes.put("114", "Token Validation Failure.");
    	errorCodes.put("115", "Protocol version not supported.");
    	errorCodes.put("117", "delete Component failed.");
    	errorCodes.put("118", "Application Uninstall failed.");
    	errorCodes.put("119", "Installation of Application/Component failed.");
    	errorCodes.put("120", "Another Update in progress.");
    	errorCodes.put("121", "Workbench Resource Not found.");
    	errorCodes.put("122", "Page Load Error.");
    	errorCodes.put("123", "Application Launch Failed : Application is marked for deletion.");
    	errorCodes.put("124", "Application Launch Failed : Maximum application launch limit exceeded.");
    	errorCodes.put("125", "Application Launch Failed : Application is an Online app.");
	    errorCodes.put("127", "Application Launch Failed");
	    errorCodes.put("128", "Unique ID generation failed.");
	    errorCodes.put("129", "Container Login Extension Error: Unhandled preLogin result data.");
		errorCodes.put("130", "Failed to migrate MAC address change.");
    	
    	System.out.println("getErrorCodes. success ");
		return errorCodes;
	}

	
	/**
	 * Builds a context that trusts only TrustKit's manager for this host. The null key managers
	 * mean no client certificate is offered. The null SecureRandom means the default source is
	 * used. Checked setup exceptions are rethrown as IllegalStateException, so callers see only an
	 * unchecked failure.
	 */
	public static SSLSocketFactory getSSLSocketFactoryWithSSLPinning(String host) {
		try{
			X509TrustManager pinnedTrustManager = TrustKit.getInstance().getTrustManager(host);
			SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
			sslContext.init(null, new TrustManager[]{ pinnedTrustManager }, null);
			return sslContext.getSocketFactory();
		}catch (NoSuchAlgorithmException | KeyManagementException e) {
				e.printStackTrace();
				throw new IllegalStateException("Should not happen");
		}
	}

	/**
	 * The field is not final, so the protocol used is whatever it holds when the factory is built.
	 */
	private static String SSL_PROTOCOL="TLSv1.2";
	

	/**
	 * Used to provide the URL for DMSERVER
	 * @param params Optional parameters that can be used by developer
	 * @return String containing the Dmserver URL
	 */
	public static String getDMServerUrl(JSONObject params) {
		// params is ignored. The system property dm.server.url points runs and tests at another
		// server; without it this is the build constant.
		return System.getProperty("dm.server.url", BuildConfig.DM_SERVER_URL);
	}

}
