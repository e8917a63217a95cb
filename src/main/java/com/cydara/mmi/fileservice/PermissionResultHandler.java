/*
 * Handles the answer to a runtime permission request made before a save. The grant codes are
 * folded into one flag. If every permission is granted, the payload held since construction is
 * written through component.saveFile and reported as saveSuccess or saveFail via addFileEvent. If
 * any permission is denied, saveFail is sent with the permissionError JSON plus a per-permission
 * breakdown. The target name is read from extras under the key "target".
 */
package com.cydara.mmi.fileservice;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the outcome of a runtime permission request and, only for
 * ObveRix.permissionRequestCode, finishes the pending save with the payload held from
 * construction.
 */
final class PermissionResultHandler implements IRuntimePermissionsResult {
    private ObveRix component;
    private Object payload;

    PermissionResultHandler(ObveRix component, Object payload) {
        this.component = component;
        this.payload = payload;
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults, final HashMap extras) {
        // Null or empty arrays end the call before any event is sent, so the pending save is
        // neither completed nor reported as failed.
        if ( permissions == null || permissions.length <= 0 || grantResults == null || grantResults.length <= 0 ) {
            return;
        }

        // The loop runs over permissions, so grantResults must be at least as long as permissions
        // or the indexing throws.
        final int length = permissions.length;
        boolean allGranted = true;
        for ( int i = 0; i < length; ++i ) {
            final String permission = permissions[i];
            boolean granted;
            // Only a result of 0 counts as granted; for results [0, -1] the flag is still true
            // after the first entry and false after the second.
            if ( grantResults[i] == 0 ) {
                granted = true;
            } else {
                granted = false;
            }
            if ( !granted ) {
                allGranted = false;
            }
            // logs the combined result of all permissions checked so far
            component.logger.debug( "ObveRix : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b" , permission , allGranted );
        }

        // extras must be non-null and must hold a String under "target", otherwise this line
        // throws before either branch runs.
        final String target = (String)extras.get( "target" );
        if ( allGranted ) {
            component.logger.debug( "ObveRix : requestRuntimePermissions()#onRequestPermissionsResult() : User granted requested permissions." );
            // A full grant under any other request code is only logged and triggers no save.
            if ( requestCode == ObveRix.permissionRequestCode ) {
                component.logger.debug( "ObveRix : activate()#onRequestPermissionsResult() : resuming setup..." );
                try {
                    component.logger.debug( "ObveRix : doProcessEvent()#save  : target=%s  : saving file..." , target );
                    // saveFile returning null is reported as saveFail with a fixed message rather
                    // than as an exception.
                    final String savedFile = component.saveFile( target , this.payload );
                    component.logger.debug( "ObveRix : doProcessEvent()#save  : target=%s  : saving file...done" , target );
                    if ( savedFile != null ) {
                        component.addFileEvent( "saveSuccess" , target , savedFile );
                    } else {
                        component.addFileEvent( "saveFail" , target , "Failed to save file." );
                    }
                } catch ( Exception ex ) {
                    component.logger.error( "ObveRix : activate()#onRequestPermissionsResult() : target=%s  : saving file...exception %s" , target , ex );
                    // The exception's own message becomes the event detail, and it may be null.
                    component.addFileEvent( "saveFail" , target , ex.getMessage() );
                }
            }
        } else {
            component.logger.error( "ObveRix : requestRuntimePermissions()#onRequestPermissionsResult() : User denied permission." );

            // toJson builds a new object on each call, so adding requiredPermissions below leaves
            // the shared permissionError instance unchanged.
            final JSONObject json = FileServiceException.permissionError.toJson();
            final JSONArray requiredPermissions = new JSONArray();
            if ( permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0 ) {
                for ( int j = 0; j < grantResults.length; ++j ) {
                    try {
                        final JSONObject jsonObject = new JSONObject();
                        final String permission = permissions[j];
                        boolean granted;
                        if ( grantResults[j] == 0 ) {
                            granted = true;
                        } else {
                            granted = false;
                        }
                        jsonObject.putOpt( "permission" , permission );
                        jsonObject.putOpt( "isPermissionGranted" , granted );
                        // Only denied permissions get the rationale keys, and the do-not-ask-again
                        // flag is taken as the negation of shouldShowRequestPermissionRationale.
                        if ( !granted ) {
                            try {
                                final boolean showRationale = Application.getContext().shouldShowRequestPermissionRationale( permission );
                                jsonObject.putOpt( "shouldShowRequestPermissionRationale" , showRationale );
                                jsonObject.putOpt( "isDoNotAskAgainCheckedByUser" , !showRationale );
                            } catch ( Exception ex2 ) {}
                        }
                        requiredPermissions.put( jsonObject );
                    } catch ( Exception ex3 ) {}
                }
            }
            try {
                json.putOpt( "requiredPermissions" , requiredPermissions );
            } catch ( JSONException ex4 ) {}
            // A denial under any other request code is logged but sends no event.
            if ( requestCode == ObveRix.permissionRequestCode ) {
                component.addFileEvent( "saveFail" , target, json );
            }
        }
    }
}
