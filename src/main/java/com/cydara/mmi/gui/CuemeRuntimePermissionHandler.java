/*
 * Gives callers one way to request Android runtime permissions and get the result back through a
 * callback on any API level. On API 23 and above, each request is stored in a static map under a
 * newly generated code and passed to an activity. The host activity must forward its permission
 * result to onRequestPermissionsResult here, which removes the entry and raises the stored
 * callback. Below API 23 nothing is requested, and a background thread reports every permission as
 * granted.
 */
package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;

public class CuemeRuntimePermissionHandler {
    /**
     * Incremented before each use, so the first request uses 1001. It is separate from the
     * caller's requestCode, which is kept in the stored request.
     */
    private static int sPermissionRequestCode_ = 1000;
    /**
     * Pending requests keyed by generated code; an entry is removed only when its result arrives.
     */
    private static HashMap<Integer, PermissionRequest> mPermissionCallbacks_ = new HashMap<Integer, PermissionRequest>();

    // Check that a given permission is granted.
    // return true if permission is granted. The permission must have been requested and accepted.
    // return false if permission is denied, or not requested yet,
    // Below API level 23 permissions are always treated as granted.
    public static boolean isPermissionGranted(String permission){
        boolean retVal = true;
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if(apiLevel >= Build.VERSION_CODES.M) {
            // On API 23 and above, a null context leaves the result false.
            retVal = false;
            Context context = Application.getContext();
            if(context != null) {
                int permissionCheck = context.checkSelfPermission(permission);
                if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    // Old API, raises ICuemeRuntimePermissionCallback callback
    public static void requestPermissions(String[] permissions, ICuemeRuntimePermissionCallback callback, Logger logger){
        // Uses -1 as the request code and no context data.
        requestPermissions(-1, permissions, null, null, callback, logger);
    }

    // New API, raises IRuntimePermissionsResult callback
    public static void requestPermissions(int requestCode, String[] permissions, HashMap<String, Object> contextData,
                                          IRuntimePermissionsResult callback, Logger logger){
        // Passes null as the old-style callback so the new-style one gets stored.
        requestPermissions(requestCode, permissions, contextData, callback, null, logger);
    }

    /**
     * Core of both public variants. A null or empty permissions array returns without any
     * callback, and so does a missing activity or a request that throws, which only logs. When
     * both callbacks are given, the old-style one is used.
     */
    public static void requestPermissions(final int requestCode, final String[] permissions, final HashMap<String, Object> contextData,
                                          final IRuntimePermissionsResult newCallback, final ICuemeRuntimePermissionCallback oldCallback, final Logger logger){
        log(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : begin : permissions=" + permissions);
        if(permissions == null || permissions.length == 0){
            log(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : Invalid permissions parameters. Do nothing.");
            return;
        }
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if(apiLevel >= Build.VERSION_CODES.M) {
            // Prefers the delegate context as the activity showing the dialog, falling back to the
            // plain context getter.
            Activity activity = Application.getDelegateContext();
            if(activity == null){
                activity = Application.getContext();
            }
            final Activity f_activity = activity;
            if(f_activity != null) {
                try {
                    log(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : requesting runtime permissions...");

                    // The entry is stored before asking the activity so it exists when the result
                    // comes back; for example, the second request in the process uses code 1002.
                    sPermissionRequestCode_++;
                    PermissionRequest request;
                    // Only one callback field is ever set on the request, and it is chosen here.
                    if(oldCallback != null){
                        request = new PermissionRequest(requestCode, permissions, contextData, oldCallback, logger);
                    }
                    else{
                        request = new PermissionRequest(requestCode, permissions, contextData,  newCallback, logger);
                    }
                    mPermissionCallbacks_.put(sPermissionRequestCode_, request);

                    f_activity.requestPermissions(permissions, sPermissionRequestCode_);
                    log(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : requesting runtime permissions...done");
                } catch (Exception e) {
                    logError(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : requesting runtime permissions...exception %s", e);
                } catch (Error e) {
                    logError(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : requesting runtime permissions...exception %s", e);
                }
            }
        }
        else{
            logError(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : runtime permission is not required for api.level="+apiLevel+". raising success callback.");

            // Raises the callback on a new thread, so this method returns before the callback
            // runs, as with a real request. Throwables from the callback are swallowed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One PERMISSION_GRANTED per permission, so two permissions give {GRANTED,
                        // GRANTED}.
                        int[] result = new int[permissions.length];
                        for(int i=0; i<permissions.length; i++){
                            result[i] = PackageManager.PERMISSION_GRANTED;
                        }
                        if(oldCallback != null){
                            oldCallback.onRequestPermissionsResult(permissions, result);
                        }
                        else if(newCallback != null){
                            newCallback.onRequestPermissionsResult(requestCode, permissions, result, contextData);
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            }).start();
        }
        log(logger, "CuemeRuntimePermissionHandler : requestRuntimePermissions() : end");
    }


    /**
     * Called with the platform's generated code. The entry is removed on first match, so a
     * repeated result for that code only logs an error. The new-style callback gets the caller's
     * original requestCode and contextData instead of the generated code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Logger logger) {
        try {
            log(logger, "CuemeRuntimePermissionHandler : onRequestPermissionsResult() :  begin : requestCode=%d permissions=%s", requestCode, permissions);
            PermissionRequest request = mPermissionCallbacks_.remove(requestCode);
            if(request != null){
                int originalRequestCode = request.requestCode;
                // newCallback is checked first, but for stored requests only one of the two is
                // non-null.
                if(request.newCallback != null){
                    log(logger, "CuemeRuntimePermissionHandler : onRequestPermissionsResult() : raising new callback...");
                    request.newCallback.onRequestPermissionsResult(originalRequestCode, permissions, grantResults, request.contextData);
                    log(logger, "CuemeRuntimePermissionHandler : onRequestPermissionsResult() : raising new callback...done");
                }
                else if(request.oldCallback != null){
                    log(logger, "CuemeRuntimePermissionHandler : onRequestPermissionsResult() : raising old callback...");
                    request.oldCallback.onRequestPermissionsResult(permissions, grantResults);
                    log(logger, "CuemeRuntimePermissionHandler : onRequestPermissionsResult() : raising old callback...done");
                }
            }
            else{
                Log.e("Cue-me", "No request matches for the runtime permission result.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        log(logger, "CuemeRuntimePermissionHandler : onRequestPermissionsResult() :  end");
    }


    /**
     * Holds the caller's code, its context data and one of the two callback kinds until the result
     * arrives.
     */
    private static class PermissionRequest{
        int requestCode = -1;
        boolean userOldCallback = false;
        String[] permissions;
        HashMap<String, Object> contextData;
        ICuemeRuntimePermissionCallback oldCallback;
        IRuntimePermissionsResult newCallback;
        Logger logger;

        public PermissionRequest(int aRequestCode, String[] aPermissions,
                                 HashMap<String, Object> aContextData,
                                 ICuemeRuntimePermissionCallback aCallback,
                                 Logger aLogger){
            requestCode = aRequestCode;
            permissions = aPermissions;
            contextData = aContextData;
            oldCallback = aCallback;
            logger = aLogger;
            userOldCallback = true;
        }

        public PermissionRequest(int aRequestCode, String[] aPermissions,
                                 HashMap<String, Object> aContextData,
                                 IRuntimePermissionsResult aCallback,
                                 Logger aLogger){
            requestCode = aRequestCode;
            permissions = aPermissions;
            contextData = aContextData;
            newCallback = aCallback;
            logger = aLogger;
        }
    }

    /**
     * Both helpers skip logging when the logger is null.
     */
    private static void log(Logger logger, String msg, Object... args) {
        if (logger != null) logger.debug(msg, args);
    }

    private static void logError(Logger logger, String msg, Object... args) {
        if (logger != null) logger.error(msg, args);
    }
}
