/*
 * Blocks its running thread for one second, then finishes the activity reached through the
 * interface's workbench; an interrupt is only logged, and the finish still happens.
 */
package com.cydara.cueme.workbench.ui;

// Finishes the workbench activity after waiting one second
final class DelayedActivityFinish implements Runnable {
	private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;
	
	DelayedActivityFinish(WorkbenchView.WorkbenchJavaScriptInterface wjsi) {
		this.jsInterface = wjsi;
	}

	@Override
	public final void run() {
		try {Thread.sleep(1000);}catch(InterruptedException ex) {jsInterface.workbench.logger.error(ex);};
		
		jsInterface.workbench.activity.getActivity().finish();

	}
}
