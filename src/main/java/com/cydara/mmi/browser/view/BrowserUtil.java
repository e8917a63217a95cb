/*
 * Static helpers; each result depends only on the arguments, and no state is kept between calls.
 */
package com.cydara.mmi.browser.view;

import android.util.Base64;

import com.cydara.mmi.log.Logger;

import java.net.URI;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URL, text and cookie helpers of the x-html component.
 */
public class BrowserUtil {

	/**
	 * A url with a scheme is kept; a relative one is resolved against base (e.g. the app's
	 * "resource://myapp/" set by a SCXML base event). Without a base the url is kept.
	 */
	public static String getCompleteUrl(String base, String url, Logger logger) {
		if (url == null) {
			return null;
		}
		String completeUrl = url.trim();
		// The pattern looks for a scheme such as http: or resource: at the start; "page.html" has
		// none, so it is resolved.
		if (base != null && base.trim().length() > 0 && !completeUrl.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			try {
				String baseUrl = base.trim();
				if (!baseUrl.endsWith("/")) {
					baseUrl = baseUrl + "/";
				}
				completeUrl = new URI(baseUrl).resolve(completeUrl).toString();
			} catch (Exception e) {
				logger.error("BrowserUtil : getCompleteUrl() : base=%s url=%s exception %s", base, url, e);
			}
		}
		return completeUrl;
	}

	// true when the url's path, without query or fragment, ends in .scxml...
	public static boolean isScxmlUrl(String url) {
		if (url == null) {
			return false;
		}
		String path = url.trim();
		// The query is cut before the fragment, and "a.scxml#x?y" still reduces to "a.scxml"; the
		// suffix match ignores case.
		int end = path.indexOf('?');
		if (end != -1) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end != -1) {
			path = path.substring(0, end);
		}
		return path.toLowerCase().endsWith(".scxml");
	}

	// the title, then each help text on a line of its own...
	public static String buildHelpText(String title, Hashtable<String, String> helpTexts) {
		StringBuffer text = new StringBuffer(title);
		// Hashtable values come in no defined order, so the lines after the title may appear in
		// any order.
		for (String helpText : helpTexts.values()) {
			text.append("\n").append(helpText);
		}
		return text.toString();
	}

	// the value of cookie name in a "a=1; b=2" cookie string, or null...
	public static String parseHeaderValue(String cookie, String name) {
		if (cookie != null && name != null) {
			String[] pairs = cookie.split(";");
			for (int i = 0; i < pairs.length; i++) {
				String pair = pairs[i].trim();
				// Splits at the first '=', so "b=x=y" gives "x=y". Parts without '=' are skipped,
				// and the first matching name wins.
				int eq = pair.indexOf('=');
				if (eq != -1 && pair.substring(0, eq).trim().equals(name)) {
					return pair.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	public static boolean isJsonData(Object data) {
		boolean isJson = false;
		if (data != null) {
			if (data instanceof JSONObject || data instanceof JSONArray) {
				isJson = true;
			} else {
				String sData = data.toString();
				// Only the outer brackets are checked, not the content, so "{not json}" counts as
				// JSON.
				isJson = (sData.startsWith("{") && sData.endsWith("}")) || (sData.startsWith("[") && sData.endsWith("]"));
			}
		}
		return isJson;
	}

	// bytes as base64, anything else as its text...
	public static String toText(Object data) {
		String sData = null;
		if (data instanceof byte[]) {
			sData = Base64.encodeToString((byte[]) data, Base64.NO_WRAP);
		} else if (data != null) {
			sData = data.toString();
		}
		return sData;
	}
}
