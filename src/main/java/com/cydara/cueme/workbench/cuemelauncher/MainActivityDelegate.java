/*
 * Hosts a workbench activity object loaded by reflection and forwards nearly every Activity
 * callback to it, so the platform only ever sees this delegate. onCreate does the setup in a fixed
 * order: window and splash settings from properties, a check for the wipe marker, the migration
 * cleanup, then installing workbench resources from the bundled prepackage.zip. Only after all of
 * that does it create the workbench activity and call its onCreate. The hosted activity in
 * mMainActivity_ is the state shared by all forwarders, and each of them checks it for null.
 * mLogger_ is set only when no workbench is already running, which is why log() and logError()
 * check it.
 */
package com.cydara.cueme.workbench.cuemelauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cydara.cueme.analytics.CuemeAnalytics;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.PathUtils;
import com.cydara.mmi.log.PropertyReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivityDelegate extends Activity {

	/**
	 * Passes the intent to the hosted activity's onDeepLink. When no hosted activity exists, the
	 * call only writes its begin and end log lines.
	 */
	public void handleDeeplink(Intent intent) {
		mLogger_.debug("MainActivityDelegate : handleDeeplink() : begin");
		if(mMainActivity_!=null) {
			mMainActivity_.onDeepLink(intent);	
		}
		mLogger_.debug("MainActivityDelegate : handleDeeplink() : end");
	}
	/**
	 * Builds the hosted activity through the class's no-argument constructor and hands it this
	 * delegate via setDelagate. A class that is not a MainActivity fails the cast with
	 * ClassCastException, which the outer catch logs. After any failure, mMainActivity_ keeps its
	 * previous value.
	 */
	private void initialize(Class<?> cuemeActivityClass) {

		try {
			mLogger_.debug("MainActivityDelegate: initialize :: MainActivityClass - %s",cuemeActivityClass);

			try {
				mMainActivity_ = (MainActivity) cuemeActivityClass.newInstance();
				mMainActivity_.setDelagate(this);
			} catch (IllegalAccessException e) {
				mLogger_.error(e);
			} catch (InstantiationException e) {
				mLogger_.error(e);
			}

		} catch (Exception e) {
			mLogger_.error(e);
		} 

	}

	/**
	 * The hosted activity that receives the forwarded callbacks. It is null until onCreate loads
	 * the workbench, stays null if that load fails, and is reset to null in onDestroy.
	 */
	private MainActivity mMainActivity_=null;
	
	/**
	 * Assigned only in the onCreate branch where no workbench is already running. Methods that
	 * call it directly instead of going through log() rely on that branch having run.
	 */
	private Logger mLogger_=null;


	/**
	 * Returns the trimmed manifest value, or an empty string when the attribute is absent, so
	 * installBundle can split the result without a null check.
	 */
	private static String getAttribute(Attributes mainAttribs,String attribName) {

		String value=mainAttribs.getValue(attribName);
		if(value!=null)
			return value.trim();
		else
			return "";
	}

	/**
	 * Runs the hosted object's finalize when this delegate is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(mMainActivity_!=null)
			mMainActivity_.finalize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mLogger_.debug("Startup: onKeyDown()" );

		// The hosted activity gets the key first. Only when it returns false, or when none exists,
		// does the platform default run, such as back finishing the activity.
		boolean result = false;

		if(mMainActivity_!=null)
			result = mMainActivity_.onKeyDown(keyCode, event);

		if(result==false)
			result = super.onKeyDown( keyCode, event );

		return result;
	}

	/*
	 * This method overrides the back button and exits from  current application.
	 */
	@Override
	public void onBackPressed() {

		mLogger_.debug("MainActivityDelegate: onBackPressed :: result : " );
		// Finishing here leads to onDestroy, which ends the process while exitContainerOnDestory_
		// is still true.
		super.onBackPressed();
	}

	/*
	 * Gives Application the first chance to handle the result, then forwards it to the main activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A true return means Application consumed a result for a request it started, and the
		// hosted activity never sees it.
		boolean handled_=com.cydara.mmi.gui.Application.handleActivityResult(requestCode, resultCode, data);
		if(handled_==false && mMainActivity_!=null)
			mMainActivity_.onActivityResult(requestCode, resultCode, data);
	}
	
	
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
            boolean first) {
		// The platform applies the theme first. This can run before onCreate has created the
		// hosted activity, in which case only super runs.
		super.onApplyThemeResource(theme, resid, first);
		if(mMainActivity_!=null)
			mMainActivity_.onApplyThemeResource(theme, resid, first);
	}

	/*
	 * Sets up the window and splash screen, installs workbench resources and starts the workbench activity.
	 * Finishes immediately when the workbench is already running.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// A second launch while the workbench already runs closes itself. super.onCreate is still
		// called, since the platform requires it before finish. No logger is set on this path, so
		// these log calls write nothing.
		if (Application.isWorkbenchRunning()) {
	 	    log("Not root task, closing activity...");
	 	   try {
	 	     super.onCreate(savedInstanceState);
	 	   } catch (RuntimeException exception) {
	 	      } catch (Exception | Error exception) {      
	 	      }
	 	   // Cleared so this instance's onDestroy does not end the process that the running
	 	   // workbench is using.
	 	   exitContainerOnDestory_=false;
	 	   try {
	 	     finish();
	 	   } catch (Exception | Error exception) {
	 	     }
	 	   log("Not root task, closing activity...done");
	 	  } else {
	 	    // The context and paths are set here, ahead of super.onCreate, the logger and every
	 	    // property read below.
	 	    Application.setContext(this);
	 	    PathUtils.initialize();
	 	    super.onCreate(savedInstanceState);
			mLogger_ = CuemeLogger.getLogger();
			log("MainActivityDelegate: onCreate() : Begin");
			log("****************Cueme 3.50 :*******************");

			if (Application.isContainerAnalyticsEnabled()) {
				CuemeAnalytics containerAnalytics = Application.getContainerAnalytics();
				if(containerAnalytics!=null) {
					log("MainActivityDelegate: onCreate() : setting context for analytics...");
					containerAnalytics.setContext(this, mLogger_);
					log("MainActivityDelegate: onCreate() : setting context for analytics...done");
					log("MainActivityDelegate: onCreate() : registering lifecycle events for analytics...");
					// Registered on the Application object, so resume and pause of every activity
					// in the app reach analytics, not just this one. The other callbacks are
					// deliberately empty.
					getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {

						@Override
						public void onActivityCreated(Activity activity,
								Bundle savedInstanceState) {

						}

						@Override
						public void onActivityResumed(Activity activity) {
							containerAnalytics.onActivityResumed(activity);
						}

						@Override
						public void onActivityPaused(Activity activity) {
							containerAnalytics.onActivityPaused(activity);
						}

						@Override
						public void onActivityStarted(Activity activity) {

						}

						@Override
						public void onActivityStopped(Activity activity) {

						}

						@Override
						public void onActivitySaveInstanceState(Activity activity,
								Bundle outState) {

						}

						@Override
						public void onActivityDestroyed(Activity activity) {

						}});
					log("MainActivityDelegate: onCreate() : registering lifecycle events for analytics...done");
				}
			}
			
			// requestWindowFeature must come before any setContentView, including the splash
			// screen below. Leaving the property unset hides the title.
			if(PropertyReader.getBooleanProperty("workbench.titlebar.visible",Boolean.FALSE)==false) {
				log("MainActivityDelegate: onCreate() : requesting NO_TITLE window feature...");
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				log("MainActivityDelegate: onCreate() : requesting NO_TITLE window feature...done");
			}
			String containerOrientationPreference=PropertyReader.getProperty("container.orientation.preference");
			if(containerOrientationPreference!=null && containerOrientationPreference.trim().length()>0) {
				log("MainActivityDelegate: onCreate() : container orientation preference : "+containerOrientationPreference);
				// The value is compared trimmed and lower-cased, so " Landscape" matches. Any
				// other value leaves the orientation as it was. The workbench.orientation flags
				// further down run later and override this choice.
				if(containerOrientationPreference.trim().toLowerCase().equals("portrait"))
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if(containerOrientationPreference.trim().toLowerCase().equals("landscape"))
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Fullscreen is the default. The status bar color and style are applied only when the
			// notification bar is configured to show.
			if(PropertyReader.getBooleanProperty("workbench.notificationbar.visible",false)==false)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else {
				//set status bar color
				String statusBarColor=PropertyReader.getProperty("cueme.statusbar.color");
				if(statusBarColor!=null && statusBarColor.trim().length()>0) {
					try {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
							log("MainActivityDelegate: onCreate() : setting status bar color...");
							Window window = getWindow();
							window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
							window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
							// Color.parseColor accepts forms such as "#RRGGBB". An unparsable
							// string throws IllegalArgumentException, which the catch only logs.
							window.setStatusBarColor(Color.parseColor(statusBarColor));
							log("MainActivityDelegate: onCreate() : setting status bar color...done");
						}
					} catch(Exception ex) {
						log("MainActivityDelegate: onCreate() : setting status bar color...exception "+ex.toString());	
					}
				}
				String useLightStatusBar = PropertyReader.getProperty("cueme.statusbar.useLightStyle");
				if (useLightStatusBar != null && useLightStatusBar.trim().equalsIgnoreCase("true")) {
				    try {
				        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				            log("MainActivityDelegate: onCreate() : setting status bar use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR...");
				            View view = getWindow().getDecorView();
				            // Uses OR with the current visibility flags so that existing system UI
				            // settings are kept.
				            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				            log("MainActivityDelegate: onCreate() : setting status bar use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR...done");
				        } else {
				            log("MainActivityDelegate: onCreate() : device does not support setting SYSTEM_UI_FLAG_LIGHT_STATUS_BAR...Supported only on Marshamallow and above.");
				        }
				    } catch (Exception ex) {
				        log("MainActivityDelegate: onCreate() :  setting status bar use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR...exception " + ex.toString());
				    }
				}

			}
			if(PropertyReader.getBooleanProperty("screenshot.enable",Boolean.FALSE)==false) {
				log("MainActivityDelegate: onCreate() : disabling SCREENSHOT feature...");
				// FLAG_SECURE is on unless screenshot.enable is true. It blocks screenshots and
				// shows a blank preview in recent apps.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
				log("MainActivityDelegate: onCreate() : disabling SCREENSHOT feature...done");
			}
			if(PropertyReader.getBooleanProperty("workbench.orientation.portrait",false)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// Checked after the portrait flag, so when both properties are true the screen ends up
			// in landscape.
			if(PropertyReader.getBooleanProperty("workbench.orientation.landscape",false)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			try {
				log("MainActivityDelegate: onCreate() : showing splash screen...");
				InputStream is;
				Bitmap bitmap_;
				String packageName = getPackageName();
				// getIdentifier returns 0 when no drawable named splash exists. In that case the
				// PNG under assets resources/ is used instead.
				int id = getResources().getIdentifier("splash", "drawable", packageName);

				if (id != 0) {
					log("MainActivityDelegate: onCreate() : loading splash image from res/drawable.");
					bitmap_ = BitmapFactory.decodeResource(getResources(), id);
					ImageView imgView=new ImageView(this);
					imgView.setImageBitmap(bitmap_);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					setContentView(imgView);
				}
				else {
					log("MainActivityDelegate: onCreate() : loading splash image from assets/resources/ folder.");
					is = getAssets().open("resources/splash.png");
					bitmap_ = BitmapFactory.decodeStream(is);
					ImageView imgView=new ImageView(this);
					imgView.setImageBitmap(bitmap_);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					setContentView(imgView);
					is.close();
				}
				log("MainActivityDelegate: onCreate() : showing splash screen...done");
			} catch (Exception e) {

				log("MainActivityDelegate: onCreate() : showing splash screen...exception %s",e);
				e.printStackTrace();
			}

			try {
				File filesDir=getFilesDir();
				// The wipe marker lives in the parent of the files directory, which is the app's
				// data directory.
				File wipeFile=new File(filesDir.getParent()+"/wipe");
				if(wipeFile.exists()) {
					log("MainActivityDelegate: onCreate() : CONTAINER IS DISABLED/WIPED : stopping application...");
					// Shows a non-cancelable dialog whose only button finishes the activity. The
					// return after it skips installation and workbench loading.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {

							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {


								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										log("MainActivityDelegate: onCreate() : CONTAINER IS DISABLED/WIPED : User accepted the prompt: finishing activity...");
										finish();
										log("MainActivityDelegate: onCreate() : CONTAINER IS DISABLED/WIPED : User accepted the prompt: finishing activity...done");
										break;
									}
								}
							};
							try {
								log("MainActivityDelegate: onCreate() : CONTAINER IS DISABLED/WIPED : showing prompt to user...");
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityDelegate.this);
								builder.setCancelable(false);
								builder.setMessage("This application is disabled. Please contact administrator")
								.setPositiveButton("Ok", dialogClickListener);
								builder.create().show();
								log("MainActivityDelegate: onCreate() : CONTAINER IS DISABLED/WIPED : showing prompt to user...done");

							} catch (Exception e) {
								log("MainActivityDelegate: onCreate() : CONTAINER IS DISABLED/WIPED : showing prompt to user...exception %s",e);
								e.printStackTrace();
							}
						}});
					return;
				}
			} catch (Exception e) {
				log("MainActivityDelegate: onCreate() : CONTAINER IS DISABLED/WIPED : Please contact administrator :  showing user prompt exception %s. Terminating applicaton.",e);
				// An exception while checking for the marker also stops onCreate before anything
				// is installed.
				return;
			}

			/*
			 * Migrate code for 2.x to 3.0
			 */
			try {
				String compStore=Application.getContext().getFilesDir().getAbsolutePath()+File.separator+"componentStore.txt";
				File componentStoreFile=new File(compStore);
				// componentStore.txt in the files directory marks an older data layout.
				// deleteDirectory then walks the whole files directory and deletes the files in
				// it.
				if(componentStoreFile.exists()) {
					log("MainActivityDelegate: onCreate() : Migrating from Cueme 2.x  to 3.x...");
					File path=new File(Application.getContext().getFilesDir().getAbsolutePath());
					deleteDirectory(path);
					log("MainActivityDelegate: onCreate() : Migrating from Cueme 2.x  to 3.x...done");
				}
			} catch (Exception e) {
				log("MainActivityDelegate: onCreate() : Migrating from Cueme 2.x  to 3.x : exception %s",e);
				e.printStackTrace();
			}

			log("MainActivityDelegate: onCreate() Instaling workbench resource...");
			// Runs synchronously before the workbench class is loaded, so updated resources are
			// extracted before WorkbenchActivity.onCreate is called.
			installWorkbenchResourceForMonolithicContainer();
			log("MainActivityDelegate: onCreate() Instaling workbench resource...done");
			log("MainActivityDelegate: onCreate() loading startup bundles...");
			log("MainActivityDelegate: onCreate() loading startup bundles...done");

			try {
				log("MainActivityDelegate : onCreate() : loading workbench activity...");
				// The workbench activity is created as a plain object, not started by the
				// platform. Its onCreate is therefore called by hand, posted through runOnUiThread
				// with this call's saved-state bundle.
				Class<?> clazz=Class.forName("com.cydara.cueme.workbench.ui.WorkbenchActivity");
				if(clazz!=null) {
					mMainActivity_=(MainActivity)clazz.newInstance();
					mMainActivity_.setDelagate(this);
				}
				mMainActivity_.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						if(mMainActivity_!=null) {
							mLogger_.debug("MainActivityDelegate: onCreate() : starting WorkbenchActivity...");
							mMainActivity_.onCreate(savedInstanceState);
							mLogger_.debug("MainActivityDelegate: onCreate() : starting WorkbenchActivity...done");
						}
						else {
							mLogger_.debug("MainActivityDelegate: onCreate() : Failed to start WorkbenchActivity : WorkbenchActivity=%s",mMainActivity_);
						}
					}});


				log("MainActivityDelegate : onCreate() : loading workbench activity...done");
			} catch (Exception e1) {
				log("MainActivityDelegate : onCreate() : loading workbench activity...exception %s",e1);
			} catch (Throwable e1) {
				log("MainActivityDelegate : onCreate() : loading workbench activity...exception %s",e1);
			}
			log("MainActivityDelegate: onCreate() : end");
		}
	}

	/**
	 * org.json's optString returns an empty string for a missing key, so null comes back only when
	 * the definition itself is null.
	 */
	private String getVersion(JSONObject definition){
		String version = null;
		if(definition!=null){
			version = definition.optString("version");
		}
		return version;
	}

	public boolean isNotEmpty(JSONObject input){
		// True only for a non-null object holding at least one key.
		return !(input==null || input.length()<1);
	}

	private void createFile(String filesDir,Object updates,String fileName) {
		// Writes the object's toString text, JSON for a JSONArray, to workspace/<fileName> under
		// the given files directory. installOrUpdateWorkbench uses it for update.txt.
		String filePath = filesDir+File.separator+"workspace"+File.separator+fileName;
		String data = updates.toString();
		mLogger_.debug("data "+data);
		FileUtils.writeToFile(filePath,data,mLogger_);
	}

	/**
	 * A linear search by the "name" field. With duplicate names the first entry wins, and null
	 * means there was no match or an input was null.
	 */
	private JSONObject getCompDefinition(JSONArray components, String compName) throws JSONException {
		if(compName==null || components ==null)return null ;
			for (int i=0;i<components.length();i++){
				JSONObject jsonObject = components.getJSONObject(i);
				String name=jsonObject.optString("name");
				if(name!=null && name.equals(compName)) {
					return jsonObject;
				}
			}
		return null;
	}

	private String getBundleVersion(String symbolicName){
		return null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		mLogger_.debug("MainActivityDelegate: onPrepareOptionsMenu ." );

		if(mMainActivity_!=null)
			mMainActivity_.onPrepareOptionsMenu(menu);

		super.onPrepareOptionsMenu(menu);
		// The hosted activity's return value is ignored, and true always lets the menu show.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(mMainActivity_!=null)
			mMainActivity_.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if(mMainActivity_!=null)
			mMainActivity_.onOptionsItemSelected(item);

		super.onOptionsItemSelected(item);
		// Always reports the selection as handled, whatever the hosted activity or super decided.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog creation belongs entirely to the hosted activity. Without one, no dialog is
		// created.
		if(mMainActivity_!=null)
			return mMainActivity_.onCreateDialog(id);
		else
			return null;
	}

	/*
	 * Destroys the main activity and, when exitContainerOnDestory_ is set,
	 * exits the container process.
	 */
	@Override
	protected void onDestroy() {

		log("MainActivityDelegate: onDestroy() : begin");

		// The hosted activity is destroyed and cleared first, so any callback arriving later finds
		// null and does nothing.
		if(mMainActivity_!=null) {
			mMainActivity_.onDestroy();
			mMainActivity_=null;
		}
		
		super.onDestroy();
		if (exitContainerOnDestory_) {
			// The exit runs on a separate thread after a 50 ms pause so that onDestroy can return.
			// System.exit sits in finally, so it still runs when the sleep is interrupted and the
			// catch returns.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						log("MainActivityDelegate: onDestroy() : Exiting container");
						Thread.sleep(50);

					}catch(Exception e) {
						return;
					}
					finally {
						System.exit(0);	
					}
				}
			}).start();
		}
		

		log("MainActivityDelegate: onDestroy()  : end");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if(mMainActivity_!=null)
			mMainActivity_.onNewIntent(intent);
	}

	/**
	 * The first onResume after creation does not report Application.activityResumed. Both flags
	 * are one-shot: each callback resets its flag to false after checking it.
	 */
	private Boolean mIgnoreResume_=true;
	private Boolean mIgnorePause_=false;


	@Override
	protected void onPause() {

		log("onPause : MainActivityDelegate ignorePause = %b ",mIgnorePause_);
		// For example, after setIgnorePause(true) the next pause skips Application.activityPaused
		// and the one after reports it again. The call order is Application, then the hosted
		// activity, then super.
		if(mIgnorePause_==false) {
			log("MainActivityDelegate onPause : calling Application activityPaused");
			Application.activityPaused();
		}

		mIgnorePause_=false;

		if(mMainActivity_!=null)
			mMainActivity_.onPause();

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		// The hosted activity runs before super here, as it does in onPostResume, onRestart,
		// onStart and onStop.
		if(mMainActivity_!=null)
			mMainActivity_.onPostCreate(savedInstanceState);

		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {

		if(mMainActivity_!=null)
			mMainActivity_.onPostResume();

		super.onPostResume();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(mMainActivity_!=null)
			mMainActivity_.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onRestart() {
		if(mMainActivity_!=null)
			mMainActivity_.onRestart();

		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The platform restores view state first, and the hosted activity then reads the same
		// bundle.
		super.onRestoreInstanceState(savedInstanceState);

		if(mMainActivity_!=null)
			mMainActivity_.onRestoreInstanceState(savedInstanceState);

	}

	/*
	 * This function is called when application is to be resumed. 
	 */
	@Override
	protected void onResume() {

		log("MainActivityDelegate: onResume() :  mIgnoreResume_= %b ",mIgnoreResume_);
		if(mIgnoreResume_==false) {
			log("MainActivityDelegate: onResume() : calling Application activityResumed");
			Application.activityResumed();
		}

		mIgnoreResume_=false;

		if(mMainActivity_!=null)
			mMainActivity_.onResume();

		super.onResume();
	}

	@Override
	protected void onStart() {

		if(mMainActivity_!=null)
			mMainActivity_.onStart();

		super.onStart();
	}

	@Override
	protected void onStop() {

		log("MainActivityDelegate: onStop() : called");
		if(mMainActivity_!=null)
			mMainActivity_.onStop();

		super.onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if(mMainActivity_!=null)
			mMainActivity_.onTitleChanged(title, color);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(mMainActivity_!=null)
			mMainActivity_.onUserLeaveHint();
		
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The platform calls this before onCreate, so mMainActivity_ is normally still null and
		// only super runs.
		super.attachBaseContext(newBase);
		if(mMainActivity_!=null)
			mMainActivity_.attachBaseContext(newBase);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mMainActivity_!=null)
			mMainActivity_.onSaveInstanceState(outState);
	}

	/*
	 * delete directory : 3.0 migration activities from 2.x
	 */
	private void deleteDirectory(File path) {

		// A null or missing path does nothing. Subdirectories are walked recursively, and each
		// regular file found is deleted.
		if( path!=null && path.exists() ) {
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
	}

	/*
	 * This function sets mIgnoreResume_ to value passed in argument.
	 */
	public void setIgnoreResume(Boolean ignoreResume) {
		// Affects only the next onResume, because onResume resets the flag afterwards.
		mIgnoreResume_=ignoreResume;
	}

	/*
	 * This function sets mIgnorePause_ to value passed in argument.
	 */
	public void setIgnorePause(Boolean ignorePause) {
		// Affects only the next onPause, because onPause resets the flag afterwards.
		mIgnorePause_=ignorePause;
	}

	/**
	 * True by default. Only the already-running branch of onCreate sets it false.
	 */
	private boolean exitContainerOnDestory_=true;

	/*
	 * Reads the installed workbench resource version from resources/workbench/cuemeBundleVersion.txt
	 * (1.0.0 if no version is found) and compares it with the prepackaged version.
	 * Installs from the prepackage when no version file exists or the prepackaged version is higher.
	 */
			
	private void installWorkbenchResourceForMonolithicContainer() {

		try {
			AssetManager am = Application.getContext().getAssets();
			String filesDir = Application.getContext().getFilesDir().getAbsolutePath();
			String installFolder = Application.getContext().getFilesDir() + File.separator + "felix" + File.separator + "install";
			// wbInfo maps "WorkbenchApplication" and each of its component names to their
			// prepackage definitions. If prepackage.json cannot be read it is empty, getJSONObject
			// then throws, and the catch below skips the install.
			JSONObject wbInfo = getWorkbenchDetails();
			log("MainActivityDelegate: installWorkbenchResourceForMonolithicContainer(): WorkbenchDetails from prepackage = %s ", wbInfo);

			String resDirectory = filesDir + File.separator + "openstream" + File.separator +"resources"+ File.separator;

			String path = resDirectory + "workbench"+File.separator+"cuemeBundleVersion.txt";
			boolean updatePresent = false;
			String wbResorceVersion = null;
			// A missing version file counts as a fresh install: both the resource and the
			// application entries are flagged for update.
			if (FileUtils.isFileExist(path)) {
				String data = FileUtils.readFileStringData(path, mLogger_);
				wbResorceVersion = (new JSONObject(data)).optString("Bundle-Version");
			}else {
				updatePresent = true;
				wbInfo.getJSONObject("WorkbenchResource").put("update",true);

				wbInfo.getJSONObject("WorkbenchApplication").put("update",true);
			}

			mLogger_.debug("MainActivityDelegate: installWorkbenchResourceForMonolithicContainer(): wbResorceVersion from text file = %s ", wbResorceVersion);
			// When the file exists but has no Bundle-Version, optString yields an empty string,
			// not null. So this default applies only when the file was absent.
			if(wbResorceVersion == null){
				wbResorceVersion = "1.0.0";
			}

			String prepackageWbResourceVersion = getVersion(wbInfo.optJSONObject("WorkbenchResource"));
			// Only a return of 1 from compareVersion(prepackaged, installed) marks the update. Any
			// other result leaves the flags as they were.
			if(VersionUtils.compareVersion(prepackageWbResourceVersion, wbResorceVersion)==1){
				mLogger_.debug("MainActivityDelegate: installWorkbench(): W update is available.");
				updatePresent = true;
				wbInfo.getJSONObject("WorkbenchResource").put("update",true);

				wbInfo.getJSONObject("WorkbenchApplication").put("update",true);
			}

			if(updatePresent) {
				log("MainActivityDelegate: installWorkbenchResourceForMonolithicContainer() : update exist : extracting workbench resources...");
				// Passing false as isFirstTimeInstall means a failure does not call installFailed
				// from here, and on success update.txt gets written.
				installOrUpdateWorkbench(am, installFolder, wbInfo, false);
				log("MainActivityDelegate: installWorkbenchResourceForMonolithicContainer() : update exist : extracting workbench resources...done");
			}
		} catch (Exception e) {
			log("MainActivityDelegate: installWorkbenchResourceForMonolithicContainer() : exception : %s", e);
			e.printStackTrace();
		}
	}

	private String getPrePackageDef() throws IOException {
		// An IOException propagates to getWorkbenchDetails, which logs it and returns what it has
		// collected so far.
		return InstallUtil.readFileStringData(Application.getContext().getAssets().open("prepackage.json"));
	}

	/**
	 * Takes the first application named WorkbenchApplication, then adds each of its listed
	 * components by name. Names with no matching definition are skipped silently.
	 */
	private JSONObject getWorkbenchDetails(){
		mLogger_.debug("MainActivityDelegate: getWorkbenchDetails() : start ");
		JSONObject wbInfo = new JSONObject();

		try {
			String prepackageDef = getPrePackageDef();
			mLogger_.debug("MainActivityDelegate: getWorkbenchDetails() : prepackageDef : %s",prepackageDef);
			JSONObject packagedef = new JSONObject(prepackageDef);
			JSONArray apps = packagedef.optJSONArray("applications");

			if(apps!=null) {
				for (int i=0;i<apps.length();i++){
					JSONObject app = apps.getJSONObject(i);
					String appName = app.optString("name");
					if(appName!=null && appName.equals("WorkbenchApplication")) {
						wbInfo.put("WorkbenchApplication",app);
						break;
					}
				}
			}

			if(wbInfo.has("WorkbenchApplication")){
				JSONArray compNames = wbInfo.optJSONObject("WorkbenchApplication").optJSONArray("components");
				JSONArray components = packagedef.optJSONArray("components");

				if(compNames!=null && components!=null){
					for(int i=0;i<compNames.length();i++) {
						String name=compNames.getString(i);
						JSONObject compDef = getCompDefinition(components,name);

						if(compDef!=null){
							wbInfo.put(name,compDef);
						}
					}
				}
			}
		} catch (Exception e) {
			mLogger_.debug("MainActivityDelegate: getWorkbenchDetails() : exception : %s",e);
		}

		return wbInfo;
	}

	/*
	 * Extracts the updated workbench components and resources from the bundled prepackage.zip
	 * and records the updated definitions in workspace/update.txt.
	 */

	private void installOrUpdateWorkbench(AssetManager am, String installFolder,JSONObject wbInfo,boolean isFirstTimeInstall) throws Exception {
		String filesDir = Application.getContext().getFilesDir().getAbsolutePath();
		// Copy prepackage zip in workspace folder
		String prePkgDir= filesDir + File.separator + "workspace" + File.separator + "temp/prepackage";
		// The asset is copied to workspace/temp/prepackage so that it can be unzipped as a File.
		InstallUtil.createDirectory(prePkgDir,false);
		File zipFile = new File(prePkgDir+ "/prepackage.zip");
		InstallUtil.copyFile(am, "prepackage.zip", zipFile);

		mLogger_.debug("MainActivityDelegate: onCreate() : installWorkbenchComps " );
		InstallUtil.createDirectory(installFolder,false);
		InstallUtil.createDirectory(installFolder+"/temp",false);
		boolean isSuccess = true;
		boolean isUpdateRequired = false;
		try {

			boolean  isWbCompUpdateRequired=false;
			// The resource flag comes from the WorkbenchResource entry that
			// installWorkbenchResourceForMonolithicContainer sets. isWbCompUpdateRequired is fixed
			// at false in this method.
			boolean isWbResUpdateRequired = wbInfo.getJSONObject("WorkbenchResource").optBoolean("update");
			Map<String, File> files = null;
			JSONArray updates = new JSONArray();
			List<String> installedBundles = new ArrayList<>();
			GarbageFileHandler garbageHandler=GarbageFileHandler.getInstance();			
			if(isWbCompUpdateRequired || isWbResUpdateRequired) {
				JSONArray compNames = wbInfo.getJSONObject("WorkbenchApplication").optJSONArray("components");
				Map<String, String> updateCompUrls = new HashMap<>();
				Map<String, String> updateResUrls = new HashMap<>();
				for (int i = 0; i < compNames.length(); i++) {
					String compName = compNames.getString(i);
					JSONObject compDef = wbInfo.getJSONObject(compName);
					if (compDef.optBoolean("update", false) || (isWbResUpdateRequired && isResourceComponent(compDef.optString("class_name")))) {
						String url = compDef.optString("url");
						if (url == null || url.trim().length() < 1) {
							throw new Exception("URL not defined for Component " + compName);
						}
						if (isResourceComponent(compDef.optString("class_name"))) {
							updateResUrls.put(url, compName);
						} else {
							updateCompUrls.put(url, compName);
						}
					}
				}
				// Plugins are extracted into the install folder and resources into its temp
				// subfolder. The returned map is looked up by component name when bundles are
				// installed.
				files = InstallUtil.unzipPlugins(zipFile,installFolder,updateCompUrls);
				InstallUtil.unzipPlugins(zipFile,installFolder+"/temp",updateResUrls);

				mLogger_.debug("getPackageDefinition: startupList %s", updateCompUrls);
			}
			if (isWbCompUpdateRequired) {
				isSuccess = false;
				isUpdateRequired = true;
				JSONObject wbCompDef= null;

				JSONArray compNames = wbInfo.getJSONObject("WorkbenchApplication").optJSONArray("components");
				for (int i = 0; i < compNames.length(); i++) {
					String compName = compNames.getString(i);
					JSONObject compDef = wbInfo.getJSONObject(compName);
					if (compDef.optBoolean("update", false) && !isResourceComponent(compDef.optString("class_name"))) {
						// WorkbenchComponent is held back and appended last, so every other
						// component is installed before it.
						if(compName.equals("WorkbenchComponent")){
							wbCompDef= compDef;
						}else{
							updates.put(compDef);
						}
					}
				}

				updates.put(wbCompDef);

				for (int i = 0; i < updates.length(); i++) {
					JSONObject compDef = updates.getJSONObject(i);
					String compName = compDef.getString("name");

					// installedBundles records name plus version even for the bundle that failed.
					// The loop stops at the first failure.
					isSuccess = installBundle(installFolder, files.get(compName), compDef);

					installedBundles.add(compName+getVersion(compDef));
					if (!isSuccess) {
						break;
					}
					/*
					 * Clear Delta file as we have replaced it with complete plugin.
					 */
					String bundleVersion=compDef.optString("bundleVersion");
					// A non-blank bundleVersion queues the old delta file under name plus
					// bundleVersion for removal, because the full plugin replaces it.
					if(bundleVersion!=null && bundleVersion.trim().length()>0) {
						garbageHandler.addGarbageUrl(compName+bundleVersion,installFolder);
					}
				}
			}

			// Resources are installed only if the component step succeeded or did not run.
			if (isSuccess && isWbResUpdateRequired) {
				isUpdateRequired = true;
				isSuccess = doInitialResourceInstallation(installFolder+"/temp",filesDir, wbInfo);
			}

			if (!isSuccess && isFirstTimeInstall) {
				installFailed();
			}
			// On failure, pending garbage entries are dropped and each bundle recorded in
			// installedBundles is queued for removal instead.
			if(!isSuccess) {
				garbageHandler.clear();
				for(String bundle:installedBundles)
					garbageHandler.addGarbageUrl(bundle, installFolder);
			}

		} catch (Exception e) {
			mLogger_.error("getPackageDefinition: Unable to read prepackage.json", e);
		} finally {
			// Written only after a successful update that was not a first install. update.txt
			// lists every definition in wbInfo flagged update=true, including the
			// WorkbenchApplication and WorkbenchResource entries.
			if (isSuccess && isUpdateRequired && !isFirstTimeInstall) {
				Iterator<String> iter = wbInfo.keys();
				JSONArray updateInfo = new JSONArray();

				while (iter.hasNext()) {
					JSONObject def = wbInfo.getJSONObject(iter.next());
					if (def.optBoolean("update", false)) {
						updateInfo.put(def);
					}
				}
				createFile(filesDir, updateInfo,"update.txt");
			}
		}

		FileUtils.deleteDirectory(installFolder+"/temp");

	}

	private boolean isResourceComponent(String className){
		return (className!=null && className.startsWith("resource://"));
	}

	/**
	 * Checks that the bundle jar's manifest name and version match the component definition.
	 * The file is deleted afterwards.
	 * @param child jar file
	 */
	public boolean installBundle(String installFolder,File child, JSONObject compDef) {
		log("MainActivityDelegate: installBundle() : start ");
		InputStream inputStream=null;
		JarFile jarFile=null;
		boolean isSuccess=false;
		String pluginId=null;
		String pluginVersion=null;

		try {
			// Files that are not jars are accepted with no manifest check.
			if(!child.getName().endsWith(".jar"))
				isSuccess=true;
			else {
				jarFile = new JarFile(child);
				Manifest manifest = jarFile.getManifest();
				Attributes mainAttribs = manifest.getMainAttributes();
				// Keeps the text before the first ';'. For example "a.b;singleton:=true" gives
				// "a.b", and a missing attribute gives an empty string that cannot match the
				// component name.
				pluginId = getAttribute(mainAttribs,"Bundle-SymbolicName").split(";")[0];
				pluginVersion= getAttribute(mainAttribs,"Bundle-Version");
				String compName = compDef.getString("name");
				String compVersion = compDef.getString("version");

				// Both the name and the version must match exactly. On a mismatch installFailed
				// shows a toast and finishes the activity, and the method returns false.
				if (!compName.equals(pluginId) || !compVersion.equals(pluginVersion)) {
					log("MainActivityDelegate: installBundle() : ERROR : PLUGIN VERSION MISMATCH : plugin.name=%s  plugin.version=%s  compInfo.name=%s compInfo.version=%s",
							pluginId,pluginVersion,compName,compVersion);
					installFailed();
				}
				else {
					inputStream = new FileInputStream(child);
					log("MainActivityDelegate: installBundle() : Installing pluginId=%s  version=%s ...",pluginId,pluginVersion);

					log("MainActivityDelegate: installBundle() : Installing pluginId=%s  version=%s ...done",pluginId,pluginVersion);

					isSuccess=true;
				}
			}
		} catch (Exception e) {
			log("MainActivityDelegate: installBundle() : Installing pluginId=%s  version=%s ...exception : %s",pluginId,pluginVersion,e);
			e.printStackTrace();
			installFailed();
			isSuccess=false;

		}
		finally {
			// The extracted file is deleted whether or not the check passed.
			InstallUtil.deleteFile(child);
			InstallUtil.closeQuitely(jarFile);
			InstallUtil.closeQuitely(inputStream);
		}
		log("MainActivityDelegate: installBundle() : end : success=%b",isSuccess);

		return isSuccess;
	}

	private void installFailed() {
		// The toast is posted to the UI thread, and the calling thread then waits 2 s before
		// finish so the message can appear before the activity closes.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(Application.getContext(), "WorkbenchInstallation failed please contact administrator.",
						Toast.LENGTH_LONG).show();
			}
		});
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {

			mLogger_.error("Error in sleep");
		}
		finish();
	}

	/**
	 * Works in two phases. Every newer resource archive is first unzipped into a sibling
	 * "<name>_temp" folder. Only when all of them succeed is each old folder replaced. On an error
	 * only the temp folders are removed, and the existing resources stay in place.
	 */
	private boolean doInitialResourceInstallation(String installFolder,String filesDir, JSONObject wbInfo) {
		mLogger_.debug("InstallationManager: doInitialResourceInstallation :: start");
		boolean isSuccess = true;
		String resDirectory=filesDir+File.separator + "openstream/resources/";
		List<String> oldResList = new ArrayList<String>();
		try {
			JSONArray workbenchComps = wbInfo.getJSONObject("WorkbenchApplication").getJSONArray("components");
			String resourceURL;
			for(int j=0; j<workbenchComps.length(); j++) {
				JSONObject compObj = wbInfo.getJSONObject(workbenchComps.getString(j));
				if(isResourceComponent(compObj.optString("class_name"))) {
					String resName = compObj.optString("class_name").substring(11);
					String versionFileLocation = resDirectory+resName+File.separator+"cuemeBundleVersion.txt";

					boolean isInitalInstall = true;
					String resVersion = null;
					if(FileUtils.isFileExist(versionFileLocation)) {
						isInitalInstall=false;
						String data = FileUtils.readFileStringData(versionFileLocation, mLogger_);
						JSONObject resData = new JSONObject(data);
						resVersion = resData.optString("Bundle-Version");
					}
					else {
						mLogger_.debug("cuemeBundleVersion file doesn't exist so assuming res version to be 1.0.0");
						// A missing version file is treated as 1.0.0, so any packaged version that
						// compares higher gets installed.
						if(isInitalInstall)
							resVersion = "1.0.0";
					}
					resourceURL=compObj.optString("url");
					mLogger_.debug("InstallationManager: registerWorkbenchComps :: Install workbench resource from %s",
							resourceURL);
					String resExtractLocation = installFolder+File.separator+resourceURL;
					String folderUrl = resDirectory+resName+"_temp";
					/*
					 * We process only if the packaged version is greater than the installed one
					 * */

					if(VersionUtils.compareVersion(compObj.optString("version"),resVersion)==1) {
						mLogger_.debug("resource upgrading");
						compObj.put("update", true);
						InstallUtil.createDirectory(folderUrl, true);
						mLogger_.debug("InstallationManager: doResourceInstall :: unzipping to= %s", folderUrl);
						oldResList.add(resDirectory+resName);
						ZipUtils.unzip(new File(resExtractLocation), folderUrl, mLogger_);
						FileUtils.deleteFile(resExtractLocation);
						JSONObject manifestInfo = new JSONObject();
						manifestInfo.put("Bundle-Version",compObj.getString("version"));
						FileUtils.writeToFile(folderUrl+File.separator+"cuemeBundleVersion.txt", manifestInfo.toString(), mLogger_);
					}
				}
			}
			if(oldResList!=null) {
				for(String resPath: oldResList) {
					FileUtils.deleteDirectory(resPath);
					// The name is the last path segment. For example ".../resources/workbench"
					// renames "workbench_temp" back to "workbench" after the old folder is
					// deleted.
					String resName = resPath.substring(resPath.lastIndexOf("/")+1);
					FileUtils.rename(resPath+"_temp", resName, mLogger_);
				}	
			}

		} catch (Exception e) {
			mLogger_.error("MainActivityDelegate: doInitialResourceInstallation :: Error ", e);
			isSuccess = false;
			if(oldResList!=null) {
				for(String resPath: oldResList) {
					FileUtils.deleteDirectory(resPath+"_temp");
				}	
			}
		}finally {
			// The temp extraction folder is removed in every case. installOrUpdateWorkbench
			// deletes the same folder again afterwards.
			FileUtils.deleteDirectory(installFolder);
		}

		mLogger_.debug("InstallationManager: doInitialResourceInstallation :: end");
		return isSuccess;
	}


	/**
	 * Does nothing until onCreate has set the logger. The arguments are passed to the logger's
	 * format-style debug.
	 */
	private void log(String msg,Object... args) {

		if(mLogger_!=null)
			mLogger_.debug(msg, args);
	}

	private void logError(String msg,Object... args) {

		if(mLogger_!=null)
			mLogger_.error(msg, args);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		log("CuemeActivityDelegate : onRequestPermissionsResult() : requestCode="+requestCode+" permissions="+permissions+" grants="+grantResults);
		
		try {
			// Permission results go only to Application, never to the hosted activity. Errors are
			// caught as well as exceptions, so neither escapes the callback.
			Application.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} catch(Exception ex) {
			logError("CuemeActivityDelegate : onRequestPermissionsResult() : exception "+ex);
		} catch(Error err) {
			log("CuemeActivityDelegate : onRequestPermissionsResult() : exception "+err);
		}
	}

}
