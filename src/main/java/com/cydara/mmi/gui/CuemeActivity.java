package com.cydara.mmi.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;

/**
 * A screen of an app, hosted by a CuemeActivityDelegate (the real Activity). It is not an
 * Activity itself: the delegate creates it, forwards its lifecycle, menu, dialog and key
 * callbacks to the hooks below, and Application keeps one stack of them per app, showing the top
 * one's saved view. Context calls go to the delegate, which is also the base context.
 * The hooks do nothing by default and never call back into the delegate's callback of the same
 * name, because the delegate is the caller.
 */
public abstract class CuemeActivity extends ContextWrapper {

	/**
	 * This is public and stays null unless something else sets it.
	 */
	public Logger mLogger_ = null;

	private CuemeActivityDelegate mDelegate_ = null;
	private String mAppName_ = null;
	private String mComponentId_ = null;
	private int mPosition_ = 0;
	private View mContainerView_ = null;

	public CuemeActivity() {
		// There is no base context until setDelagate, so context calls made before it have nothing
		// to go to.
		super(null);
	}

	/**
	 * Called once, right after the instance is created.
	 */
	public void setDelagate(CuemeActivityDelegate delegate) {
		mDelegate_ = delegate;
		// super is called because this class's own attachBaseContext is empty. ContextWrapper
		// throws when a base is already set, so this can run only once.
		super.attachBaseContext(delegate);
	}

	public Activity getActivity() {
		return mDelegate_;
	}

	public void setAppName(String appName) {
		mAppName_ = appName;
	}

	public void setComponentId(String componentId) {
		mComponentId_ = componentId;
	}

	public String getComponentId() {
		return mComponentId_;
	}

	/**
	 * Index in the app's stack; 0 is the top.
	 */
	public void setPosition(int position) {
		mPosition_ = position;
	}

	public Logger getLogger() {
		return mLogger_;
	}

	/**
	 * Subclasses override this to return true.
	 */
	public boolean isSwipeDisabledForActivity() {
		return false;
	}

	/**
	 * Receives the local parameters given to Application.startActivity.
	 */
	protected abstract void onCreate(HashMap<String, Object> params);

	protected void onStart() {}

	protected void onRestart() {}

	protected void onResume() {}

	protected void onPause() {}

	protected void onStop() {}

	protected void onDestroy() {}

	protected void onPostCreate(Bundle savedInstanceState) {}

	protected void onPostResume() {}

	protected void onUserLeaveHint() {}

	protected void onNewIntent(Intent intent) {}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

	protected void onSaveInstanceState(Bundle outState) {}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {}

	protected void onTitleChanged(CharSequence title, int color) {}

	protected void onPrepareDialog(int id, Dialog dialog) {}

	/**
	 * Null means no dialog for this id.
	 */
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	/**
	 * Returns false: the key is not consumed, so the delegate handles BACK by removing this
	 * screen from the top of the app's stack.
	 */
	protected boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	protected boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * True lets the menu be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * False leaves the item to the next handler.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Hook only; the base context is the delegate, set by setDelagate.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {}

	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void onApplicationPause() {}

	public void onApplicationResume() {}

	public void onBackPressed() {
		finish();
	}

	/**
	 * Removes this screen from the top of its app's stack (the next one is shown).
	 */
	public void finish() {
		// mAppName_ must be set, because it picks the app stack this screen is removed from.
		mDelegate_.finish(mAppName_, this);
	}

	public void finishActivity() {
		finish();
	}

	public void setContentView(View view) {
		// The view is not saved. restoreContainerView shows it again only if saveContainerView was
		// called with it.
		mDelegate_.setContentView(view);
	}

	/**
	 * Keeps the view that restoreContainerView shows again when this screen returns to the top.
	 */
	protected void saveContainerView(View view) {
		mContainerView_ = view;
	}

	public void restoreContainerView() {
		// When nothing was saved, the delegate's current content stays.
		if (mContainerView_ != null) {
			mDelegate_.setContentView(mContainerView_);
		}
	}

	public android.app.Application getApplication() {
		return mDelegate_.getApplication();
	}

	public Window getWindow() {
		return mDelegate_.getWindow();
	}

	public WindowManager getWindowManager() {
		return mDelegate_.getWindowManager();
	}

	public void setRequestedOrientation(int requestedOrientation) {
		mDelegate_.setRequestedOrientation(requestedOrientation);
	}

	public void setVolumeControlStream(int streamType) {
		mDelegate_.setVolumeControlStream(streamType);
	}

	public void runOnUiThread(Runnable action) {
		mDelegate_.runOnUiThread(action);
	}
}
