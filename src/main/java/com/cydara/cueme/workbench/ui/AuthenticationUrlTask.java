/*
 * Runnable that stores an authentication URL on the workbench and then points the workbench at the
 * target URL.
 */
package com.cydara.cueme.workbench.ui;

final class AuthenticationUrlTask implements Runnable{

	private WorkbenchView workbench;
	private String url;
	private String authenticationUrl;

	AuthenticationUrlTask(WorkbenchView workbench, String url, String authenticationUrl) {
		this.workbench = workbench;
		this.url = url;
		this.authenticationUrl = authenticationUrl;
	}
	
	@Override
	public final void run() 
	{
		workbench.logger.debug("WorkbenchView ::authenticateWithServer :: Authentication Required : %s",url);
		// The field is written before setUrl is called, so it already holds the new value while
		// setUrl runs.
		workbench.mAuthenticationUrl_ = authenticationUrl;
		workbench.setUrl(url);
	}

}
