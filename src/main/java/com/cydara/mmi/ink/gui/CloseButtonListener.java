/*
 * Close button handler that logs the press and asks the delegate to cancel the current ink
 * session.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class CloseButtonListener implements View.OnClickListener {

    
    private DefaultInkUI inkUI = null;
    
    CloseButtonListener(DefaultInkUI gui) {
        this.inkUI = gui;
    }

    @Override
    public final void onClick(View v) {
        
        inkUI.logger.debug("close button pressed");
        inkUI.delegate.cancel();
    }

}
