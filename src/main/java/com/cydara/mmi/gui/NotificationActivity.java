package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;

/**
 * System-assigned activity when clicking on a notification in the notification
 * bar. Just forward its parent activity.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // The delegate is started only when no application context exists and the app is not
        // paused; otherwise this activity just closes.
        if ((!isWorkbenchRunning()) && (!Application.isCuemePaused())) {
            Log.d("Cue-me", "MessageReceiver : consumeBrodcastMessage() : Placing it on notification bar : Targetting MainActivityDelegate.");

            Intent intent = new Intent(this, MainActivityDelegate.class);
            // Passes the notification payload, which MessageReceiver puts under
            // "notificationData", on to the main activity delegate.
            intent.putExtra("payload", getIntent().getStringExtra("notificationData"));
            startActivity(intent);
        }
        // Always finishes so this activity never stays on the back stack.
        finish();
    }

    private boolean isWorkbenchRunning(){
        return (Application.getContext() != null);
    }
}
