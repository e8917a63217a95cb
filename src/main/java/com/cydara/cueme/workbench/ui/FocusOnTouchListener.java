/*
 * Touch listener that requests focus for the touched view on press or release, then returns false
 * so the view still handles the touch itself.
 */
package com.cydara.cueme.workbench.ui;

import android.view.MotionEvent;
import android.view.View;

final class FocusOnTouchListener
		implements
		View.OnTouchListener {
	
	private WorkbenchView view;
	
	FocusOnTouchListener(WorkbenchView view) {
	}

	public final boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		// There is no break here, so ACTION_DOWN falls through to the same focus check as
		// ACTION_UP.
		case MotionEvent.ACTION_DOWN:

		case MotionEvent.ACTION_UP:
			if (!v.hasFocus()) {
				v.requestFocus();
			}
			break;
		}
		return false;
	}   
}
