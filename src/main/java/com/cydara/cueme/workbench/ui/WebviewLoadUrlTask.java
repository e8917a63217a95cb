/*
 * Runnable posted to the UI thread by setUrl that loads its stored URL into the splash's web view.
 */
package com.cydara.cueme.workbench.ui;

final class WebviewLoadUrlTask implements Runnable {
	private WebviewSplash splash;
	private String url;
	
	WebviewLoadUrlTask(WebviewSplash splash, String url) {
		this.splash = splash;
		this.url = url;
	}
	
	@Override
	public final void run() {
		splash.webView.loadUrl(url);
	}
}
