/*
 * Exposes a public static BundleContext field and static platform and bundle methods. As written,
 * the void methods have empty bodies, getFrameworkFactory, loadConfigProperties and
 * getInstalledBundles return null, and installBundle, update and uninstall return true without
 * reading their arguments.
 */
package com.cydara.cueme.workbench.felix;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Launcher {
    /**
     * Public and mutable, so any class can read or replace it; nothing in this class assigns it.
     */
    public static BundleContext context;

    public static void launchPlatform(String[] args) throws Exception {
    }

    public static void exitPlatform() {
    }

    public static void stopPlatform() {
    }

    private static Object getFrameworkFactory() throws Exception {
	return null;
    }

    public static void loadSystemProperties() {
    }

    public static Map<String, String> loadConfigProperties() {
	return null;
    }

    public static void copySystemProperties(Map<String, String> configProps) {
    }

    public static boolean installBundle(String location, InputStream is) {
	return true;
    }

    public static void startAllBundles() {
    }

    public static Set<String> getInstalledBundles() {
	return null;
    }

    private static void logBundleState(Bundle[] bundles, String logPrefix) {
    }

    private static void logBundleState(Bundle bundle, String logPrefix) {
    }

    public static void refreshAllBundles() {
    }

    public static boolean update(String location, InputStream is) {
	return true;
    }

    public static boolean uninstall(String location) {
	return true;
    }
}
