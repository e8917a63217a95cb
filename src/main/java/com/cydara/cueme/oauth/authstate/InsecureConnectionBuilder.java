/*
 * Opens the connections that AppAuth requests go through, using one shared instance, fixed
 * timeouts and no automatic redirects. Each https connection gets its own TLS context and hostname
 * check, both deferring to the platform.
 */
package com.cydara.cueme.oauth.authstate;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.openid.appauth.connectivity.ConnectionBuilder;

/**
 * Used when the configuration sets https_required to false: http endpoints are allowed as well as
 * https, and https connections use PlatformTrustManager and PlatformHostnameVerifier.
 */
public final class InsecureConnectionBuilder implements ConnectionBuilder
{
	public static final InsecureConnectionBuilder INSTANCE = new InsecureConnectionBuilder();

	/**
	 * 15 seconds to connect and 10 seconds per read, the same for every connection.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 10000;

	private InsecureConnectionBuilder()
	{
	}

	public HttpURLConnection openConnection(Uri uri) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
		if (conn instanceof HttpsURLConnection)
		{
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				// A fresh TLS context is built for each https connection. If the trust manager
				// fails to build, it throws an unchecked IllegalStateException, which is not
				// caught here.
				context.init(null, new TrustManager[] { new PlatformTrustManager() }, null);
				httpsConn.setSSLSocketFactory(context.getSocketFactory());
			}
			catch (GeneralSecurityException e)
			{
				// Wrapped so callers only see the IOException that openConnection declares.
				throw new IOException(e);
			}
			httpsConn.setHostnameVerifier(new PlatformHostnameVerifier());
		}
		conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		// Redirects are not followed, so a 3xx response reaches the caller unchanged.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}
}
