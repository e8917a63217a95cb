package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

public class CuemeTempUrlHandler extends UrlHandler {

	/**
	 * URL prefix that marks a cuemetemp URL.
	 */
	public static final String URL_BEGIN_CUEME_TEMP_SCHEME = "cuemetemp://";
	
	public CuemeTempUrlHandler(IUrlCallback callback, String appId,IResourceEncryptionHandler encryptionHandler, Logger logger) {
		super(callback, appId, encryptionHandler, logger);
	}
	
	public static boolean isCuemeTempUrl(String url) {
		return StringUtil.startsWith(url, URL_BEGIN_CUEME_TEMP_SCHEME);
	}
		
	public static final String removeProtocol(String url) {
		String str = null;
		if (url.startsWith(URL_BEGIN_CUEME_TEMP_SCHEME)) { 
			str = URL_BEGIN_CUEME_TEMP_SCHEME;
		} 
		
		if (str != null)
			return url.substring(str.length());
		else
			return url;
	}

}
