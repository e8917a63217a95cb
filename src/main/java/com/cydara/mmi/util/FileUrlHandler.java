package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.net.URLDecoder;

public class FileUrlHandler extends UrlHandler {

	public static final String URL_BEGIN_FILE = "file:///";
	
	public FileUrlHandler(IUrlCallback callback, String appId,IResourceEncryptionHandler encryptionHandler, Logger logger) {
		super(callback, appId, encryptionHandler, logger);
	}
	
	/**
	 * The url is URL-decoded before the check so encoded characters cannot hide the install path;
	 * a '%' that starts no escape is kept as it is, and a decoding failure counts as matching.
	 */
	private static boolean containsInstallPath(String url) {
		boolean isInstallPath = false;
		try {
			url = URLDecoder.decode(url.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
			isInstallPath = url.contains(PathUtils.getInstallPath());
		} catch (Exception e) {
			isInstallPath = true;
		}
		return isInstallPath;
	}
	
	/**
	 * Rejects any URL that contains the install path by throwing SecurityException; every other
	 * URL is returned unchanged.
	 */
	public static String isAllowedUrl(String url) throws SecurityException {
		if (containsInstallPath(url)) {
			throw new SecurityException("FILE ACCESS DENIED");
		}
		return url;
	}

	public static boolean isFileUrl(String url) {
		return StringUtil.startsWith(url, URL_BEGIN_FILE);
	}


}
