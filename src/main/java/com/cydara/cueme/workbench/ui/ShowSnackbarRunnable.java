/*
 * Shows an indefinite snackbar with an OK action on the workbench view unless one is already
 * showing or snackbars are suppressed, so the view's snackbar field holds at most one.
 */
package com.cydara.cueme.workbench.ui;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

final class ShowSnackbarRunnable implements Runnable {
    final WorkbenchView workbenchView;
    private String message;

    ShowSnackbarRunnable(WorkbenchView workbenchView, String msg) {
        this.workbenchView = workbenchView;
        this.message = msg;
    }

    public void run() {
        if (workbenchView.snackbar == null && !workbenchView.snackbarSuppressed) {
            // Anchors to the first child, or to the view itself when it has no children.
            View view = workbenchView.getChildAt(0);
            if (view == null) view = workbenchView;

            workbenchView.logger.debug("WorkbenchView : showSnackbarMessage() : view=" + view);
            workbenchView.snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
            workbenchView.snackbar.setAction("OK", new SnackbarDismissListener(this)).show();
            workbenchView.logger.debug("WorkbenchView : showSnackbarMessage() : showing snackbar message");
        }
    }
}
