/*
 * Shows a non-cancelable alert saying the application is disabled; its only button finishes the
 * activity through WipeDialogClickListener.
 */
package com.cydara.cueme.workbench.ui;

import android.app.AlertDialog;
import android.util.Log;

final class WipeDialogRunnable
		implements
		Runnable {
	
	final WorkbenchActivity activity;
	
	WipeDialogRunnable(WorkbenchActivity activity) {
		
		this.activity = activity;
	}
	
	public final void run() {
		
		WipeDialogClickListener wipeDialogClickListener = new WipeDialogClickListener(this);

		Log.e("Cueme", "WorkbenchActivity - showWipeDialog - showing alert");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.getActivity());
		// Because the dialog is non-cancelable, a back press or outside touch cannot dismiss it,
		// and the Ok button is the only way out.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage("This Application is Disabled. Contact Administrator").
				setPositiveButton("Ok", wipeDialogClickListener).show();
		Log.e("Cueme", "WorkbenchActivity - showWipeDialog - alert displayed.");
		
	}
}
