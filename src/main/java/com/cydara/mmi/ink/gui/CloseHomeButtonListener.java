/*
 * Click handler that logs the press and asks the owning DefaultInkUI's delegate to cancel the
 * current ink session.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class CloseHomeButtonListener implements View.OnClickListener {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  CloseHomeButtonListener(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onClick(View v) {
    ui.logger.debug("Close and go back home.");
    ui.delegate.cancel();
  }
}
