/*
 * Pause button handler that swaps the stop control for the review control, then tells the delegate
 * to stop playback.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

import com.cydara.mmi.ink.res.R;

final class PauseButtonListener implements View.OnClickListener {

    
    private DefaultInkUI inkUI = null;
    
    PauseButtonListener(DefaultInkUI gui) {
        this.inkUI = gui;
    }

    @Override
    public final void onClick(View v) {
       
        inkUI.logger.debug("pause button pressed, so saving ink");
        // Both visibility changes happen before stopPlay(), and GONE also frees the stop button's
        // layout space.
        inkUI.rootView.findViewById(R.id.review).setVisibility(View.VISIBLE);
        inkUI.rootView.findViewById(R.id.stop).setVisibility(View.GONE);

        inkUI.delegate.stopPlay();
    }

}
