/*
 * Hostname check for the https connections of InsecureConnectionBuilder, adding no rule of its
 * own; if the default is replaced later, the new one applies to later checks.
 */
package com.cydara.cueme.oauth.authstate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Each check goes to the process-wide default HttpsURLConnection verifier, looked up at call time.
 */
final class PlatformHostnameVerifier implements HostnameVerifier
{
	public final boolean verify(String hostname, SSLSession session)
	{
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
