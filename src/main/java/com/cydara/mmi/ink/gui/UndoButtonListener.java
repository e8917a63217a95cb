/*
 * Undo button handler that asks the delegate to remove the last trace, and the boolean it returns
 * is ignored.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class UndoButtonListener implements View.OnClickListener {

    
    private DefaultInkUI inkUI = null;
    
    UndoButtonListener(DefaultInkUI gui) {
        this.inkUI = gui;
    }

    @Override
    public final void onClick(View v) {
       
        inkUI.logger.debug("Remove last trace ");
        inkUI.delegate.removeLastTrace();
    }

}
