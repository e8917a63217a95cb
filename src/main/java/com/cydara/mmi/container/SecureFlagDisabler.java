/*
 * Clears FLAG_SECURE from the window of the delegate activity and then from the window of the main
 * activity, both taken from Application's static getters. Each activity is handled in its own try
 * block, so a failure on the first still lets the second run. Exceptions and Errors are logged
 * through the container's logger and are not rethrown. A null activity skips its step without any
 * log line.
 */
package com.cydara.mmi.container;

import android.app.Activity;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;

final class SecureFlagDisabler implements Runnable {
    private ContainerComponent container;
    SecureFlagDisabler(ContainerComponent container){
        this.container = container;
    }

    /**
     * Has no return value or status; failures appear only in the container log.
     */
    public final void run() {
        try {
            Activity delegateActivity = Application.getDelegateContext();
            if ( delegateActivity != null ){
                container.logger.debug("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to cueme activity...");
                // With a null window, both debug lines are still logged but no flag is cleared.
                if ( delegateActivity.getWindow() != null )
                    delegateActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                container.logger.debug("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to cueme activity...done");
            }
        }catch ( Exception e ){
            container.logger.error("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to cueme activity...exception : %s",e);
        }catch ( Error e ){
            container.logger.error("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to cueme activity...error : %s",e);
        }

        // This runs even if the delegate step above threw.
        try {
            Activity activity = Application.getContext();
            if ( activity != null ){
                container.logger.debug("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to main activity...");
                if ( activity.getWindow() != null )
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                container.logger.debug("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to main activity...done");
            }
        }catch ( Exception e ){
            container.logger.error("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to main activity...exception : %s",e);
        }catch ( Error e ){
            container.logger.error("ContainerComponent doProcessEvent()#disableSecureSecreen : removing secure flag to main activity...error : %s",e);
        }
    }
};
