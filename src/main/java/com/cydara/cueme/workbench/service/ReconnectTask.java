/*
 * Retries the service connection on its own thread while the service reports no connection and the
 * session is still logged in. Each pass sleeps for the offline-authentication interval, then calls
 * connect only if the connection is still down and a reconnect is pending.
 */
package com.cydara.cueme.workbench.service;

// service thread
final class ReconnectTask implements Runnable {
    private WorkbenchService service;

    ReconnectTask(WorkbenchService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        long reconnectWaitingTime = WorkbenchSettings.getOfflineAuthenticationInterval();
        this.service.logger.debug("Service : reconnect() : started , sleep.interval = %d", reconnectWaitingTime);
        int attemptLoop = 1;
        // These flags belong to the service and can be changed by other threads; the loop ends
        // once either condition flips.
        while (!this.service.connectionOk && this.service.loginSession.isLoggedIn()) {
            this.service.logger.debug("Trying to reconnect : attempt # %d", attemptLoop);
            try {
                Thread.sleep(reconnectWaitingTime);
                // Rechecked after the sleep, because the connection may have been restored in the
                // meantime.
                if (!this.service.connectionOk) {
                    if (this.service.reconnectPending && this.service.loginSession.isLoggedIn()) {
                        this.service.logger.debug("Service : reconnect() thread : attempt # %d", attemptLoop);
                        this.service.connect();
                    }
                }
            } catch (Exception ex) {
                this.service.logger.error(ex);
            }
            attemptLoop++;
        }
    }
}
