/*
 * Handles the result of the record-audio permission request. On a grant it posts a task that
 * starts recording, otherwise a task that shows a denial toast, and both run on the UI thread.
 * Only the first permission and its result are examined.
 */
package com.cydara.mmi.ink.gui;

import android.content.pm.PackageManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;

import java.util.HashMap;

final class RecordPermissionCallback implements IRuntimePermissionsResult 
    {
        DefaultInkUI inkUI = null;

        RecordPermissionCallback(DefaultInkUI aUI)
        {
            this.inkUI = aUI;
        }
    
        @Override
        public final void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults,HashMap user)
        {
            // Null or empty arrays end the call with no recording and no toast.
            if ((permissions != null) && (permissions.length > 0) &&
                    (grantResults != null) && (grantResults.length > 0))
            {
                String permission = permissions[0];
                int result = grantResults[0];
    
                // Any other permission name, or a denial, takes the toast branch, and the name
                // match ignores case.
                if (((permission != null) && (permission.equalsIgnoreCase(android.Manifest.permission.RECORD_AUDIO))) && 
                        (result == PackageManager.PERMISSION_GRANTED))
                {
                    inkUI.logger.debug("PriteRia : requestRecordAudioPermission() : user granted RECORD_AUDIO permission.");
                    Application.runOnUiThread(new StartRecordingTask(this));
                }
                else
                {
                    inkUI.logger.error("PriteRia : requestRuntimePermissions() : User denied RECORD_AUDIO permission.");
                    Application.runOnUiThread(new PermissionDeniedToast(this));
                }
            }
            
            return;
        }
    }
