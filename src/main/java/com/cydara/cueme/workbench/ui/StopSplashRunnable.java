/*
 * Stops the workbench view's splash only while splashRunning is true; otherwise it only logs that
 * the splash is already stopped.
 */
package com.cydara.cueme.workbench.ui;

final class StopSplashRunnable
		implements
		Runnable {
	
	private WorkbenchView workbenchView;
	
	StopSplashRunnable(WorkbenchView wbView) {
		
		workbenchView = wbView;
	}
	
	@Override
	public final void run() {
		
		try {
			if(workbenchView.splashRunning) {
				workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#stopSplash : stopping splash...");
				workbenchView.stopShowingSplash();
				workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#stopSplash : stopping splash...done");
			} else {
				workbenchView.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : splash is already stopped..");
			}
		} catch(Exception e) {
			// Exceptions from stopping are logged as errors and go no further than run().
			workbenchView.logger.error("WorkbenchView : handleCuemeContainerEvent()#stopSplash : stopping splash...exception %s", e);
		}
	}
}
