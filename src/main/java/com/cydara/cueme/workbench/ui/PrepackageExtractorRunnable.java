/*
 * Extracts the activity's prepackaged resources through its package handler and logs start and
 * end; the running thread waits until extraction returns, and no exception is caught here.
 */
package com.cydara.cueme.workbench.ui;

final class PrepackageExtractorRunnable
		implements
		Runnable {
	
	private WorkbenchActivity activity;
	
	PrepackageExtractorRunnable(WorkbenchActivity activity) {
		
		this.activity = activity;
	}

	public final void run() {
		
		activity.log.debug("WorkbenchActivity: onCreate()#firstTimeLaunchOptimization : extracting prepackage resources...");
		activity.packageHandler.extractPrepackageResources();
		activity.log.debug("WorkbenchActivity: onCreate()#firstTimeLaunchOptimization : extracting prepackage resources...done");
	}
}
