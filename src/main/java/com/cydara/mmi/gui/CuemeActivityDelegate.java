/*
 * Hosts a pluggable CuemeActivity inside a real Android Activity and forwards lifecycle, menu,
 * dialog, key, touch, permission and result callbacks to it. onCreate first applies window
 * settings read through PropertyReader. initialize then instantiates the class registered with
 * Application, fills it from the launch intent's extras, registers it in Application's activity
 * map and adopts its logger. Many forwards catch the wrapped object's exceptions and errors so
 * they never reach the framework, while Application is told about pause, resume, back-key,
 * activity-result, permission and swipe events. Shared state is the wrapped activity and current
 * app name, which setCuemeActivityTo can swap at runtime, plus two one-shot flags that change how
 * the next pause or resume is reported.
 */
package com.cydara.mmi.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.PropertyReader;

import java.util.HashMap;

public class CuemeActivityDelegate extends Activity {
	
	/**
	 * Created in initialize only when mSwipeEnabled_ is true and otherwise stays null;
	 * dispatchTouchEvent checks for that.
	 */
	private ActivitySwipeDetector mActivitySwipeDetector_;
	/**
	 * Null until initialize creates it and again after onDestroy; setCuemeActivityTo can replace
	 * it. Forwarding methods test it for null before each call.
	 */
	private CuemeActivity mCuemeActivity = null;
	/**
	 * Taken from the wrapped activity; while null, log() prints nothing and logError() falls back
	 * to android.util.Log.
	 */
	private Logger mLogger_ = null;
	/**
	 * App name from the intent's appName extra; it is the key for the activity map and is passed
	 * to Application for back-key removal and background notification.
	 */
	private String mCurrentApp = null;
	/**
	 * Read once, when each instance is constructed; it gates both creating the swipe detector and
	 * feeding it touch events.
	 */
	private boolean mSwipeEnabled_ = PropertyReader.getBooleanProperty("workbench.multiple.applications", false);
	
	public final static String INTENT_EXTRA_CuemeActivityKey = "key";
	
	// flags to indicate behavior of the delegate
	private Boolean mIgnoreResume_ = true;
	/**
	 * One-shot flag: when true, the next onPause reports Application.activityBackground instead of
	 * activityPaused, and onPause then resets it to false.
	 */
	private Boolean mIgnorePause_ = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before content is added, so this comes straight after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		// configure the status bar color if set
		String statusBarColor = PropertyReader.getProperty("cueme.statusbar.color");
		// A missing or blank property leaves the status bar alone. mLogger_ is still null at this
		// point, so these log calls print nothing.
		if ( (statusBarColor != null) && (statusBarColor.trim().length() > 0) ) {
			try {
				// setStatusBarColor exists from Lollipop on, so older devices skip this silently.
				// An unparsable colour string makes Color.parseColor throw
				// IllegalArgumentException, which is caught below.
				if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
					log("CuemeActivityDelegate: onCreate() : setting status bar color...");
					
					Window window = getWindow();
					// The window must draw the system bar backgrounds and must not be translucent
					// for the colour set next to show.
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.setStatusBarColor(Color.parseColor(statusBarColor));
					
					log("CuemeActivityDelegate: onCreate() : setting status bar color...done"); 
				}
			}
			catch (Exception e) {
				log("CuemeActivityDelegate: onCreate() : setting status bar color...exception " + e.toString());
			}
		}

		// configure status bar contents to light style if set
		String useLightStatusBar = PropertyReader.getProperty("cueme.statusbar.useLightStyle");
		// Only the text true, in any case and with surrounding spaces, enables this. The flag is
		// OR-ed into the decor view's current flags so other visibility flags stay set.
		if ( (useLightStatusBar != null) && (useLightStatusBar.trim().equalsIgnoreCase("true")) ) {
			try {
				if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
					log("CuemeActivityDelegate: onCreate() : setting status bar use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR...");
					
					View view = getWindow().getDecorView();
					int flags = view.getSystemUiVisibility();
					flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
					view.setSystemUiVisibility(flags);
					
					log("CuemeActivityDelegate: onCreate() : setting status bar use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR...done"); 
				}
				else {
					log("CuemeActivityDelegate: onCreate() : device does not support setting SYSTEM_UI_FLAG_LIGHT_STATUS_BAR..." +
						"Supported only on Marshamallow and above.");
				}
			}
			catch (Exception e) {
				log("CuemeActivityDelegate: onCreate() : " +
					" setting status bar use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR...exception " + e.toString());
			}
		}
	
		// handle security flags for application background
		boolean maskApplicationOnScreenBackground_ = 
				PropertyReader.getBooleanProperty("container.security.maskApplicationScreenOnBackground", false);
		boolean enableScreenshot = PropertyReader.getBooleanProperty("screenshot.enable", true);
		
		// With the defaults (mask false, screenshot true) the window is not secured. Either
		// property alone turns on FLAG_SECURE, which blocks screenshots and the recent-apps
		// preview.
		if (maskApplicationOnScreenBackground_ || !enableScreenshot) {
			try {
				// disable use of background preview and screenshot capture
				log("CuemeActivityDelegate: onCreate() : enabling cuemeActivity secure screen..");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				log("CuemeActivityDelegate: onCreate() : enabling cuemeActivity secure screen..done"); 
			}
			catch (Exception e) {
				log("CuemeActivityDelegate: onCreate() : " +
					"enabling cuemeActivity secure screen..exception %s", e);
			}
			catch (Error e) {
				log("CuemeActivityDelegate: onCreate() : " +
						"enabling cuemeActivity secure screen..error %s", e);
			}
		}
		
		initialize();
	}
	
	/**
	 * Builds the wrapped activity from the class registered with Application and reads the intent
	 * extras appName, CuemeActivityParams, compSrcId and position. It is also re-run by
	 * onNewIntent when no wrapped activity exists.
	 */
	private void initialize() {
		log("CuemeActivityDelegate: initialize() : begin ");
		/*
        -- create the activity from the registered activity class.
        -- read the app name and parameters from the intent extras.
        -- call the onCreate method on the activity.
		*/
		Intent intent = getIntent();
		Class<? extends CuemeActivity> cuemeActivityClass  = Application.getCuemeActivityClass();
		// A null class means no CuemeActivity type was registered, so the delegate finishes itself
		// instead of running empty.
		if ( cuemeActivityClass != null )  {				
			try {
				// create the activity and store the
				// created object in the map.
				mCuemeActivity = cuemeActivityClass.newInstance();
				// The back-reference and Application's delegate context are set before the wrapped
				// onCreate, so the wrapped activity can reach this delegate during its own setup.
				mCuemeActivity.setDelagate(this);
				Application.setDelegateContext(this);
				
				// retrieve the extras bundle
				Bundle extras = intent.getExtras(); 
				
				// get the app name.
				mCurrentApp = extras.getString("appName");
				
				// set the current map 
				Application.addToCuemeActivityMap(mCurrentApp,mCuemeActivity);
				
				// This extra is a key that Application uses to look up the parameter map; the map
				// itself is not carried in the intent.
				String uuidStr = extras.getString("CuemeActivityParams");
				@SuppressWarnings("unchecked")
				HashMap<String,Object> activityParams =  
						(HashMap<String,Object>) Application.getActivityParameters(uuidStr);

				// set the app name, component Id and position
				mCuemeActivity.setAppName(mCurrentApp);
				mCuemeActivity.setComponentId(extras.getString("compSrcId"));
				// getInt yields 0 when the position extra is absent.
				mCuemeActivity.setPosition(extras.getInt("position"));
				
				// Name, component id and position are set first so the wrapped onCreate already
				// sees them. The logger is read only afterwards, once the wrapped activity has set
				// it up.
				mCuemeActivity.onCreate(activityParams);
				
				// set the current logger
				mLogger_ = mCuemeActivity.getLogger();
				
				if ( mSwipeEnabled_ ) {
					mActivitySwipeDetector_ = new ActivitySwipeDetector(this);
				}
				
			} catch ( IllegalAccessException ex ) {
				logError("CuemeActivity : initialize() : "
						+ " IllegalAccessException ", ex );
			} catch ( InstantiationException ex ) {
				logError("CuemeActivity : initialize() : "
						+ " InstantiationException ", ex );
			} catch ( Exception ex ) {
				// A missing extras bundle shows up here as a NullPointerException; it is logged
				// and not rethrown.
				logError("CuemeActivity : initialize() : "
						+ " Exception ", ex );
			} catch( Error ex ) {
				logError("CuemeActivity : initialize() : "
						+ " Error ", ex );
			}
		}
		else {
			// activity was not created via the internal component,
			// so close it.
			logError("CuemeActivity : initialize() : "
					+ " activity was not launched by internal component. "
					+ "closing activity...");
			// finish() only schedules the close, so the log line after it still runs.
			finish();
			logError("CuemeActivity : initialize() : "
					+ " activity was not launched by internal component. "
					+ "closing activity...done");
		}
			
		log("CuemeActivityDelegate: initialize() : end");
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Runs when the garbage collector finalises the delegate and passes the call on to the
		// wrapped instance.
		if(mCuemeActivity != null){
			mCuemeActivity.finalize();		
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// returnValue stays true unless super is consulted. For example, if the wrapped activity
		// returns true the key is consumed. If it returns false for BACK, the app entry is removed
		// and true is returned without calling super. Any other declined key goes to
		// super.onKeyDown.
		boolean returnValue = true;
		boolean result = false;
		
		try {
			if(mCuemeActivity != null){
				// If this throws, result stays false, so the key is handled as if the wrapped
				// activity had declined it.
				result = mCuemeActivity.onKeyDown(keyCode, event);			
			}
		}
		catch(Exception ex) {
			logError("CuemeActivityDelegate : onKeyDown() : exception %s", ex); 
		}
		catch(Error err) {
			logError("CuemeActivityDelegate : onKeyDown() : error %s", err); 
		}
		
		if ( !result ) {
			// check for back button, if pressed then remove the current
			// activity from the top of the app list and consume the event.
			if ( keyCode == KeyEvent.KEYCODE_BACK ) {
				try {
					log("CuemeActivityDelegate : onKeyDown()#keycodeBack : removeFromTopOfAppList...");
					Application.removeFromTopOfAppList(mCurrentApp, mCuemeActivity);
					log("CuemeActivityDelegate : onKeyDown()#keycodeBack : removeFromTopOfAppList...done");
					// Returning here skips super.onKeyDown entirely for the back key.
					return returnValue;
				}
				catch(Exception ex) {
					// If the removal throws, control falls through to super.onKeyDown below.
					logError("CuemeActivityDelegate : onKeyDown()#keycodeBack : removeFromTopOfAppList...exception %s", ex); 
				}
				catch(Error err) {
					logError("CuemeActivityDelegate : onKeyDown()#keycodeBack : removeFromTopOfAppList...error %s", err); 
				}
			}
		}
		
		// if here then this event was not consumed. pass on to the 
		// super class
		if ( !result ) {
			log("CuemeActivityDelegate : onKeyDown() : keycode was not consumed. hand over to super.");
			returnValue = super.onKeyDown(keyCode, event);
		}
				
		return returnValue;
	}
	
	/**
	 * invoked when the back button is pressed;
	 * logs and hands over to the default implementation.
	 */
	@Override
	public void onBackPressed() {
		log("CuemeActivityDelegate : onBackPressed() : begin");
		super.onBackPressed();
		log("CuemeActivityDelegate : onBackPressed() : end");
	}
	
	/**
	 * Requires mCuemeActivity to be non-null. When the wrapped activity has no logger, the global
	 * CuemeLogger instance is used instead.
	 */
	public void setLogger() {
		/* set the output logger */
		mLogger_ = mCuemeActivity.getLogger();
		if ( mLogger_ == null ) {
			/* use default global logger */
			mLogger_ = CuemeLogger.getLogger();
			logError("CuemeActivityDelegate : setLogger() : "
					+ "activity.getLogger was null. " 
					+ "using main logger instance.");
		}		
	}
	
	/**
	 * Application gets the first chance at every result; the wrapped activity sees only the
	 * results Application reports as unhandled.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		log("CuemeActivityDelegate : onActivityResult() : begin " 
				+ ": requestCode=" + requestCode + " resultCode=" + resultCode);
		
		try {
			boolean handled_ = Application.handleActivityResult(requestCode, resultCode, data);
			log("CuemeActivityDelegate : onActivityResult() : handled = " + handled_);
			if ( !handled_ && (mCuemeActivity != null) ) {
				mCuemeActivity.onActivityResult(requestCode, resultCode, data);
			}
		}
		catch(Exception ex) {
			log("CuemeActivityDelegate : onActivityResult() : exception %s", ex); 
		}
		catch(Error err) {
			log("CuemeActivityDelegate : onActivityResult() : error %s", err); 
		}
		
		log("CuemeActivityDelegate : onActivityResult() : end");
	}
	
	@Override
	protected void onApplyThemeResource (Resources.Theme theme, int resid, boolean first) {
		// Forwards only once a wrapped activity exists; calls made before initialize are not
		// forwarded.
		super.onApplyThemeResource(theme, resid, first);
		
		if ( mCuemeActivity != null ) {
			mCuemeActivity.onApplyThemeResource(theme, resid, first);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		log("CuemeActivityDelegate : onPrepareOptionsMenu() : begin");
		try {
			if(mCuemeActivity != null){
				mCuemeActivity.onPrepareOptionsMenu(menu);
			}
		}
		catch(Exception ex) {
			log("CuemeActivityDelegate : onPrepareOptionsMenu() : exception %s", ex); 
		}
		catch(Error err) {
			log("CuemeActivityDelegate : onPrepareOptionsMenu() : error %s", err); 
		}
		// The return values of the wrapped activity and of super are ignored, and true is always
		// returned, so the menu is always shown.
		super.onPrepareOptionsMenu(menu);
		log("CuemeActivityDelegate : onPrepareOptionsMenu() : end");
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(mCuemeActivity != null){
			mCuemeActivity.onCreateOptionsMenu(menu);
		}	
		super.onCreateOptionsMenu(menu);
		// Always true, so the options menu is shown whatever the wrapped activity or super decide.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(mCuemeActivity != null){
			mCuemeActivity.onOptionsItemSelected(item);
		}	
		super.onOptionsItemSelected(item);
		// Always true, so every item counts as handled here, after both the wrapped activity and
		// super have seen it.
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if(mCuemeActivity != null){
			// The framework gets whatever dialog the wrapped activity builds, or null when there
			// is none.
			return mCuemeActivity.onCreateDialog(id);
		}
		else return null;
	}
	
	@Override
	protected void onDestroy() {
		log("CuemeActivtyDelgate : onDestroy() : begin");
		if(mCuemeActivity != null){
			try {
				log("CuemeActivtyDelgate : onDestroy() : destroying app activity...");
				mCuemeActivity.onDestroy();
				log("CuemeActivtyDelgate : onDestroy() : destroying app activity...done");
			}
			catch(Exception ex) {
				logError("CuemeActivtyDelgate : onDestroy() : destroying app activity...exception %s", ex); 
			}
			catch(Error err) {
				logError("CuemeActivtyDelgate : onDestroy() : destroying app activity...error %s", err); 
			}
			finally {
				// Cleared even when the wrapped onDestroy throws, so later callbacks stop
				// forwarding and onNewIntent would re-run initialize.
				mCuemeActivity = null;
			}
		}	
		log("CuemeActivtyDelgate : onDestroy() : end");
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// initialize reads its extras from getIntent(); the new intent is then passed on to the
		// wrapped activity.
		if ( mCuemeActivity == null ) {
			initialize();
		}
		
		if(mCuemeActivity != null){
			mCuemeActivity.onNewIntent(intent);
		}	
	}	
	
	@Override
	protected void onPause() {
		log("CuemeActivtyDelgate : onPause() : begin : ignorePause = %b ", mIgnorePause_);
		try {
			// For example, after setIgnorePause(true) the next pause calls
			// activityBackground(mCurrentApp), the flag drops to false, and the pause after that
			// calls activityPaused.
			if ( !mIgnorePause_ ) {
				log("CuemeActivtyDelgate onPause : calling Application activityPaused");
				Application.activityPaused();
			}
			else {
				// notify the application that this app went to the background.
				Application.activityBackground(mCurrentApp);
			}
			
			// reset to default
			mIgnorePause_ = false;
			
			// now call onpause on the activity.
			if(mCuemeActivity != null){
				// The wrapped activity pauses only after Application has been notified;
				// super.onPause runs last, outside the try.
				mCuemeActivity.onPause();
			}
		}
		catch (Exception e) {
			logError("CuemeActivtyDelgate : onPause() : exception : " + e);
		}
		catch (Error e) {
			logError("CuemeActivtyDelgate : onPause() : exception : " + e);
		}
		log("CuemeActivtyDelgate : onPause() : end");
		super.onPause();
	}
	
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {
		if(mCuemeActivity != null){
			// The wrapped activity runs before super here, unlike the theme and title callbacks,
			// which call super first.
			mCuemeActivity.onPostCreate(savedInstanceState);
		}	
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostResume() {
		if(mCuemeActivity != null){
			mCuemeActivity.onPostResume();
		}	
		super.onPostResume();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(mCuemeActivity != null){
			mCuemeActivity.onPrepareDialog(id,dialog);;
		}	
	}
	
	@Override
	protected void onRestart() {
		if(mCuemeActivity != null){
			mCuemeActivity.onRestart();
		}	
		super.onRestart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only Exception is caught here; an Error thrown by the wrapped activity propagates.
		super.onRestoreInstanceState(savedInstanceState);
		if(mCuemeActivity != null){
			try {
				log("CuemeActivtyDelgate : onRestoreInstanceState() : begin ");
				mCuemeActivity.onRestoreInstanceState(savedInstanceState);
				log("CuemeActivtyDelgate : onRestoreInstanceState() : end");
			}
			catch(Exception e) {
				log("CuemeActivtyDelgate : onRestoreInstanceState() : exception " + e.toString());
			}	
		}
	}
	
	@Override
	protected void onResume() {
		/* this gets called each time an activity is brought
         * to the foreground. 
         *  */
		
		log("CuemeActivtyDelgate  : onResume() : begin  ignoreResume = %b ", mIgnoreResume_);
		// mIgnoreResume_ starts true, so the first resume after creation skips
		// Application.activityResumed and only later ones report it, for example create, resume
		// (skipped), pause, resume (reported).
		try {
			// the application resumed notification is skipped while the
			// ignore flag is set; it is reset after each resume.
			if ( !mIgnoreResume_ ) {
				log("CuemeActivtyDelgate onResume : calling Application activityResumed");
				Application.activityResumed();
			}

			// reset to default
			mIgnoreResume_ = false;
			
			// now  call resume on activity.
			if(mCuemeActivity != null){
				// The wrapped activity resumes after the Application notification; super.onResume
				// is always reached because the try catches both exceptions and errors.
				mCuemeActivity.onResume();
			}
		}
		catch(Exception ex) {
			logError("CuemeActivtyDelgate  : onResume() : exception %s", ex); 
		}
		catch(Error err) {
			logError("CuemeActivtyDelgate  : onResume() : error %s", err); 
		}
		log("CuemeActivtyDelgate  : onResume() : end"); 
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		/* this gets called each time an activity is brought
         * to the foreground.
         *  */
		
		try {
			// Anything thrown by the wrapped onStart is swallowed without logging, so
			// super.onStart always runs.
			if(mCuemeActivity != null){
				mCuemeActivity.onStart();
			}
		}
		catch(Exception | Error t) {
			/*
			 * errors from the activity's onStart are ignored.
			 */
		}
		
		super.onStart();
	}
	
	@Override 
	protected void onStop() {
		/*
		 *  called when activity is no longer visible
		 *  this happens after onPaused. 
		 */
		log("cuemeActivityDelegate : onStop() : begin");
		try {
			if ( mCuemeActivity != null ) {
				log("cuemeActivityDelegate : onStop() : calling onStop() on cuemeActivity...");
				mCuemeActivity.onStop();
				log("cuemeActivityDelegate : onStop() : calling onStop() on cuemeActivity...done");
			}
		}
		catch (Exception e) {
			logError("cuemeActivityDelegate : onStop() : calling onStop() on cuemeActivity...exception %s", e);
		}
		catch (Error e) {
			logError("cuemeActivityDelegate : onStop() : calling onStop() on cuemeActivity...error %s", e);
		}
		log("cuemeActivityDelegate : onStop() : end");
		// Called after the wrapped onStop, whether or not it threw.
		super.onStop();
	}
	
	@Override
	protected void onTitleChanged(CharSequence title,int color) {
		super.onTitleChanged(title, color);
		if(mCuemeActivity != null){
			mCuemeActivity.onTitleChanged(title, color);
		}	
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(mCuemeActivity != null){
			mCuemeActivity.onUserLeaveHint();;
		}	
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Forwards only when a wrapped activity is already set when the framework attaches the
		// context.
		if(mCuemeActivity != null){
			mCuemeActivity.attachBaseContext(newBase);
		}	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			log("CuemeActivityDelegate : onSaveInstanceState() : begin");
			if(mCuemeActivity != null){
				// The wrapped activity writes into outState before super saves its own state into
				// the same bundle.
				mCuemeActivity.onSaveInstanceState(outState);
			}
		}
		catch(Exception ex) {
			logError("CuemeActivityDelegate : onSaveInstanceState() : exception %s", ex);
		}
		catch(Error err) {
			logError("CuemeActivityDelegate : onSaveInstanceState() : error %s", err);
		}	
		log("CuemeActivityDelegate : onSaveInstanceState() : end");
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Makes activity the current wrapped activity for appName, optionally pausing the one it
	 * replaces.
	 */
	public void setCuemeActivityTo(CuemeActivity activity, String appName, boolean raiseOnPause) {
		log("CuemeActivityDelegate : setCuemeActivityTo() : begin" + " : appName=" + appName);
		
		// The old activity is paused only when the names match ignoring case and raiseOnPause is
		// true. For example, current Mail and a call with mail pauses the old one, then swaps; a
		// call with Maps swaps without pausing. The swap happens in every case.
		if ( (appName != null) && (mCurrentApp !=null) && ( mCurrentApp.equalsIgnoreCase(appName)) ) {
			try {
				if ( mCuemeActivity != null ) {
					// only raise on pause if it was requested to do so
					if ( raiseOnPause ) {
						/* call onPause function on the 
						 * currently active activity. 
						 */
						log("CuemeActivityDelegate : setCuemeActivityTo() : calling onPause() on current activity...");
						mCuemeActivity.onPause();
						log("CuemeActivityDelegate : setCuemeActivityTo() : calling onPause() on current activity...done");
					}
				}
			}
			catch (Exception e) {
				logError("CuemeActivityDelegate : setCuemeActivityTo() : calling onPause() on current activity...exception %s", e);
			}
			catch (Error e) {
				logError("CuemeActivityDelegate : setCuemeActivityTo() : calling onPause() on current activity...error %s", e);
			}
		}
			
		// now set the activity as the current activity
		this.mCuemeActivity = activity;
		this.mCurrentApp = appName;
		log("CuemeActivityDelegate : setCuemeActivityTo() : "
				+ "setting activity to appName=" + appName  + " , activity=" + activity);
		
		log("CuemeActivityDelegate : setCuemeActivityTo() : end");
	}
	
	/**
	 * Detects edge swipes on these legacy activities.
	 * We track touch down and touch up events and evaluate if they are on the edge of the
	 * activity.  Then we track the differences in movement along x and movement along y.
	 * If x is > y then this is captured as a horizontal touch and then based on the direction
	 * of x the matching swipe handler is called.
	 */
	private class ActivitySwipeDetector  {
		/**
		 * Down coordinates are kept between ACTION_DOWN and ACTION_UP; the edge flags record where
		 * the current gesture started.
		 */
		private float downX, downY, upX, upY;
	    boolean leftEdge = false;
	    boolean rightEdge = false;
	    private int screenWidth;
	 
	    /**
	     * Minimum horizontal travel, in pixels, before a horizontal edge gesture counts as a
	     * swipe.
	     */
	    private static final int MIN_DISTANCE = 80;
	    private CuemeActivityDelegate activity;
	 
	    public ActivitySwipeDetector(CuemeActivityDelegate activity) {
	        this.activity = activity;
	        getScreenSize();
	    }
	 
	    /**
	     * Right-to-left edge swipes are detected but trigger no action.
	     */
	    private void onRightToLeftSwipe() {
			/* intentionally does nothing */
	    }
	 
	    private void onLeftToRightSwipe() {
	        // Left-to-right edge swipes are reported to the delegate, which passes them to
	        // Application.
	        activity.swipeDetected();
	    }
	 
	  
	    /**
	     * The annotation suppresses lint's API-level check for getRealSize, which gives the full
	     * display width used for the right-edge test.
	     */
	    @SuppressLint("NewApi")
		public void getScreenSize() {
	    	Point size = new Point();
	    	activity.getWindowManager().getDefaultDisplay().getRealSize(size);

	    	screenWidth = size.x;
	    }
	  
	    public void onTouch(MotionEvent event) {
	         // Only ACTION_DOWN and ACTION_UP are handled; moves and every other action fall
	         // through with no effect.
	         switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	            	// Both flags are cleared on each new touch so that an earlier gesture cannot
	            	// qualify this one.
	            	leftEdge = false;
	            	rightEdge = false;
	                downX = event.getX();
	                downY = event.getY();
	            	
	                // check for edge
	                if ( downX < 10) {
	                	// Edge strips are 10 pixels wide: with screenWidth 1080, downX 5 marks the
	                	// left edge and 1075 the right edge.
	                	leftEdge = true;
	                }
	                else if ( downX > (screenWidth - 10) ) {
	                	rightEdge = true;
	                }
	                return;
	            }
	            case MotionEvent.ACTION_UP: {
	            	// A release is evaluated only if its touch started in an edge strip.
	            	if (leftEdge || rightEdge) {
	                    upX = event.getX();
	                    upY = event.getY();
	 
	                    // deltaX is negative when the finger moved right. For example, down (5,
	                    // 400) and up (200, 430) give deltaX -195 and deltaY -30; that is
	                    // horizontal and beyond 80, so onLeftToRightSwipe fires.
	                    float deltaX = downX - upX;
	                    float deltaY = downY - upY;
	 
	                     // swipe horizontal?
	                    if(Math.abs(deltaX) > Math.abs(deltaY)) {
	                        if(Math.abs(deltaX) > MIN_DISTANCE){
	                            // left or right
	                            if(deltaX < 0) { this.onLeftToRightSwipe(); }
	                            if(deltaX > 0) { this.onRightToLeftSwipe(); }
	                        }
	                        else {
	                        	return;  // We don't consume the event
	                        }
	                    }
	                    else {
	                        return;   // we don't consume the event
	                    }	 
	                }
	 
	            }
	        }
	    }
	   
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector only observes. Every event still goes to super, so a detected swipe never
		// blocks normal touch handling, and a wrapped activity can opt out through
		// isSwipeDisabledForActivity.
		if ( mSwipeEnabled_ && (mCuemeActivity != null) && (mActivitySwipeDetector_ != null)
				&& !mCuemeActivity.isSwipeDisabledForActivity()) {
			mActivitySwipeDetector_.onTouch(event);
		}
		return super.dispatchTouchEvent(event);
	}

	private void swipeDetected() {
		// Forwards the swipe to Application.
		Application.swipeDetected();
	}

	/**
	 * Pauses only the wrapped object, with no Application notification and no super.onPause, so
	 * the delegate's own Android lifecycle is unaffected.
	 */
	public void PauseActivity() {
		log("CuemeActivityDelegate : PauseActivity() : end");
		
		try {
			if ( mCuemeActivity !=null ) {
				// call pause on this activity
				log("CuemeActivityDelegate : PauseActivity() : calling onPause on currentActivity" 
						+   mCuemeActivity + "...");
				mCuemeActivity.onPause();
				log("CuemeActivityDelegate : PauseActivity() : calling onPause on currentActivity" 
						+   mCuemeActivity + "...done");
			}
		}
		catch (Exception e) {
			logError("CuemeActivityDelegate : PauseActivity() : calling onPause on currentActivity" 
					+   mCuemeActivity + "...exception %s", e);
		}
		catch (Error e) {
			logError("CuemeActivityDelegate : PauseActivity() : calling onPause on currentActivity" 
					+   mCuemeActivity + "...error %s", e);
		}
		
		log("CuemeActivityDelegate : PauseActivity() : end");
	}

	@Override
	public void finish() {
		log("cuemeActivityDelegate : finish() : calling super finish.");
		super.finish();
	}
	
	/**
	 * Does not close this Activity; it only asks Application to remove the given activity from the
	 * top of the app list, and logs any failure.
	 */
	public void finish(String appName, CuemeActivity activity) {
		log("cuemeActivityDelegate : finish() : begin : appName" + appName);
		try {
			log("cuemeActivityDelegate : finish() : removeFromTopOfAppList...");
			Application.removeFromTopOfAppList(appName, activity);
			log("cuemeActivityDelegate : finish() : removeFromTopOfAppList...done");
		}
		catch (Exception e) {
			logError("cuemeActivityDelegate : finish() : removeFromTopOfAppList...exception %s", e);
		}
		catch (Error e) {
			logError("cuemeActivityDelegate : finish() : removeFromTopOfAppList...error %s", e);
		}

		log("cuemeActivityDelegate : finish() : end");
	}
	
	/**
	 * Debug output goes only to the adopted logger; it is silently dropped while mLogger_ is null.
	 */
	private void log(String msg, Object... args) {
		if ( mLogger_ != null ) {
			mLogger_.debug(msg, args);
		}
	}
	
	/**
	 * Writes through the logger when one is set. Otherwise it formats msg with args and writes to
	 * android.util.Log under the Cue-me tag.
	 */
	private void logError(String msg, Object... args) {
		if ( mLogger_ != null ) {
			mLogger_.error(msg, args);
		}
		else {
			// last ditch attempt!
			try {
				// For example, msg "...exception %s" with one Throwable argument becomes the
				// message followed by that Throwable's toString text.
				String finalMsg = String.format(msg, args);
				android.util.Log.e("Cue-me", finalMsg);	
			}
			catch( Exception ex) {
				// When formatting fails, such as on a stray percent sign in concatenated text, the
				// unformatted msg is logged instead.
				try {
					android.util.Log.e("Cue-me", msg);
				}
				catch (Exception | Error err) {}
			}
			catch ( Error err) {
				// do nothing!
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void logException( Throwable t) {
		if ( mLogger_ != null ) {
			mLogger_.error(t);
		}
	}
	
	/**
	 * One-shot: true makes the next onResume skip Application.activityResumed; onResume then
	 * resets the flag to false.
	 */
	protected void setIgnoreResume(Boolean ignoreResume) {
		this.mIgnoreResume_ = ignoreResume;
	}
	
	/**
	 * One-shot: true makes the next onPause report Application.activityBackground instead of
	 * activityPaused.
	 */
	protected void setIgnorePause(Boolean ignorePause) {
		this.mIgnorePause_ = ignorePause;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		log("CuemeActivityDelegate : onRequestPermissionsResult() : requestCode=" + requestCode + 
				" permissions=" + permissions + " grants=" + grantResults);
		try {
			// Every permission result is handed to Application; the wrapped activity is not
			// consulted here.
			Application.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		catch (Exception e) {
			logError("CuemeActivityDelegate : onRequestPermissionsResult() : exception " + e);
		}
		catch (Error e) {
			log("CuemeActivityDelegate : onRequestPermissionsResult() : exception " + e);
		}
	}

}
