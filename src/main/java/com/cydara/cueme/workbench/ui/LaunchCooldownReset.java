/*
 * Sleeps three seconds on whichever thread runs it, logging before and after, then sets the
 * interface's mLaunchAppName_ to null; because it blocks, running it on the UI thread would freeze
 * that thread for the whole pause.
 */
package com.cydara.cueme.workbench.ui;

//reset mLaunchAppName_  to ensure same launch request can be executed after pre-defned period.
final class LaunchCooldownReset implements Runnable {
	private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;
	
	LaunchCooldownReset(WorkbenchView.WorkbenchJavaScriptInterface wjsi) {
		this.jsInterface = wjsi;
	}

	@Override
	public final void run() {
		jsInterface.workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() : launched application :  Blocking re-launching same app for next 3000 ms...");
		// An interrupt or any other exception ends the wait early without a log, and the field is
		// still cleared.
		try{Thread.sleep(3000L);}catch(Exception e) {}
		jsInterface.mLaunchAppName_ = null;
		jsInterface.workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() : launched application : Blocking re-launching same app for next 3000 ms...done");
	}
}
