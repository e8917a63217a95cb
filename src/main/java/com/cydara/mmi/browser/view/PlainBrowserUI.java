package com.cydara.mmi.browser.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.cydara.mmi.browser.ui.IBrowserUI;
import com.cydara.mmi.browser.ui.IBrowserUIDelegate;

/**
 * The default x-html look: the web views alone, filling the screen, with help and messages shown
 * as toasts. Keys are left to the component.
 */
public class PlainBrowserUI implements IBrowserUI {
	private IBrowserUIDelegate delegate;
	private View browserView;
	private Context context;

	/**
	 * Browser UIs named in the configuration are built through this no-arg constructor.
	 */
	public PlainBrowserUI() {
	}

	public void setBrowserUIDelegate(IBrowserUIDelegate delegate) {
		this.delegate = delegate;
	}

	public void setBrowserView(View browserView) {
		this.browserView = browserView;
	}

	public View startRender(Context context) {
		this.context = context;
		// Returns the web view container itself, or null if setBrowserView was not called.
		return browserView;
	}

	public void closeView() {
		browserView = null;
		// After this, help and messages show no toast, because there is no context.
		context = null;
	}

	public boolean handleKeyPress(int keyCode) {
		// False leaves the key to the component.
		return false;
	}

	// the plain look has no elements of its own to change...
	public void handleUIEvent(String type, String data) {
	}

	public void showHelp(String helpText) {
		showToast(helpText);
	}

	public void showMessage(String message) {
		showToast(message);
	}

	private void showToast(final String text) {
		// The context is copied first, so a closeView between the post and the run does not
		// matter.
		final Context toastContext = context;
		if (toastContext != null) {
			// Toasts are made on the main looper, since help and messages may come from any
			// thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(toastContext, text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void pageLoadProgress(String url, int progress) {
	}

	public void onWindowOpened(String viewId) {
	}

	public void onWindowVisible(String viewId) {
	}

	public void onWindowHidden(String viewId) {
	}

	public void onWindowClosed(String viewId) {
	}
}
