/*
 * Runnable that loads the given URL into the workbench's web view.
 */
package com.cydara.cueme.workbench.ui;

final class LoadUrlTask implements Runnable{

	private WorkbenchView workbench;
	private String url;

	LoadUrlTask(WorkbenchView workbench, String url) {
		this.workbench =workbench;
		this.url = url;
	}

	@Override
	public void run() {
		workbench.webView.loadUrl(url);		
	}

}
