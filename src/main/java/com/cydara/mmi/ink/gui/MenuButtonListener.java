package com.cydara.mmi.ink.gui;

import android.view.View;

/**
 * Reports the playback toolbar's menu button to the app as a "menu" UI event carrying the current
 * ink id; the app decides what the menu offers.
 */
final class MenuButtonListener implements View.OnClickListener {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  MenuButtonListener(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onClick(View v) {
    ui.logger.debug("menu button pressed");
    // The ink id is read at click time, so it follows the ink currently shown.
    ui.delegate.raiseUIEvent("menu", ui.delegate.getCurrentInkId());
  }
}
