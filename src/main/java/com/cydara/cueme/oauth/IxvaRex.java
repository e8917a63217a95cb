/*
 * Implements an OAuth 2.0 and OpenID Connect component on the AppAuth library. It turns IM events
 * (authorize, get, refresh or delete a token, logout, external authenticate) into browser or
 * token-endpoint flows and answers each with a success or fail event through the IM handler.
 * Events are queued and then dispatched by doProcessEvent, which stores the current config, target
 * and AuthStateManager in fields that later browser and network callbacks read back. An authorize
 * runs recreateAuthorizationService, initializeClient, initializeAuthRequest, warmUpBrowser,
 * doAuth and exchangeAuthorizationCode in that order. A single-thread executor and a
 * CountDownLatch pass the built Custom Tab intent between threads. Token state is kept per target
 * key through AuthStateStore and AuthStateManager.
 */
package com.cydara.cueme.oauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.TypedValue;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.oauth.authstate.AuthConfig;
import com.cydara.cueme.oauth.authstate.AuthStateManager;
import com.cydara.cueme.oauth.authstate.AuthStateStore;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationService.TokenResponseCallback;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserWhitelist;
import net.openid.appauth.browser.VersionedBrowserMatcher;

import org.json.JSONObject;

/**
 * One instance serves every target in turn. Each event overwrites config, target and
 * authStateManager, so a callback still pending from an earlier flow reads whatever values the
 * latest event left in those fields.
 */
public class IxvaRex implements IIMComponent, MessageProcessor {
	/**
	 * Request code for the authorize browser activity; doAuth's result callback acts only on this
	 * code. The authenticate flow uses 101 and logout uses 9999, so the three browser results are
	 * told apart by these numbers.
	 */
	private static final int RC_AUTH_PKCE = 100;
	/**
	 * Stored by setBase and handed back by getBase; nothing else here reads it.
	 */
	private String base = null;
	/**
	 * Set by setIMHandler. init reads the app id from it and notifyEvent posts every outgoing
	 * event through it, so setIMHandler must be called before init.
	 */
	private IM imHandler = null;
	private IApplicationContext applicationContext;
	/**
	 * Null until init fetches it from the application context; almost every method logs first, so
	 * init has to run before any event is processed.
	 */
	Logger logger = null;
	/**
	 * App id taken from the IM handler in init and passed to the AuthStateStore so stored records
	 * are scoped to it.
	 */
	private String appId = null;
	/**
	 * Parsed configuration of the flow in progress. The token, delete and logout branches clear it
	 * first, and doLogout clears it when tokens are not preserved; getConfigJson then returns null
	 * and error responses carry no configuration entry.
	 */
	AuthConfig config = null;
	/**
	 * Key of the flow in progress, used both as the storage key for AuthStateStore and
	 * AuthStateManager and as the target of outgoing events.
	 */
	private String target = null;
	/**
	 * Rebuilt for this.target on every event that needs stored state; the token callbacks and
	 * doAuth read and update the instance current at the time they run.
	 */
	AuthStateManager authStateManager = null;
	/**
	 * Replaced by recreateAuthorizationService and disposed in unInit. warmUpBrowser, doAuth,
	 * doLogout, performTokenRequest and dynamic registration all use whichever instance is current
	 * when they run.
	 */
	AuthorizationService authorizationService;
	/**
	 * Created in init from the application context and app id; read in the getAccessToken,
	 * refreshAccessToken and logout branches and handed to each new AuthStateManager.
	 */
	private AuthStateStore authStateStore = null;
	
	
	/**
	 * Holds the client id for the current authorize flow; it is read back with a String cast in
	 * createAuthRequest.
	 */
	final AtomicReference clientId = new AtomicReference<>();
	/**
	 * Limits the browsers AppAuth may open to Chrome or Firefox, as a Custom Tab or as the full
	 * browser. Both places that build an AuthorizationService apply it.
	 */
	private BrowserMatcher browserMatcher = new BrowserWhitelist(VersionedBrowserMatcher.CHROME_CUSTOM_TAB,
            VersionedBrowserMatcher.CHROME_BROWSER, VersionedBrowserMatcher.FIREFOX_CUSTOM_TAB,
            VersionedBrowserMatcher.FIREFOX_BROWSER);
	
	/**
	 * These references are set by different threads (the executor, the UI thread, registration
	 * callbacks) and read in doAuth; recreateAuthorizationService clears both.
	 */
	final AtomicReference authRequest = new AtomicReference<>();
	/**
	 * Written by the warm-up task on the executor and read after browserReady.await returns, so
	 * readers see the intent built for the latest request.
	 */
	final AtomicReference customTabsIntent = new AtomicReference<>();
	/**
	 * Single-thread executor created in init. Browser warm-ups and the client setup after
	 * discovery run on it one at a time; doAuth's result callback creates a new one if it finds
	 * this one shut down.
	 */
	ExecutorService executor;
	/**
	 * One-shot latch. Each warm-up swaps in a fresh latch before submitting its task and counts it
	 * down once the Custom Tab intent is stored, so the next await blocks until that intent
	 * exists.
	 */
	CountDownLatch browserReady = new CountDownLatch(1);
	/**
	 * Created and started in the constructor with this object as its processor; handleEvent feeds
	 * it and unInit stops it.
	 */
	private MessageQueue messageQueue;

	/**
	 * Component-specific errors, all with type 999 and codes 9000 to 9999. These codes fall
	 * outside the AppAuth ranges that buildErrorResponse compares, so their own error strings,
	 * such as invalid_configuration, reach the errorMessage field unchanged.
	 */
	public static final class ComponentErrors {
		public static final AuthorizationException INVALID_EVENT_TARGET = new AuthorizationException(999,9000, "invalid_event_target", "Invalid event target", null,null);
		public static final AuthorizationException INVALID_EVENT_DATA = new AuthorizationException(999,9001, "invalid_event_data", "Invalid event data.", null,null);
		public static final AuthorizationException INVALID_AUTHORIZE_CONFIGURATION = new AuthorizationException(999,9002, "invalid_configuration", "Invalid authorize configuration data", null,null);
		public static final AuthorizationException NOT_AUTHORIZED = new AuthorizationException(999,9003, "not_authorized", "Not authorized to get access token.", null,null);
		public static final AuthorizationException REQUIRE_RE_AUTHORIZATION = new AuthorizationException(999,9004, "require_re_authorization", "Require re-authorization.", null,null);
		public static final AuthorizationException SDK_ERROR = new AuthorizationException(999,9005, "sdk_error", "SDK error.", null,null);
		/**
		 * Catch-all used whenever an exception escapes a branch; its description is replaced by
		 * the exception's message.
		 */
		public static final AuthorizationException UNKNOWN_ERROR = new AuthorizationException(999,9999, "unknown_error", "unknown error.", null,null);
		
	}

	/**
	 * The queue starts as soon as the object is built, before setIMHandler or init have run.
	 */
	public IxvaRex() {
		this.messageQueue = new MessageQueue(this);
		this.messageQueue.startRunning();
	}

	/**
	 * Returns null once config has been cleared, which the token, delete and logout branches do
	 * before reloading it.
	 */
	final JSONObject getConfigJson() {
		return (this.config != null) ? this.config.getJson() : null;
	}

	/**
	 * Builds the payload for token success events from an AuthState. putOpt skips null values, so
	 * absent token fields simply leave their keys out. Returns null when authState is null. If a
	 * put throws partway, the exception is logged and the partly filled object is still returned.
	 */
	private JSONObject constructAccessTokenResponse(AuthState authState, String targetKey, JSONObject requestConfig) {
		this.logger.debug("IxvaRex : constructAccessTokenResponse() : begin : configurationId=%s", new Object[] { targetKey });
		JSONObject tokenResponse = null;
		if (authState != null) {
			try {
				tokenResponse = new JSONObject();
				String refreshToken = authState.getRefreshToken();
				String scope = authState.getScope();
				String accessToken = authState.getAccessToken();
				// Boxed Long that may be null, in which case expires_at is left out.
				Long accessTokenExpire = authState.getAccessTokenExpirationTime();
				// Comes from AppAuth's refresh check rather than a plain clock comparison, and is
				// written under both isExpired and is_expired.
				boolean isExpired = authState.getNeedsTokenRefresh();
				String idToken = authState.getIdToken();
				tokenResponse.putOpt("access_token", accessToken);
				tokenResponse.putOpt("scope", scope);
				tokenResponse.putOpt("expires_at", accessTokenExpire);
				tokenResponse.putOpt("isExpired", isExpired);
				tokenResponse.putOpt("is_expired", isExpired);
				tokenResponse.putOpt("id_token", idToken);
				tokenResponse.putOpt("refresh_token", refreshToken);
				// Bearer is used only when there is no last token response. Otherwise the server's
				// token type is taken as is, and if that is null putOpt leaves token_type out.
				String tokenType = "Bearer";
				JSONObject aditionalParams = new JSONObject();
				TokenResponse lastResponse = authState.getLastTokenResponse();
				if (lastResponse != null) {
					tokenType = lastResponse.tokenType;
					// Copies any extra token-response fields one by one, so server-specific values
					// reach the caller. An empty object is still added when there are none.
					Map<String, String> additionalParameters = lastResponse.additionalParameters;
					if (additionalParameters != null && !additionalParameters.isEmpty()) {
						for (String key : additionalParameters.keySet()) {
							aditionalParams.putOpt(key, additionalParameters.get(key));
						}
					}
				}
				tokenResponse.putOpt("additional_parameters", aditionalParams);
				tokenResponse.putOpt("token_type", tokenType);
				// The request object is always attached, even as {} when both the key and the
				// config are null; buildErrorResponse attaches one only when there is a key.
				JSONObject request = new JSONObject();
				if (targetKey != null) {
					request.putOpt("configuration_id", targetKey);
				}
				if (requestConfig != null) {
					request.putOpt("configuration", requestConfig);
				}
				tokenResponse.put("request", request);
			} catch (Exception e) {
				this.logger.error("IxvaRex : constructAccessTokenResponse() : exception %s", e,
						new Object[0]);
			}
		} else {
			this.logger.error("IxvaRex : constructAccessTokenResponse() : Failed to construct response, authState is null.");
		}
		this.logger.debug("IxvaRex : constructAccessTokenResponse() : end");
		return tokenResponse;
	}

	/**
	 * Turns an AuthorizationException into the fail-event payload: errorCode, a snake_case
	 * errorMessage, errorDescription and the request. For example, GeneralErrors.NETWORK_ERROR
	 * with "No internet connection available." gives errorMessage network_error and that text as
	 * errorDescription. Returns null when ex is null, and any exception while filling the object
	 * is swallowed.
	 */
	final JSONObject buildErrorResponse(AuthorizationException ex, String errMessage, String targetKey,
			JSONObject requestConfig) {
		Object error = null;
		JSONObject jsonObject = null;
		if (ex != null) {
			jsonObject = new JSONObject();
			try {
				jsonObject.putOpt("errorCode", ex.code);
				if (ex != null) {
					int code = ex.code;
					// Starts from the exception's own error string and keeps it for any code that
					// no chain below matches, as for the ComponentErrors codes.
					String message = ex.error;
					// GeneralErrors codes; each code sets its own message string here.
					if (net.openid.appauth.AuthorizationException.GeneralErrors.NETWORK_ERROR.code == code) {
						message = "network_error";
					} else if (net.openid.appauth.AuthorizationException.GeneralErrors.INVALID_DISCOVERY_DOCUMENT.code == code) {
						message = "invalid_discovery_document";
					} else if (net.openid.appauth.AuthorizationException.GeneralErrors.INVALID_REGISTRATION_RESPONSE.code == code) {
						message = "invalid_registration_response";
					} else if (net.openid.appauth.AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR.code == code) {
						message = "json_deserializaton_error";
					} else if (net.openid.appauth.AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW.code == code) {
						message = "program_canceled_auth_flow";
					} else if (net.openid.appauth.AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code == code) {
						message = "user_canceled_auth_flow";
					} else if (net.openid.appauth.AuthorizationException.GeneralErrors.SERVER_ERROR.code == code) {
						message = "invalid_user_canceled_auth_flow";
					} else if (net.openid.appauth.AuthorizationException.GeneralErrors.TOKEN_RESPONSE_CONSTRUCTION_ERROR.code == code) {
						message = "token_response_construction_error";
					}
					// The four chains are separate if statements rather than one else-if. AppAuth
					// gives each group its own code range, so a single code can change the message
					// in only one chain.
					if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code == code) {
						message = "access_denied";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR.code == code) {
						message = "client_error";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST.code == code) {
						message = "invalid_request";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.INVALID_SCOPE.code == code) {
						message = "invalid_scope";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.SERVER_ERROR.code == code) {
						message = "server_error";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH.code == code) {
						message = "state_mismatch";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE.code == code) {
						message = "temporarily_unavailable";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT.code == code) {
						message = "unauthorized_client";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.UNSUPPORTED_RESPONSE_TYPE.code == code) {
						message = "unsupported_response_type";
					} else if (net.openid.appauth.AuthorizationException.AuthorizationRequestErrors.OTHER.code == code) {
						message = "other";
					}
					// Token-endpoint error codes from AppAuth's TokenRequestErrors group.
					if (net.openid.appauth.AuthorizationException.TokenRequestErrors.CLIENT_ERROR.code == code) {
						message = "client_error";
					} else if (net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_CLIENT.code == code) {
						message = "invalid_client";
					} else if (net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_GRANT.code == code) {
						message = "invalid_grant";
					} else if (net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_REQUEST.code == code) {
						message = "invalid_request";
					} else if (net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_SCOPE.code == code) {
						message = "invalid_scope";
					} else if (net.openid.appauth.AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT.code == code) {
						message = "unauthorized_client";
					} else if (net.openid.appauth.AuthorizationException.TokenRequestErrors.UNSUPPORTED_GRANT_TYPE.code == code) {
						message = "unsupported_grant_type";
					} else if (net.openid.appauth.AuthorizationException.TokenRequestErrors.OTHER.code == code) {
						message = "other";
					}
					// Dynamic-registration error codes. INVALID_CLIENT_METADATA gives
					// invalid_client and INVALID_REDIRECT_URI gives invalid_grant.
					if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.CLIENT_ERROR.code == code) {
						message = "client_error";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.INVALID_CLIENT_METADATA.code == code) {
						message = "invalid_client";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.INVALID_REDIRECT_URI.code == code) {
						message = "invalid_grant";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.INVALID_REQUEST.code == code) {
						message = "invalid_request";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.OTHER.code == code) {
						message = "other";
					}
					if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.CLIENT_ERROR.code == code) {
						message = "client_error";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.INVALID_CLIENT_METADATA.code == code) {
						message = "invalid_client";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.INVALID_REDIRECT_URI.code == code) {
						message = "invalid_grant";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.INVALID_REQUEST.code == code) {
						message = "invalid_request";
					} else if (net.openid.appauth.AuthorizationException.RegistrationRequestErrors.OTHER.code == code) {
						message = "other";
					}
					error = message;
				}
				jsonObject.putOpt("errorMessage", error);
				jsonObject.putOpt("errorDescription",
						(errMessage == null) ? ex.errorDescription : errMessage);
				// The request block appears only when a target key is given, and its configuration
				// entry only when a config JSON is also given.
				if (targetKey != null) {
					JSONObject request = new JSONObject();
					request.putOpt("configuration_id", targetKey);
					if (requestConfig != null) {
						request.putOpt("configuration", requestConfig);
					}
					jsonObject.putOpt("request", request);
				}
			} catch (Exception e) {}
		}
		return jsonObject;
	}

	/**
	 * Builds the Custom Tab intent for the given URI on the executor so the caller can block on
	 * browserReady instead of building it inline. It needs authorizationService and config to be
	 * set before the task runs, which callers ensure by calling recreateAuthorizationService
	 * first. The toolbar color is the configured one, otherwise the theme's status bar color.
	 */
	void warmUpBrowser(final Uri uri) {
		this.logger.debug("IxvaRex : warmUpBrowser() : begin");
		// The new latch is installed before the task is queued, so a later await waits for this
		// warm-up and not an earlier one.
		this.browserReady = new CountDownLatch(1);
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				logger.debug("IxvaRex : warmUpBrowser() : Warming up browser instance for auth request...");
				CustomTabsIntent.Builder builder = IxvaRex.this.authorizationService.createCustomTabsIntentBuilder(uri);
				
				// set the static color if configured.
				int statusBarColor = config.getBrowserToolbarColor();
				// -1 is the config's value for no toolbar color configured.
				if (statusBarColor == -1) {
					// Not configured! then get the theme's status bar color.
					statusBarColor = getStatusBarColor();
				}
				// getStatusBarColor also returns -1 when the theme lookup throws, and the tab then
				// keeps its default color.
				if (statusBarColor != -1) {
					builder.setToolbarColor(statusBarColor);
				}
				
				IxvaRex.this.customTabsIntent.set(builder.build());
				// Counted down only after the intent is stored, so a thread released from await
				// always finds it set.
				IxvaRex.this.browserReady.countDown();
				logger.debug("IxvaRex : warmUpBrowser() : Warming up browser instance for auth request...done");
			}
		});
		this.logger.debug("IxvaRex : warmUpBrowser() : end");
	}

	/**
	 * Listener registration is not tracked; the method only returns true.
	 */
	@Override
	public boolean addEventListener(String arg0, String arg1) {
		return true;
	}

	@Override
	public void clearStateInfo() {}

	/**
	 * Dispatches one queued IM event by type. Each branch first resets config and target, checks
	 * its preconditions (valid config, a stored record, a non-blank target, a network connection)
	 * and then either finishes synchronously or starts an asynchronous flow whose callback posts
	 * the event later. Every failure is reported as "<name>Fail" with a buildErrorResponse payload
	 * rather than thrown.
	 */
	public void doProcessEvent(IMEvent event) {
		this.logger.debug("IxvaRex : doProcessEvent() :  begin : type = %s", new Object[] { event.getTypeStr() });
		String target = event.getTarget();
		Object data = event.getData();
		// Unknown or null type strings map to NONE and fall through to the default case, so they
		// produce no event at all.
		final InEventName eventName = InEventName.get(event.getTypeStr());
		switch (eventName) {
			case authorize:
			case authorizeAccessToken:
				try {
					this.logger.debug("IxvaRex : doProcessEvent()#authorize : authorizing ");
					// The event data must be a JSON string. Any other type fails the cast, and the
					// catch below reports authorizeFail with UNKNOWN_ERROR.
					JSONObject jObject = JSONUtils.getJsonObject((String)data, this.logger);
					// Stored before validation so the failure events below can attach the rejected
					// configuration through getConfigJson.
					this.config = new AuthConfig(Application.getDelegateContext(), jObject, this.logger);
					this.target = target;
					final JSONObject configJson = getConfigJson();
					if (this.config.isValid()) {
						if (AuthConfig.isNetworkAvailable()) {
							// A fresh manager for this target; the AuthState it receives next is
							// the one the rest of the flow updates and finally commits.
							this.authStateManager = new AuthStateManager(this.target, this.authStateStore, this.logger);
							// Without a discovery URI the three endpoints come straight from the
							// config; otherwise they are fetched from the discovery document.
							if (this.config.getDiscoveryUri() == null) {
								Uri authEndpoint = this.config.getAuthorizationEndpointUri();
								Uri tokenEndPoint = this.config.getTokenEndpointUri();
								Uri registrationEndpoint = this.config.getRegistrationEndpointUri();
								AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
										authEndpoint, tokenEndPoint, registrationEndpoint);
								this.logger.debug("IxvaRex : doProcessEvent()#authorizeAccessToken : replace authstate...");
								// The flow starts from a new AuthState built only from the
								// endpoints, so an earlier authorization is not reused while the
								// user authorizes again.
								this.authStateManager.replace(new AuthState(serviceConfig));
								this.logger.debug("IxvaRex : doProcessEvent()#authorizeAccessToken : replace authstate...done");
								// The service must be recreated before initializeClient, which
								// uses it for dynamic registration.
								recreateAuthorizationService();
								this.logger.debug("IxvaRex : doProcessEvent()#authorizeAccessToken : initializing client...");
								initializeClient();
								this.logger.debug("IxvaRex : doProcessEvent()#authorizeAccessToken : initializing client...done");
							} else {
								this.logger.debug("IxvaRex : doProcessEvent()#authorizeAccessToken : discovering configuration document...");
								// The fetch completes asynchronously, after doProcessEvent has
								// returned. Its callback reads this.target and config as they
								// stand at that moment.
								AuthorizationServiceConfiguration.fetchFromUrl(this.config.getDiscoveryUri(),
										new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
											@Override
											public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration,
													AuthorizationException ex) {
												if (serviceConfiguration == null) {
													logger.error("ixvaRex :  doProcessEvent()#authorizeAccessToken#onFetchConfigurationCompleted() :  Failed to retrieve discovery document %s", ex, new Object[0]);
													notifyEvent("authorizeFail", IxvaRex.this.target, buildErrorResponse(ex, null, IxvaRex.this.target, getConfigJson()));
												} else {
													logger.debug("ixvaRex :  doProcessEvent()#authorizeAccessToken#onFetchConfigurationCompleted() : retrieved discovery document %s", serviceConfiguration);
													authStateManager.replace(new AuthState(serviceConfiguration));
													// As on the static path, the service is made
													// before initializeClient, which uses it.
													recreateAuthorizationService();
													// Client setup is handed to the executor rather than
													// run on the discovery callback's thread.
													executor.submit(new Runnable() {
														@Override
														public void run() {
															logger.debug("ixvaRex :  doProcessEvent()#authorizeAccessToken#onFetchConfigurationCompleted() : initializing client...");
															IxvaRex.this.initializeClient();
															logger.debug("ixvaRex :  doProcessEvent()#authorizeAccessToken#onFetchConfigurationCompleted() : initializing client...done");
														}
													});
												}

											}
										}, this.config.getConnectionBuilder());
								this.logger.debug("IxvaRex : doProcessEvent()#authorizeAccessToken : discovering configuration document...done");
							}
						} else {
							// No connectivity: authorizeFail with the network error code and this
							// fixed description, without contacting any endpoint.
							String errorMsg = "No internet connection available.";
							this.logger.error("IxvaRex : doProcessEvent()#authorize : invalid configuration : error=%s ", new Object[] { errorMsg });
							notifyEvent("authorizeFail", target,
									buildErrorResponse((AuthorizationException)AuthorizationException.GeneralErrors.NETWORK_ERROR, errorMsg,
											target, configJson));
						}
					} else {
						// The config's own validation message becomes errorDescription, paired
						// with INVALID_AUTHORIZE_CONFIGURATION.
						String errorMsg = this.config.getError();
						this.logger.error("IxvaRex : doProcessEvent()#authorize : invalid configuration : error=%s ", new Object[] { errorMsg });
						notifyEvent(
								"authorizeFail",
								target,
								buildErrorResponse(
										(AuthorizationException)ComponentErrors.INVALID_AUTHORIZE_CONFIGURATION,
										errorMsg, target, configJson));
					}
				} catch (Exception e) {
					this.logger.error("IxvaRex : doProcessEvent()#authorizeAccessToken : failed to resolve configuration...exception %s", e,
							new Object[0]);
					// this.target is only updated once the config has parsed, so an exception from
					// parsing reports the target that this.target held before this event.
					notifyEvent("authorizeFail", this.target, buildErrorResponse((AuthorizationException)ComponentErrors.UNKNOWN_ERROR, e.getMessage(),
							this.target, getConfigJson()));
				}
				break;
			// Reads the stored auth state for the target. An unexpired token is returned from
			// storage with no network call. An expired token with a refresh token is renewed
			// through autoRenewAccessToken. An expired token without a refresh token needs
			// re-authorization, and no stored record gives NOT_AUTHORIZED.
			case getAccessToken:
				try {
					this.logger.debug("IxvaRex : doProcessEvent()#getAccessToken : checking availability for key '%s'...", new Object[] { target });
					// Cleared so that failures raised before the stored config is reloaded attach
					// no configuration.
					this.config = null;
					this.target = target;
					JSONObject le = this.authStateStore.readAuthStateInfo(target);
					if (le != null) {
						AuthState authState = AuthState.jsonDeserialize(le);
						boolean isexpired = authState.getNeedsTokenRefresh();
						if (!isexpired) {
							this.logger.debug("IxvaRex : doProcessEvent()#getAccessToken : Unexpired token is available in local store, returning the tokenInfo.");
							// The configuration saved with the token is attached as
							// request.configuration, not the config of any later event.
							notifyEvent("getAccessTokenSuccess", target, constructAccessTokenResponse(authState, target, this.authStateStore.readConfigInfo(target)));
						} else {
							this.logger.error("IxvaRex : doProcessEvent()#getAccessToken : locally stored access token is expired. trying to renew...");
							String refreshToken = authState.getRefreshToken();

							// A blank or whitespace-only refresh token counts as missing.
							if (refreshToken == null || refreshToken.trim().equals("")) {
								this.logger.error("IxvaRex : doProcessEvent()#getAccessToken : locally stored access token is expired. No 'refresh_token' for auto renewal. ");
								notifyEvent("getAccessTokenFail", target, buildErrorResponse((AuthorizationException)ComponentErrors.REQUIRE_RE_AUTHORIZATION,
										"No refresh token found to get new access_token. Require re-authorization.", target, getConfigJson()));
							} else {
								this.logger.debug("IxvaRex : doProcessEvent()#getAccessToken : refresh_token available, renewing access_token...");
								Application.getContext();
								this.authStateManager = new AuthStateManager(this.target, this.authStateStore, this.logger);
								this.authStateManager.replace(authState);
								// The config is rebuilt from what the manager stored, so the
								// renewal uses the same endpoints and connection builder as the
								// original authorize.
								JSONObject auth2 = this.authStateManager.readConfig();
								this.config = new AuthConfig(Application.getContext(), auth2, this.logger);
								if (AuthConfig.isNetworkAvailable()) {
									// The service has to be recreated from this config before the
									// token request, because performTokenRequest uses the
									// authorizationService field.
									recreateAuthorizationService();
									autoRenewAccessToken();
									this.logger.debug("IxvaRex : doProcessEvent()#getAccessToken : refresh_token available, renewing access_token...done");
								} else {
									this.logger.error("IxvaRex : doProcessEvent()#getAccessToken : No internet connection found.");
									String error1 = "No internet connection available.";
									this.logger.error("IxvaRex : doProcessEvent()#authorize : invalid configuration : error=%s ", new Object[] { error1 });
									notifyEvent(
											"getAccessTokenFail",
											this.target,
											buildErrorResponse(
													(AuthorizationException)AuthorizationException.GeneralErrors.NETWORK_ERROR,
													error1, this.target, getConfigJson()));
								}
							}
						}
					} else {
						notifyEvent("getAccessTokenFail", target, buildErrorResponse(
								(AuthorizationException)ComponentErrors.NOT_AUTHORIZED, null, this.target, getConfigJson()));
					}
				} catch (Exception exception) {
					this.logger.error("IxvaRex : doProcessEvent()#isAccessTokenAvailable : checking availability for key '%s'...exception : %s",
							target, exception);
					notifyEvent("getAccessTokenFail",
							target,
							buildErrorResponse(
									ComponentErrors.UNKNOWN_ERROR,
									exception.getMessage(),
									this.target, getConfigJson()));
				}
				break;
			// Unlike getAccessToken, this branch never checks expiry: any stored record with a
			// refresh token triggers a network refresh, and the result is reported as
			// refreshAccessToken events.
			case refreshAccessToken:
				try {
					this.logger.debug("IxvaRex : doProcessEvent()#refreshAccessToken : checking availability for key '%s'...", new Object[] { target });
					this.config = null;
					this.target = target;
					JSONObject authstateJSON = this.authStateStore.readAuthStateInfo(target);
					if (authstateJSON != null) {
						this.logger.error("IxvaRex : doProcessEvent()#refreshAccessToken : locally stored access token is expired. trying to renew...");
						AuthState authState = AuthState.jsonDeserialize(authstateJSON);
						String refreshToken = authState.getRefreshToken();
						// Same blank-token rule as getAccessToken; without a refresh token the
						// caller must authorize again.
						if (refreshToken == null || refreshToken.trim().equals("")) {
							this.logger.error("IxvaRex : doProcessEvent()#refreshAccessToken : locally stored access token is expired. No 'refresh_token' for auto renewal. ");
							notifyEvent("refreshAccessTokenFail", target, buildErrorResponse((AuthorizationException)ComponentErrors.REQUIRE_RE_AUTHORIZATION,
									"No refresh token found to get new access_token. Require re-authorization.", target, getConfigJson()));
						} else {
							this.logger.debug("IxvaRex : doProcessEvent()#refreshAccessToken : refresh_token available, renewing access_token...");
							this.target = target;
							Application.getContext();
							this.authStateManager = new AuthStateManager(this.target, this.authStateStore, this.logger);
							this.authStateManager.replace(authState);
							JSONObject auth2 = this.authStateManager.readConfig();
							this.config = new AuthConfig(Application.getContext(), auth2, this.logger);
							// Service recreation and the refresh run only with connectivity;
							// otherwise refreshAccessTokenFail carries the network error.
							if (AuthConfig.isNetworkAvailable()) {
								recreateAuthorizationService();
								refreshAccessToken();
								this.logger.debug("IxvaRex : doProcessEvent()#refreshAccessToken : refresh_token available, renewing access_token...done");
							} else {
								this.logger.error("IxvaRex : doProcessEvent()#refreshAccessToken : No internet connection found.");
								notifyEvent(
										"refreshAccessTokenFail",
										this.target,
										buildErrorResponse(
												(AuthorizationException)AuthorizationException.GeneralErrors.NETWORK_ERROR,
												"No internet connection available.", this.target, getConfigJson()));
							}
						}
					} else {
						notifyEvent("refreshAccessTokenFail", target, buildErrorResponse(
								(AuthorizationException)ComponentErrors.NOT_AUTHORIZED, null, this.target, getConfigJson()));
					}
				} catch (Exception exception) {
					this.logger.error("IxvaRex : doProcessEvent()#refreshAccessToken : checking availability for key '%s'...exception : %s",
							target, exception);
					notifyEvent("refreshAccessTokenFail",
							target,
							buildErrorResponse(
									ComponentErrors.UNKNOWN_ERROR,
									exception.getMessage(),
									this.target, getConfigJson()));
				}
				break;
			// Removes the stored record for the target. The success payload is the plain string
			// "success", and notifyEvent also raises the deleteAccessToken aliases of both the
			// success and the fail event.
			case deleteAccessToken:
			case delete:
				try {
					this.config = null;
					this.target = target;
					this.logger.debug("IxvaRex : doProcessEvent()#deleteAccessToken : delete accessToken for '%s'...", new Object[] { target });
					// A null, empty or whitespace-only target is rejected with
					// INVALID_EVENT_TARGET before the store is touched.
					if (target != null && !target.trim().equals("")) {
						this.authStateStore.delete(target);
						this.logger.debug("IxvaRex : doProcessEvent()#deleteAccessToken : delete accessToken for '%s'...done", new Object[] { target });
						notifyEvent("deleteSuccess", target, "success");
					} else {
						this.logger.error("IxvaRex : doProcessEvent()#deleteAccessToken : delete accessToken for '%s'...invalid target error.",
								new Object[] { target });
						notifyEvent("deleteFail", target,
								buildErrorResponse((AuthorizationException)ComponentErrors.INVALID_EVENT_TARGET, null, this.target, getConfigJson()));
					}
				} catch (Exception exception) {
					this.logger.error("IxvaRex : doProcessEvent()#deleteAccessToken : delete accessToken for '%s'...exception %s", target,
							exception);
					notifyEvent("deleteFail", target,
							buildErrorResponse(ComponentErrors.UNKNOWN_ERROR, exception.getMessage(),
									this.target, getConfigJson()));
				}
				break;
			// Logout needs a non-blank target, a stored record for it, and a logout_endpoint_uri
			// in the stored config, checked in that order before the network check.
			case logout:
				try {
					this.logger.debug("IxvaRex : doProcessEvent()#logout : checking availability for key '%s'...", new Object[] { target });
					this.config = null;
					if (target != null && !target.trim().equals("")) {
						this.target = target;
						JSONObject authstateJSON = this.authStateStore.readAuthStateInfo(target);
						if (authstateJSON != null) {
							AuthState authState = AuthState.jsonDeserialize(authstateJSON);
							Application.getContext();
							this.authStateManager = new AuthStateManager(this.target, this.authStateStore, this.logger);
							this.authStateManager.replace(authState);
							JSONObject auth2 = this.authStateManager.readConfig();
							this.config = new AuthConfig(Application.getContext(), auth2, this.logger);
							// The endpoint is read from the config saved with the token, not from
							// the event data.
							if (this.config.getLogoutEndpointUri() == null) {
								String errorMsg = "The 'logout_endpoint_uri' property is missing from authorize configuration.";
								notifyEvent(
										"logoutFail",
										target,
										buildErrorResponse(
												(AuthorizationException)ComponentErrors.INVALID_AUTHORIZE_CONFIGURATION,
												errorMsg, this.target, getConfigJson()));
							} else if (AuthConfig.isNetworkAvailable()) {
								this.logger.debug("IxvaRex : doProcessEvent()#logout : performing logout...");
								// The event data is passed on as a string; doLogout reads an
								// optional preserve_tokens_on_logout flag from it.
								doLogout((String)data);
								this.logger.debug("IxvaRex : doProcessEvent()#logout : performing logout...done");
							} else {
								this.logger.error("IxvaRex : doProcessEvent()#logout : No internet connection found.");
								String error1 = "No internet connection available.";
								this.logger.error("IxvaRex : doProcessEvent()#logout : invalid configuration : error=%s ", new Object[] { error1 });
								notifyEvent(
										"logoutFail",
										this.target,
										buildErrorResponse(
												(AuthorizationException)AuthorizationException.GeneralErrors.NETWORK_ERROR,
												error1, this.target, getConfigJson()));
							}
						} else {
							notifyEvent("logoutFail", target, buildErrorResponse(
									(AuthorizationException)ComponentErrors.NOT_AUTHORIZED,
									"Failed to logout, no authorization record found.",
									this.target, getConfigJson()));
						}
					} else {
						this.logger.error("IxvaRex : doProcessEvent()#deleteAccessToken : delete accessToken for '%s'...invalid target error.",
								new Object[] { target });
						notifyEvent("logoutFail", target,
								buildErrorResponse(
										(AuthorizationException)ComponentErrors.INVALID_EVENT_TARGET,
										null, this.target, getConfigJson()));
					}
				} catch (Exception exception) {
					this.logger.error("IxvaRex : doProcessEvent()#isAccessTokenAvailable : checking availability for key '%s'...exception : %s",
							target, exception);
					notifyEvent("logoutFail",
							target,
							buildErrorResponse(
									(AuthorizationException)ComponentErrors.UNKNOWN_ERROR,
									exception.getMessage(),
									this.target, getConfigJson()));
				}
				break;
			// External authentication: the browser returns the raw authorization response (code or
			// tokens), which is sent back as is, with no token exchange and nothing stored. It
			// uses a local AuthConfig and a local AuthorizationService but shares the
			// customTabsIntent, authRequest and browserReady fields with the other flows.
			case authenticate:
				try {
					this.logger.debug("IxvaRex : doProcessEvent()#authenticate target=" + target);
					if (target != null && !target.trim().equals("")) {
						JSONObject configJson = JSONUtils.getJsonObject((String)data, this.logger);
						// This local shadows the config field, which keeps whatever the previous
						// event left. The result callback below captures this local, not the
						// field.
						AuthConfig config = new AuthConfig(Application.getDelegateContext(), configJson, this.logger);
						if (config.getAuthorizationEndpointUri() == null) {
							String errorMsg = "The 'authorize_endpoint_uri' property is missing from authorize configuration.";
							notifyEvent(
									"authenticateFail",
									target,
									buildErrorResponse(
											(AuthorizationException)ComponentErrors.INVALID_AUTHORIZE_CONFIGURATION,
											errorMsg, target, configJson));
						} else if (AuthConfig.isNetworkAvailable()) {
							this.logger.debug("IxvaRex : doProcessEvent()#authenticate : performing logout...");
							AuthorizationService authService = null;
							this.logger.debug("IxvaRex : doExternalAuthenticate() : begin");
							try {
								AppAuthConfiguration.Builder authConfigBuilder = new AppAuthConfiguration.Builder();
								authConfigBuilder.setBrowserMatcher(this.browserMatcher);
								authConfigBuilder.setConnectionBuilder(config.getConnectionBuilder());
								Context context = IxvaRex.getActivityContext();
								AppAuthConfiguration authConfig = authConfigBuilder.build();
								// The service is held only locally and captured by the warm-up
								// task; the authorizationService field is left unchanged.
								authService = new AuthorizationService(context, authConfig);
								this.authRequest.set(null);
								this.customTabsIntent.set(null);
								final AuthorizationService authorizationService = authService;
								this.logger.debug("IxvaRex :  doExternalAuthenticate() : constructing custom auth request...");
								Uri authEndpoint = config.getAuthorizationEndpointUri();
								Uri tokenEndPoint = config.getTokenEndpointUri();
								Uri registrationEndpoint = config.getRegistrationEndpointUri();

								// Endpoints come from this event's config, the response type is
								// code and the scope is empty.
								AuthorizationRequest.Builder authCodeBuilder = new AuthorizationRequest.Builder(
										new AuthorizationServiceConfiguration(authEndpoint, tokenEndPoint, registrationEndpoint),
										config.getClientId(),
										"code", //responseTypeCode
										config.getRedirectUri())//redirectUri
											.setScope("")
											.setAdditionalParameters(config.getAdditionalParameters());

								// With the state check disabled, the request carries no state
								// parameter.
								if (config.isStateCheckDisabled()) {
									this.logger.warn("IxvaRex : doExternalAuthenticate() : disableStateCheck = true.");
									authCodeBuilder.setState(null);
								}

								 String loginHint = config.getLoginHint();
								 this.logger.debug("IxvaRex : createAuthRequest() : loginHint = %s",
											new Object[] { loginHint });
								 // A login hint is added only when it is non-blank.
								 if (loginHint != null && loginHint.trim().length() > 0) {
									 authCodeBuilder.setLoginHint(loginHint);
								 }
								 

								final AuthorizationRequest req = authCodeBuilder.build();
								this.logger.debug("IxvaRex :  doExternalAuthenticate() : constructing custom auth request...done: " + req);
								this.logger.debug("IxvaRex :  doExternalAuthenticate() : constructing custom auth request...done: " + req.toUri());
								
								final Uri uri = req.toUri();
								// warm up the browser and the custom tab
								this.logger.debug("IxvaRex : warmUpBrowser()#check1 : begin");
								// Same warm-up steps as warmUpBrowser, but against the local
								// service and config; the fresh latch is installed before the task
								// is queued.
								this.browserReady = new CountDownLatch(1);
								final AuthConfig dao = config;
								this.executor.execute(new Runnable() {
									@Override
									public void run() {
										logger.debug("IxvaRex : warmUpBrowser() : Warming up browser instance for auth request...");
										CustomTabsIntent.Builder builder = authorizationService.createCustomTabsIntentBuilder(uri);
										// set the static color if configured.
										int statusBarColor = dao.getBrowserToolbarColor();
										if (statusBarColor == -1) {
											// Not configured! then get the theme's status bar color.
											statusBarColor = getStatusBarColor();
										}
										if (statusBarColor != -1) {
											builder.setToolbarColor(statusBarColor);
										}

										IxvaRex.this.customTabsIntent.set(builder.build());
										IxvaRex.this.browserReady.countDown();
										logger.debug("IxvaRex : warmUpBrowser()#check2 : Warming up browser instance for auth request...done");
									}
								});
								this.logger.debug("IxvaRex : warmUpBrowser() : end");


								try {
									// Blocks the queue thread until the warm-up task stores the
									// Custom Tab intent. If interrupted, it goes on and the intent
									// may be null.
									this.browserReady.await();
								} catch (InterruptedException ex) {
									this.logger.error("IxvaRex : doExternalAuthenticate() : Interrupted while waiting for auth intent. " + ex.getMessage());
								}

								Intent intent = null;
								this.logger.debug("IxvaRex : doExternalAuthenticate() : creating intent...");
								intent = authorizationService.getAuthorizationRequestIntent(req,
										(CustomTabsIntent) IxvaRex.this.customTabsIntent.get());
								this.logger.debug("IxvaRex : doExternalAuthenticate() : creating intent...done");
								
								// Request code 101 marks this flow's browser result; other request
								// codes are ignored.
								Application.startActivityForResult(intent, 101, new com.cydara.mmi.gui.ICuemeStartActivityForResultCallback() {
									@Override
									public void onActivityResult(int qequestCode, int resultCode, Intent resintent) {
										if (101 == qequestCode) {
											logger.debug("IxvaRex : doExternalAuthenticate() : requestCode=%d resultCode=%d intent=%s", qequestCode, resultCode, resintent);
											// callback from browser intent
											AuthorizationResponse response = AuthorizationResponse.fromIntent(resintent);
											AuthorizationException ex = AuthorizationException.fromIntent(resintent);
											// Success needs a response carrying an id token, an
											// access token or an authorization code. The
											// response's own request entry is replaced by this
											// event's configuration JSON.
											if (response != null && (response.idToken != null || response.accessToken != null || response.authorizationCode != null)) {
												JSONObject jsonObject = response.jsonSerialize();
												if (jsonObject != null && jsonObject.has("request")) {
													jsonObject.remove("request");
												}
												// This is the captured local config, so the request
												// attached here belongs to this authenticate event.
												if (config != null) {
													try {
														jsonObject.putOpt("request", config.getJson());
													} catch (Exception e) {}
												}
												logger.debug("IxvaRex : doExternalAuthenticate() : successfully authenticated : " + jsonObject);

												
												notifyEvent("authenticateSuccess", target, jsonObject);
											} else if (ex != null) {
												logger.error("IxvaRex : handleAuthorizationResponse() :  authorization error : %s", ex, new Object[0]);
												notifyEvent("authenticateFail", target, buildErrorResponse(ex, null, target, config.getJson()));
											} else {
												logger.error("IxvaRex : handleAuthorizationResponse() :  authorization flow error : %s", ex, new Object[0]);
												notifyEvent("authenticateFail", target, buildErrorResponse((AuthorizationException)AuthorizationException.AuthorizationRequestErrors.OTHER, "Failed to authorize.", target, config.getJson()));
											}
										}
									}
								});
							} catch (Exception ex) {
								this.logger.error("IxvaRex : doExternalAuthenticate() : exception %s", ex, new Object[0]);
								notifyEvent("authenticateFail", target, buildErrorResponse(ComponentErrors.UNKNOWN_ERROR, ex.getMessage(), target, configJson));
							} catch (Error err) {
								this.logger.error("IxvaRex : doExternalAuthenticate() : error %s", err, new Object[0]);
								notifyEvent("authenticateFail", target, buildErrorResponse(ComponentErrors.UNKNOWN_ERROR, err.getMessage(), target, configJson));
							}

							this.logger.debug("IxvaRex : doExternalAuthenticate() : end");
							this.logger.debug("IxvaRex : doProcessEvent()#authenticate : performing logout...done");
						} else {
							this.logger.error("IxvaRex : doProcessEvent()#authenticate : No internet connection found.");
							String error1 = "No internet connection available.";
							this.logger.error("IxvaRex : doProcessEvent()#authenticate : invalid configuration : error=%s ", new Object[] { error1 });
							notifyEvent("authenticateFail", target,
									buildErrorResponse(
											(AuthorizationException)AuthorizationException.GeneralErrors.NETWORK_ERROR,
											error1, target, configJson));
						}
					} else {
						this.logger.error("IxvaRex : doProcessEvent()#authenticate : invalid target error." + target);
						notifyEvent("authenticateFail", target,
								buildErrorResponse(ComponentErrors.INVALID_EVENT_TARGET, null, this.target, getConfigJson()));
					}
				} catch (Exception exception) {
					this.logger.error("IxvaRex : doProcessEvent()#authenticate : checking availability for key '%s'...exception : %s",
							target, exception);
					notifyEvent("authenticateFail",
							target,
							buildErrorResponse(
									ComponentErrors.UNKNOWN_ERROR,
									exception.getMessage(),
									target, getConfigJson()));
				}
			// The authenticate case reaches this point by falling through; default does nothing,
			// as for NONE.
			default:
				break;
		}
	}

	@Override
	public String getBase() {
		return this.base;
	}

	@Override
	public String getSourceId() {
		// The same id is used as the source of every event that notifyEvent posts.
		return "xe-oauth";
	}

	/**
	 * Only enqueues the event; doProcessEvent runs later, when the queue passes the event to
	 * processMessage.
	 */
	@Override
	public void handleEvent(IMEvent event) {
        this.messageQueue.addMessageToQueue(event);
	}

	@Override
	public void imReady() {
		this.logger.debug("IxvaRex : imReady() : arrived");
		setCuemeReady(true);
		this.logger.debug("IxvaRex : imReady() : setCuemeReady() raised.");
	}

	/**
	 * Needs "appContext" in the property map and setIMHandler called earlier, because the app id
	 * comes from the handler. It also creates the store and the executor that every later flow
	 * uses.
	 */
	@Override
	public void init(Hashtable propertyMap) throws Exception {
		this.applicationContext = (IApplicationContext) propertyMap.get("appContext");
		this.logger = this.applicationContext.getLogger("com.cydara.cueme.oauth");
		this.logger.debug("IxvaRex : init() : begin");
		this.appId = this.imHandler.getAppContext();

		// initialize the authstate cache store.
		this.logger.debug("IxvaRex : init() : initializing authstate store...");
		this.authStateStore = new AuthStateStore(this.applicationContext, this.appId, this.logger);
		this.logger.debug("IxvaRex : init() : initializing authstate...done");
		// Created here, so nothing that submits to the executor can work before init.
		this.executor = Executors.newSingleThreadExecutor();
		this.logger.debug("IxvaRex : init() : end");
	}

	@Override
	public void onApplicationBackground() throws Exception {
		this.logger.debug("IxvaRex : onApplicationBackground() : received event callback.");
	}

	@Override
	public void onApplicationForeground() throws Exception {
		logger.debug("IxvaRex : onApplicationForeground() : received event callback.");
	}

	@Override
	public void onContainerBackground() throws Exception {
		logger.debug("IxvaRex : onContainerBackground() : received event callback.");
	}

	@Override
	public void onContainerForeground() throws Exception {
		logger.debug("IxvaRex : onContainerForeground() : received event callback.");
	}

	@Override
	public boolean onRestoreState(Hashtable params, JSONObject stateInfo) throws Exception {
		logger.debug("IxvaRex : onRestoreState() : received event callback.");
		return false;
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		logger.debug("IxvaRex : onSaveState() : received event callback.");
		return null;
	}

	/**
	 * Entry point used by the message queue: casts the message to IMEvent, dispatches it and
	 * always returns 0.
	 */
	@Override
	public int processMessage(Object messageObject) {
		doProcessEvent((IMEvent) messageObject);
		return 0;
	}

	@Override
	public boolean removeEventListener(String arg0, String arg1) {
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	@Override
	public void setBase(String base) {
		this.base = base;
	}

	/**
	 * Only logs the flag; nothing here stores it.
	 */
	public synchronized void setCuemeReady(boolean flag) {
		logger.debug("IxvaRex : setCuemeReady() : isCuemeReady flag=%b", new Object[] { flag });
	}

	@Override
	public void setIMHandler(IM imHandler) {
		this.imHandler = imHandler;
	}

	/**
	 * The queue is stopped before the service is disposed. config and authStateManager are
	 * cleared, while the executor and the stored records are left as they are.
	 */
	@Override
	public void unInit() throws Exception {
		this.logger.debug("IxvaRex : unInit() : begin");
		this.messageQueue.stopQueue();
		this.logger.debug("IxvaRex : cleanup() : begin");
		try {
			if (this.authorizationService != null) {
				this.authorizationService.dispose();
				this.authorizationService = null;
			}
			this.config = null;
			this.authStateManager = null;
		} catch (Exception e) {
			this.logger.error("IxvaRex : cleanup() : exception %s", e, new Object[0]);
		} catch (Error re) {
			this.logger.error("IxvaRex : cleanup() : error %s", re, new Object[0]);
		}
		this.logger.debug("IxvaRex : cleanup() : end");
		this.logger.debug("IxvaRex : unInit() : end");
	}

	/**
	 * Finishes the authorize flow: it waits for the warm-up, builds the intent from authRequest
	 * and customTabsIntent, and opens the browser with RC_AUTH_PKCE. The result callback records
	 * the response in the AuthState, then exchanges a returned code for tokens or posts
	 * authorizeFail. If the current state is already authorized, it only logs and posts no event.
	 */
	private void doAuth() {
		this.logger.debug("IxvaRex : doAuth() : begin");
		final JSONObject configJson = getConfigJson();
		try {
			// Runs on whichever thread called initializeAuthRequest (the UI thread or the
			// registration callback) and blocks it until the executor has built the Custom Tab
			// intent.
			this.browserReady.await();
		} catch (InterruptedException ex) {
			this.logger.error("IxvaRex : doAuth() : Interrupted while waiting for auth intent. "
							+ ex.getMessage());
		}
		Intent intent = null;
		intent = this.authorizationService.getAuthorizationRequestIntent((AuthorizationRequest) this.authRequest
				.get(), (CustomTabsIntent) this.customTabsIntent.get());

		try {
			Application.startActivityForResult(intent, RC_AUTH_PKCE,
					new ICuemeStartActivityForResultCallback() {
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent intent) {
							if (RC_AUTH_PKCE == requestCode) {
								logger.debug("IxvaRex : doAuth()#onActivityResult : requestCode=%d resultCode=%d intent=%s", requestCode, resultCode, intent);
								logger.debug("IxvaRex : handleAuthorizationResponse() : begin");
								// Replaces a shut-down executor so later warm-ups and client
								// setups still have somewhere to run.
								if (IxvaRex.this.executor.isShutdown()) {
									IxvaRex.this.executor = Executors.newSingleThreadExecutor();
								}
								AuthState authState = IxvaRex.this.authStateManager.getCurrent();
								if (authState.isAuthorized()) {
									logger.debug("IxvaRex : handleAuthorizationResponse() : authorized!");
								} else {
									AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
									AuthorizationException ex = AuthorizationException.fromIntent(intent);
									// The state is updated only when the result carries a response
									// or an error, so an empty result intent leaves it as it was.
									if (resp != null || ex != null) {
										authStateManager.updateAfterAuthorization(resp, ex);
									}
									// A returned code leads to the token exchange; an error or an
									// empty result leads to authorizeFail. The empty case uses
									// AuthorizationRequestErrors.OTHER with "Failed to authorize."
									if (resp != null && resp.authorizationCode != null) {
										exchangeAuthorizationCode(resp);
									} else if (ex != null) {
										logger.error("IxvaRex : handleAuthorizationResponse() :  authorization error : %s", ex, new Object[0]);
										notifyEvent("authorizeFail", target, buildErrorResponse(ex, null, target, getConfigJson()));
									} else {
										logger.error("IxvaRex : handleAuthorizationResponse() :  authorization flow error : %s", ex, new Object[0]);
										notifyEvent("authorizeFail", target, buildErrorResponse((AuthorizationException)AuthorizationException.AuthorizationRequestErrors.OTHER, "Failed to authorize.", target, getConfigJson()));
									}
									logger.debug("IxvaRex : handleAuthorizationResponse() : end");
								}
							}
						}
					});
		} catch (Exception ex) {
			this.logger.error("IxvaRex : doAuth() : exception %s", ex, new Object[0]);
			notifyEvent("authorizeFail", this.target, buildErrorResponse((AuthorizationException)AuthorizationException.AuthorizationRequestErrors.OTHER, ex.getMessage(), this.target, configJson));
		}
	
		this.logger.debug("IxvaRex : doAuth() : end");
	}

	/**
	 * Prefers the delegate context, which may be an activity, and falls back to the application
	 * context. Services, theme lookups and the status bar color use it.
	 */
	private static Context getActivityContext() {
		return (Application.getDelegateContext() != null) ? Application.getDelegateContext() : Application.getContext();
	}
	
	/**
	 * Posts the event under source xe-oauth. Four names also raise an alias with the same target
	 * and data: authorizeFail posts authorizationFail too, authorizeSuccess posts
	 * authorizationSuccess, deleteFail posts deleteAccessTokenFail and deleteSuccess posts
	 * deleteAccessTokenSuccess. Names are trimmed and compared ignoring case.
	 */
	private void notifyEvent(String eventName, String targetKey, Object data) {
		this.imHandler.addEvent("xe-oauth", eventName, targetKey, data);
		if (eventName != null && eventName.trim().equalsIgnoreCase("authorizeFail")) {
			this.imHandler.addEvent("xe-oauth", "authorizationFail", targetKey, data);
		} else if (eventName != null
				&& eventName.trim().equalsIgnoreCase("authorizeSuccess")) {
			this.imHandler.addEvent("xe-oauth", "authorizationSuccess", targetKey, data);
		}
		if (eventName != null && eventName.trim().equalsIgnoreCase("deleteFail")) {
			this.imHandler.addEvent("xe-oauth", "deleteAccessTokenFail", targetKey, data);
		} else if (eventName != null
				&& eventName.trim().equalsIgnoreCase("deleteSuccess")) {
			this.imHandler.addEvent("xe-oauth", "deleteAccessTokenSuccess", targetKey, data);
		}
	}

	/**
	 * Sends a token request with client authentication taken from the current AuthState. If that
	 * authentication cannot be built, the method returns before calling the service, so the
	 * callback never runs and no success or fail event follows.
	 */
	final void performTokenRequest(TokenRequest tokenRequest, TokenResponseCallback callback) {
		this.logger.debug("IxvaRex : performTokenRequest() : begin");
		ClientAuthentication userAuthentication;
		try {
			userAuthentication = authStateManager.getCurrent().getClientAuthentication();
		} catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
			this.logger.error("IxvaRex : performTokenRequest() :  Token request cannot be made, client authentication for the tokenendpoint could not be constructed (%s)", ex, new Object[0]);
			this.logger.error("IxvaRex : performTokenRequest() : Token request cannot be made, client authentication for the token endpoint could not be constructed (%s)", ex, new Object[0]);
			return;
		}
		this.logger.debug("IxvaRex : performTokenRequest() : requesting...");
		this.authorizationService.performTokenRequest(tokenRequest,
				userAuthentication, callback);
		this.logger.debug("IxvaRex : performTokenRequest() : requesting...done");
		this.logger.debug("IxvaRex : performTokenRequest() : end");
	}
	
	/**
	 * Exchanges the authorization code, with the config's additional parameters, for tokens. The
	 * callback updates the AuthState, then reports authorizeFail on an unauthorized state, a
	 * stored exception or a missing access token. Otherwise it commits the state together with the
	 * config and sends authorizeSuccess.
	 */
	private void exchangeAuthorizationCode(final AuthorizationResponse authorizationResponse) {
		performTokenRequest(authorizationResponse.createTokenExchangeRequest(this.config.getAdditionalParameters()), new TokenResponseCallback() {
			@Override
			public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authException) {
				logger.debug("IxvaRex : exchangeAuthorizationCode()#onTokenRequestCompleted : begin");
				authStateManager.updateAfterTokenResponse(tokenResponse, authException);
				if (!IxvaRex.this.authStateManager.getCurrent().isAuthorized()) {
					// The failure text is the server's error string, or "Unauthorized client" when
					// the callback carries no exception.
					final String message = authException != null ? authException
							.error : "Unauthorized client";

					logger.debug("IxvaRex : exchangeAuthorizationCode()#onTokenRequestCompleted : Authorization Code exchange failed "
									+ message);
					final JSONObject configJson = getConfigJson();
					// Without a callback exception, the fail payload uses
					// TokenRequestErrors.UNAUTHORIZED_CLIENT.
					AuthorizationException exception = authException != null ? authException : AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT;
					notifyEvent("authorizeFail", target, buildErrorResponse(exception, message, target, configJson));
				} else {
					AuthState authState = authStateManager.getCurrent();
					AuthorizationException ex = authState.getAuthorizationException();
					if (ex != null) {
						logger.debug("IxvaRex : exchangeAuthorizationCode()#onTokenRequestCompleted : authorization exception %s", ex);
						notifyEvent("authorizeFail", target, buildErrorResponse(ex, null, target, getConfigJson()));
					} else {
						if (authState.getAccessToken() == null) {
							logger.debug("IxvaRex : exchangeAuthorizationCode()#onTokenRequestCompleted : Unable to get access token error %s", ex);
							notifyEvent("authorizeFail", target, buildErrorResponse(AuthorizationException.TokenRequestErrors.OTHER, "Unable to get access token.", target, getConfigJson()));
						} else {
							logger.debug("IxvaRex : exchangeAuthorizationCode()#onTokenRequestCompleted : successfully authorized to get access token.");
							// The state and config are committed before the success event is
							// posted.
							authStateManager.commit(authState, config);
							notifyEvent("authorizeSuccess", target, constructAccessTokenResponse(authState, target, getConfigJson()));
							logger.debug("IxvaRex : exchangeAuthorizationCode()#onTokenRequestCompleted : end");
						}
					}
				}
			}
		});
	}
	
	/**
	 * Picks the client id in priority order: a statically configured id, then the id from an
	 * earlier dynamic registration, then a new registration. It then continues with
	 * initializeAuthRequest, on the UI thread for the first two cases and inside the registration
	 * callback for the third. The registration case needs authorizationService to have been
	 * recreated first.
	 */
	final void initializeClient() {
		// If client ID is configured, it overrides any dynamic client
		// registration.
		if (this.config.getClientId() != null) {
			this.logger.debug("IxvaRex : initializeClient() : Using static client ID : " +
							this.config.getClientId());
			// use a statically configured client ID
			this.clientId.set(this.config.getClientId());
			Application.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logger.debug("IxvaRex : initializeClient() : initializing authRequest with static clientID...");
					initializeAuthRequest();
					logger.debug("IxvaRex : initializeClient() : initializing authRequest with static clientID...done");
				}
			});
			return;
		}

		// Reuses a client already registered in this AuthState instead of registering again.
		RegistrationResponse lastResponse = this.authStateManager.getCurrent().getLastRegistrationResponse();
		if (lastResponse != null) {
			this.logger.debug("IxvaRex : initializeClient() : Using dynamic client ID from lastResponse: " +
							lastResponse.clientId);
			// already dynamically registered a client ID
			this.clientId.set(lastResponse.clientId);
			Application.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logger.debug("IxvaRex : initializeClient() : initializing authRequest with last registered clientID...");
					initializeAuthRequest();
					logger.debug("IxvaRex : initializeClient() : initializing authRequest with last registered clientID...");
				}
			});
			return;
		}

		logger.debug("IxvaRex : initializeClient() : Dynamically registering for client ID...");
		// dynamically register for a client ID
		RegistrationRequest registrationRequest = new RegistrationRequest.Builder(
				this.authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
				Collections.singletonList(this.config.getRedirectUri())).setTokenEndpointAuthenticationMethod("client_secret_basic").build();

		this.authorizationService.performRegistrationRequest(registrationRequest,
				new AuthorizationService.RegistrationResponseCallback() {
					@Override
					public void onRegistrationRequestCompleted(
							RegistrationResponse registrationResponse,
							AuthorizationException ex) {
						// The state is updated before the response is checked, so a failed
						// registration is recorded too.
						IxvaRex.this.authStateManager.updateAfterRegistration(registrationResponse, ex);
						if (registrationResponse == null) {
							logger.error("ixvaRex :  initializeClient#onRegistrationRequestCompleted() :  Failed to dynamically register client %s", ex, new Object[0]);
							// A failed registration ends the authorize flow with authorizeFail,
							// carrying the registration exception.
							notifyEvent("authorizeFail", target, buildErrorResponse(ex, null, target, getConfigJson()));
							return;
						} else {
							logger.debug("ixvaRex :  initializeClient#onRegistrationRequestCompleted() : dynamically registered client ID : %s",
											registrationResponse.clientId);
							IxvaRex.this.clientId.set(registrationResponse.clientId);
							logger.debug("ixvaRex :  initializeClient#onFetchConfigurationCompleted() : initializing auth request with recently registered clientID...");
							initializeAuthRequest();
							logger.debug("ixvaRex :  initializeClient#onFetchConfigurationCompleted() : initializing auth request with recently registered clientID...done");
						}
					}
				});
		this.logger.debug("IxvaRex : initializeClient() : Dynamically registering for client ID...done");
		this.logger.debug("IxvaRex : initializeClient() : end");
	}
	
	/**
	 * Builds and stores the request, warms the browser with its URI, then calls doAuth, which
	 * waits on the latch that warmUpBrowser just installed. The order matters: the warm-up needs
	 * the request's URI, and doAuth reads both the request and the intent.
	 */
	void initializeAuthRequest() {
		this.logger.debug("IxvaRex : initializeAuthRequest() : begin");
		AuthorizationRequest.Builder authCodeBuilder = createAuthRequest();
		this.authRequest.set(authCodeBuilder.build());

		this.logger.debug("IxvaRex : createAuthRequest() : end");

		warmUpBrowser(((AuthorizationRequest) this.authRequest.get())
				.toUri());
		doAuth();
		this.logger.debug("IxvaRex : initializeAuthRequest() : end");
	}
	
	/**
	 * Builds the authorize request from the current AuthState's endpoints and the configured
	 * redirect URI. A login hint and a prompt are added only when non-blank: a prompt of "login"
	 * is set, while "  " is skipped.
	 */
	private AuthorizationRequest.Builder createAuthRequest() {
		this.logger.debug("IxvaRex : createAuthRequest() : begin");
		// Uses the client id chosen in initializeClient and the scope from the config, unlike the
		// authenticate path, which sends an empty scope.
		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
				this.authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
				(String)this.clientId.get(),
                "code",
                this.config.getRedirectUri())
            .setAdditionalParameters(this.config.getAdditionalParameters())
            .setScope(this.config.getScope());

		 String loginHint = this.config.getLoginHint();
		 this.logger.debug("IxvaRex : createAuthRequest() : loginHint = %s",
					new Object[] { loginHint });
		 if (loginHint != null && loginHint.trim().length() > 0) {
			 builder.setLoginHint(loginHint);
		 }
		 
		 String prompt = this.config.getPrompt();
		 this.logger.debug("IxvaRex : createAuthRequest() : prompt = %s",
					new Object[] { prompt });
		 if (prompt != null && prompt.trim().length() > 0) {
			 builder.setPrompt(prompt);
		 }
		 return builder;
	}
	
	/**
	 * Opens the logout endpoint in the browser through an authorization-style request and posts
	 * logoutSuccess when the 9999 result returns, whatever its result code. In the finally block
	 * the stored record is deleted and config and target cleared unless tokens are preserved, even
	 * when launching the browser failed.
	 */
	private void doLogout(String data) {
		JSONObject jsonObject = JSONUtils.getJsonObject(data, this.logger);
		boolean cacheLocalAuth = this.config.isPreserveTokensOnLogout();
		// Check if preserve configurations passed in logout configuration
		if (jsonObject != null) {
			// The event data can override the config: {"preserve_tokens_on_logout":true} keeps the
			// stored tokens, and without that key the config's setting applies.
			cacheLocalAuth = jsonObject.optBoolean("preserve_tokens_on_logout",
					cacheLocalAuth);
		}
		this.logger.debug("IxvaRex : doLogout() : begin");
		// Captured here because the finally block may null this.target before the browser result
		// arrives, and the success event still needs the key.
		final String logoutTarget = this.target;
		try {
			// The service is rebuilt from the stored config before warmUpBrowser and the intent
			// use it.
			recreateAuthorizationService();
			AuthorizationRequest req1 = creatLogoutRequest(this.config);
			warmUpBrowser(req1.toUri());
			try {
				this.browserReady.await();
			} catch (InterruptedException ex) {
				this.logger.error("IxvaRex : doLogout() : Interrupted while waiting for auth intent. "
								+ ex.getMessage());
			}
			Intent intent = null;

			this.logger.debug("IxvaRex : doLogout() : creating intent...");
			intent = this.authorizationService.getAuthorizationRequestIntent(req1,
					(CustomTabsIntent) this.customTabsIntent.get());
			this.logger.debug("IxvaRex : doLogout() : creating intent...done");
			Application.startActivityForResult(intent, 9999,
					new ICuemeStartActivityForResultCallback() {
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent intent) {
							if (9999 == requestCode) {
								logger.debug("IxvaRex : doLogout()#onActivityResult : requestCode=%d resultCode=%d intent=%s", new Object[] { Integer.valueOf(requestCode), Integer.valueOf(resultCode), intent });
								notifyEvent("logoutSuccess", logoutTarget, "Successfully logged out.");
							}
						}
					});
		} catch (Exception ex) {
			this.logger.error("IxvaRex : doLogout() : exception %s", ex, new Object[0]);
			notifyEvent("logoutFail",
					this.target,
					buildErrorResponse(
							(AuthorizationException)ComponentErrors.UNKNOWN_ERROR,
							ex.getMessage(), this.target, getConfigJson()));
		} catch (Error err) {
			this.logger.error("IxvaRex : doLogout() : error %s", err, new Object[0]);
			notifyEvent("logoutFail",
					this.target,
					buildErrorResponse(
							(AuthorizationException)ComponentErrors.UNKNOWN_ERROR,
							err.getMessage(), this.target, getConfigJson()));
		} finally {
			// This runs right after the browser is launched, before its result returns, so local
			// tokens are gone by the time logoutSuccess is posted.
			if (!cacheLocalAuth) {
				// clear local cache.
				try {
					if (this.authStateManager != null) {
						this.logger.debug("IxvaRex : doLogout() : clearing local cache...");
						this.authStateManager.delete();
						this.config = null;
						this.target = null;
						this.logger.debug("IxvaRex : doLogout() : clearing local cache...done");
					}
				} catch (Exception e) {
					// exception eaten.
				}
			} else {
				this.logger.debug("IxvaRex : doLogout() : preserving local cache on logout as per configuration!");
			}
		}
		logger.debug("IxvaRex : doLogout() : end");
	}
	
	/**
	 * Disposes any existing service and builds a new one with the browser matcher and the
	 * connection builder from this.config, so config must be set first. authRequest and
	 * customTabsIntent are cleared because they were built for the old service.
	 */
	private void recreateAuthorizationService() {
		this.logger.debug("IxvaRex : recreateAuthorizationService() : begin");
		if (this.authorizationService != null) {
			try {
				this.logger.debug("IxvaRex : recreateAuthorizationService() : Discarding existing AuthService instance...");
				// A failure while disposing is only logged, so a new service is created in any
				// case.
				this.authorizationService.dispose();

				this.logger.debug("IxvaRex : recreateAuthorizationService() : Discarding existing AuthService instance...done");
			} catch (Exception e) {
				this.logger.error("IxvaRex : recreateAuthorizationService() : Discarding existing AuthService instance...exception %s",
								e, new Object[0]);
			}
		}
		this.logger.debug("IxvaRex : createAuthorizationService() : begin");
		AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
		builder.setBrowserMatcher(this.browserMatcher);
		builder.setConnectionBuilder(this.config.getConnectionBuilder());
		this.logger.debug("IxvaRex : createAuthorizationService() : end");
		this.authorizationService = new AuthorizationService(
				getActivityContext(), builder.build());
		this.authRequest.set(null);
		this.customTabsIntent.set(null);
		this.logger.debug("IxvaRex : recreateAuthorizationService() : end");
	}
	
	/**
	 * Resolves the theme's statusBarColor attribute through the activity context and returns its
	 * data word as the color. If the attribute does not resolve, data stays 0 and 0 is returned;
	 * -1 comes back only when the lookup throws.
	 */
	final int getStatusBarColor() {
		this.logger.error("IxvaRex : getStatusBarColor() : begin");
		int color = -1;
		try {
			TypedValue typedValue = new TypedValue();
			int colorAttr = android.R.attr.statusBarColor;
			Context context = getActivityContext();
			context.getTheme().resolveAttribute(colorAttr, typedValue, true);
			int colorRes = typedValue.data;
			color = colorRes;
		} catch (Exception e) {
			this.logger.error("IxvaRex : getStatusBarColor() :  exception %s", e, new Object[0]);
		}
		this.logger.error("IxvaRex : getStatusBarColor() : end : statusBarColor : " + color);
		return color;
	}
	
	/**
	 * Builds the logout request as an authorization request: the logout endpoint fills the
	 * authorization-endpoint position, and the token and registration endpoints fill the other
	 * two. The browser therefore opens the logout URI with client_id, redirect_uri,
	 * response_type=code and an empty scope.
	 */
	private AuthorizationRequest creatLogoutRequest(AuthConfig authConfig) {
		Uri authorizationServiceDiscoveryEndPoint = null;
		Uri authorizationEndPoint = null;
		Uri tokenEndPoint = null;
		this.logger.debug("IxvaRex :  creatLogoutRequest() : begin");
		authorizationServiceDiscoveryEndPoint = authConfig.getLogoutEndpointUri();
		authorizationEndPoint = authConfig.getTokenEndpointUri();
		tokenEndPoint = authConfig.getRegistrationEndpointUri();
		AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authorizationServiceDiscoveryEndPoint,
				authorizationEndPoint, tokenEndPoint);
		String clientId = authConfig.getClientId();
		Uri redirectUri = authConfig.getRedirectUri();
		AuthorizationRequest.Builder authCodeBuilder = new AuthorizationRequest.Builder(
				serviceConfig, clientId, "code", redirectUri).setScope("");
		// Same state rule as the authenticate flow: with the check disabled, no state parameter is
		// sent.
		if (authConfig.isStateCheckDisabled()) {
			this.logger.warn("IxvaRex : creatLogoutRequest() : disableStateCheck = true.");
			authCodeBuilder.setState(null);
		}
		AuthorizationRequest req = authCodeBuilder.build();
		this.logger.debug("IxvaRex :  creatLogoutRequest() : end : " + req);
		return req;
	}
	
	/**
	 * Sends a refresh-token request built from the current AuthState and reports the outcome as
	 * getAccessToken events. On success it commits the state with the config; a response without
	 * an access token becomes REQUIRE_RE_AUTHORIZATION.
	 */
	private void autoRenewAccessToken() {
		this.logger.debug("IxvaRex : autoRenewAccessToken() : begin");
		performTokenRequest(this.authStateManager.getCurrent().createTokenRefreshRequest(), new TokenResponseCallback() {
			@Override
			public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authException) {
				logger.debug("IxvaRex : autoRenewAccessToken()#onTokenRequestCompleted : begin");
				authStateManager.updateAfterTokenResponse(tokenResponse, authException);
				if (!authStateManager.getCurrent().isAuthorized()) {
					final String message = authException != null ? authException.error : "Unauthorized client";
					logger.error("IxvaRex : autoRenewAccessToken()#onTokenRequestCompleted : code exchange authorization error %s",
									message);
					// With no callback exception, the fail payload falls back to
					// TokenRequestErrors.UNAUTHORIZED_CLIENT and carries the "Unauthorized client"
					// text as its description.
					AuthorizationException exception = authException != null ? authException : AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT;
					notifyEvent("getAccessTokenFail", target, buildErrorResponse(exception, message, target, getConfigJson()));
				} else {
					AuthState authState = authStateManager.getCurrent();
					AuthorizationException ex = authState.getAuthorizationException();
					if (ex != null) {
						logger.error("IxvaRex : autoRenewAccessToken()#onTokenRequestCompleted : authorization exception %s", ex, new Object[0]);
						notifyEvent("getAccessTokenFail", target, buildErrorResponse(ex, null, target, getConfigJson()));
					} else if (authState.getAccessToken() == null) {
						logger.error("IxvaRex : autoRenewAccessToken()#onTokenRequestCompleted : Unable to get access token error %s", ex, new Object[0]);
						notifyEvent("getAccessTokenFail", target, buildErrorResponse(ComponentErrors.REQUIRE_RE_AUTHORIZATION, "Unable to get access_token with an existing refresh_token. Requires re-authorization.", target, getConfigJson()));
					} else {
						logger.debug("IxvaRex : autoRenewAccessToken()#onTokenRequestCompleted : successfully renewed access token.");
						// The state is committed before getAccessTokenSuccess is posted, with the
						// same response shape as a token read from the store.
						authStateManager.commit(authState, config);
						notifyEvent("getAccessTokenSuccess", target, constructAccessTokenResponse(authState, target, getConfigJson()));
						logger.debug("IxvaRex : autoRenewAccessToken()#onTokenRequestCompleted : end");
					}
				}
			}
		});
		this.logger.debug("IxvaRex : autoRenewAccessToken() : end");
	}
	
	/**
	 * Same refresh steps as autoRenewAccessToken, but the outcome is reported as
	 * refreshAccessTokenSuccess or refreshAccessTokenFail.
	 */
	private void refreshAccessToken() {
		this.logger.debug("IxvaRex : refreshAccessToken() : begin");
		performTokenRequest(this.authStateManager.getCurrent().createTokenRefreshRequest(), new TokenResponseCallback() {
			@Override
			public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authException) {
				logger.debug("IxvaRex : refreshAccessToken()#onTokenRequestCompleted : begin");
				authStateManager.updateAfterTokenResponse(tokenResponse, authException);
				if (!authStateManager.getCurrent().isAuthorized()) {
					final String message = authException != null ? authException.error : "Unauthorized client";
					logger.error("IxvaRex : refreshAccessToken()#onTokenRequestCompleted : code exchange authorization error %s",
									message);
					
					AuthorizationException exception = authException != null ? authException : AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT;
					// Unlike autoRenewAccessToken, no message is passed, so errorDescription
					// falls back to the exception's own description.
					notifyEvent("refreshAccessTokenFail", target, buildErrorResponse(exception, null, target, getConfigJson()));
				} else {
					AuthState authState = authStateManager.getCurrent();
					AuthorizationException ex = authState.getAuthorizationException();
					if (ex != null) {
						logger.error("IxvaRex : refreshAccessToken()#onTokenRequestCompleted : authorization exception %s", ex, new Object[0]);
						notifyEvent("refreshAccessTokenFail", target, buildErrorResponse(ex, null, target, getConfigJson()));
					} else if (authState.getAccessToken() == null) {
						logger.error("IxvaRex : refreshAccessToken()#onTokenRequestCompleted : Unable to get access token error %s", ex, new Object[0]);
						notifyEvent("refreshAccessTokenFail", target, buildErrorResponse(ComponentErrors.REQUIRE_RE_AUTHORIZATION, "Unable to get access_token with an existing refresh_token. Requires re-authorization.", target, getConfigJson()));
					} else {
						logger.debug("IxvaRex : refreshAccessToken()#onTokenRequestCompleted : successfully refreshed access token.");
						// The state is committed with the config before refreshAccessTokenSuccess
						// is posted.
						authStateManager.commit(authState, config);
						notifyEvent("refreshAccessTokenSuccess", target, constructAccessTokenResponse(authState, target, getConfigJson()));
						logger.debug("IxvaRex : refreshAccessToken()#onTokenRequestCompleted : end");
					}
				}
			}
		});
		this.logger.debug("IxvaRex : refreshAccessToken() : end");
	}

	/**
	 * Event names understood by doProcessEvent. Each pair, authorize with authorizeAccessToken and
	 * delete with deleteAccessToken, shares one branch, and NONE marks anything unrecognised.
	 */
	enum InEventName {
		authorize, authorizeAccessToken, getAccessToken, refreshAccessToken, delete, deleteAccessToken, logout, authenticate, NONE;

		private InEventName() {}

		/**
		 * Uses valueOf, so the match is exact and case-sensitive: "Authorize" or null gives NONE.
		 */
		public static InEventName get(String name) {
			InEventName ev;
			try {
				ev = valueOf(name);
			} catch (Exception e) {
				ev = NONE;
			}
			return ev;
		}
	}
}
