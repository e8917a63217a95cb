/*
 * Click handler for the review button. It swaps the review button for the stop button in the UI's
 * root view and then asks the delegate to replay the ink.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

import com.cydara.mmi.ink.res.R;

final class ReviewButtonListener implements View.OnClickListener {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  ReviewButtonListener(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onClick(View v) {
    ui.logger.debug("review button pressed, so playing ink");
    // StopPlayingRunnable reverses this swap.
    ui.rootView.findViewById(com.cydara.mmi.ink.res.R.id.review).setVisibility(View.GONE);
    ui.rootView.findViewById(com.cydara.mmi.ink.res.R.id.stop).setVisibility(View.VISIBLE);
    ui.delegate.startPlay();
  }
}
