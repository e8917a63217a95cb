/*
 * Logs the press and calls cancel on the DefaultInkUI's delegate, reading the logger and delegate
 * fields at click time, so both must be set by then.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

/**
 * Handles the retake button by cancelling through the delegate, the same call the close button makes.
 */
final class RetakeButtonListener implements View.OnClickListener {
    
    private DefaultInkUI inkUI = null;
    
    RetakeButtonListener(DefaultInkUI gui) {
        this.inkUI = gui;
    }

    @Override
    public final void onClick(View v) {
        inkUI.logger.debug("use button pressed");
        inkUI.delegate.cancel();
        return;
    }
}
