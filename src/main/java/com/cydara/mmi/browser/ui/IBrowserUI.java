package com.cydara.mmi.browser.ui;

import android.content.Context;
import android.view.View;

/**
 * The look around the x-html web views. BrowserViewComponent hands it the view that holds the web
 * views and tells it of help, messages, keys, page progress and windows. Custom views named in the
 * app's configuration implement it and need a public no-arg constructor. A window id of null means
 * the main window.
 */
public interface IBrowserUI {
	public void setBrowserUIDelegate(IBrowserUIDelegate delegate);

	/**
	 * The view holds the web views. It may be taken from its parent and given to another browser
	 * UI.
	 */
	public void setBrowserView(View browserView);

	/**
	 * This is called after setBrowserView. The returned view becomes the activity's content.
	 */
	public View startRender(Context context);

	/**
	 * After this call the UI may drop its views and context.
	 */
	public void closeView();

	// returns true if the key is consumed...
	public boolean handleKeyPress(int keyCode);

	public void handleUIEvent(String type, String data);

	public void showHelp(String helpText);

	public void showMessage(String message);

	public void pageLoadProgress(String url, int progress);

	public void onWindowOpened(String viewId);

	public void onWindowVisible(String viewId);

	public void onWindowHidden(String viewId);

	public void onWindowClosed(String viewId);
}
