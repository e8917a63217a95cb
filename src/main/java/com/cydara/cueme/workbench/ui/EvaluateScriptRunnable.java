/*
 * Runs one JavaScript string in the workbench view's WebView and logs any exception instead of
 * letting it leave run().
 */
package com.cydara.cueme.workbench.ui;

final class EvaluateScriptRunnable
		implements
		Runnable {
	
	private WorkbenchView workbenchView;
	private String script;
	
	EvaluateScriptRunnable(WorkbenchView wbView, String script) {
		
		this.workbenchView = wbView;
		this.script = script;
	}
	
	@Override
	public final void run() {
		
		try {
			// The null callback means the script's result value is discarded.
			this.workbenchView.webView.evaluateJavascript(this.script,
					null);
		} catch (Exception e) {
			this.workbenchView.logger.error("WorkbenchView : internal_executeScript_async() : executing script failed : exception : " + e.toString());
		}
	}
}
