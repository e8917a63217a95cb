/*
 * Dismisses the workbench view's current snackbar, if there is one, and refreshes the splash view
 * afterwards even when dismissal throws.
 */
package com.cydara.cueme.workbench.ui;

final class HideSnackbarRunnable
		implements Runnable {

	private WorkbenchView workbenchView;

	HideSnackbarRunnable(WorkbenchView wbView) {

		workbenchView = wbView;
	}

	@Override
	public final void run() {

		workbenchView.logger.debug("WorkbenchView : showSnackbarMessage() : dismissing snackbar message");

		try {

			if(workbenchView.snackbar != null) {
				workbenchView.snackbar.dismiss();
				// Clearing the reference lets ShowSnackbarRunnable show a new snackbar, since it
				// shows one only when this field is null.
				workbenchView.snackbar = null;
			}

		} catch(Exception e) {
			workbenchView.logger.error("WorkbenchView : hideSnackbarMessage() : dismissing snackbar msg. exception %s", e);
		} catch(Error err) {
			workbenchView.logger.error("WorkbenchView : hideSnackbarMessage() : dismissing snackbar msg. error %s", err);
		} finally {
			workbenchView.updateSplashView(true);
		}
	}
}
