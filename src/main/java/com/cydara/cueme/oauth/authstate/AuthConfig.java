/*
 * Parses a JSON OAuth client configuration into typed fields and validates it while the object is
 * built. The constructor hands the JSON to parseConfiguration, whose require* helpers throw
 * ConfigurationException on the first missing or malformed entry. The constructor catches that
 * exception and keeps only its message, so callers must check isValid() or getError() rather than
 * expect an exception. Fields assigned before the failure keep their values, and later ones stay
 * at their defaults. The getters expose the parsed values, and getConnectionBuilder picks the HTTP
 * connection strategy from the https_required flag.
 */
package com.cydara.cueme.oauth.authstate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.util.HashMap;
import java.util.Iterator;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONObject;

public final class AuthConfig
{
	/**
	 * Source JSON; stays null when the constructor received null, because parseConfiguration
	 * throws before assigning it.
	 */
	private JSONObject configJson;

	private String browserToolbarColor;
	private Logger logger = null;

	/* the remaining fields are extracted for convenient access */
	private String clientId;
	private Uri redirectUri;
	private String scope;

	private Uri discoveryUri;
	private Uri authorizationEndpointUri;
	private Uri tokenEndpointUri;
	private Uri registrationEndpointUri;
	private String loginHint;
	private String prompt = null;
	private Uri logoutEndpointUri;
	private boolean stateCheckDisabled;
	/**
	 * The false default survives only if parsing fails before https_required is read; a
	 * successfully parsed config defaults it to true.
	 */
	private boolean httpsRequired = false;

	/**
	 * Filled from additional_parameters (or additionalParameters), with every value stored as a
	 * String; getAdditionalParameters returns this same map, so changes made by a caller show up
	 * here.
	 */
	private HashMap additionalParameters = new HashMap();

	private boolean preserveTokensOnLogout = false;

	private Context context;
	/**
	 * Null means parsing finished without error; otherwise it holds the first
	 * ConfigurationException message.
	 */
	private String errorMessage;

	public AuthConfig(Context context2, JSONObject configJson, Logger _logger)
	{
		try
		{
			logger = _logger;
			context = context2;
			parseConfiguration(configJson);
		}
		catch (ConfigurationException ex)
		{
			errorMessage = ex.getMessage();
		}
	}

	private String optTrimmedString(String field)
	{
		// optString yields an empty string for a missing key, so missing, empty and
		// whitespace-only values all end as null here; for example "  abc " returns "abc". Reads
		// the configJson field, which parseConfiguration must set first.
		String value = configJson.optString(field);
		if (value != null)
		{
			value = value.trim();
			if (!TextUtils.isEmpty(value))
			{
				return value;
			}
		}
		return null;
	}

	private void parseConfiguration(JSONObject configJson) throws AuthConfig.ConfigurationException
	{
		if (configJson == null)
		{
			throw new ConfigurationException("Invalid configuration json.");
		}
		// Must be assigned before any optTrimmedString or require* call, since those read the
		// field rather than the parameter.
		this.configJson = configJson;
		// client_id is optional; when it is absent and no discovery_uri is given, a registration
		// endpoint becomes mandatory below.
		this.clientId = this.optTrimmedString("client_id");
		this.scope = this.requireString("scope");
		this.redirectUri = this.requireUri("redirect_uri");
		this.prompt = this.optTrimmedString("prompt");

		// Builds the VIEW/BROWSABLE intent a browser would send to the redirect URI, limited to
		// this app's package, to prove that some activity here can receive it.
		Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(this.redirectUri);

		boolean hasRedirectReceiver = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
		if (!hasRedirectReceiver)
		{
			throw new ConfigurationException("redirect_uri is not handled by any activity in this app! "
					+ "Ensure that the appAuthRedirectScheme in your build.gradle file is correctly configured, "
					+ "or that an appropriate intent filter exists in your app manifest.");
		}

		// The config gives either discovery_uri alone or explicit authorization and token
		// endpoints; when both are present, the explicit endpoints are neither read nor validated.
		if (optTrimmedString("discovery_uri") == null)
		{
			this.authorizationEndpointUri = this.requireHttpUri("authorization_endpoint_uri");
			this.tokenEndpointUri = this.requireHttpUri("token_endpoint_uri");

			if (clientId == null)
			{
				registrationEndpointUri = requireHttpUri("registration_endpoint_uri");
			}
		}
		else
		{
			this.discoveryUri = this.requireHttpUri("discovery_uri");
		}
		// A missing key defaults to true, so insecure connections need an explicit false.
		httpsRequired = configJson.optBoolean("https_required", true);

		stateCheckDisabled = configJson.optBoolean("disableStateCheck", false);

		// The logout endpoint is optional, but once present it must pass the same http/https
		// checks as the other endpoints.
		if (optTrimmedString("logout_endpoint_uri") != null)
		{
			logoutEndpointUri = requireHttpUri("logout_endpoint_uri");
		}
		JSONObject aditionalParameters = configJson.optJSONObject("additional_parameters");

		// The snake_case key wins; the camelCase key is only consulted when the first is absent or
		// is not a JSON object.
		if (aditionalParameters == null)
		{
			aditionalParameters = configJson.optJSONObject("additionalParameters");
		}
		String key = null, value = null;
		if (aditionalParameters != null)
		{
			// for each of the included parameters, get key and value
			// and store the value in the HashMap under its key
			Iterator<String> itr = aditionalParameters.keys();

			while (itr.hasNext())
			{
				key = itr.next();
				// get the value
				value = aditionalParameters.optString(key);
				additionalParameters.put(key, value);
			}
		}

		JSONObject preferences = configJson.optJSONObject("preferences");
		if (preferences != null)
		{
			// The null fallback keeps an absent login_hint or toolbar colour as null instead of an
			// empty string.
			loginHint = preferences.optString("login_hint", null);
			preferences.optString("browser_choice", null);
			browserToolbarColor = preferences.optString("browser_toolbar_color", null);
			preserveTokensOnLogout = preferences.optBoolean("preserve_tokens_on_logout", false);
		}
	}

	private String requireString(String field)
			throws AuthConfig.ConfigurationException
	{
		String value = optTrimmedString(field);
		if (value == null)
		{
			throw new ConfigurationException(field + " is required but not specified in the configuration");
		}
		return value;
	}

	private Uri requireUri(String field)
			throws AuthConfig.ConfigurationException
	{
		String uriStr = requireString(field);
		Uri uri;
		try
		{
			uri = Uri.parse(uriStr);
		}
		catch (Throwable ex)
		{
			throw new ConfigurationException(field + " could not be parsed", ex);
		}

		if ((!uri.isHierarchical()) || (!uri.isAbsolute()))
			throw new ConfigurationException(field + " must be hierarchical and absolute");
		if (!TextUtils.isEmpty(uri.getEncodedUserInfo()))
			throw new ConfigurationException(field + " must not have user info");
		if (!TextUtils.isEmpty(uri.getEncodedFragment()))
		{
			throw new ConfigurationException(field + " must not have a fragment");
		}
		return uri;
	}

	private Uri requireHttpUri(String field)
			throws AuthConfig.ConfigurationException
	{
		Uri uri = requireUri(field);
		String scheme = uri.getScheme();
		if ((TextUtils.isEmpty(scheme)) || (!("http".equals(scheme)) && (!("https".equals(scheme)))))
		{
			throw new ConfigurationException(field + " must have an http or https scheme");
		}
		return uri;
	}

	public static boolean isNetworkAvailable()
	{
		// Uses the global Application context rather than an instance's, so it works without an
		// AuthConfig; it also returns true while a connection is still being established.
		ConnectivityManager connectivityManager = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	public final JSONObject getJson()
	{
		return configJson;
	}

	public final boolean isValid()
	{
		return errorMessage == null;
	}

	public final String getError()
	{
		return errorMessage;
	}

	public final String getClientId()
	{
		return clientId;
	}

	public final String getScope()
	{
		return scope;
	}

	public final Uri getRedirectUri()
	{
		return redirectUri;
	}

	public final Uri getDiscoveryUri()
	{
		return discoveryUri;
	}

	public final Uri getAuthorizationEndpointUri()
	{
		return authorizationEndpointUri;
	}

	public final Uri getTokenEndpointUri()
	{
		return tokenEndpointUri;
	}

	public final Uri getRegistrationEndpointUri()
	{
		return registrationEndpointUri;
	}

	public final Uri getLogoutEndpointUri()
	{
		return logoutEndpointUri;
	}

	public final boolean isStateCheckDisabled()
	{
		return stateCheckDisabled;
	}

	public final String getLoginHint()
	{
		return loginHint;
	}

	/**
	 * Returns -1 when no colour was configured, when the value is blank, or when Color.parseColor
	 * rejects the string; the exception is logged, not thrown.
	 */
	public final int getBrowserToolbarColor()
	{
		try
		{
			if (browserToolbarColor != null && browserToolbarColor.trim().length() > 0)
			{
				logger.debug("Configuration : getBrowserToolbarColor() : parsing browserToolbarColor=%s", browserToolbarColor);
				int converted = Color.parseColor(browserToolbarColor);
				return converted;
			}

		}
		catch (Exception e)
		{
			logger.error("Configuration : getBrowserToolbarColor() : parsing browserToolbarColor=%s exception %s ", browserToolbarColor, e);
		}

		return -1;
	}

	/**
	 * https_required defaults to true, so DefaultConnectionBuilder is chosen unless the config
	 * sets it to false.
	 */
	public final ConnectionBuilder getConnectionBuilder()
	{
		// without https_required the InsecureConnectionBuilder is used
		return httpsRequired ? DefaultConnectionBuilder.INSTANCE : InsecureConnectionBuilder.INSTANCE;
	}

	public final HashMap getAdditionalParameters()
	{
		return additionalParameters;
	}

	/**
	 * Package-private twin of getJson that returns the same object.
	 */
	final JSONObject getConfigJson()
	{
		return configJson;
	}

	public final String getPrompt()
	{
		return prompt;
	}

	public final boolean isPreserveTokensOnLogout()
	{
		return preserveTokensOnLogout;
	}

	/**
	 * Its constructors are package-private, so only this package can create it; the AuthConfig
	 * constructor catches it, and it surfaces only through getError().
	 */
	public static final class ConfigurationException extends Exception
	{
		ConfigurationException(String msg)
		{
			super(msg);
		}

		ConfigurationException(String msg, Throwable ex)
		{
			super(msg, ex);
		}
	}

}
