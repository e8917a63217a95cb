/*
 * WebChromeClient that moves the page's fullscreen custom view, such as HTML5 video, into a
 * container on the activity's decor view and sets the window fullscreen. It undoes both on hide or
 * when media playback completes. setActivity must be called first, because showing, hiding and the
 * progress view all use the activity's window or context. customView, fullscreenContainer and
 * customViewCallback are set in onShowCustomView and cleared or used by onHideCustomView, so a
 * non-null customView means fullscreen is showing. It also answers JavaScript alerts silently and
 * routes console messages to the logger by level.
 */
package com.cydara.cueme.workbench.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

public final class FullscreenVideoChromeClient extends WebChromeClient implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Shared by both addView calls in onShowCustomView, so the container fills the decor view and
	 * the custom view fills the container.
	 */
	private static final ViewGroup.LayoutParams matchParentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	private Activity activity;
	private CustomViewCallback customViewCallback;
	private FullscreenContainer fullscreenContainer;
	private FrameLayout customView;

	private Logger log = CuemeLogger.getLogger("com.cydara");

	public FullscreenVideoChromeClient() {
		log.debug("WBWebChromeClient : constructor");
	}

	public final void setActivity(Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void onShowCustomView(View view,
			CustomViewCallback cb) {
		log.debug("WBWebChromeClient: onShowCustomView()");

		super.onShowCustomView(view, cb);

		// Views that are not FrameLayouts are ignored and nothing is stored, so a later
		// onHideCustomView returns early.
		if (!(view instanceof FrameLayout)) {
			return;
		}
		customView = (FrameLayout) view;
		customViewCallback = cb;
		String className = view.getClass().getName();
		log.debug("onShowCustomView:: %s", className);

		FrameLayout d = (FrameLayout) activity.getWindow()
				.getDecorView();

		fullscreenContainer = new FullscreenContainer(activity);
		fullscreenContainer.addView(view, matchParentParams);
		d.addView(fullscreenContainer, matchParentParams);

		setFullscreen(true);

		customViewCallback = cb;
	}

	private void setFullscreen(boolean enabled) {
		try {
			final Window window = activity.getWindow();
			final WindowManager.LayoutParams winParams = window
					.getAttributes();
			final int FULL_SCREEN = WindowManager.LayoutParams.FLAG_FULLSCREEN;

			if (enabled) {
				// Bitwise OR and AND-NOT toggle only FLAG_FULLSCREEN and keep the window's other
				// flags.
				winParams.flags |= FULL_SCREEN;
				if (customView != null)
					customView
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

			} else {
				winParams.flags &= ~FULL_SCREEN;
				if (customView != null)
					customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}

			window.setAttributes(winParams);

		} catch (Throwable t) {
			log.error("WBWebChromeClient: setFullscreen :: Error setting video fullscreen : ", t);
		}
	}

	@Override
	public final View getVideoLoadingProgressView() {
		log.debug("WBWebChromeClient: getVideoLoadingProgressView. ");

		// A blank zero-size view, so no loading indicator is drawn while video loads.
		View view = new View(activity);
		view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		return view;
	}

	@Override
	public final void onHideCustomView() {
		log.debug("WBWebChromeClient: onHideCustomView. ");

		if (customView == null)
			return;

		// This runs before customView is cleared, because setFullscreen resets the view's system
		// UI visibility only while customView is non-null.
		setFullscreen(false);
		FrameLayout d = (FrameLayout) activity.getWindow()
				.getDecorView();
		d.removeView(fullscreenContainer);
		fullscreenContainer = null;
		customView = null;
		customViewCallback.onCustomViewHidden();
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		log.debug("WBWebChromeClient: onCompletion.");

		mp.stop();
		onHideCustomView();
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		log.debug("WBWebChromeClient: onError.");

		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private CustomViewCallback getCustomViewCallback() {

		return customViewCallback;
	}

	private View getCustomView() {
		return customView;
	}

	public final boolean isCustomViewShowing() {

		return customView != null;
	}

	/* Chrome web client methods */
	@Override
	public final boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {

		log.debug("WBWebChromeClient:onJsAlert :: Message : %s :: URL :%s", message, url);

		// Confirming the result and returning true dismisses the alert as if OK were pressed, and
		// the WebView shows no dialog.
		result.confirm();
		return true;
	}

	@Override
	public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		
		boolean result = false;
		
		if(consoleMessage != null) {
			if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
				log.error("CONSOLE[e] : " + consoleMessage.message());
			} else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
				log.warn("CONSOLE[w] : " + consoleMessage.message());
			} else {
				log.debug("CONSOLE[d] : " + consoleMessage.message());
			}
			// True tells the WebView the message was handled; a null message returns false.
			result = true;
		}
		
		return result;
	}
}
