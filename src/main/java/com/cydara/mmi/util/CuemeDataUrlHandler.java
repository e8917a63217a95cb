package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

/**
 * Handler for cuemedata:// URLs.
 *
 */
public class CuemeDataUrlHandler extends UrlHandler {

/**
 * URL prefix that marks a cuemedata URL.
 */
public static final String URL_BEGIN_CUEME_DATA = "cuemedata://";
	
	public CuemeDataUrlHandler(IUrlCallback callback, String appId,IResourceEncryptionHandler encryptionHandler, Logger logger) {
		super(callback, appId, encryptionHandler, logger);
	}
	
	public static boolean isCuemeDataUrl(String url) {
		return StringUtil.startsWith(url, URL_BEGIN_CUEME_DATA);
	}
		
	public static final String removeProtocol(String url) {
		String str = null;
		if (url.startsWith(URL_BEGIN_CUEME_DATA)) { 
			str = URL_BEGIN_CUEME_DATA;
		} 
		
		if (str != null)
			return url.substring(str.length());
		else
			return url;
	}

}
