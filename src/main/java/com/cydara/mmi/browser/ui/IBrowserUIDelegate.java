package com.cydara.mmi.browser.ui;

import android.view.View;

import com.cydara.mmi.log.Logger;

/**
 * What an IBrowserUI may ask of the x-html component that shows it.
 */
public interface IBrowserUIDelegate {
	// sends a UIEvent with the given target and data to the IM...
	public void raiseUIEvent(String target, String data);

	public Logger getLogger(String category);

	/**
	 * BrowserActivity passes true once a new UI has rendered.
	 */
	public void setThreadComplete(boolean switchStatus);

	/**
	 * Makes the given UI the one that receives the callbacks.
	 */
	public void setDelegate(IBrowserUI view);

	public void playSound(String type) throws Exception;

	public void playHaptic(View view, String type) throws Exception;
}
