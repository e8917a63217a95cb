/*
 * Loads a BKS trust store from the AppKeystore asset and installs it as the HttpsURLConnection
 * default. updateHTTPSTrustStore wraps a SelfSignedTrustManager in a TLS SSLContext. It then sets
 * that context's socket factory and a MyHostnameVerifier as the defaults. The trust manager hands
 * server checks to a platform trust manager built from the loaded store. MyHostnameVerifier
 * forwards to the verifier that was the default when the class loaded.
 */
package com.cydara.cueme.config;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SelfSignedHttpsAdapter {

	/**
	 * Captured at class load, before updateHTTPSTrustStore replaces the default, so
	 * MyHostnameVerifier delegates to the earlier verifier rather than to itself on a repeat call.
	 */
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	/**
	 * @Description Sets keystore to HttpsUrl default scoket connection
	 * @param context
	 */
	public void updateHTTPSTrustStore(Context context) {
		try {
		KeyStore localTrustStore;
		
			/* 
			 * BKS keystore, the type used by Android trust stores
			 */
			localTrustStore = KeyStore.getInstance("BKS");
			// Fails here if the AppKeystore asset is missing
			InputStream keystoreStream = context.getAssets(). open("AppKeystore");
			// The finally closes the asset stream even when load throws on a malformed or wrongly
			// typed store.
			try {
				localTrustStore.load(keystoreStream, null);
			} finally {
				keystoreStream.close();
			}

			try {
				final SSLContext sslContext;
				sslContext = SSLContext.getInstance("TLS");
				
				// SelfSignedTrustManager is a non-static inner class, so it can only be built from
				// an instance such as this one.
				TrustManager []arrayTrustManager = new TrustManager[]{new SelfSignedTrustManager(localTrustStore)};
				sslContext.init(null, arrayTrustManager , new SecureRandom());
		
				
				// Install the keystore based TrustManager and a HostnameVerifier that uses the platform's host name check
				SSLSocketFactory trustFactory = sslContext.getSocketFactory();
				// The new defaults apply to HttpsURLConnection instances created afterwards;
				// connections made earlier keep their own factory and verifier.
				HttpsURLConnection.setDefaultSSLSocketFactory(trustFactory);
				HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
				
				
		    } catch (NoSuchAlgorithmException e) {
		        // Should never occur
		    	e.printStackTrace();
		    } catch (KeyManagementException e) {
				e.printStackTrace();
			} 
		}
		catch(Exception e) {
			// Any exception from the outer block ends here, such as a load or I/O error, not only
			// a missing asset.
			Log.d("Cueme", "HttpsAdapter: WARNING: Not using Trusted certificates. AppKeystore file not found. Error :" + e.getMessage());
			e.printStackTrace();
		}
	}

private class SelfSignedTrustManager implements X509TrustManager {
    private KeyStore mKeyStore_ = null;
    
    private X509TrustManager mStandardTrustManager_ = null;
    
	public SelfSignedTrustManager(
			KeyStore keystore) {
		
		try {
			
			mKeyStore_ = keystore;
			
			// Initialising with the loaded store makes the platform trust manager accept only
			// chains anchored in that store's certificates, not the system CAs.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keystore);
			TrustManager[] trustManagers = factory.getTrustManagers();
			// An empty result becomes an exception, so the catch below treats it like any other
			// setup failure.
			if (trustManagers.length == 0) {
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			Log.d("Cueme", "SelfSignedTrustManager :: Using TrustManager : " + trustManagers[0]);
			mStandardTrustManager_ = (X509TrustManager)trustManagers[0];// Use the default

		} catch (Exception e) {
			// The standard trust manager stays null
			e.printStackTrace();
		}

	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String arg1)
			throws CertificateException {
		
		Log.d("Cueme", "SelfSignedTrustManager :: checkClientTrusted : Arg1 " + arg1);
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String arg1)
			throws CertificateException {
		
		Log.d("Cueme", "SelfSignedTrustManager: checkServerTrusted :: number of server certificates : " + chain.length);

		Log.d("Cueme", "certificate details : " + chain[0].getType());

		
		for(int cnt=0;cnt < chain.length; cnt++) {
			X509Certificate x509Certificate = chain[cnt];
		}
		
		// Verify server certificates using default java trust manager.
		Log.d("Cueme", "Verify certificate using TrustManager");
		// The delegate makes the decision: it throws CertificateException when the chain does not
		// lead to a store certificate, and the handshake then fails.
		mStandardTrustManager_.checkServerTrusted(chain, arg1);

	}
	

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
    
}


private class MyHostnameVerifier implements HostnameVerifier {
	// Checks the hostname with the platform's default verifier.
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
	}
}
}
