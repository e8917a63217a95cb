package com.cydara.mmi.ink.gui;

import android.view.View;

/**
 * Handles the use button by cancelling through the delegate, the same call the close button makes.
 */
final class UseButtonListener2 implements View.OnClickListener {
    
    private DefaultInkUI inkUI = null;
    
    UseButtonListener2(DefaultInkUI gui) {
        this.inkUI = gui;
    }

    @Override
    public final void onClick(View v) {
        inkUI.logger.debug("use button pressed");
        inkUI.delegate.cancel();
        return;
    }
}
