/*
 * Starts the workbench view's splash only if splashRunning is false, so a repeat request only
 * logs; exceptions are logged at debug level and not rethrown.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.mmi.gui.Application;

final class StartSplashRunnable
		implements
		Runnable {
	
	private WorkbenchView workbenchView;
	
	StartSplashRunnable(WorkbenchView wbView) {
		
		this.workbenchView = wbView;
	}
	
	@Override
	public final void run() {
		
		try {
			if(!this.workbenchView.splashRunning) {
				this.workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#startSplash : starting splash...");
				this.workbenchView.startSplash();
				this.workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#startSplash : starting splash...done");
			} else {
				this.workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#startSplash : start video splash...done");
			}
		} catch(Exception e) {
			// Unlike in StopSplashRunnable, the failure here is logged at debug level, not error
			// level.
			this.workbenchView.logger.debug("WorkbenchView : handleCuemeContainerEvent()#startSplash : starting splash...exception %s", e);
		}
	}
}
