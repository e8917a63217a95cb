/*
 * Runnable that sets the DefaultInkUI title view's text. It carries the text so the update can be
 * queued onto the UI thread.
 */
package com.cydara.mmi.ink.gui;

final class SetStatusTextRunnable implements Runnable {

  //~~ Instance fields --------------------------------------------------------

  private DefaultInkUI ui;
  private String text;

  //~~ Constructors -----------------------------------------------------------

  SetStatusTextRunnable(DefaultInkUI ui, String text) {
    this.ui = ui;
    this.text = text;
  }

  //~~ Methods ----------------------------------------------------------------

  @Override
  public final void run() {
    ui.titleView.setText(text);
  }
}
