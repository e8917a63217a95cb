package com.cydara.mmi.launchapp.support;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;

import androidx.browser.customtabs.CuemeCustomTabsIntent;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.cydara.mmi.log.Logger;

/**
 * Keeps a connection to the browser's custom tabs service (the package the component opens, Chrome)
 * so tabs open warmed up, and hands out tab builders tied to that session. Without the service the
 * builders are plain ones and the tab still opens.
 */
public class CuemeCustomTabManager {

	private static final String CUSTOM_TAB_PACKAGE = "com.android.chrome";

	private Logger mLogger_ = null;
	private CustomTabsSession mSession_ = null;

	public CuemeCustomTabManager(Activity activity, Logger logger) {
		mLogger_ = logger;
		try {
			// A false result, such as when the package is missing, leaves the session null, and
			// plain builders are handed out.
			boolean bound = CustomTabsClient.bindCustomTabsService(activity, CUSTOM_TAB_PACKAGE, new CustomTabsServiceConnection() {
				@Override
				public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
					try {
						// Flags 0: no options.
						client.warmup(0);
						// A null callback means no navigation events come back.
						mSession_ = client.newSession(null);
						mLogger_.debug("CuemeCustomTabManager : onCustomTabsServiceConnected() : session=%s", mSession_);
					} catch (Exception ex) {
						// a service that answers no calls leaves the tabs without a session
						mLogger_.error("CuemeCustomTabManager : onCustomTabsServiceConnected() : exception %s", ex);
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Builders made after a disconnect have no session.
					mSession_ = null;
				}
			});
			mLogger_.debug("CuemeCustomTabManager : binding custom tabs service : bound=%b", bound);
		} catch (Exception ex) {
			mLogger_.error("CuemeCustomTabManager : binding custom tabs service : exception %s", ex);
		}
	}

	/** A builder for a tab on uri; with a session the browser is told the uri may be launched. */
	public CuemeCustomTabsIntent.Builder createTabBuilder(Uri uri) {
		// The session is read once, so the null check and the builder use the same session even if
		// a disconnect clears the field meanwhile.
		CustomTabsSession session = mSession_;
		if (session != null) {
			// Null extras and no list of other likely uris: only this uri is hinted.
			session.mayLaunchUrl(uri, null, null);
		}
		return new CuemeCustomTabsIntent.Builder(session);
	}
}
