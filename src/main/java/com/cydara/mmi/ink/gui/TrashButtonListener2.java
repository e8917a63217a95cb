/*
 * Trash button handler that cancels the current ink, then raises a "delete" UI event carrying that
 * ink's id.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class TrashButtonListener2 implements View.OnClickListener {

    
    private DefaultInkUI inkUI = null;
    
    
    TrashButtonListener2(DefaultInkUI gui) {
        this.inkUI = gui;
    }

    @Override
    public final void onClick(View v) {
       
      
        inkUI.logger.debug("trash button pressed, so cancelling ink");
            
        // The id is read before cancel() so that the id sent with the event is the one current at
        // the press.
        String inkId = inkUI.delegate.getCurrentInkId();
        inkUI.delegate.cancel();
            
        inkUI.logger.debug("trash button pressed, deleting ink id:%s",inkId);
        inkUI.delegate.raiseUIEvent("delete", inkId);
      
            
    }

}
