package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

public class CuemeSharedUrlHandler extends UrlHandler {

	/**
	 * URL prefix that marks a cuemeshared URL.
	 */
	public static final String URL_BEGIN_CUEME_SHARED_SCHEME = "cuemeshared://";
	
	public CuemeSharedUrlHandler(IUrlCallback callback, String appId,IResourceEncryptionHandler encryptionHandler, Logger logger) {
		super(callback, appId, encryptionHandler, logger);
	}
	
	public static boolean isCuemeSharedUrl(String url) {
		return StringUtil.startsWith(url, URL_BEGIN_CUEME_SHARED_SCHEME);
	}
		
	public static final String removeProtocol(String url) {
		String str = null;
		if (url.startsWith(URL_BEGIN_CUEME_SHARED_SCHEME)) { 
			str = URL_BEGIN_CUEME_SHARED_SCHEME;
		} 
		
		if (str != null)
			return url.substring(str.length());
		else
			return url;
	}

}
