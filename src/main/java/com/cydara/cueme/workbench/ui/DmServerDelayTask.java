/*
 * Timer task that, when it fires, shows the server delay message from WorkbenchSettings as a
 * snackbar on the workbench view and then asks the view to cancel the delay tracker.
 */
package com.cydara.cueme.workbench.ui;

import java.util.TimerTask;

import com.cydara.cueme.workbench.service.WorkbenchSettings;

final class DmServerDelayTask
		extends
		TimerTask {
	
	private WorkbenchView workbenchView;
	
	DmServerDelayTask(WorkbenchView wbView) {
		
		super();
		this.workbenchView = wbView;
	}
	
	@Override
	public final void run() {
		
		this.workbenchView.logger.debug("WorkbenchView : startDMServerDelayTracker() : ");
		this.workbenchView.showSnackbarMessage(WorkbenchSettings.getServerDelayMessage());
		this.workbenchView.cancelDmServerDelayTracker();
	}
}
