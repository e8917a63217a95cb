/*
 * Click handler for the dialog built by MessageDialogTask. Pressing the positive button logs the
 * click and asks the workbench's JavaScript interface to exit; any other button does nothing.
 */
package com.cydara.cueme.workbench.ui;

import android.content.DialogInterface;

final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
	
	private MessageDialogTask task;

	DialogClickListener(MessageDialogTask task) {
		this.task = task;	
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
				//Ok button clicked
				task.workbench.logger.debug("Cliked yes button");
				task.workbench.javascriptInterface.exit();
				break;
		}
	}
}
