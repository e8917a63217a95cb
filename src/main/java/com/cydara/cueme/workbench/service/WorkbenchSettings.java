package com.cydara.cueme.workbench.service;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.mmi.util.PropertyReader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class manages global workbench settings
 */
public final class WorkbenchSettings {
	/**
	 * Keys below are looked up in the workbench properties loaded by loadSettings.
	 */
	private static final String showProgressKey = "ShowProgress";
	private static final String multiUserAuthKey = "MultiUserAuthentication";

	
	private static final String disableComponentUpdatesKey =
        "disable.component.updates";
    private static final String disableResourceUpdatesKey = "disable.resource.updates";
    private static final String disableAllUpdatesKey = "disable.all.updates";
    private static final String offlineAuthenticationKey = "offline.authentication";
    private static final String offlineAuthenticationIntervalKey = "offline.authentication.interval";
    private static final String notificationsPollEnableKey = "notifications.poll.enable";
    private static final String notificationsPollIntervalKey = "notifications.poll.interval";
    private static final String tokenValidationIntervalKey = "tokenvalidation.interval";
    
    
    /**
     * Values are in milliseconds: 5*60*1000 = 300000, 60000 and 30*60*1000 = 1800000.
     */
    private static final long notificationsPollDefault = 5L * 60L * 1000L; //five minutes
    private static final long defaultOneMinute = 1L * 60L * 1000L;
    private static final long tokenValidationDefault = 30L * 60L * 1000L;
    
   

    /** The settings are stored on a Hashtable */
    private static Hashtable settings = new Hashtable();

    /** Flags that says whether settings have been loaded yet or not. */
    private static boolean settingsLoaded = false;

    /** The version number */
    private static String workbenchVersion = "3.0.2";
    
    private static final int unitOne = 1;
    
    /** The default Reporting interval */
    private static final long defaultReportWait = unitOne * defaultOneMinute;
    
    private static String clearCacheOnLogoutKey = "clearCache.onLogout";
    private static String clearCacheOnExitKey = "clearCache.onExit";
    private static String clearCacheOnComponentUpdateKey = 
        "clearCache.onComponentUpdate";
    
    private static String disableWebCookiesKey = "container.dmserver.disableWebCookies";

    /**
     * Indicates if the workbench should show the progress dialog
     */    
    private static boolean isShowProgress() {
        return isSettingTrue(showProgressKey);
    }
    
    public static boolean isMultiUserAuthentication() {
        return isSettingTrue(multiUserAuthKey);
    }
    
    /**
     * Gets the value for a particular setting
     */
    public static String getSetting(final String settingName) {
        // Each lookup triggers the lazy load. If loading failed, the empty table answers null, and
        // the load is tried again on the next call.
        loadSettings();
        return (String) settings.get(settingName);
    }
    
    
    /**
     * Checks if a setting is true or not
     */
    private static boolean isSettingTrue(final String settingName) {
        // Only "true", in any case, counts as true. Values like "yes" or "1" read as false.
        String settingStr = getSetting(settingName);
        return isTrueString(settingStr);
    }
    
    
    /**
     * Indicates if component updates are disabled
     */
    public static boolean isComponentUpdatesDisabled() {
        return isSettingTrue(disableComponentUpdatesKey);
    }

    /**
     * Indicates if resource updates are disabled
     */
    public static boolean isResourceUpdatesDisabled() {
        return isSettingTrue(disableResourceUpdatesKey);
    }
    
       
    
    /**
     * Indicates if all updates (components updates + resource updates) 
     * are disabled
     */
    public static boolean isAllUpdatesDisabled() {
    	return isSettingTrue(disableAllUpdatesKey);    	
    }

    /**
     * Retrieves the Workbench Version
     */
    public static String getVersion() {
        return workbenchVersion;
    }

 
    /**
     * Indicates if offline authentication is enabled
     */
    public static boolean isOfflineAuthentication() {
        return isSettingTrue(offlineAuthenticationKey);
    }

    /**
     * Retrieves the offline authentication interval
     */
    public static long getOfflineAuthenticationInterval() {
        // A missing or non-numeric value keeps the 60000 default.
        long interval = defaultOneMinute;
        try {
            interval = Long.parseLong(getSetting(offlineAuthenticationIntervalKey));
        }
        catch (Exception ex) {
            // Ignore exceptions
        }

        return interval;
    }

    /**
     * Retrieves true if notification polling is enabled
     */
    public static boolean isNotificationsPollEnabled() {
        return isSettingTrue(notificationsPollEnableKey);
    }

    /**
     * Retrieves the time interval for client to poll for notifications
     */
    public static long getNotificationsPollInterval() {
        // A missing or non-numeric value keeps the 300000 default.
        long interval = notificationsPollDefault;
        try {
            interval = Long.parseLong(getSetting(notificationsPollIntervalKey));
        }
        catch (Exception ex) {
            // Ignore exceptions, and
            // set default to be 5 mins
        }

        return interval;
    }
 
    /**
     * Retrieves the time interval for client to token validation, for logged in user
     */
    public static long getTokenValidationInterval() {
        // A missing or non-numeric value keeps the 1800000 default.
        long interval = tokenValidationDefault;
        try {
            interval = Long.parseLong(getSetting(tokenValidationIntervalKey));
        }
        catch (Exception ex) {
            // Ignore exceptions, and
            // set default to be 30 mins
        }

        return interval;
    }
 
    /**
     * Returns the constant one.
     */
    
    public static int getFixedValueOne() {
    	return unitOne;
    }

   
    
    
    // Prevent construction
    private WorkbenchSettings() { 
    }

    /**
     * Loads the settings from the workbench configuration
     */
    static synchronized void loadSettings() {
        // The method is synchronized so only one thread loads. The flag is set only after a
        // successful read, so a failure leaves it false.
        if (!settingsLoaded) {
            if (!settingsLoaded) {
                try {
                    settings = CuemeConfigurator.getNordaLiaProperties();
                    settingsLoaded = true;
                }
                catch (Exception e) {
                    // Ignore exceptions
                }
            }
        }
    }

    
    /**
     * Checks whether a string is "true" or not
     */
    private static boolean isTrueString(final String str) {
        return (str != null) && str.equalsIgnoreCase("true");
    }

    /**
     * Converts a flag string to "1" or "0"
     * 
     * @param flag Indicates if a flag is true or not
     * @return Returns "1" if passed flag string is "1", "0" otherwise.
     */
    public static String toBinaryFlag(final String flag) {
        // Only "1" maps to "1". For example, "true" maps to "0".
        return flag.equalsIgnoreCase("1") ? "1" : "0";
    }

    /**
     * This method returns a setting value as boolean. The passed in the
     * default value will be taken if the returned value is null
     * @param key the property key
     * @param defaultValue the default value for teh setting
     * @return return a boolean setting
     */
    public static boolean getBooleanSetting(final String key, final boolean defaultValue) {
        String value = getSetting(key);
        
        // A value that is present but not "true" returns false even when the default is true.
        if(value != null) {
            return isTrueString(value);
        }
        
        return defaultValue;
    }

    
    /**
     *  Returns the time to wait between the invocations of 
     *  report events
     **/
    public static long getReportEventsWaitingTime() {
        // A missing or non-numeric value keeps 60000.
        long waittime = defaultReportWait;

        try {
            waittime = Long.parseLong(getSetting("report.events.waiting.time"));
        } catch (Exception e) {
            // Ignore exceptions
        }
        
        return waittime;
    }
    
    private static final String connectOnStartupKey = "container.optimization.connectOnStartup";
    
    private static boolean isConnectOnStartup() {
        return isSettingTrue(connectOnStartupKey);
    }
    
    private static final String extractPrepackageOnStartupKey =
        "container.optimization.extractPrepackageOnStartup";

    public static boolean isExtractPrepackageOnStartup() {
        return isSettingTrue(extractPrepackageOnStartupKey);
    }
    
    private static final String disableComponentStatusReportingKey =
        "container.optimization.disableComponentStatusReporting";

    public static boolean isComponentStatusReportingDisabled() {
        return isSettingTrue(disableComponentStatusReportingKey);
    }
    
    private static final String disableApplicationStatusReportingKey =
        "container.optimization.disableApplicationStatusReporting";

    public static boolean isApplicationStatusReportingDisabled() {
        return isSettingTrue(disableApplicationStatusReportingKey);
    }
    
    private static final String createWorkbenchDbOnStartupKey =
        "container.optimization.createWorkbenchDbOnStartup";

    private static boolean isCreateWorkbenchDbOnStartup() {
        return isSettingTrue(createWorkbenchDbOnStartupKey);
    }
    
    private static final String useTransactionsForWorkbenchDbKey =
        "container.optimization.useTransactionsForWorkbenchDb";

    private static boolean isUseTransactionsForWorkbenchDb() {
        return isSettingTrue(useTransactionsForWorkbenchDbKey);
    }
    

    private static final String reAttemptOnPartialKey =
        "container.optimization.reAttemptOnPartialDownloadError";
    
    public static boolean isReAttemptOnPartialDownloadError() {
        return isSettingTrue(reAttemptOnPartialKey);
    }

    private static final String serverDelayLimitKey = 
        "container.optimization.serverDelayLimit";
    
    public static long getServerDelayLimit() {
        // Gives -1 when the setting is missing or non-numeric.
        long val = -1;
        try {
            val = Long.parseLong(getSetting(serverDelayLimitKey));
        }
        catch (Exception ex) {
            // Ignore exceptions
        }

        return val;
    }
    
    private static final String serverDelayMsgKey = 
        "container.optimization.serverDelayMessage";
    
    public static String getServerDelayMessage() {
        return getSetting(serverDelayMsgKey);
    }
       
    public static boolean isClearCacheOnExit() {
        return isSettingTrue(clearCacheOnExitKey);
    }
    
    /**
     * The PropertyReader value wins. The workbench setting is read only when that value is null or
     * blank. The value is trimmed and compared case-insensitively, and any exception yields false.
     */
    public static boolean isEncryptionWithHmacEnabled() {
        try {
            String value = PropertyReader.getProperty("container.security.useEncryptionWithHMAC");
            // Check default properties for this flag
            if (value==null || value.trim().equals("")) {
                value = WorkbenchSettings.getSetting("container.security.useEncryptionWithHMAC");
            }
            if (value!=null && value.trim().toLowerCase().equals("true")) {
                return true;
            }    
        } catch (Exception ex) {
            // Ignore exceptions
        }

        return false;
    }
    
    private static final String maxFailAttemptsOfflineKey = "offline.authentication.maxFailAttempts";
    /**
     * Returns max number of wrong passcode retry attempts for offline.
     */
    public static int getOfflineMaxFailAttempts() {
    	// Gives -1 when the setting is missing or not an integer.
    	int val = -1;
    	try {
    		val = Integer.parseInt(getSetting(maxFailAttemptsOfflineKey));    		
    	} catch (Exception e) {    		
    	}
    	return val;
    }
    
    private static final String maxFailAttemptsOnlineKey = "online.authentication.maxFailAttempts";
    /**
     * Returns max number of wrong passcode retry attempts for online.
     */
    public static int getOnlineMaxFailAttempts() {
    	// Gives -1 when the setting is missing or not an integer.
    	int val = -1;
    	try {
    		val = Integer.parseInt(getSetting(maxFailAttemptsOnlineKey));    		
    	} catch (Exception e) {    		
    	}
    	return val;
    }
    
    /**
     * Returns whether additional passcode is enabled.
     */
    private static final String useAdditionalPasscodeKey = "offline.authentication.useAdditionalPasscode";
    /**
     * Enabled by default. Only the value "false", trimmed and in any case, turns it off.
     */
    public static boolean isAdditionalPasscodeEnabled() {                
        try {
            String value = getSetting(useAdditionalPasscodeKey);  
            if (value!=null && value.trim().toLowerCase().equals("false")) {
            	return false;
            }
        } catch (Exception e) {
        }
        return true;
    }
    
    /**
     * Returns whether or not to use additional auth params in name.
     */
    private static final String useAdditionalAuthParamsForNameKey = "offline.authentication.useAdditionalAuthParamsForName";
    /**
     * Defaults to true when the setting is absent.
     */
    public static boolean isAdditionalAuthParamsForName() {                 
        boolean additionalAuthParamsForName = true;
        try {
        	additionalAuthParamsForName = getBooleanSetting(useAdditionalAuthParamsForNameKey, true);
        } catch (Exception e) {
        }
        return additionalAuthParamsForName;
    }
    
    /**
     * Returns the additional auth params
     */
    private static final String useAdditionalAuthParamsKey = "offline.authentication.useAdditionalAuthParams";
    /**
     * Items are split on commas. Blank items are dropped, but kept items are not trimmed: "a, ,b"
     * gives ["a","b"], while "a, b" gives ["a"," b"].
     */
    public static List getAdditionalAuthParams() {
        List authParamsKeys = new ArrayList();
        try {
            String authParamKeysProp = getSetting(useAdditionalAuthParamsKey);
            if (authParamKeysProp != null && authParamKeysProp.length()>0) {
                String [] authParams = authParamKeysProp.split(",");
                if (authParams != null && authParams.length>0){
                    for (int i=0;i<authParams.length;i++ ) {
                        String authParam = authParams[i];
                        if (authParam != null && authParam.trim().length()>0){
                            authParamsKeys.add(authParam);
                        }                    
                    }
                }
            }
        } catch (Exception e) {
        }
        return authParamsKeys;
    }
    
    /**
     * Returns the pass code must not contain 
     * */
    
    private static final String passcodeMustNotContainKey = "offline.authentication.useAdditionalPasscode.mustNotContain";
    /**
     * Same splitting rules as getAdditionalAuthParams, and the result is an empty list when the
     * setting is unset.
     */
    public static List getPasscodeMustNotContain() {
        List passcodeMustNotContain = new ArrayList();
        try {
            String passcodeMustNotContainProp = getSetting(passcodeMustNotContainKey);
            String[] passcodeMustNotContainProps;
            if (passcodeMustNotContainProp!=null && passcodeMustNotContainProp.length()>0) {
                 passcodeMustNotContainProps = passcodeMustNotContainProp.split(",");
                if (passcodeMustNotContainProps!=null && passcodeMustNotContainProps.length>0) {
                    for (int i=0;i<passcodeMustNotContainProps.length;i++) {
                        String keys = passcodeMustNotContainProps[i];
                        if (keys!=null && keys.trim().length()>0) {
                            passcodeMustNotContain.add(keys);
                        }
                    }
                }
            }
        } catch (Exception ex) {  
        
        }
        return passcodeMustNotContain;
    }
    
    /**
     * Returns the online auto reset number of days.
     */
    private static final String onlineAutoResetInDaysKey = "online.authentication.useAdditionalPasscode.autoResetInDays";
    private static int getOnlinePasscodeAutoResetDays() {                
        // Gives -1 when the setting is missing or not an integer.
        int value = -1;
        try {
            value = Integer.parseInt(getSetting(onlineAutoResetInDaysKey));                
        } catch (Exception e) {
        }
        return value;
    }
    
    /**
     * Returns whether or not to disable web cookies
     */
    public static boolean isWebCookiesDisabled() {
    	// Defaults to false when the setting is absent.
    	boolean isDisableWebCookies = false;
    	try {
    		isDisableWebCookies = getBooleanSetting(disableWebCookiesKey, false);
    	} catch(Exception e) {
    	}
    	return isDisableWebCookies;
    }

}
