/*
 * Listener that routes push messages and notification tokens into a WorkbenchService and cancels
 * notifications through Android's NotificationManager. A message whose header matches
 * "TroubleShoot Alert", ignoring case, goes to the service's TSR handler, and any other message
 * makes the service fetch notifications. A new token is passed on only after the device is
 * registered, and only when it differs from the one in the token store. Every cancel path catches
 * and logs its own exceptions, so failures never reach the caller.
 */
package com.cydara.cueme.workbench.service;

import com.cydara.cueme.workbench.notification.INotificationServiceListener;
import com.cydara.cueme.workbench.notification2.NotificationUtils;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives push messages and notification tokens for the workbench service
 * and clears notifications shown in the tray.
 */
public final class NotificationService implements INotificationServiceListener {

    private Logger logger = CuemeLogger.getLogger("com.cydara");
    private WorkbenchStorage tokenStore;
    private WorkbenchService service = null;

    /**
     * Always throws, so instances can only come from the constructor that takes a
     * WorkbenchService.
     */
    public NotificationService() {
        /* NOT INSTANTIABLE
         * Raise the error.
         */
        this.logger.debug("NotificationService :: Instance creation not allowed!");
        throw new Error("Security exception!!");
    }
    
    public NotificationService(WorkbenchService workbenchService) {
        this.service = workbenchService;        
    }
    
    @Override
    public final void onMessageReceived(JSONObject notification) {
        this.logger.debug("NotificationService :: onMessageReceived :: message %s", notification);
        // A message with no header does not match, so it takes the fetch branch.
        String header = notification.optString("header");
        if (StringUtil.equalsIgnoreCase(header, "TroubleShoot Alert")) {
            this.service.onTsrNotification(notification);
        } else {
            // assume that message is a control notification, fetch the messages
            // from server
            service.fetchNotifications();
        }
    }

    // Accepts a new token only after device registration; an unchanged token is ignored.
    @Override
    public final void onRegistrationReceived(String notifToken) {
        this.logger.debug("NotificationService : onRegistrationReceived() : begin : " + notifToken);
        // Tokens that arrive before registration, or when no service is set, are logged and
        // dropped without being saved.
        if (null != this.service && this.service.isDeviceRegistered()) {
            try {

                String oldToken = this.tokenStore.getNotificationToken();
                logger.debug("NotificationService :: onRegistrationReceived :: saved notifToken %s", oldToken);
                // A null notifToken throws here and is caught below. If the stored token is null,
                // any non-null token counts as new.
                if (!notifToken.equalsIgnoreCase(oldToken)) {

                    logger.debug("NotificationService :: onRegistrationReceived :: save token ");
                    // If updateDeviceParams throws, the store update is skipped even though
                    // NotificationUtils already holds the token. The same token then counts as new
                    // again on the next callback.
                    NotificationUtils.setNotifToken(notifToken);
                    // the same value gets uses for updating deviceParam to server  
                    this.service.updateDeviceParams(notifToken);
                    // if success then saved the new token
                    this.tokenStore.updateNotificationToken(notifToken);

                }
            } catch (Exception e) {
                this.logger.error("NotificationService : onRegistrationReceived() : received token : exception %s", e);
                this.logger.error(e);
            }
        } else {
            this.logger.error("NotificationService : onRegistrationReceived() : received notification token, but DM registration is not complete yet. Ignoring the token :" + notifToken);
        }
    }

    /**
     * This must be set before a registered device's token arrives. Otherwise the lookup in
     * onRegistrationReceived fails inside its try and the token is only logged.
     */
    public final void setTokenStore(WorkbenchStorage store) {
        this.tokenStore = store;
    }

    /*
     * Clear all the notifications present in the tray.
     */
    public final void clearAllNotifications() {
        try {
            this.logger.error("NotificationService : clearAllNotifications() : begin");
            // Cancels every notification this app has posted. A missing context or service shows
            // up as an exception that is caught and logged.
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) Application.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            this.logger.error("NotificationService : clearAllNotifications() : end");
        } catch (Exception e) {
            this.logger.error("NotificationService : clearAllNotifications() : exception %s ", e);
            this.logger.error(e);
        }
    }

    /*
     * Clear the notification with this id present in the tray.
     */
    private void clearNotificationById(int id) {
        try {
            logger.error("NotificationService : clearNotificationById() : begin : id=");
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) Application.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            logger.error("NotificationService : clearNotificationById() : end");
        } catch (Exception e) {
            logger.error("NotificationService : clearNotificationById() : exception %s ", e);
            logger.error(e);
        }
    }

    /**
     * Takes the text of a JSON array of integer ids; for example, "[3,7]" cancels notifications 3
     * and 7. Text that does not parse, or an entry that is not a number, jumps to the outer catch.
     * Ids before that point stay cancelled and later ones are not touched.
     */
    public final void clearNotificationsByIds(String ids) {
        try {
            JSONArray idsArray;
            logger.error("NotificationService : clearNotificationById()#ids : begin : ids=%s", ids);
            idsArray = new JSONArray(ids);
            // An empty array skips looking up the NotificationManager altogether.
            if (idsArray.length() > 0) {
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) Application.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                for (int i = 0; i < idsArray.length(); i++) {
                    int id;
                    id = idsArray.getInt(i);
                    // Each cancel has its own catch, so one failing id does not stop the rest.
                    try {
                        logger.error("NotificationService : clearNotificationById() : deleting notifId=%d...", id);
                        notificationManager.cancel(id);
                        logger.error("NotificationService : clearNotificationById() : deleting notifId=%d...done", id);
                    } catch (Exception ex) {
                        logger.error("NotificationService : clearNotificationById() : deleting notifId=%d...exception %s", id, ex);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("NotificationService : clearNotificationById()#ids : deleting ids=%s...exception %s", ids, ex);
        }
        // Runs after both success and failure because it sits outside the try.
        logger.error("NotificationService : clearNotificationById()#ids : end");
    }
}
