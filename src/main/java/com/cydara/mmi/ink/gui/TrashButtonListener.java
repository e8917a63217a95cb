/*
 * Click handler for the trash button. It cancels the current ink and then raises a "delete" UI
 * event carrying the ink's id.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class TrashButtonListener implements View.OnClickListener {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  TrashButtonListener(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onClick(View v) {
    ui.logger.debug("trash button pressed, so cancelling ink");

    // The id is read before cancel, so the event names the ink that was current when the button
    // was pressed. It may be null if no storage exists.
    String id = ui.delegate.getCurrentInkId();

    ui.delegate.cancel();
    ui.logger.debug("trash button pressed, deleting ink id:%s", id);
    ui.delegate.raiseUIEvent("delete", id);
  }
}
