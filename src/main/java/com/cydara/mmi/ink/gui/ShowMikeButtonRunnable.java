/*
 * Runnable that shows the review button and hides the stop button of a DefaultInkUI, so the update
 * can be queued onto the UI thread.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class ShowMikeButtonRunnable implements Runnable {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  ShowMikeButtonRunnable(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void run() {
    ui.reviewButton.setVisibility(View.VISIBLE);
    ui.stopButton.setVisibility(View.GONE);
  }
}
