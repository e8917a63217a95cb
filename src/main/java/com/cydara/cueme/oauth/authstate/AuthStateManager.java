/*
 * Keeps one OAuth AuthState per store key, cached in memory and persisted through an
 * AuthStateStore. getCurrent lazily deserialises the stored JSON on first use. The update methods
 * fold a library response into that cached state and put it back with replace. Updates and replace
 * change memory only, so commit must be called to persist the state together with the config JSON.
 * delete removes the stored row without clearing the cache.
 */
package com.cydara.cueme.oauth.authstate;

import com.cydara.mmi.log.Logger;

import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

public final class AuthStateManager
{
	/**
	 * Identifies this manager's row in the store; every read, save and delete uses it.
	 */
	private String storeKey = null;
	private Logger logger = null;

	private final AuthStateStore store;
	/**
	 * Holds the cached AuthState; null until it is loaded or replaced.
	 */
	private final AtomicReference currentState = new AtomicReference();

	public AuthStateManager(String _aStoreKey, AuthStateStore _aPersistor, Logger _logger)
	{
		storeKey = _aStoreKey;
		store = _aPersistor;
		logger = _logger;
	}

	// private helper functions...
	private AuthState readState()
	{
		// Returns null both when nothing is stored for the key and when the store or
		// deserialisation throws; failures are logged, not propagated.
		logger.debug("AuthStateManager : readState() : begin");
		AuthState r = null;
		try
		{
			JSONObject stateJson = store.readAuthStateInfo(storeKey);

			if (stateJson == null)
			{
				logger.error("AuthStateManager : readState() : there is no saved authstate info for key=%s.", storeKey);
			}
			else
			{
				r = AuthState.jsonDeserialize(stateJson);
			}

		}
		catch (Exception e)
		{
			logger.error("AuthStateManager : readState() : key=%s exception %s", storeKey, e);
			logger.debug("AuthStateManager : readState() : end");
		}
		return r;
	}

	/**
	 * Returns the current AuthState, reading it from the store when none is cached.
	 */
	public final AuthState getCurrent()
	{
		logger.debug("AuthStateManager : getCurrent() : begin");
		AuthState r = null;
		// Only a non-null state is cached, so while nothing is stored every call goes back to the
		// store.
		if (currentState.get() != null)
		{
			r = (AuthState)currentState.get();
		}
		else
		{
			logger.debug("AuthStateManager : getCurrent() : reading from store...");
			AuthState state = readState();
			logger.debug("AuthStateManager : getCurrent() : reading from store...done : " + state);
			if (state != null)
			{
				currentState.set(state);
			}
			logger.debug("AuthStateManager : getCurrent() : end");

			r = state;
		}
		return r;
	}

	/**
	 * Replaces the current in-memory AuthState with the provided value.
	 */
	public final AuthState replace(AuthState state)
	{
		logger.debug("AuthStateManager : replace() : begin");
		// Nothing is persisted here; call commit to write the state out.
		currentState.set(state);
		logger.debug("AuthStateManager : replace() : end");

		return state;
	}

	/**
	 * Updates the current state with the results of an authorization response.
	 */
	public final AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex)
	{
		logger.debug("AuthStateManager : updateAfterAuthorization() : begin");
		// Requires a cached or stored state, because getCurrent returns null otherwise and the
		// update would then throw. The response and the exception are both handed to
		// AuthState.update.
		AuthState current = getCurrent();
		current.update(response, ex);
		AuthState r = replace(current);
		logger.debug("AuthStateManager : updateAfterAuthorization() : end");

		return r;
	}

	/**
	 * Updates the current state with the results of an registration response.
	 */
	public final AuthState updateAfterRegistration(RegistrationResponse regResponse, AuthorizationException ex)
	{
		logger.debug("AuthStateManager : updateAfterTokenResponse() : begin");
		AuthState current = getCurrent();
		// Unlike the other update methods, an error leaves the state untouched instead of being
		// passed to AuthState.update.
		if (ex != null)
		{
			logger.error("AuthStateManager : updateAfterTokenResponse() : encountered authorizationException = %s", ex, new Object[0]);
			return current;
		}
		current.update(regResponse);
		AuthState r = replace(current);
		logger.debug("AuthStateManager : updateAfterTokenResponse() : end");

		return r;

	}

	/**
	 * Updates the current state with the results of a token response.
	 */
	public final AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex)
	{
		logger.debug("AuthStateManager : updateAfterTokenResponse() : begin");


		AuthState current = getCurrent();
		// Has the same precondition as updateAfterAuthorization: a state must already be cached or
		// stored.
		current.update(response, ex);
		AuthState r = replace(current);
		logger.debug("AuthStateManager : updateAfterTokenResponse() : end");

		return r;
	}

	/**
	 * Writes the given authorization state and configuration to the store.
	 */
	public final void commit(AuthState state, AuthConfig config)
	{
		logger.debug("AuthStateManager : commit() : begin");

		JSONObject configAsJson = null;
		// A null config is saved as an empty config string, because the store turns null into "".
		if (config != null)
		{
			 configAsJson = config.getJson();
		}

		logger.debug("AuthStateManager : writeState() : begin");

		try
		{
			logger.debug("AuthStateManager : writeState() : saving authstateInfo...");
			String authStateInfo = state.jsonSerializeString();
			String configInfo = null;
			if (configAsJson != null)
			{
				configInfo = configAsJson.toString();
			}
			// Exceptions from serialising or saving are logged and swallowed, so callers get no
			// failure signal.
			store.save(storeKey, authStateInfo, configInfo);
			logger.debug("AuthStateManager : writeState() : saving authstateInfo...done");
		}
		catch (Exception e)
		{
			logger.error("AuthStateManager : writeState() : exception %s", e, new Object[0]);
			logger.error(e);
		}

		logger.debug("AuthStateManager : writeState() : begin");
		logger.debug("AuthStateManager : commit() : end");

	}

	public final JSONObject readConfig()
	{
		logger.debug("AuthStateManager : readConfig() : begin");
		JSONObject json = null;
		try
		{
			// Returns null on failure or when no row exists for the key.
			json = store.readConfigInfo(storeKey);
		}
		catch (Exception e)
		{
			logger.error("AuthStateManager : readConfig() : exception %s", e, new Object[0]);
			logger.debug("AuthStateManager : readConfig() : end");
			json = null;
		}
		return json;
	}

	/**
	 * Deletes any info stored for this key.
	 */
	public final void delete()
	{
		logger.debug("AuthStateManager : delete() : begin");
		try
		{
			logger.debug("AuthStateManager : delete() : deleting any stored info...");
			// Removes only the stored data; the cached state in currentState is kept, so
			// getCurrent still returns it afterwards.
			store.delete(storeKey);
			logger.debug("AuthStateManager : delete() : deleting any stored info...done");
		}
		catch (Exception e)
		{
			logger.error("AuthStateManager : delete() : exception %s", e, new Object[0]);
			logger.error(e);
		}
		logger.debug("AuthStateManager : delete() : begin");
	}

}
