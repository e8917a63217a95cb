package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static org.json helpers. The checks accept null instead of throwing.
 */
public class JSONUtils {

	/**
	 * Both null and {} give false.
	 */
	public static boolean isNotEmpty(JSONObject json) {
		return json != null && json.length() > 0;
	}

	public static boolean isNotEmpty(JSONArray json) {
		return json != null && json.length() > 0;
	}

	/**
	 * True when the text parses as a JSON object, so getJsonObject returns non-null for it.
	 */
	public static boolean isJSON(String text) {
		if (text == null) {
			return false;
		}
		try {
			// Parsed only as a test and then discarded, so a caller that needs the object parses
			// again with getJsonObject.
			new JSONObject(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Parses the text as a JSON object; null when the text is null or not a JSON object.
	 */
	public static JSONObject getJsonObject(String text, Logger logger) {
		if (text == null) {
			return null;
		}
		try {
			// A JSON array text such as "[1]" is not an object and gives null.
			return new JSONObject(text);
		} catch (JSONException e) {
			// The logger is used only when parsing fails, so it must be non-null for bad input.
			logger.debug("JSONUtils : getJsonObject() : not a json object : %s", e.getMessage());
			return null;
		}
	}

	/**
	 * Puts the value under the key; returns false and logs when org.json refuses it.
	 */
	public static boolean addValue(JSONObject json, String key, Object value, Logger logger) {
		try {
			// org.json refuses NaN and infinite numbers. A null value removes the key instead of
			// storing null.
			json.put(key, value);
			return true;
		} catch (JSONException e) {
			logger.debug("JSONUtils : addValue() : %s : %s", key, e.getMessage());
			return false;
		}
	}

	/**
	 * Returns a new array holding the entries of first, then those of second; either may be null.
	 */
	public static JSONArray addAll(JSONArray first, JSONArray second, Logger logger) {
		JSONArray result = new JSONArray();
		for (JSONArray part : new JSONArray[] { first, second }) {
			if (part != null) {
				for (int i = 0; i < part.length(); i++) {
					// Entries are placed as they are, so nested objects are shared, not copied.
					// The length is first plus second, for example 2 + 3 = 5.
					result.put(part.opt(i));
				}
			}
		}
		logger.debug("JSONUtils : addAll() : %d entries", result.length());
		return result;
	}

	/**
	 * Copies every key of source into target, replacing values target already holds.
	 */
	public static void copyData(JSONObject target, JSONObject source) throws JSONException {
		// source must be non-null. Keys that only target has are kept.
		Iterator<String> keys = source.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			target.put(key, source.get(key));
		}
	}

	public static JSONArray getJSONArray(Collection<String> values) {
		JSONArray array = new JSONArray();
		// A null collection gives an empty array, never null.
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

	public static JSONArray getJSONArray(String[] values) {
		JSONArray array = new JSONArray();
		// A null array gives an empty array, never null.
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

	/**
	 * json must be non-null. The key order is whatever keys() yields.
	 */
	public static List<String> getKeys(JSONObject json) {
		List<String> keys = new ArrayList<String>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		return keys;
	}
}
