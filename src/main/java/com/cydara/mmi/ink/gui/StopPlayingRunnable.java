/*
 * Runnable that ends ink playback. It puts the review button back in place of the stop button,
 * then tells the delegate to stop playing.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

import com.cydara.mmi.ink.res.R;

final class StopPlayingRunnable implements Runnable {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  StopPlayingRunnable(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void run() {
    // Does nothing until a delegate is set. Any exception from the view lookups or from stopPlay
    // is swallowed, so running it never throws.
    if (ui.delegate != null) {
      try {
        ui.logger.debug("DefaultInkUI : onAppStateChange() : stopping playing.");
        ui.rootView.findViewById(com.cydara.mmi.ink.res.R.id.review).setVisibility(View.VISIBLE);
        ui.rootView.findViewById(com.cydara.mmi.ink.res.R.id.stop).setVisibility(View.GONE);
        ui.delegate.stopPlay();
      }
      catch (Exception e) {
      }
    }
  }
}
