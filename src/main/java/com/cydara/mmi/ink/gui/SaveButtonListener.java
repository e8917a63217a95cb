/*
 * Save button handler that logs the press and passes its UI and the context captured at
 * construction to the static DefaultInkUI.saveInk.
 */
package com.cydara.mmi.ink.gui;

import android.content.Context;
import android.view.View;

final class SaveButtonListener implements View.OnClickListener {

    private DefaultInkUI inkUI = null;
    
    private  Context context = null;
    
    SaveButtonListener(DefaultInkUI gui, Context context) {
        this.inkUI = gui;
        this.context = context;
    }

    
    
    @Override
    public final void onClick(View v) {
       
        inkUI.logger.debug("save button pressed, so saving ink");
        DefaultInkUI.saveInk(this.inkUI, this.context);
    }

}
