/*
 * Runnable that stops audio recording if the delegate reports one in progress, then resets the mic
 * button image to its ready state.
 */
package com.cydara.mmi.ink.gui;

import com.cydara.mmi.ink.res.R;

final class StopRecordingRunnable implements Runnable {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;

  //~~ Constructors -----------------------------------------------------------

  StopRecordingRunnable(DefaultInkUI ui) {
    this.ui = ui;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void run() {
    if (ui.delegate != null) {
      // Checking first avoids a stop call when nothing is recording. Any exception is swallowed,
      // which leaves the mic image unchanged.
      if (ui.delegate.isInkRecording() == true) {
        try {
          ui.logger.debug("DefaultInkUI : onAppStateChange() : stopping any recording.");
          ui.delegate.stopAudioRecording();
          ui.micButton.setImageDrawable(com.cydara.mmi.ink.res.R.drawable.mike_ready);
        }
        catch (Exception e) {
        }
      }
    }
  }
}
