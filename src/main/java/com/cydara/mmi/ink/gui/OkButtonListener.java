/*
 * Click handler for the colour dialog's OK button. It logs and cancels the dialog. Colour and size
 * were already passed to the brush listener as they changed.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;

final class OkButtonListener implements View.OnClickListener {

  //~~ Instance fields --------------------------------------------------------

  private ColorDialog dialog;

  //~~ Constructors -----------------------------------------------------------

  OkButtonListener(ColorDialog dialog) {
    this.dialog = dialog;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onClick(View v) {
    dialog.logger.debug("ColorDialog oncreate end.");
    dialog.cancel();
  }
}
