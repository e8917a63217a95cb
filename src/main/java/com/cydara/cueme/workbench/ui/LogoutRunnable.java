/*
 * Calls the service's logout for a WorkbenchReceiver; any exception is logged to the activity's
 * log rather than thrown.
 */
package com.cydara.cueme.workbench.ui;

final class LogoutRunnable
		implements
		Runnable  {
	
	private WorkbenchReceiver receiver;
	
	LogoutRunnable(WorkbenchReceiver receiver) {
		
		this.receiver = receiver;
	}
	
	public final void run() {
		
		try {
			this.receiver.activity.service.logout();
		} catch (Exception e) {
			this.receiver.activity.log.error(e);
		}
	}
}
