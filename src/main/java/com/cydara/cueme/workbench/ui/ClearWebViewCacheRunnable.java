/*
 * Wipes the workbench view's WebView state (cached resources, saved form data and back/forward
 * history) and logs before and after.
 */
package com.cydara.cueme.workbench.ui;

final class ClearWebViewCacheRunnable
		implements
		Runnable {
	
	private WorkbenchView workbenchView;
	
	ClearWebViewCacheRunnable(WorkbenchView wbView) {
		
		this.workbenchView = wbView;
	}
	
	@Override
	public final void run() {
		
		try {
			if(this.workbenchView.webView != null) {
				this.workbenchView.logger.debug("WorkbnchView : clearWebViewCache() :  clearing webview cache...");
				// Passing true also deletes the cache's disk files, not just the in-memory cache.
				this.workbenchView.webView.clearCache(true);
				this.workbenchView.webView.clearFormData();
				this.workbenchView.webView.clearHistory();
				this.workbenchView.logger.debug("WorkbnchView : clearWebViewCache() :  clearing webview cache...done");
			}
		} catch(Exception e) {
			// Exceptions and Errors are both logged and swallowed, so a failed clear never leaves
			// run().
			this.workbenchView.logger.error("WorkbnchView : clearWebViewCache() : exception %s", e);
		} catch(Error e) {
			this.workbenchView.logger.error("WorkbnchView : clearWebViewCache() : exception %s", e);
		}
	}
}
