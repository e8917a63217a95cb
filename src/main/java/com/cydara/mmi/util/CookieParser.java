/*
 * Splits a cookie header string into HttpCookie records. parseCookies breaks the text at commas
 * and rejoins an Expires date that contains a comma, then hands each piece to parseCookie, which
 * splits it at semicolons into attributes, flags and name=value pairs. findCookie runs the same
 * parse and searches the pairs by name, ignoring case. Every step logs through the Logger given to
 * the constructor.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class CookieParser {

	private Logger logger = null;

	/**
	 * Expires, domain and Path attributes and the secure and HttpOnly flags are kept in their own
	 * fields; every other name=value pair goes into mCookie_.
	 */
	static class HttpCookie{

		public String mExpires_;
		public String mDomain_;
		public String mPath_;
		public String mSecure_;
		public String mHttpOnly_;
		public Hashtable mCookie_ = new Hashtable();

		@Override
		public String toString(){
			String key="";
			String value="";
			StringBuffer sb = new StringBuffer();
			Enumeration e = mCookie_.keys();
			while(e.hasMoreElements()) {
				key = (String)e.nextElement();
				value =(String)mCookie_.get(key);		    
				if(sb.length() > 0) sb.append("; ");
				sb.append(key).append("=").append(value);
			}
			// Only the pairs are written out, as "a=1; b=2", in the Hashtable's enumeration order;
			// with no pairs, key and value are still "" and the result is "=".
			return sb.length() > 0 ? sb.toString() : key+"="+value;
		}
	}

	public CookieParser(Logger logger){
		this.logger = logger;
	}

	private HttpCookie parseCookie(String cookie) {
		HttpCookie httpCookie = new HttpCookie();

		StringTokenizer st = new StringTokenizer(cookie, ";");
		while(st.hasMoreTokens()){
			String _cookie = st.nextToken();
			// The split is at the first '=' only, so "a=b=c" gives the key "a" and the value
			// "b=c".
			int idx = _cookie.indexOf('=');
			if(( idx != -1)) {
				String key = _cookie.substring(0,idx).trim();
				String value = _cookie.substring(idx+1).trim();
				logger.debug("Cookie Field Name : %s :: Value : %s",key, value);
				if(key.trim().equalsIgnoreCase("Expires")) {
					httpCookie.mExpires_ = value;
				}
				else if(key.trim().equalsIgnoreCase("domain")) {
					httpCookie.mDomain_ = value;
				}
				else if(key.trim().equalsIgnoreCase("Path")) {
					httpCookie.mPath_ = value;
				}
				else{
					httpCookie.mCookie_.put(key,value);
				}

			}else { 
				// A piece without '=' is kept only when it is the secure or HttpOnly flag; any
				// other such piece is dropped.
				if(_cookie.trim().equalsIgnoreCase("secure")){
					httpCookie.mSecure_ = "secure"; }
				else if(_cookie.trim().equalsIgnoreCase("HttpOnly"))
					httpCookie.mHttpOnly_ = "HttpOnly";

			} 
		}
		return httpCookie;

	}

	// method takes the actual cookie (which includes expires, path.....) and parse it.	
	public String findCookie(String key, String cookie) {
		// Initialize variables
		String value =null;

		if(key == null || cookie ==null ) return value;

		// Cookie String contains other optional fields like
		// ex - a=b; expires=... path= ......
		Vector cookieVect = parseCookies(cookie);
		if((cookieVect != null) && (cookieVect.size() > 0)) {

			for(int i =0;i < cookieVect.size() ; i++) {
				HttpCookie coo  = (HttpCookie)cookieVect.get(i);
				Enumeration e = coo.mCookie_.keys();
				while(e.hasMoreElements()) {
					String ckey = (String)e.nextElement();
					// The first matching name wins, searching records in parse order and, within a
					// record, in Hashtable key order.
					if(ckey.equalsIgnoreCase(key)) {
						return (String)coo.mCookie_.get(ckey);
					}

				}

			}

		}
		return value;
	}


	// Method to parse cookie string and return vector of parsed cookies
	public  Vector parseCookies(String cookie){
		logger.debug("ParseCookie start- %s",cookie);

		Vector coo = new Vector();
		try {

			StringTokenizer st = new StringTokenizer(cookie, ",");
			String pendingToken = null;
			// n is counted once up front, and j advances for every token consumed, including the
			// extra token joined onto an Expires value.
			for(int j=0,n=st.countTokens();j<n;) {
				String nextToken = null;

				if(pendingToken == null) {
					String stringToParse = st.nextToken();
					j++;

					// An Expires value of only three characters (a weekday) means the date itself
					// contained a comma, so the following token belongs to this cookie
					int index = stringToParse.toLowerCase(Locale.ROOT).indexOf("expires=");
					// For example, in "a=b; expires=Wed" the text "expires=" starts at 5, and
					// 5+8+3 = 16 is the whole length, so the next comma-separated token is the
					// rest of that date.
					if((index != -1) && ((index+"Expires=".length() +3) == stringToParse.length())){
						logger.debug("We have Expires with Comma.");

						// If such an Expires piece is the last token, nextToken throws
						// NoSuchElementException; the catch below then returns the records parsed
						// so far without that cookie.
						nextToken = st.nextToken();
						j++;
						int ind = nextToken.indexOf(',');
						if(ind == -1) {
							stringToParse = stringToParse+","+nextToken;
						} else {
							String part = nextToken.substring(0,ind-1);
							stringToParse = stringToParse+","+part;
							nextToken = nextToken.substring(ind+1);
							logger.debug("Part Token = %s",part);
							logger.debug("Next Token = %s",nextToken);
						}
					}

					coo.add(parseCookie(stringToParse));
				}
				pendingToken = nextToken;

			}

		}catch(Exception e){
			// Any parse failure is only logged; the vector, possibly partly filled, is still
			// returned and is never null.
			logger.error(e);
		}
		logger.debug("parseCookies end: %s",coo.toString());

		return coo;
	}

}
