/*
 * Runnable posted to the UI thread by loadResourceUrl that loads its stored URL into the splash's
 * web view.
 */
package com.cydara.cueme.workbench.ui;

final class WebviewLoadFileUrlTask implements Runnable {
	private WebviewSplash splash;
	private String url;
	
	WebviewLoadFileUrlTask(WebviewSplash splash, String url) {
		this.splash = splash;
		this.url = url;
	}
	
	@Override
	public final void run() {
		splash.webView.loadUrl(url);
	}
}
