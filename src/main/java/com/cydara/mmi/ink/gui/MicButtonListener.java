/*
 * Forwards each click to DefaultInkUI.mikeReadyCallBack, passing the DefaultInkUI instance and the
 * Context captured at construction, and keeps no other state.
 */
package com.cydara.mmi.ink.gui;

import android.content.Context;
import android.view.View;

/**
 * Starts ink review through DefaultInkUI, using the context supplied when the listener was built.
 */
final class MicButtonListener implements View.OnClickListener {

    private DefaultInkUI inkUI = null;
    
    private  Context context = null;
    
    MicButtonListener(DefaultInkUI gui, Context context) {
        this.inkUI = gui;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
       
        DefaultInkUI.mikeReadyCallBack(this.inkUI, this.context);
    }
}
