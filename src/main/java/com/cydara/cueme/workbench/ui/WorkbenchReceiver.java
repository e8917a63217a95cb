/*
 * Broadcast receiver for the workbench activity: a logout action runs the service logout on a new
 * thread, and a back-to-workbench action returns the view to its landing page. Other actions are
 * ignored.
 */
package com.cydara.cueme.workbench.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class WorkbenchReceiver
extends
BroadcastReceiver {
	
	final WorkbenchActivity activity;

	WorkbenchReceiver(WorkbenchActivity activity) {
		
		this.activity = activity;
	}
	
	public final void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("com.cydara.cueme.services.LOGOUT_ACTION")) {
			activity.log.debug("WorkbenchReceiver: Workbench Command :: logout");
			// The logout runs on its own thread, so onReceive returns without waiting for it.
			new Thread(new LogoutRunnable(this)).start();
		} else if (intent.getAction().equals("com.cydara.cueme.services.BACKTOWORKBENCH")) {
			activity.log.debug("WorkbenchReceiver: Workbench Command :: backtoWorkbench");
			activity.view.backToLandingPage();
		}
	}
}
