/*
 * Turns database query results and JSON models into the shapes that the workbench storage code
 * passes around. Query results arrive as JSON text whose "Data" array holds one object per row,
 * keyed by column position as the strings "1", "2" and so on. toRows pulls out that array, and the
 * row readers map those positions to named fields. The ...Params builders go the other way: they
 * copy a model into a flat object of strings, with empty-string defaults from stringOrEmpty. All
 * methods are static, and the only state they share is the debug logger.
 */
package com.cydara.cueme.workbench.storage;

import com.cydara.cueme.workbench.xmlentity.XmlEscaper;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationFieldCoder {

	private static Logger logger = CuemeLogger.getLogger("com.cydara");

	/**
	 * Collects the "name" of each element; duplicates collapse into one entry, and an element that
	 * is not an object or has no name throws JSONException.
	 */
	public static Set toNameSet(JSONArray array) throws JSONException {
		Set names = new HashSet(array.length());
		for (int index = 0; index < array.length(); index++) {
			names.add(array.getJSONObject(index).getString("name"));
		}
		return names;
	}
	
	/**
	 * Returns the first entity whose name equals the given one, or null when none matches or the
	 * array counts as empty.
	 */
	public static JSONObject findByName(String name, JSONArray entities) throws JSONException {
		if (JSONUtils.isNotEmpty(entities)) {
			for (int index = 0; index < entities.length(); index++) {
				JSONObject entity = entities.getJSONObject(index);
				if (name.equals(entity.getString("name"))) {
					return entity;
				}
			}
		}
		return null;
	}

	public static JSONArray toRows(QueryResults qResults) throws JSONException {
		JSONArray jArray = null;
		// Missing results, or results without data, give null rather than an empty array; text
		// without a "Data" array throws JSONException.
		if (qResults != null && qResults.hasResults() ) {
			JSONObject dataObj = new JSONObject(qResults.getResults());
			jArray = dataObj.getJSONArray("Data");
		}
		return jArray;
	}
	
	public static JSONArray toFirstColumn(QueryResults qResults) throws JSONException {
		JSONArray values = new JSONArray();
		JSONArray results = toRows(qResults);
		// Unlike toRows this never returns null; rows that are not objects are skipped, and a row
		// missing column 1 adds "", so rows {"1":"a"} and {} give ["a",""].
		if (JSONUtils.isNotEmpty(results)) {
			for (int rowIndex = 0; rowIndex < results.length(); rowIndex++) {
				JSONObject row = results.optJSONObject(rowIndex);
				if (row != null) {
					values.put(row.optString("1"));
				}
			}
		}
		return values;
	}
	
	private static String getFirstValue(QueryResults qResults) throws JSONException {
		String value = null;
		JSONArray results = toRows(qResults);
		if (JSONUtils.isNotEmpty(results)) {
			JSONObject row = results.getJSONObject(0);
			value = row.getString("1");
		}
		return value;
	}
	
	// Query rows are keyed by their 1-based column index
	public static JSONObject toAppCount(JSONObject row) throws JSONException {
		// The column order must match the query (1 id, 2 name, 3 version, 4 status), and getString
		// throws if any of these columns is absent.
		JSONObject appModel = new JSONObject();
		appModel.put("id", row.getString("" + 1));
		appModel.put("name", row.getString("" + 2));
		appModel.put("version", row.getString("" + 3));
		appModel.put("status", row.getString("" + 4));
		appModel.put("isApplication", "true");

		return appModel;
	}
	
	public static JSONObject toCompInfo(JSONObject row) throws JSONException {
		JSONObject compModel = new JSONObject();
		compModel.put("name", row.getString("" + 1));
		compModel.put("version", row.getString("" + 2));
		compModel.put("type", row.getString("" + 3));
		compModel.put("class_name", row.getString("" + 4));
		compModel.put("url", row.getString("" + 5));
		compModel.put("status", row.getString("" + 6));

		return compModel;
	}

	public static JSONObject toCompVersion(JSONObject row) throws JSONException {
		JSONObject compModel = new JSONObject();
		compModel.put("name", row.getString("" + 1));
		compModel.put("version", row.getString("" + 2));

		return compModel;
	}

	public static JSONObject toPatchInfo(JSONObject row) throws JSONException {
		JSONObject patchModel = new JSONObject();
		patchModel.put("name", row.getString("" + 1));
		patchModel.put("patchVersion", row.getString("" + 2));
		patchModel.put("url", row.getString("" + 3));
		patchModel.put("size", row.getString("" + 4));
		patchModel.put("status", row.getString("" + 5));

		return patchModel;
	}
	
	public static JSONObject toPatchFileEntry(JSONObject row) throws JSONException {
		JSONObject BEModel = new JSONObject();
		BEModel.put("version", row.getString("" + 1));
		BEModel.put("name", row.getString("" + 2));
		BEModel.put("backup_entry", row.getString("" + 3));
		return BEModel;
	}


	public static JSONObject toAppInfo(JSONObject row) throws JSONException {
		JSONObject model = new JSONObject();
		model.put("id", row.getString("" + 1));
		model.put("name", row.getString("" + 2));
		model.put("version", row.getString("" + 3));
		model.put("display_name", row.getString("" + 4));
		model.put("description", row.getString("" + 5));
		model.put("vendor", row.getString("" + 6));
		model.put("release_notes", row.getString("" + 7));
		model.put("mandatory", row.getString("" + 8));
		model.put("min_client_req", row.getString("" + 9));
		model.put("url", row.getString("" + 10));
		model.put("icon_data", row.getString("" + 11));
		model.put("status", row.getString("" + 12));
		model.put("app_type", row.getString("" + 13));
		model.put("isApplication", "true");
		return model;
	}
	
	
	
	public static JSONObject toUserInfo(JSONObject row) throws JSONException {
		JSONObject model = new JSONObject();
		model.put("user_id", row.getString("" + 1));
		model.put("profile_name", row.getString("" + 2));
		model.put("device_name", row.getString("" + 3));
		model.put("user_sandbox", row.getString("" + 4));
		// Columns 5 and 8 hold JSON object text and are parsed here, so a value that is not an
		// object literal throws JSONException and is not stored as a string.
		model.put("offline_credentials", new JSONObject( row.getString("" + 5)));
		model.put("encrypt_key", row.getString("" + 6));
		model.put("new_encrypt_key", row.getString("" + 7));
		model.put("addl_info", new JSONObject(row.getString("" + 8)));
		model.put("status", row.getString("" + 9));
		
		return model;
	}
	
	
	

	public static JSONArray toAppArray(QueryResults qResults, boolean nameOnly) throws JSONException {

		JSONArray appNames = null;
		// Null or empty results give null; with nameOnly each entry is the column 1 string,
		// otherwise each entry is the full app model that toAppInfo builds from the same row.
		if (qResults != null && qResults.hasResults()) {
			JSONObject dataObj = new JSONObject(qResults.getResults());
			JSONArray results = dataObj.getJSONArray("Data");
			if (JSONUtils.isNotEmpty(results)) {
				appNames = new JSONArray();
				for (int rowIndex = 0; rowIndex < results.length(); rowIndex++) {

					if (nameOnly) {
						appNames.put(results.getJSONObject(rowIndex).getString("1"));
					} else {
						appNames.put(toAppInfo(results.getJSONObject(rowIndex)));
					}
				}
			}
		}
		return appNames;
	}
	
	
	
	public static JSONObject toAppEntryParams(JSONObject model) throws JSONException {

		JSONObject data = new JSONObject();
		// Only name is required, and a missing name throws; optString already gives "" for a
		// missing key, so the other fields come out as empty strings.
		data.put("name", model.getString("name"));
		data.put("version", stringOrEmpty(model.optString("version")));
		data.put("display_name", stringOrEmpty(model.optString("display_name")));
		data.put("description", stringOrEmpty(model.optString("description")));
		data.put("vendor", stringOrEmpty(model.optString("vendor")));
		data.put("release_notes", stringOrEmpty(model.optString("release_notes")));
		data.put("mandatory", stringOrEmpty(model.optString("mandatory")));
		data.put("min_client_req", stringOrEmpty(model.optString("min_client_req")));
		data.put("url", stringOrEmpty(model.optString("url")));
		data.put("icon_data", stringOrEmpty(model.optString("icon_data")));
		// Status is always stored as "A", whatever the model holds.
		data.put("status", stringOrEmpty("A"));
		// An offline_app of "Y" or "y" gives app_type "0"; any other value, including a missing
		// key, gives "1".
		data.put("app_type", stringOrEmpty(model.optString("offline_app").equalsIgnoreCase("Y")? "0" : "1"));
		

		logger.debug("WBStorageUtil: createAppData :: App data : %s", data.toString());

		return data;

	}
	
	public static JSONObject toAppAddlInfoParams(JSONObject model, String appName) throws JSONException {

		JSONObject data = new JSONObject();
		data.put("app_name",  appName);
		// optJSONArray gives null for a missing key or a value of another type, and stringOrEmpty
		// turns that null into ""; otherwise the field holds the JSON text, so ["start"] is stored
		// as the string ["start"]. The menu_events field is filled from the model's menuitem key.
		data.put("startup_events", stringOrEmpty(model.optJSONArray("startup_events")));
		data.put("menu_events", stringOrEmpty(model.optJSONArray("menuitem")));
		data.put("addl_info", stringOrEmpty(model.optJSONObject("addl_info")));


		logger.debug("WBStorageUtil: createAppAddlInfoData :: data : %s", data.toString());

		return data;

	}
	
	public static JSONObject toCompEntryParams(JSONObject model) throws JSONException {

		JSONObject data = new JSONObject();
		data.put("name", model.getString("name"));
		data.put("version", stringOrEmpty(model.optString("version")));
		data.put("impl_version", stringOrEmpty(model.optString("impl_version")));
		data.put("type", stringOrEmpty(model.optString("type")));
		data.put("class_name", stringOrEmpty(model.optString("class_name")));
		data.put("vendor", stringOrEmpty(model.optString("vendor")));
		// addl_info is read with optString, so an object value is stored as its JSON text and not
		// as a nested object.
		data.put("addl_info", stringOrEmpty(model.optString("addl_info")));
		data.put("url", stringOrEmpty(model.optString("url")));
		data.put("status", stringOrEmpty("A"));

		logger.debug("WBStorageUtil: createCompData :: data : %s", data.toString());

		return data;

	}

	/**
	 * Converts any value through toString and turns null into "", so the builders never put null
	 * into the objects they return.
	 */
	public static String stringOrEmpty(Object object) {
		String value = "";
		if (object != null) {
			value = object.toString();
		}
		return value;
	}

	/**
	 * Escapes text that the workbench pages show (XML/HTML entities); null becomes "".
	 */
	public static String encode(String value) {
		return (value == null) ? "" : XmlEscaper.INSTANCE.escape(value);
	}
}
