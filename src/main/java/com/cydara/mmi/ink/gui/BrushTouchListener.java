/*
 * Opens the color and brush-size dialog when the brush control is touched, with at most one
 * showing at a time, seeded from the delegate's current color and brush size.
 */
package com.cydara.mmi.ink.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

final class BrushTouchListener implements View.OnTouchListener {

    private DefaultInkUI inkUI = null;
    
    private Context context = null;
    
    private DefaultInkUI ownerUI = null;
    
    /**
     * parameterized constructor
     */
    BrushTouchListener(DefaultInkUI currentInkUI, Context delegateContext, DefaultInkUI priteRiaUI) {
        
        this.inkUI = currentInkUI;
        this.context   = delegateContext;
        this.ownerUI  = priteRiaUI;
    }

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1)
	{
		 // A single touch delivers several events, and this check keeps repeated events from
		 // stacking new dialogs over one that is already visible.
		 if (inkUI.dialog == null || !inkUI.dialog.isShowing()) 
         {
             inkUI.dialog = new ColorDialog(context, ownerUI,inkUI.delegate.getInkColor(),inkUI.delegate.getBrushSize(), inkUI.logger);
             inkUI.dialog.show();
         }
		
		// Returning true consumes every touch event.
		return true;
	}

}
