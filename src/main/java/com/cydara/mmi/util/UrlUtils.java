package com.cydara.mmi.util;

import android.webkit.MimeTypeMap;

import com.cydara.mmi.log.Logger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Utility class used for common URL related methods
 * 
 *
 */
public class UrlUtils
{
	public static String getMimeTypeByUrl(String url) {
		String fileExtension = null;
	    String type = null;
	    // Returns null when the extension is not known to the platform map.
	    fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
	    MimeTypeMap mime = MimeTypeMap.getSingleton();
	    type = mime.getMimeTypeFromExtension(fileExtension);
	    return (type);
	}

	public static boolean isAllowedFileUrl(String url) {

		boolean allowed = false;
        try {
            // A SecurityException is treated as not allowed.
            if (FileUrlHandler.isAllowedUrl(url) != null) {
                allowed = true;
            }
        } catch (SecurityException e) { }

		return (allowed);
	}
	
	public static boolean isSchemePresent(String fullUrl) throws URISyntaxException {
		boolean schemePresent = true;
		// Spaces are encoded because URI rejects them. Other illegal characters still throw
		// URISyntaxException.
		fullUrl=fullUrl.replace(" ", "%20");  
		URI uri = new URI(fullUrl);
		String scheme = uri.getScheme();
		if (StringUtil.isBlankOrNull(scheme)) {
			schemePresent = false;
		}
		return (schemePresent);
	}

	public static boolean isValidUrl(String url, Logger logger) {

		boolean isValid=true;
		logger.debug("validating url %s ", url);
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			logger.debug("MalformedUrl exception occured %s",e);
			isValid=false;
		}
		return isValid;
	}
	
	/**
	 * remove the tags after # or ?query
	 * @param url the url to strip
	 * @param logger logger which should be used
	 * @return the url without query parameters and link attribute
	 */
	public static String removeParameters(String url, Logger logger) {
		// strip the url
		String strippedURL = url.trim();
		// strip out the parameters in the URL
		int paramIndex = strippedURL.indexOf('?');
		// The query is cut before the fragment is searched, so a '#' inside the query is removed
		// along with it.
		if (paramIndex != -1) {
			strippedURL = strippedURL.substring(0, paramIndex);
			logger.debug("Stripped query params : url : %s", strippedURL);
		}

		// remove link attributes attached after '#'
		paramIndex = strippedURL.indexOf('#');
		if (paramIndex != -1) {
			strippedURL = strippedURL.substring(0, paramIndex);
			logger.debug("Stripped link attribute # : url : %s", strippedURL);
		}
		return strippedURL;
	}

	public static boolean shouldInterceptRequest(String url, IResourceEncryptionHandler encryptHandler, Logger logger) {
		boolean shouldHandle = false;
		// Only custom-protocol URLs make this method return true.
		if (UrlHandler.isCustomProtocolUrl(url)) {
			shouldHandle = true;
		} else if (FileUrlHandler.isFileUrl(url) && isAllowedFileUrl(url)) {
		}
		return shouldHandle;
	}

}//end UrlUtils
