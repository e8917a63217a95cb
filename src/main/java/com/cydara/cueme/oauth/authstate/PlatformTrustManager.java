/*
 * Trust manager for the TLS contexts that InsecureConnectionBuilder builds; it adds no rule to the
 * platform's checks and keeps no state beyond the wrapped manager.
 */
package com.cydara.cueme.oauth.authstate;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check goes to the platform's default X509TrustManager, initialised from the system key
 * store. A chain that the platform rejects is rejected here too.
 */
final class PlatformTrustManager implements X509TrustManager
{
	/**
	 * Looked up once per instance, at construction, so each connection's trust manager does its
	 * own factory lookup.
	 */
	private final X509TrustManager platformTrustManager = defaultTrustManager();

	/**
	 * Throws IllegalStateException when the factory fails or yields no X509 manager, which makes
	 * construction of this class fail.
	 */
	private static X509TrustManager defaultTrustManager()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			// The first X509 manager the factory returns is used; any others are ignored.
			for (TrustManager tm : factory.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					return (X509TrustManager) tm;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		// Issuers are those of the platform store, so the set changes only when the platform's
		// store does.
		return platformTrustManager.getAcceptedIssuers();
	}
}
