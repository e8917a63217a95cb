package com.cydara.cueme.config;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/*
 * Contains methods which relate to remote debugging of webview instances using Google Chrome
 * and a hook for handling SSL certificate errors.
 */

public class BrowserConfiguration {
    /**
     * This only logs. Remote webview debugging is never switched on here, whatever
     * BuildConfig.ENABLE_WEBVIEW_DEBUG holds.
     */
    public static void enableWebViewChromeDebug() {
        Log.d("Cueme", "BrowserConfiguration : setChromeDebug Called");
        Log.d("Cueme", "BrowserConfiguration : ChromeDebug is not enabled.");
        Log.d("Cueme", "BrowserConfiguration : setChromeDebug end");
    }

    /*
     * SSL errors are not handled here, so the default handling applies.
     */
    public static boolean onSslError (WebView view, SslErrorHandler handler, SslError error) {
        // Returning false leaves the error to the default path. The handler is neither proceeded
        // nor cancelled here.
        return false;
    }
}
