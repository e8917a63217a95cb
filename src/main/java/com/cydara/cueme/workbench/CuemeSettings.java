/*
 * Exposes the workbench settings as static calls with no instances. Each method passes its
 * arguments to service.WorkbenchSettings unchanged and returns its answer as it is.
 */
package com.cydara.cueme.workbench;

/**
 * The container's settings as the workbench pages' script interface reads them.
 */
public final class CuemeSettings {

    private CuemeSettings() {
    }

    /**
     * Workbench settings; each call is answered by service.WorkbenchSettings.
     */
    public static final class WorkbenchSettings {

        private WorkbenchSettings() {
        }

        public static boolean isAllUpdatesDisabled() {
            return com.cydara.cueme.workbench.service.WorkbenchSettings.isAllUpdatesDisabled();
        }

        public static boolean isOfflineAuthentication() {
            return com.cydara.cueme.workbench.service.WorkbenchSettings.isOfflineAuthentication();
        }

        public static boolean isAdditionalPasscodeEnabled() {
            return com.cydara.cueme.workbench.service.WorkbenchSettings.isAdditionalPasscodeEnabled();
        }

        /**
         * The key and default go through as given; how a missing key is resolved is decided by
         * service.WorkbenchSettings.
         */
        public static boolean getBooleanSetting(String key, boolean defaultValue) {
            return com.cydara.cueme.workbench.service.WorkbenchSettings.getBooleanSetting(key, defaultValue);
        }
    }
}
