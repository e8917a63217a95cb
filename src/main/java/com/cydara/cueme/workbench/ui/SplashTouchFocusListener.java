/*
 * Gives the touched view focus when a press or release lands on it without focus, and always
 * returns false so the view still handles the event itself.
 */
package com.cydara.cueme.workbench.ui;

import android.view.MotionEvent;
import android.view.View;

//splash web view touch listener
final class SplashTouchFocusListener implements View.OnTouchListener {
	@SuppressWarnings("unused")
	private WebviewSplash splash;
	
	SplashTouchFocusListener(WebviewSplash splash) {
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			if (!v.hasFocus()) {
				v.requestFocus();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return false;
	}
}
