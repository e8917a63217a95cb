package com.cydara.cueme.workbench.cuemelauncher;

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

/**
 * The workbench screen's base, hosted by MainActivityDelegate (the real launcher Activity). It
 * is not an Activity itself: the delegate creates it by class name, forwards its lifecycle,
 * menu, dialog, key and deep-link callbacks to the hooks below, and is also its base context.
 * The hooks do nothing by default and never call back into the delegate's callback of the same
 * name, because the delegate is the caller.
 */
public class MainActivity extends ContextWrapper {

	private MainActivityDelegate mDelegate_ = null;

	public MainActivity() {
		// The base context starts out null; any Context call made before setDelagate has no base
		// to go to.
		super(null);
	}

	/**
	 * Called once, right after the instance is created.
	 */
	public void setDelagate(MainActivityDelegate delegate) {
		mDelegate_ = delegate;
		// This calls the super version directly because this class's attachBaseContext override is
		// empty; calling attachBaseContext(delegate) here would attach nothing.
		super.attachBaseContext(delegate);
	}

	/**
	 * Returns null until setDelagate has run.
	 */
	public Activity getActivity() {
		return mDelegate_;
	}

	public void onCreate(Bundle savedInstanceState) {}

	protected void onStart() {}

	protected void onRestart() {}

	protected void onResume() {}

	protected void onPause() {}

	protected void onStop() {}

	protected void onDestroy() {}

	protected void onPostCreate(Bundle savedInstanceState) {}

	protected void onPostResume() {}

	protected void onUserLeaveHint() {}

	public void onLowMemory() {}

	/**
	 * Returns false: the key is not consumed and the delegate hands it to the platform.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onDeepLink(Intent intent) {}

	protected void onNewIntent(Intent intent) {}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

	protected void onSaveInstanceState(Bundle outState) {}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {}

	protected void onTitleChanged(CharSequence title, int color) {}

	protected void onPrepareDialog(int id, Dialog dialog) {}

	/**
	 * Null means this screen makes no dialog for the id.
	 */
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	/**
	 * True lets the delegate show the menu.
	 */
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	protected boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * False leaves the item to the delegate's own handling.
	 */
	protected boolean onOptionsItemSelected(MenuItem item) {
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

	/**
	 * This and the forwarders below need setDelagate to have run; with no delegate they throw
	 * NullPointerException.
	 */
	public Intent getIntent() {
		return mDelegate_.getIntent();
	}

	public Window getWindow() {
		return mDelegate_.getWindow();
	}

	public void setContentView(View view) {
		mDelegate_.setContentView(view);
	}

	public void setRequestedOrientation(int requestedOrientation) {
		mDelegate_.setRequestedOrientation(requestedOrientation);
	}

	public void runOnUiThread(Runnable action) {
		mDelegate_.runOnUiThread(action);
	}

	/**
	 * Finishes the delegate activity.
	 */
	public void finish() {
		mDelegate_.finish();
	}
}
