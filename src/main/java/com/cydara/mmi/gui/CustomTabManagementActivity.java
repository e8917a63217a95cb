/*
 * Launches a custom tab intent and reports through its activity result whether the tab was closed
 * on request or left by the user. onCreate restores the tab intent, started flag and target name
 * from the launch extras or saved state. onNewIntent either closes at once or marks a relaunch and
 * stores the new intent. onResume then takes one action: close, relaunch, first launch, or cancel
 * when the activity resumes with the tab already started.
 */
package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

public class CustomTabManagementActivity extends Activity {

	/**
	 * Keys shared by the launch extras, the saved bundle and the result intent.
	 */
	static final String KEY_CUSTOMTAB_STARTED = "customTabStarted";
	static final String KEY_CUSTOMTAB_INTENT = "customTabIntent";
	static final String KEY_TARGET_NAME = "targetName";
	static final String KEY_CLOSE_REQUEST = "closeRequest";
	static final String KEY_OPEN_REQUEST = "openRequest";

	private Intent mCustomTabIntent;
	private boolean mCustomTabStarted = false;
	private String mTargetName = null;
	private Logger mLogger_ = null;
	
	// flags to store internal state
	private boolean isCloseRequest = false;
	/**
	 * Set by extractState or onNewIntent and cleared in onResume before acting, so each is
	 * consumed once.
	 */
	private boolean isRelaunchRequest = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared first so only a close flag found in the extras or saved bundle leads to the
		// close branch.
		isCloseRequest = false;

		// After recreation, the saved bundle restores the started flag, so the tab is not launched
		// a second time.
		if(savedInstanceState == null){
			extractState(getIntent().getExtras());
		}
		else{
			extractState(savedInstanceState);
		}
		mLogger_ = CuemeLogger.getLogger("com.cydara");
		mLogger_.debug("CustomTabManagementActivity : onCreate() : inside");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLogger_.debug("CustomTabManagementActivity : onResume() : begin : " 
				+ "isCloseRequest=" + isCloseRequest + " isRelaunchRequest=" + isRelaunchRequest
				+ " isCustomTabStarted="+mCustomTabStarted);

		// A pending close takes priority over a relaunch, and both take priority over a first
		// launch.
		if(isCloseRequest){
			isCloseRequest = false;
			mLogger_.debug("CustomTabManagementActivity : onResume()#closeRequest :  closing the custom tab...");
			String closeRequestTargetName = null;
			Intent intent = getIntent();
			if(intent != null){
				Bundle extras = intent.getExtras();
				if(extras != null){
					closeRequestTargetName = extras.getString("closeRequestTargetName", null); 
				}
			}
			handleCustomTabClosed(closeRequestTargetName);
			finish();
			mLogger_.debug("CustomTabManagementActivity : onResume()#closeRequest :  closing the custom tab...done");	
		}
		else if(isRelaunchRequest){
			mLogger_.debug("CustomTabManagementActivity : onResume()#relaunchRequest : relaunching custom tab...");
			isRelaunchRequest = false;
			Intent intent = getIntent();
			if(intent != null){
				// Re-reads the tab intent and flags from the new extras before starting the tab.
				extractState(intent.getExtras());				
			}
			startActivity(mCustomTabIntent);
			mCustomTabStarted = true;
			mLogger_.debug("CustomTabManagementActivity : onResume()#relaunchRequest : relaunching custom tab...done");
		}
		else if(!mCustomTabStarted && mCustomTabIntent != null){
			mLogger_.debug("CustomTabManagementActivity : onResume()#openRequest : launcing custom tab...");
			startActivity(mCustomTabIntent);
			mCustomTabStarted = true;
			mLogger_.debug("CustomTabManagementActivity : onResume()#openRequest : launcing custom tab...done");
		}
		else{
			// For example, once the tab was started, the user backing out of it resumes this
			// activity with no flags set, giving RESULT_CANCELED.
			mLogger_.debug("CustomTabManagementActivity : onResume() : user canceled the custom tab...");
			handleCustomTabCanceled();
			mLogger_.debug("CustomTabManagementActivity : onResume() : user canceled the custom tab...done");
			mLogger_.debug("CustomTabManagementActivity : onResume() : end");
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mLogger_.debug("CustomTabManagementActivity : onNewIntent() :  begin");
		// Reset so each new intent decides afresh; an open request counts as a relaunch only while
		// a tab is started.
		isRelaunchRequest = false;
		isCloseRequest = false;
        if(intent != null){
            Bundle extras = intent.getExtras();
            if(extras != null){
                boolean tmpCloseRequest = extras.getBoolean(KEY_CLOSE_REQUEST, false);
                boolean tmpOpenRequest = extras.getBoolean(KEY_OPEN_REQUEST, false);
                String closeRequestTargetName = extras.getString("closeRequestTargetName", null);
                // Answered here with RESULT_OK and finish, without storing the intent or waiting
                // for onResume.
                if(tmpCloseRequest){
                	isCloseRequest = true;
                    handleCustomTabClosed(closeRequestTargetName);
                    finish();
                    return;
                }
                else if(tmpOpenRequest && mCustomTabStarted){
                	isRelaunchRequest = true;
                }
            }
        }
        // Update the intent with new intent.
        // We will process it in onResume() method
        setIntent(intent);
        mLogger_.debug("CustomTabManagementActivity : onNewIntent() :  end : " 
				+"isCloseRequest=" + isCloseRequest + " isRelaunchRequest=" + isRelaunchRequest);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the started flag, tab intent and target name are saved; the close flag is not.
		outState.putBoolean(KEY_CUSTOMTAB_STARTED, mCustomTabStarted);
		outState.putParcelable(KEY_CUSTOMTAB_INTENT, mCustomTabIntent);
		outState.putString(KEY_TARGET_NAME, mTargetName);
	}

	/**
	 * Returns RESULT_CANCELED carrying the stored target name.
	 */
	private void handleCustomTabCanceled(){
		Intent resultIntent = new Intent();
		resultIntent.putExtra(KEY_TARGET_NAME, mTargetName);
		setResult(RESULT_CANCELED, resultIntent);
	}

	/**
	 * Returns RESULT_OK with the stored target name, a true close flag and the given target name,
	 * which may be null.
	 */
	private void handleCustomTabClosed(String targetName){
		Intent resultIntent = new Intent();
		resultIntent.putExtra(KEY_TARGET_NAME, mTargetName);
		resultIntent.putExtra(KEY_CLOSE_REQUEST, true);
		resultIntent.putExtra("closeRequestTargetName", targetName);
		setResult(RESULT_OK, resultIntent);
	}

	/**
	 * A null bundle finishes the activity and leaves the fields unchanged.
	 */
	private void extractState(Bundle bundle){
		if(bundle == null){
			if(mLogger_ != null){
				mLogger_.error("CustomTabManagementActivity : extractState() :  There is no response to handle. exiting.");
			}
			finish();
		}
		else{
			mCustomTabIntent = (Intent) bundle.getParcelable(KEY_CUSTOMTAB_INTENT);
			mCustomTabStarted = bundle.getBoolean(KEY_CUSTOMTAB_STARTED, false);
			isCloseRequest = bundle.getBoolean(KEY_CLOSE_REQUEST, false);
			mTargetName = bundle.getString(KEY_TARGET_NAME, null);
		}
	}
	

}
