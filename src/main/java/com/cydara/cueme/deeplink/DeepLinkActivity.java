/*
 * Forwards the intent that opened this activity, then always closes the activity. If the workbench
 * is already running, the intent goes to Application.onDeeplink. Otherwise MainActivityDelegate is
 * started with the same URI and a copy of the extras.
 */
package com.cydara.cueme.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.gui.Application;

public class DeepLinkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try { super.onCreate(savedInstanceState); }
		catch(RuntimeException e) { }
		catch(Exception e) { } 
		catch(Error e) { }

		try {

			Intent intent = getIntent();
			Uri uri = intent.getData();

			// On this branch the original intent is passed on. Its extras are merged from a copy,
			// or from an empty bundle, so afterwards getExtras() is non-null even when it was null
			// before.
			if(Application.isWorkbenchRunning() == true) {

				Bundle bundle = null;
				if(intent.getExtras() != null) { bundle = new Bundle(intent.getExtras()); }
				else { bundle = new Bundle(); }

				intent.putExtras(bundle);

				Application.onDeeplink(intent);

			}
			else {

				Bundle bundle = null;
				if(intent.getExtras() != null) { bundle = new Bundle(intent.getExtras()); }
				else { bundle = new Bundle(); }

				// An explicit intent for the launcher; the URI is set only when present.
				Intent activityIntent = new Intent(this, MainActivityDelegate.class);

				if(uri != null) { activityIntent.setData(uri); }				
				activityIntent.putExtras(bundle);

				startActivity(activityIntent);

			}

		} 
		catch(RuntimeException e) { Log.e("Cue-me", "DeepLinkActivity : onCreate() : runtime exception "+e.toString()); }
		catch(Exception e) { Log.e("Cue-me", "DeepLinkActivity : onCreate() : exception "+e.toString()); }
		catch(Error e) { Log.e("Cue-me", "DeepLinkActivity : onCreate() : error "+e.toString()); }		
		finally {

			// Placed in finally so the activity finishes on every path, including caught failures.
			finish();
		}

	}
}
