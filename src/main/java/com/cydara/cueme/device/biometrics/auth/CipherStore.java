/*
 * Stores cipher text and IV strings by key in a local database named cipherstore.db, tagging every
 * record with one application name. The constructor opens the database, loads named queries from
 * an XML resource and runs "createTable". Each later method builds a JSON parameter object holding
 * the application and, except for deleteAll, the key, then runs one named query. The two readers
 * take the "Data" array of the result and read the value under "1" from its first row. Errors
 * during construction are only logged and not rethrown, so the object is created even when setup
 * did not complete.
 */
package com.cydara.cueme.device.biometrics.auth;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CipherStore {

	/**
	 * Stays null if getDataBase throws in the constructor.
	 */
	private Database database = null;
	private IApplicationContext context = null;
	/**
	 * Sent as the "application" parameter with every query, so all reads and deletes are limited
	 * to this name.
	 */
	private String application = null;
	private Logger logger = null;

	/**
	 * CipherStore Constructor
	 * 
	 * @param obj
	 * @param application
	 * @param logger
	 */
	public CipherStore(IApplicationContext obj, String application, Logger logger) {

		this.context = obj;
		this.application = application;
		this.logger = logger;

		this.logger.debug("CipherStore : initialize() : start");
		try {

			String dbPath = "cipherstore.db";
			String queryXmlPath = "/deviceBiometricsQueries.xml";

			logger.debug(
					"CipherStore : initialize() : initializing %s ...",
					dbPath);

			database = this.context.getDataBase(dbPath, 0);

			logger.debug("CipherStore : initialize() : loading queries.xml...");

			// Must come before executeQuery, because queries are looked up by name in this loaded
			// resource.
			database.loadQueryXML(CipherStore.class.getResourceAsStream(queryXmlPath));

			logger.debug(
					"CipherStore : initialize() : loading queries.xml...done");

			logger.debug("CipherStore : initialize() : create table...");

			database.executeQuery(null, "createTable", null, false);

			logger.debug(
					"CipherStore : initialize() : create table...done");

			logger.debug(
					"CipherStore : initialize() : initializing %s ...done",
					dbPath);

		} catch (Exception e) {

			logger.error(
					"CipherStore : initialize() : initializing cipher db.path=cipherstore.db exception "
							+ e.toString());

			logger.error(e);
		}

		logger.debug("CipherStore  : initialize() : end");
	}

	/**
	 * Turns null into an empty string, so save stores "" instead of null for a missing cipher or
	 * IV.
	 */
	private static Object valueToString(Object value) {
		return (value != null) ? value.toString() : "";
	}

	/**
	 * Returns the "Data" array of the query results, or null when there are none.
	 */
	private static JSONArray parseResults(QueryResults results)
			throws JSONException {

		JSONObject object = null;
		JSONArray array = null;

		// Returns null both for null results and for results with no rows; a result without a
		// "Data" array throws JSONException to the caller.
		if (results != null && results.hasResults()) {

			object = new JSONObject(results.getResults());
			array = object.getJSONArray("Data");
		}

		return array;
	}

	/**
	 * Delete all Cipher Table records only for this application
	 */

	public final void deleteAll() throws Exception {

		logger.debug(
				"CipherStore : deleteAll() :  begin");

		JSONObject param = new JSONObject();
		param.put("application", this.application);

		// Unlike the readers, this does not catch exceptions, so a database failure reaches the
		// caller.
		database.executeQuery(null, "deleteAll", param, false);

		logger.debug("CipherStore : deleteAll() :  end");

		return;
	}

	/**
	 * 
	 * @param key
	 * @param cipher
	 * @param iv
	 */
	public final void save(String key, String cipher, String iv) throws Exception {

		logger.debug(
				"CipherStore : save() : begin : key=" + key + " value=" + cipher);

		try {

			JSONObject param = new JSONObject();
			param.put("key", key);
			param.put("value", valueToString(cipher));
			param.put("iv", valueToString(iv));
			param.put("application", this.application);

			logger.debug("ink save data");

			// A failure here is logged and then rethrown, so the caller learns the save did not
			// happen.
			database.executeQuery(null, "insert", param, false);

		} catch (Exception e) {

			logger.error(
					"CipherStore : save() : exception %s", e);

			throw e;
		}

		logger.debug("CipherStore : save() : end");

		return;
	}

	/**
	 * 
	 * @param key
	 * 
	 */
	public final boolean isKeyExist(String key) throws Exception {

		boolean isExist = false;

		logger.debug("CipherStore : isKeyExist() : begin");

		try {

			JSONObject param = new JSONObject();
			param.put("key", key);
			param.put("application", this.application);

			// Reuses the "getCipher" query and only checks whether rows exist. Any exception is
			// logged and reported as false instead of being thrown.
			isExist = database.executeQuery(null, "getCipher", param, false).hasResults();

		} catch (Exception e) {

			logger.error("CipherStore : isKeyExist() : exception %s", e);
			isExist = false;
		}
		logger.debug("CipherStore : isKeyExist() : end : isExist=%s", isExist);

		return isExist;
	}

	/**
	 * 
	 * @param key
	 * 
	 */
	public final String getCipher(String key) throws Exception {

		String result = null;

		logger.debug("CipherStore : getCipher() : begin : key=%s", key);

		try {

			JSONObject param = new JSONObject();
			param.put("key", key);
			param.put("application", this.application);

			// A null or empty array leaves result null, which is the "not found" answer.
			JSONArray array = parseResults(database.executeQuery(null, "getCipher", param, false));

			if(JSONUtils.isNotEmpty(array)) {

				// 1+"" builds the key "1". For example, with two matching rows, only the value
				// under "1" in row 0 is returned. Any parse or lookup error is logged and gives
				// null.
				result = array.getJSONObject(0).getString(1+"");
			}

		} catch (Exception e) {

			logger.error("CipherStore : getCipher() :  key=%s  exception = %s", key, e);
		}

		logger.debug("CipherStore : getCipher() : end : key=%s cipher=%s", key, result);

		return result;
	}

	/**
	 * 
	 * @param key
	 * 
	 */
	public final String getCipherIV(String key) throws Exception {

		String result = null;

		logger.debug("CipherStore : getCipherIV() : begin : key=%s", key);

		try {

			JSONObject param = new JSONObject();
			param.put("key", key);
			param.put("application", this.application);

			// Uses the separate "getCipherIV" query with the same key and application parameters.
			JSONArray array = parseResults(database.executeQuery(null, "getCipherIV", param, false));

			if(JSONUtils.isNotEmpty(array)) {

				// Same row and column layout as getCipher, but from the "getCipherIV" query; null
				// when absent or on error.
				result = array.getJSONObject(0).getString(1+"");
			}

		} catch (Exception e) {

			logger.error("CipherStore : getCipherIV() :  key=%s  exception = %s", key, e);
		}

		logger.debug("CipherStore : getCipherIV() : end : key=%s iv=%s", key, result);

		return result;
	}

	/**
	 * Delete the Cipher record for particular application and key
	 * 
	 * @param key
	 */
	public final void delete(String key) throws Exception {

		logger.debug("CipherStore : delete() :  begin : key=%s", key);

		JSONObject param = new JSONObject();
		param.put("key", key);
		param.put("application", this.application);

		// Removes only the record matching both this key and this application; exceptions
		// propagate to the caller.
		database.executeQuery(null, "delete", param, false);

		logger.debug("CipherStore : delete() :  end");

		return;
	}

}
