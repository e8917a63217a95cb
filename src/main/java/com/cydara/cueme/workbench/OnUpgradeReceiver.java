package com.cydara.cueme.workbench;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

/**
 * class-name : OnUpgradeReceiver<br>
 * 
 * This class receives the broadcast sent when the application was updated
 * and logs the update.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {
    
    /**
     * Logs only; nothing is actually cleaned up on upgrade despite the message text.
     */
    private Logger logger = CuemeLogger.getLogger("com.cydara");

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("====================================");
        // Called by the system when the package is replaced, as registered in the manifest.
        logger.debug("OnUpgradeReceiver :: Workbench Application was Updated. Cleaning up resources");
        logger.debug("====================================");
    }

}
