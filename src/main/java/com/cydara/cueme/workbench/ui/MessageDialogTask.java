/*
 * Runnable that shows an alert on the workbench's activity, with the given message and a single Ok
 * button. DialogClickListener reads workbench from this task, which is why that field stays
 * package-visible.
 */
package com.cydara.cueme.workbench.ui;

import android.app.AlertDialog;

final class MessageDialogTask implements Runnable{

	final WorkbenchView workbench;
	private String message;

	MessageDialogTask(WorkbenchView workbench, String message) {
		this.workbench = workbench;
		this.message = message;
	}

	@Override
	public void run() 
	{
		DialogClickListener dialogClickListener = new DialogClickListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(workbench.activity.getActivity());
		builder.setMessage(message).setPositiveButton("Ok", dialogClickListener).show();
	}
}
