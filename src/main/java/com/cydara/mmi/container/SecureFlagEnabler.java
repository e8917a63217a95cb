/*
 * Adds FLAG_SECURE to the window of the delegate activity and then to the window of the main
 * activity, each obtained from Application's static getters. The two steps are wrapped in separate
 * try blocks, so a failure on the first does not stop the second. Exceptions and Errors are only
 * logged through the container's logger. A null activity skips its step silently.
 */
package com.cydara.mmi.container;

import android.app.Activity;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;

final class SecureFlagEnabler implements Runnable {
    private ContainerComponent container;
    SecureFlagEnabler(ContainerComponent container){
        this.container = container;
    }

    public final void run() {
        try {
            Activity delegateActivity = Application.getDelegateContext();
            if ( delegateActivity != null ){
                container.logger.debug("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to cueme activity...");
                // This checks the activity, not its window. A null window throws
                // NullPointerException here, and the catch below logs it.
                if ( delegateActivity != null )
                    delegateActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                container.logger.debug("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to cueme activity...done");
            }
        }catch ( Exception e ){
            container.logger.error("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to cueme activity...exception : %s",e);
        }catch ( Error e ){
            container.logger.error("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to cueme activity...error : %s",e);
        }

        // This runs even if the delegate step above threw.
        try {
            Activity activity = Application.getContext();
            if ( activity != null ){
                container.logger.debug("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to main activity...");
                if (activity.getWindow() != null)
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                container.logger.debug("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to main activity...done");
            }
        }catch ( Exception e ) {
            container.logger.error("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to main activity...exception : %s",e);
        }catch ( Error e ){
            container.logger.error("ContainerComponent doProcessEvent()#enableSecureSecreen : adding secure flag to main activity...error : %s",e);
        }
    }
}
