package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * UrlAgent is responsible for handling url request.
 * provides UrlHandler.
 *  
 * @see UrlHandler
 *
 */
public class UrlAgent
{
	/**
	 * Custom schemes must be tested before new URL(...), because java.net.URL throws
	 * MalformedURLException for protocols it does not know.
	 */
	private static IURLHandler createUrlHandler(String url, IUrlCallback callback, int methodType, IResourceEncryptionHandler encryptHandler, Logger logger) 
	{
		IURLHandler urlHandler = null;

		//for no url values
		logger.debug("UrlAgent :: getUrlHandler :: url=%s", url);
		// A blank, null or literal "null" url yields a null handler.
		if( !StringUtil.isBlankOrNull(url) ) {

				try {
					if (ResourceUrlHandler.isResourceUrl(url)) { 
						urlHandler = new ResourceUrlHandler(null, url, encryptHandler, logger);
					} else if (CuemeDataUrlHandler.isCuemeDataUrl(url)) {   
						urlHandler = new CuemeDataUrlHandler(null, url, encryptHandler, logger);
					}  else if (CuemeSharedUrlHandler.isCuemeSharedUrl(url)) {   
						urlHandler = new CuemeSharedUrlHandler(null, url, encryptHandler, logger);
					} else if (CuemeTempUrlHandler.isCuemeTempUrl(url)) { 
						urlHandler = new CuemeTempUrlHandler(null, url, encryptHandler, logger);
					} else {
						// check for file or http protocol
						URL cUrl = null;

						// Any protocol other than file, http or https that the JVM accepts falls
						// through and leaves the handler null.
						cUrl = new URL(url);
						// if file, then strip the query part
						String protocol = "";
						if (cUrl.getProtocol() != null) {
							protocol = cUrl.getProtocol();
						}
	
						if (protocol.equals("file")) { 
							if (url.indexOf("?") != -1) {
								// The query is removed for file URLs so that the rest names the
								// file on disk.
								url = url.substring(0, url.indexOf("?"));
							}
							urlHandler = new FileUrlHandler(null, url, encryptHandler, logger);
						} else if (protocol.equals("http") || protocol.equals("https")) {
							//create the httpagent
							urlHandler = new HttpAgent(null, url, methodType, logger);
						}
					}
				}catch(MalformedURLException me) {
					// handle malformed URL exception
					logger.error("ERROR :: UrlAgent :: Invalid URL", me, new Object[0]);
					return null;
				}
		} else {
			urlHandler = null;
		}

		return urlHandler;
	}//end createUrlHandler

	/** 
	 * 
	 * @param url - url which should be checked against the supported protocols
	 * @param methodType - method type
	 * @param encryptHandler - encrypt handler
	 * @param logger - logger which should be used
	 * @return urlhandler - null for unsupported protocol else supported urlHandler
	 */
	public static IURLHandler getUrlHandler(String url, int methodType, IResourceEncryptionHandler encryptHandler, Logger logger){
		return createUrlHandler(url, null, methodType, encryptHandler, logger);
	} //end getUrlHandler

	/** 
	 * 
	 * @param url - url which should be checked against the supported protocols
	 * @param encryptHandler - encrypt handler
	 * @param logger - logger which should be used
	 * @return urlhandler - null for unsupported protocol else supported urlHandler
	 */
	public static IURLHandler getUrlHandler(String url, IResourceEncryptionHandler encryptHandler, Logger logger){
		// Uses method type 1 when no type is given.
		return getUrlHandler(url, 1, encryptHandler, logger);
	} //end getUrlHandler

} // End UrlAgent
