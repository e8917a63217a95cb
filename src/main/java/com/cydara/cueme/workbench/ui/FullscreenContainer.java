package com.cydara.cueme.workbench.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Black full-window layer that FullscreenVideoChromeClient stacks over the decor view to hold a
 * page's fullscreen video; it takes every touch so none reaches the workbench underneath.
 */
final class FullscreenContainer extends FrameLayout {

	FullscreenContainer(Context context) {
		super(context);
		// Black fills whatever part of the window the video does not cover.
		setBackgroundColor(Color.BLACK);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch, even on the bare black area, so nothing falls
		// through to the workbench below.
		return true;
	}
}
