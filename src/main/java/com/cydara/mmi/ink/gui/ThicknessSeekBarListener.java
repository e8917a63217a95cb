/*
 * Seek bar listener for the colour dialog's thickness control. Each change resizes the preview and
 * goes straight to the brush listener.
 */
package com.cydara.mmi.ink.gui;

import android.widget.SeekBar;

final class ThicknessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

  //~~ Instance fields --------------------------------------------------------

  private ColorDialog dialog;

  //~~ Constructors -----------------------------------------------------------

  ThicknessSeekBarListener(ColorDialog dialog) {
    this.dialog = dialog;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Runs for both user and programmatic changes, since fromUser is ignored. Progress stays
    // within 0 to 30 because of the max set in onCreate, and 0 gives a zero-height preview.
    dialog.setBrushSize(progress);

    if (dialog.colorListener != null) dialog.colorListener.thicknessChanged(progress);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
