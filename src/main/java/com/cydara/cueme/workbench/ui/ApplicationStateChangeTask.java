/*
 * Runnable that passes an application-state JSON object into the workbench's web page. It wraps
 * the state in a javascript: call that runs only if the page defines the handler, then hands the
 * call to the workbench's script executor.
 */
package com.cydara.cueme.workbench.ui;

import org.json.JSONObject;

final class ApplicationStateChangeTask implements Runnable{

	private WorkbenchView workbench;
	private JSONObject applicationState;

	ApplicationStateChangeTask(WorkbenchView workbench, JSONObject applicationState) {
		this.workbench = workbench;
		this.applicationState = applicationState;
	}

	public final void run() 
	{
		workbench.logger.debug("WorkbenchView : onApplicationStateChange() : begin");
		// A null state becomes an empty string, so the generated call passes no argument instead
		// of the text null.
		String state = applicationState != null ? applicationState.toString() : "";
		String workbenchScript = "javascript:if(nordalia.internal_onApplicationStateChange){nordalia.internal_onApplicationStateChange(" + state +  ");}";

		workbench.executeJavascript(workbenchScript);
		workbench.logger.debug("WorkbenchView: onApplicationStateChange() : End");
	}
}
