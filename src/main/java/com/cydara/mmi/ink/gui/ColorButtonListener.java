/*
 * Click handler shared by every colour button of a ColorDialog. It matches the clicked button to a
 * colour name, looks up that name's packed colour value in the dialog's colorMap, refreshes the
 * preview and passes the value to the dialog's brush listener.
 */
package com.cydara.mmi.ink.gui;

import android.view.View;
import android.widget.Button;

final class ColorButtonListener implements View.OnClickListener {

  //~~ Instance fields --------------------------------------------------------

  private ColorDialog dialog;

  //~~ Constructors -----------------------------------------------------------

  ColorButtonListener(ColorDialog dialog) {
    this.dialog = dialog;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onClick(View v) {
    String colorName;

    // Buttons are compared by reference, so matching only works after ColorDialog.onCreate has
    // filled the button fields. Any other view falls back to Black.
    if ((Button) v == dialog.whiteButton)
      colorName = "White";
    else if ((Button) v == dialog.blackButton)
      colorName = "Black";
    else if ((Button) v == dialog.greenButton)
      colorName = "Green";
    else if ((Button) v == dialog.redButton)
      colorName = "Red";
    else if ((Button) v == dialog.blueButton)
      colorName = "Blue";
    else if ((Button) v == dialog.orangeButton)
      colorName = "Orange";
    else if ((Button) v == dialog.purpleButton)
      colorName = "Purple";
    else if ((Button) v == dialog.yellowButton)
      colorName = "Yellow";
    else
      colorName = "Black";

    // Every name chosen above is a key that the ColorDialog constructor puts into colorMap.
    int colorValue = ((Integer) dialog.colorMap.get(colorName)).intValue();

    ((ColorDialog) dialog).setPreviewColor(colorName, colorValue);

    // The listener is optional. With none set, only the preview changes.
    if (dialog.colorListener != null) dialog.colorListener.colorChanged(colorValue);
  }
}
