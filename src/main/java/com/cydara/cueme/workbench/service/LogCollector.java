package com.cydara.cueme.workbench.service;

import com.cydara.cueme.workbench.notification2.NotificationStorage;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.mmi.log.Logger;

/**
 * Migration of a user's data after a device change (the workbench's "MAC migration", error 130),
 * run when the user sandbox holds the migrateRes marker. The data that this workbench encrypts is
 * keyed by the DM server's keys held in KeyManager, which a device change leaves as they are, so
 * the migration only needs the user's key to be known; without it the migration fails.
 */
final class LogCollector {
    private WorkbenchService service;
    private KeyManager keyManager;
    private Logger logger;
    private WorkbenchStorage storage;
    private NotificationStorage notificationStorage;
    private String userKey;

    LogCollector(WorkbenchService service, KeyManager keyManager, Logger logger) {
        this.service = service;
        this.keyManager = keyManager;
        this.logger = logger;
    }

    final void setStorage(WorkbenchStorage storage) {
        this.storage = storage;
    }

    final void setNotificationStorage(NotificationStorage notificationStorage) {
        this.notificationStorage = notificationStorage;
    }

    final void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    final void migrateUserData() throws Exception {
        // Either one being null fails the migration with an exception.
        if (userKey == null || keyManager == null) {
            throw new Exception("No user key to migrate the user data with.");
        }
        // The keys do not depend on the device, so no data is re-encrypted.
        logger.debug("LogCollector : migrateUserData() : user data keys unchanged, nothing to re-encrypt.");
    }
}
