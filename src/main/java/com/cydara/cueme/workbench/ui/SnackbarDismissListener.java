/*
 * OK-button handler for the snackbar from ShowSnackbarRunnable: it dismisses the snackbar, clears
 * the view's snackbar field so another can be shown, and refreshes the splash view.
 */
package com.cydara.cueme.workbench.ui;

import android.view.View;

final class SnackbarDismissListener implements View.OnClickListener {

    private ShowSnackbarRunnable runnable;

    SnackbarDismissListener(ShowSnackbarRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        try {
            runnable.workbenchView.logger.debug("WorkbenchView : showInfoMessageSnackbar() : user dismissed snackbar msg.");
            if (runnable.workbenchView.snackbar != null) {
                runnable.workbenchView.snackbar.dismiss();
                runnable.workbenchView.snackbar = null;
            }
        } catch (Exception e) {
            runnable.workbenchView.logger.error("WorkbenchView : showInfoMessageSnackbar() : user dismissed snackbar msg. exception %s", e);
        } catch (Throwable th) {
            runnable.workbenchView.logger.error("WorkbenchView : showInfoMessageSnackbar() : user dismissed snackbar msg. error %s", th);
        } finally {
            // Runs whether or not dismissal succeeded.
            runnable.workbenchView.updateSplashView(true);
        }
    }
}
