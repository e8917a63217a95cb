package com.cydara.cueme.workbench.ui;

final class RefreshNotificationsRunnable
		implements
		Runnable {
	
	private WorkbenchView workbenchView;
	private String appArray;
	
	RefreshNotificationsRunnable(WorkbenchView wbView, String appArray) {
		
		this.workbenchView = wbView;
		this.appArray = appArray;
	}
	
	/**
	 * Passes the app array to the page function refreshNotifications; the URL is logged for tracing
	 * only.
	 */
	@Override
	public final void run() {
		
		this.workbenchView.logger.debug("Executing js in page : %s, appArray :%s", this.workbenchView.webView.getUrl(), this.appArray);
		this.workbenchView.executeScript("refreshNotifications", this.appArray);
	}
}
