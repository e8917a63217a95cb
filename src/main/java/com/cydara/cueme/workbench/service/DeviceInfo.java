package com.cydara.cueme.workbench.service;

import com.cydara.mmi.log.CuemeLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The device's details as ServiceUtils.getDeviceInfo reads them from the platform, sent with each
 * DM event; deviceIdentifier, deviceName and enabled are updated from the Register response.
 */
final class DeviceInfo {
    String deviceOs;
    String deviceOsVersion;
    String deviceIdentifier;
    String imei;
    String phoneNumber;
    String resolution;
    String model;
    String containerId;
    String userAgent;
    String dmUserAgent;
    String memory;
    String deviceName;
    String appId;
    String appName;
    String appVersion;
    /**
     * Stays false until the Register response sets it.
     */
    boolean enabled = false;

    /** Device parameters carried by every event except Connect. */
    final void addDeviceInfo(ServiceEvent ev) {
        ev.putParam("deviceIdentifier", deviceIdentifier);
        ev.putParam("deviceOs", deviceOs);
        ev.putParam("deviceOsVersion", deviceOsVersion);
        ev.putParam("model", model);
        ev.putParam("resolution", resolution);
        ev.putParam("memory", memory);
        ev.putParam("containerId", containerId);
        ev.putParam("appId", appId);
        ev.putParam("appName", appName);
        ev.putParam("appVersion", appVersion);
        ev.putParam("DM-User-Agent", dmUserAgent);
    }

    /** Identity parameters carried by Authenticate and Register; keeps a DEVICE_NAME already set from the user's profile. */
    final void addDeviceAuthInfo(ServiceEvent ev) {
        ev.putParam("IMEI", imei);
        ev.putParam("PHONE_NUMBER", phoneNumber);
        // Only a missing (null) DEVICE_NAME is filled in, so a name taken from the user's profile
        // wins over the device's own name.
        if (ev.getParam("DEVICE_NAME") == null) {
            ev.putParam("DEVICE_NAME", deviceName);
        }
    }

    /**
     * The user's workbench log and the logs of the open apps that exist, where their log writers
     * put them (a writer takes its folder when it is registered).
     */
    static List getLogFiles(String uid, Set openApps) {
        List names = new ArrayList();
        // For example, uid "u1" and open apps {"app1"} look up "u1_cueme.log" and "app1_mmi.log".
        names.add(uid + "_cueme.log");
        // A null set of open apps gives the workbench log alone.
        if (openApps != null) {
            Iterator it = openApps.iterator();
            while (it.hasNext()) {
                names.add(it.next() + "_mmi.log");
            }
        }
        List logFiles = new ArrayList();
        for (int i = 0; i < names.size(); i++) {
            // A name may give null or several paths; only the paths whose file exists on disk are
            // returned.
            List files = CuemeLogger.getLogFilesByFileName((String) names.get(i));
            for (int j = 0; files != null && j < files.size(); j++) {
                if (new File((String) files.get(j)).exists()) {
                    logFiles.add(files.get(j));
                }
            }
        }
        return logFiles;
    }
}
