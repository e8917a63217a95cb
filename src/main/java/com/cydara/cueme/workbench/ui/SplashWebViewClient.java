/*
 * Web view client for the splash page that logs page events and errors and decides which URLs the
 * page may load. Non-file URLs, custom-protocol URLs and file URLs that UrlUtils allows pass; any
 * other file URL is stopped before navigation and answered with a one-space HTML body when fetched
 * as a subresource. Requests that UrlUtils marks for interception are served by a handler from
 * UrlAgent rather than by the web view's own loader. It reads the splash's logger and config
 * fields.
 */
package com.cydara.cueme.workbench.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydara.cueme.config.BrowserConfiguration;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class SplashWebViewClient extends WebViewClient {
	private WebviewSplash splash;
	
	SplashWebViewClient(WebviewSplash splash) {
		this.splash = splash;
	}

	@Override
	public final void  onPageFinished(WebView view, String url) {
		splash.logger.debug("WebViewClientHandler#splash : onPageFinished() :  begin url=%s", url) ;
		super.onPageFinished(view, url);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		splash.logger.error("WebViewClientHandler#splash: onReceivedError :: errorcode : %d , description :%s , url :%s", errorCode, description, failingUrl);
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// A true result from the configuration hook makes the load continue past the certificate
		// problem; false leaves the base class's default handling in charge.
		if (BrowserConfiguration.onSslError(view, handler, error) ) {
			splash.logger.error("WebViewClientHandler#splash : onReceivedSslError() : Custom Configurator returned true, so ignoring ssl error.");
			handler.proceed();
		}
		else {
			splash.logger.error("WebViewClientHandler#splash : onReceivedSslError() : Custom Configurator returned false, so default behavoir for ssl error.");
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells the web view this client handled the URL, so the navigation does
		// not happen; false lets it load normally.
		boolean shouldOverride = false;

		// If the url is not a FileUrl then let the WebViewClient handle (default behavior)
		// This is inline with default webview behavior.
		if (FileUrlHandler.isCustomProtocolUrl(url) || !FileUrlHandler.isFileUrl(url) || UrlUtils.isAllowedFileUrl(url)) { 
			// let the web view load it
		} else {
			//stop loading this url, as it is a file url that is not allowed. 
			splash.logger.debug("WebViewClientHandler#splash : onReceivedSslError() : Stopping url %s from loading. Access Denied", url);
			view.stopLoading();
			shouldOverride = true;
		}

		return shouldOverride;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		splash.logger.debug("WebViewClientHandler#splash : shouldInterceptRequest() : url : %s", url);

		//cleanup url
		String resUrl = UrlUtils.removeParameters(url, splash.logger);

		splash.logger.debug("WebViewClientHandler#splash : shouldInterceptRequest() : resUrl : %s", resUrl);

		try {
			if (UrlUtils.shouldInterceptRequest(resUrl, splash.config, splash.logger) ) {

				splash.logger.debug("WebViewClientHandler#splash Intercepting resource request : url : %s", resUrl);

				IURLHandler urlHandler = UrlAgent.getUrlHandler(resUrl,splash.config, splash.logger);

				// Output processing is turned off before execute, and the body is then read from
				// the handler's response stream.
				urlHandler.setProcessOutput(false);
				urlHandler.execute();

				InputStream stream = urlHandler.getResponseStream();

				// Only a 2xx status with a non-null stream is served; e.g. status 204 gives
				// 204/100 == 2 and is served, while 404 gives 4 and falls through to the default
				// loader.
				if (urlHandler.getStatus()/100 == 2 && stream != null) {			
					String mimeType = UrlUtils.getMimeTypeByUrl(resUrl);
					return new WebResourceResponse(mimeType, "utf-8", stream);
				}
			} else {
				if(FileUrlHandler.isFileUrl(resUrl) == true && UrlUtils.isAllowedFileUrl(resUrl) == false) {
					splash.logger.debug("WebViewClientHandler#splash  : shouldInterceptRequest() : unathorized accesss. Resource  will not be loaded- %s", resUrl);
					// A blocked file URL gets a one-space HTML body in place of its content, so
					// nothing from that file reaches the page.
					byte[] emptyResponse = " ".getBytes();
					InputStream in = new ByteArrayInputStream(emptyResponse);
					return new WebResourceResponse("text/html", "utf-8", in);
				}
			}
		} catch  (Exception ex) {
			// Any exception from lookup or execution is logged and the request falls back to the
			// web view's default loading.
			splash.logger.error("WebViewClientHandler#splash: shouldInterceptRequest() : Warning , Requested cueme resource not found : %s Error:%s",  url, ex.getMessage());
		}
		return super.shouldInterceptRequest(view, url);
	}    
}
