package com.cydara.cueme.workbench.service;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.Hex;
import com.cydara.mmi.util.JSONUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the session data 
 */
public final class SessionData {
    
    /** The user id for the user */
    private String userId = null;
    
    /** The client id for the session */
    private String clientId = null;

    /** The Session Key for the user */
    private String sessionKey = null;

    /**
     * Cleared by clearTransientData but not by reset.
     */
    private String cachedToken = null;
    
    /** The raw key for the session */
    private byte[] rawKey = null;

    /** Holds the user auth values */
    private JSONObject userAuthValues = null;

    /** The session token */
    private String sessionToken = null;

    /** The key bytes decoded from the hex key */
    private byte[] keyBytes = null;

    /** The salt bytes decoded from the hex salt */
    private byte[] saltBytes = null;

    /** User information */
    private JSONObject userInfo = null;

    /** The login state of the user */
    private boolean loggedIn = false;

    /** The last update time of the session */
    private Date lastUpdated = null;
    
    /** The user name for the user */
    private String userName = null;
    
    /** The user guid for the user */
    private String userGuid = null;
    
    /**
     * Keys looked up in userAuthValues when building the auth string. Their array order sets the
     * order in which the values are appended.
     */
    private JSONArray authParamKeys = null;
    
    /**
     * Raw map whose "AuthToken" entry getAuthTokenObject reads. reset drops the whole map.
     */
    private Map sessionParams;

    /** Logger */
    private Logger logger = CuemeLogger.getLogger("com.cydara");
    
    /** Pending items */
    private JSONArray pendingList = null;
    

    /**
     * Returns the userId.
     * 
     * @return the userId.
     */
    public final String getUserId() {
        return userId;
    }

    /**
     * Sets the userId.
     * 
     * @param userId the userId the userId to set.
     */
    public final String setUserId(final String userId) {
        // Returns the value just assigned, so the call can be used inside an expression.
        return this.userId = userId;
    }

   /**
     * Returns the sessionKey.
     * 
     * @return the sessionKey.
     */
    public final String getSessionKey() {
        return sessionKey;
    }

    /**
     * Sets the sessionKey.
     * 
     * @param sessionKey the sessionKey the sessionKey to set.
     */
    public final String setSessionKey(final String sessionKey) {
        return this.sessionKey = sessionKey;
    }

    /**
     * Returns the device name.
     * 
     * @return the device name.
     */
    public final String getDeviceName() {
        // Gives "" when userInfo exists but lacks the key, and null only when userInfo itself is
        // null.
        return getInfoValue("device_name");
    }
    private String getProfileName() {
        return getInfoValue("profile_name");
    }

    public final String getUserSandbox() {
        return getInfoValue("user_sandbox");
    }
    
    /**
     * optString yields "" for a missing key, so callers must treat both null and "" as absent.
     */
    private String getInfoValue(final String key) {
        return (userInfo != null) ? userInfo.optString(key) : null;
    }

    /**
     * Returns the userInfo.
     * 
     * @return the userInfo.
     */
    public final JSONObject getUserInfo() {
        return userInfo;
    }
    
    /**
     * Does nothing while userInfo is null. It only adds to or overwrites an existing object and
     * never creates one.
     */
    public final void updateUserInfo(final String key, final String value) {
        if (userInfo != null) {
            try {
                // Both the value and the whole userInfo are written to the debug log.
                logger.debug("SessionData: updateUserInfo :: key %s value %s", key, value);
                userInfo.put(key, value);
                logger.debug("SessionData: updateUserInfo :: mUserInfo_ %s", userInfo);
            }
            catch (JSONException jsonEx) {
                logger.debug("SessionData: updateUserInfo :: Exception ");
                logger.error(jsonEx);
            }
        }
    }

    /**
     * Sets the userInfo.
     * 
     * @param userinfo the userInfo to set.
     */
    public final void setUserInfo(final JSONObject userinfo) {
        this.userInfo = userinfo;
    }

    /**
     * Returns the rawKey.
     * 
     * @return the rawKey.
     */
    public final byte[] getRawKey() {
        return rawKey;
    }

    /**
     * Sets the rawKey.
     * 
     * @param rawKey the rawKey to set.
     */
    public final void setRawKey(final byte[] rawKey) {
        this.rawKey = rawKey;
    }

    /**
     * Returns the ServerAuthValues.
     * 
     * @return the ServerAuthValues.
     */
    public final JSONObject getUserAuthValues() {
        return userAuthValues;
    }

    /**
     * Sets the ServerAuthValues.
     * 
     */
    public final void setUserAuthValues(final JSONObject serverAuthValues) {
        this.userAuthValues = serverAuthValues;
    }

    /**
     * Returns the sessionToken.
     * 
     * @return the sessionToken.
     */
    public final String getSessionToken() {
        return sessionToken;
    }

    /**
     * Sets the sessionToken.
     */
    public final void setSessionToken(final String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Returns the keyBytes.
     */
    public final byte[] getKeyBytes() {
        return keyBytes;
    }
    /**
     * Returns the saltBytes.
     */
    public final byte[] getSaltBytes() {
        return saltBytes;
    }
    
    
    /**
     * Sets The key and salt bytes.
     * 
     * @param hexKey the hex key string.
     * @param hexSalt the hex salt string.
     */
    public final void setKeyAndSalt(final String hexKey, final String hexSalt) {
        // A null hexKey clears both arrays, whatever hexSalt holds. A decode failure is only
        // logged. If the key decodes and the salt then throws, keyBytes holds the new key while
        // saltBytes keeps its earlier value.
        if (hexKey != null) {
            try {
                Hex hex = new Hex();
                this.keyBytes = hex.decode(hexKey.getBytes());
                this.saltBytes = hex.decode(hexSalt.getBytes());
            }
            catch (Exception e) {
                logger.error(e);
            }
        }
        else {
            this.keyBytes = null;
            this.saltBytes = null;
        }
    }
    /**
     * Returns the loggedIn.
     * 
     * @return the loggedIn.
     */
    public final boolean isLoggedIn() {
        return this.loggedIn;
    }

    /**
     * Sets the loggedIn.
     */
    public final void setLoggedIn(final boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    
    /**
     * Drops the token, key, salt and cached token, then calls reset for the rest. Calling reset
     * alone keeps those four fields.
     */
    public final void clearTransientData() {
        logger.debug("cleaning up session data");
        sessionToken = null;
        keyBytes = null;
        saltBytes = null;
        cachedToken = null;
        reset();
    }

    /** Clears all the data in the session */
    public final void reset() {
        rawKey = null;
        userInfo = null;
        userAuthValues = null;
        clientId = null;
        userId = null;        
        loggedIn = false;
        lastUpdated = null;
        sessionParams = null;
    }

    /**
     * Always replaces userInfo with a new object, which stays empty for a null map. Password and
     * digest keys are skipped case-insensitively, and entries with null values are left out.
     */
    private void storeUserInfo(final Map map) {
        userInfo = new JSONObject();
        if (map != null) {
            Iterator keys = map.keySet().iterator();
            String key = null;
            String userInfoValue = null;
            try
            {
            while(keys.hasNext()) {
                key = (String) keys.next();
                if (!key.equalsIgnoreCase("USER_PASSWORD") 
                    && !key.equalsIgnoreCase("USER_PASSWORD_DIGEST")
                    && !key.equalsIgnoreCase("TEMP_PASSWORD_DIGEST")) {
                    userInfoValue = (String) map.get(key);
                    if(userInfoValue != null) {
                        userInfo.put(key, userInfoValue);
                    }
                }
            }
            }
            catch(Exception e)
            {
                logger.debug("SessionData: storeUserInfo :: Exception ");
            }
        }
    }
    
    /**
     * Returns the userName.
     * 
     * @return the userName.
     */
    public final String getUserName() {
        return this.userName;
    }

    /**
     * Sets the userName.
     * 
     * @param userName The value to set userName to.
     */
    public final void setUserName(final String userName) {
        this.userName = userName;
    }
    
    /**
     * Returns the userGuid.
     * 
     * @return the userGuid.
     */
    public final String getUserGuid() {
        return this.userGuid;
    }

    /**
     * Sets the userGuid.
     * 
     * @param userGuid The value to set userGuid to.
     */
    public final void setUserGuid(final String userGuid) {
        this.userGuid = userGuid;
    }

    /**
     * Sets the sessionParams.
     * 
     * @param sessionParams The value to set sessionParams to.
     */
    public final void setSessionParams(final Map sessionParams) {
        this.sessionParams = sessionParams;
    }
    
    /**
     * Returns the sessionParams.
     * 
     * @return the sessionParams.
     */
    public final Map getSessionParams() {
        return this.sessionParams;
    }
    
    /**
     * Unparseable JSON leaves an empty array, so the auth string then falls back to the bare
     * userId.
     */
    public final void setAuthParamKeysJson(final String authParamsKeysAsJson) {
        try {
            authParamKeys = new JSONArray(authParamsKeysAsJson);
        } 
        catch (JSONException e) {
            logger.error("SessionData: setUserAuthParamForKey ::", e);
            authParamKeys = new JSONArray();
        }
    }

	/**
	 * Example: userId "u1", keys ["a","b"], values {"a":"x"} gives "u1x", because a missing value
	 * appends "". A null userId appends the text "null". The extra values are added only when the
	 * workbench setting allows them and both JSON holders are non-empty.
	 */
	public final String buildAuthString() {
		StringBuilder authString = new StringBuilder();
		authString.append(userId);
		if (WorkbenchSettings.isAdditionalAuthParamsForName()
				&& JSONUtils.isNotEmpty(userAuthValues)
				&& JSONUtils.isNotEmpty(authParamKeys)) {
			try {
				final int len = authParamKeys.length();
				String authParam = null;
				for (int i = 0; i < len; i++) {
					authParam = authParamKeys.optString(i);
					// Appending goes straight into the builder, so if an exception stops the loop,
					// the values already appended stay in the result.
					authString.append(userAuthValues.optString(authParam));
				}
			} catch (Exception e) {
				logger.error("SessionData: getUserAuthParamForKey ::", e);
			}
		}
		return authString.toString();
	}

	/**
	 * Same concatenation as buildAuthString, but it ignores the workbench setting.
	 */
	public final String buildAuthStringAlways() {
		StringBuilder authString = new StringBuilder();
		authString.append(userId);
		if (JSONUtils.isNotEmpty(userAuthValues)
				&& JSONUtils.isNotEmpty(authParamKeys)) {
			try {
				final int len = authParamKeys.length();
				String authParam = null;
				for (int i = 0; i < len; i++) {
					authParam = authParamKeys.optString(i);
					authString.append(userAuthValues.optString(authParam));
				}
			} catch (Exception e) {
				logger.error("SessionData: getUserAuthParamForKey ::", e);
			}
		}
		return authString.toString();
	}
    
    /**
     * Returns null when there are no params, no "AuthToken" entry, or a null entry. Otherwise it
     * returns whatever JSONUtils.getJsonObject produces from the text.
     */
    public final JSONObject getAuthTokenObject() {
        JSONObject authToken = null;
        if (sessionParams != null && sessionParams.containsKey("AuthToken")) {
            String authTokenAsString = (String) sessionParams.get("AuthToken");
            if (authTokenAsString != null) {
                authToken = JSONUtils.getJsonObject(authTokenAsString, logger);
            }
        }
        return authToken;
    }

    protected final void setLastUpdated(final Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    protected final Date getLastUpdated() {
        return lastUpdated;
    }

    
    protected final String getClientId() {
        return clientId;
    }

    
    protected final void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    
    private String getCachedToken() {
        return cachedToken;
    }

    
    private void setCachedToken(final String cachedToken) {
        this.cachedToken = cachedToken;
    }

    
    protected final JSONArray getPendingList() {
        return pendingList;
    }

    
    protected final void setPendingList(final JSONArray pendingList) {
        this.pendingList = pendingList;
    }
    
}
