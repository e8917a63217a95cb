/*
 * Tells the user that audio recording was refused by showing a toast, posted to the UI thread by
 * the permission callback.
 */
package com.cydara.mmi.ink.gui;

import android.content.Context;
import android.widget.Toast;

import com.cydara.mmi.gui.Application;

final class PermissionDeniedToast implements Runnable
    {
        PermissionDeniedToast(RecordPermissionCallback parent) {

        }
        
        @Override
        public final void run()
        {
            Context context = Application.getDelegateContext();
            // Falls back to the application context when no delegate context is set.
            if (context == null) {
                context = Application.getContext();
            }
            Toast.makeText(context, "Recording audio failed, permission denied.", 2000).show();
            return;
        }
    }
