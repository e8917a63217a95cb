/*
 * Click handler for the use button. It switches the DefaultInkUI into drawing mode: the capture
 * tools, toolbar and title are shown, the navigation and playback buttons are hidden, and capture
 * starts.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class UseButtonListener implements View.OnClickListener {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  UseButtonListener(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onClick(View v) {
    ui.logger.debug("use button pressed");
    ui.toolbar.setVisibility(View.VISIBLE);
    ui.brushButton.setVisibility(View.VISIBLE);
    ui.micButton.setVisibility(View.VISIBLE);
    ui.saveButton.setVisibility(View.VISIBLE);
    ui.trashButton.setVisibility(View.VISIBLE);
    ui.titleView.setVisibility(View.VISIBLE);
    ui.retakeButton.setVisibility(View.GONE);
    ui.cutButton.setVisibility(View.GONE);
    ui.closeButton.setVisibility(View.GONE);
    ui.menuButton.setVisibility(View.GONE);
    ui.homeButton.setVisibility(View.GONE);
    ui.reviewButton.setVisibility(View.GONE);
    ui.stopButton.setVisibility(View.GONE);
    // Input is enabled on the canvas only after the toolbar is in place.
    ui.delegate.startInkCapture();
  }
}
