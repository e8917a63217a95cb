/*
 * Merges a cookie string from the server with the current one by parsing both with CookieParser
 * and writing out each record's name=value pairs, with the server records first and every record
 * followed by ';'. The merged text carries no Expires, Path, domain or flag attributes, and a name
 * present on both sides appears twice.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.util.Iterator;
import java.util.Vector;

public class CookieUtils {
	private static Logger defaultLogger = CuemeLogger.getLogger("com.cydara");
	
	public static String getUpdatedCookies(String currentCookie, String serverCookie, Logger logger) {
		if(logger == null){
			logger = defaultLogger;
		}
		
		logger.debug("CookieUtils: getUpdatedCookies :: currentCookie=%s",currentCookie);
		String updatedCookie = serverCookie;
		// A blank or null currentCookie returns serverCookie unchanged, even when that is null; a
		// blank serverCookie returns currentCookie.
		if(!StringUtil.isBlankOrNull(currentCookie)) {
			if(!StringUtil.isBlankOrNull(serverCookie)) { // Check validity of Server cookies.
				CookieParser parser = new CookieParser(logger);

				Vector cookies = parser.parseCookies(serverCookie);
				Vector inputCookies = parser.parseCookies(currentCookie);

				cookies.addAll(inputCookies);

				// Now we have all the cookies in one place.
				// StringBuffer to store the above updated cookies.
				StringBuffer retVal = new StringBuffer();

				if(( cookies != null) && (cookies.size() > 0)) {
					Iterator iter = cookies.iterator();
					while(iter.hasNext()){
						CookieParser.HttpCookie coo = (CookieParser.HttpCookie)iter.next();
						// For example, the server string "a=1; Path=/" and the current string
						// "b=2" merge to "a=1;b=2;".
						retVal.append(coo.toString()).append(";");
					}
				}
				updatedCookie = retVal.toString();
				logger.debug("CookieUtils: getUpdatedCookies :: End. updated Server Cookie = %s",updatedCookie);
			}
			else {
				updatedCookie = currentCookie;
			}

		}

		return updatedCookie;
	}
}
