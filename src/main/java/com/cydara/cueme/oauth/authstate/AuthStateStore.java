/*
 * Persists per-key OAuth state and config strings in a local database through named queries. The
 * constructor opens the database, loads the query definitions from the /oauthQueries.xml classpath
 * resource and runs createTable, and every later call depends on that having succeeded. Each query
 * is scoped by both the key and the application name given at construction. The read methods log
 * errors and return null, while save and delete let exceptions reach the caller.
 */
package com.cydara.cueme.oauth.authstate;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthStateStore {

	private Database database = null;

	private IApplicationContext appContext = null;
	private String applicationName = null;
	private Logger logger = null;

	public AuthStateStore(IApplicationContext _appContext, String _applicationName, Logger _logger) {
		appContext = _appContext;
		applicationName = _applicationName;
		logger = _logger;
		logger.debug("AuthStateStore : initialize() : start");
		String dbName = "AuthStateStore.db";
		try {
			logger.debug("AuthStateStore : initialize() : initializing %s ...", dbName);

			// Failures anywhere in this block are only logged, and the store is still constructed;
			// if the database never opened, later queries fail instead.
			database = appContext.getDataBase(dbName, 0);
			logger.debug("AuthStateStore : initialize() : loading queries.xml...");
			database.loadQueryXML(AuthStateStore.class.getResourceAsStream("/oauthQueries.xml"));
			logger.debug("AuthStateStore : initialize() : loading queries.xml...done");
			logger.debug("AuthStateStore : initialize() : create table...");
			database.executeQuery(null, "createTable", null, false);
			logger.debug("AuthStateStore : initialize() : create table...done");
			logger.debug("AuthStateStore : initialize() : initializing %s ...done", dbName);
		} catch (Exception e) {

			logger.error("AuthStateStore : initialize() : initializing cipher " + "db.path=" + dbName + " exception " + e.toString());
			logger.error(e);
		}
		logger.debug("AuthStateStore  : initialize() : end");

	}

	/**
	 * Keeps stored columns non-null by turning null into "", so a missing config is saved as an
	 * empty string.
	 */
	private static Object toStringOrEmpty(Object obj) {
		if (obj == null)
			return "";
		return obj.toString();
	}

	/**
	 * Expects the query result as JSON text holding a "Data" array of rows; returns null when
	 * there are no results, so callers must check for null or empty.
	 */
	private static JSONArray getDataArray(QueryResults qr) throws JSONException {
		if (qr != null && qr.hasResults()) {
			String results = qr.getResults();
			JSONObject j = new JSONObject(results);
			JSONArray dataArr = j.getJSONArray("Data");
			return dataArr;
		}
		else {
			return null;
		}
	}

	public final JSONObject readAuthStateInfo(String key) throws Exception {
		logger.debug("AuthStateStore : readAuthStateInfo() : begin : key=%s", key);
		JSONObject r = null;
		try {

			JSONObject queryParams = new JSONObject();
			queryParams.put("key", key);
			queryParams.put("application", applicationName);
			String query = "readAuthStateInfo";
			QueryResults qr = database.executeQuery(null, query, queryParams, false);
			JSONArray dataArr = getDataArray(qr);
			if (JSONUtils.isNotEmpty(dataArr)) {
				// Only the first row is used; its value is read from the entry named "1" and
				// parsed into a JSONObject.
				JSONObject j = dataArr.getJSONObject(0);
				String value = j.getString("" + 1);
				return JSONUtils.getJsonObject(value, logger);
			}
		}
		catch (Exception e) {

			// Errors from the query or parsing are logged and null is returned, so a failure looks
			// the same to callers as a missing row.
			logger.error("AuthStateStore : readAuthStateInfo() : " + " key=%s" + "  exception = %s", key, e);
		}
		logger.debug("AuthStateStore : readAuthStateInfo() : end ");
		return r;
	}

	public final void save(String key, String authStateInfo, String configInfo) throws Exception {

		logger.debug("AuthStateStore : save() : begin : key=" + key);

		try {

			JSONObject insertParams = new JSONObject();
			insertParams.put("key", key);
			insertParams.put("authStateInfo", toStringOrEmpty(authStateInfo));
			insertParams.put("configInfo", toStringOrEmpty(configInfo));
			insertParams.put("application", applicationName);
			// Whether an existing row for the key is replaced is decided by the "insert" query
			// definition.
			database.executeQuery(null, "insert", insertParams, false);

		}
		catch (Exception e) {

			logger.error("AuthStateStore : save() : exception %s", e, new Object[0]);
			// Rethrown after logging so AuthStateManager.commit sees the failure.
			throw e;

		}
		logger.debug("AuthStateStore : save() : end");
	}

	public final JSONObject readConfigInfo(String key) throws Exception {

		logger.debug("AuthStateStore : readConfigInfo() : begin : key=%s", key);
		JSONObject r = null;
		try {

			JSONObject queryParams = new JSONObject();
			queryParams.put("key", key);
			queryParams.put("application", applicationName);
			String query = "readConfigInfo";
			QueryResults qr = database.executeQuery(null, query, queryParams, false);
			JSONArray dataArr = getDataArray(qr);
			if (JSONUtils.isNotEmpty(dataArr)) {
				JSONObject j = dataArr.getJSONObject(0);
				String value = j.getString("" + 1);
				return JSONUtils.getJsonObject(value, logger);
			}
		}
		catch (Exception e) {

			logger.error("AuthStateStore : readConfigInfo() : " + " key=%s" + "  exception = %s", key, e);
		}
		logger.debug("AuthStateStore : readConfigInfo() : end ");
		return r;

	}

	public final void delete(String key) throws Exception {
		logger.debug("AuthStateStore : delete() : " + " begin : " + "key=%s", key);
		JSONObject queryParams = new JSONObject();
		queryParams.put("key", key);
		queryParams.put("application", applicationName);
		// Exceptions propagate to the caller, where AuthStateManager.delete catches them.
		database.executeQuery(null, "delete", queryParams, false);
		logger.debug("AuthStateStore : delete() : " + " end");

	}

}
