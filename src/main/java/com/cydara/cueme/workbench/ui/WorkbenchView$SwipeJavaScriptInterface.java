package com.cydara.cueme.workbench.ui;

import android.webkit.JavascriptInterface;

import com.cydara.mmi.gui.Application;

import org.json.JSONArray;

/**
 * Bridge for the swipe dialog page; each call acts on the owning workbench and then dismisses the
 * dialog.
 */
public class WorkbenchView$SwipeJavaScriptInterface {

	private WorkbenchView workbench;
	
	/**
	 * Instantiates a new swipe java script interface.
	 *
	 * @param workbench the owning workbench view
	 */
	WorkbenchView$SwipeJavaScriptInterface(WorkbenchView workbench) 
	{
		this.workbench = workbench;
	}

	@JavascriptInterface
	public void openApplication(final String appName)
	{
		workbench.logger.debug("openApplication called %s", appName);
		
		JSONArray appNames = workbench.getPausedAppNames();
		// Paused apps are resumed through the workbench launch path; any other app name is shown
		// directly and moved to the front of the order.
		if(workbench.arrayContainsApp(appName, appNames))
		{
			workbench.javascriptInterface.launchApplication(appName, "");
		}
		else 
		{
			Application.showAppActivity(appName, workbench.self, false);
			workbench.moveAppToFront(appName);
		}
		// Dismissed on both branches, so the dialog closes even when the app was already paused.
		workbench.swipeDialog.dismiss();
	}
}
