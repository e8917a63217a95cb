/*
 * Wraps the Android WifiManager in a lazily created singleton: getInstance builds the object and,
 * on first use, fetches the Wi-Fi system service from the application context into mWifi_, which
 * every other method then queries or drives. Logging goes through mLogger_, which only setLogger
 * assigns, so setLogger is needed before the methods that log. Signal readings start from the
 * connection's RSSI, which WifiManager.calculateSignalLevel turns either into a quality label or
 * into a 0–100 strength figure. connectToProfile matches a requested SSID against the saved
 * network profiles.
 */
package com.cydara.cueme.platform.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.util.List;

/**
 * Provides various utilities for WLAN Device. <br>
 */
public class WLanUtil {

    private static WLanUtil instance_ = null;
    WifiManager mWifi_ = null;
    private Logger mLogger_ = null;
    /**
     * Set only by initialize; enable and disable check it before touching mWifi_, while the other
     * methods assume it is already true.
     */
    public boolean initialized_ = false;

    /**
     * Returns an instance of WlanUtil, initializing it if needed.
     * @return an instance of <b>WLANUtil</b>.
     */
    public static synchronized WLanUtil getInstance() {
        if (instance_ == null) {
            instance_ = new WLanUtil();
        }
        // Checked apart from creation so that an instance whose flag is false gets initialized
        // again on the next call.
        if (!instance_.initialized_) {
            instance_.initialize();
        }
        return instance_;
    }

    public void initialize() {
        // Needs the application context to be available, so getInstance must not run before the
        // application is set up.
        mWifi_ = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
        initialized_ = true;
    }

    public synchronized void setLogger(Logger logger_) {
        this.mLogger_ = logger_;
    }

    public boolean isEnabled() {
        return mWifi_.isWifiEnabled();
    }

    public boolean enable() {
        boolean retval = false;
        try {
            if (!initialized_) {
                mLogger_.debug("WLAN: Not initialized.");
            } else {
                // Returns true only when this call switched the radio on, so an already enabled
                // radio yields false.
                if (!mWifi_.isWifiEnabled()) {
                    if (mWifi_.setWifiEnabled(true)) {
                        mLogger_.debug("WLAN: Enabled");
                        retval = true;
                    }
                } else {
                    mLogger_.debug("WLAN: Already connected.");
                }
            }
        } catch (Exception e) {
            mLogger_.error("WLAN: Exception: ", e);
            retval = false;
        }
        return retval;
    }

    public void disable() {
        try {
            if (!initialized_) {
                mLogger_.debug("WLAN: Not initialized.");
            } else {
                // The result of setWifiEnabled is ignored, so the log line appears even if the
                // request was refused.
                mWifi_.setWifiEnabled(false);
                mLogger_.debug("WLAN: Disabled");
            }
        } catch (Exception e) {
            mLogger_.error("WLAN: Exception: ", e);
        }
    }

    /**
     * This method will return the signal quality level of the current
     * connection, calculated from its RSSI.
     * @return "EXCELLENT", "VERYGOOD", "GOOD", "FAIR", "POOR", "NOSIGNAL" or "NA"
     */
    public String getSignalQuality() {
        WifiInfo localWifiInfo = (WifiInfo) mWifi_.getConnectionInfo();
        if (null == localWifiInfo) {
            //this should not happen
            return interpretationSignalQlty(0);
        }
        try
        {
            int rssi = localWifiInfo.getRssi();
            mLogger_.debug("WiFI RSSI : %d", rssi);
            // An RSSI of 0 is taken to mean no access point is reachable and is reported as level
            // 0.
            if (rssi != 0) {
                // With 5 levels the library returns 0 to 4, which map to NOSIGNAL through
                // VERYGOOD.
                return  interpretationSignalQlty(  WifiManager.calculateSignalLevel(rssi, 5));
            }
            //there is not wifi access or not talking to the AP
            return interpretationSignalQlty(0);
        }
        catch (Exception localException)
        {
            mLogger_.error(localException);
        }
        return interpretationSignalQlty(0);
    }

    public int getSignalStrength() {
        WifiInfo localWifiInfo = (WifiInfo) mWifi_.getConnectionInfo();
        if (null == localWifiInfo) {
            //this should not happen
            return 0;
        }

        try {
            int rssi = localWifiInfo.getRssi();
            mLogger_.debug("WiFI RSSI : %d", rssi);
            if (rssi != 0) {
                // 20 levels give 0 to 19, scaled by 5 into a percentage: level 12 becomes 60.
                int level = WifiManager.calculateSignalLevel(rssi, 20);
                level = level * 5;
                if (level >= 100)
                    level = 100;
                return level;
            }
            //there is not wifi access or not talking to the AP
            return 0;
        } catch (Exception localException) {
            mLogger_.error(localException);
        }
        return 0;
    }

    /**
     * Maps a level index to its label; any value outside 0 to 5 yields "NA".
     */
    private String interpretationSignalQlty(int i) {
        switch (i) {
            case 0:
                return "NOSIGNAL";
            case 1:
                return "POOR";
            case 2:
                return "FAIR";
            case 3:
                return "GOOD";
            case 4:
                return "VERYGOOD";
            case 5:
                return "EXCELLENT";
        }
        return "NA";
    }

    /**
     * Connects to a profile for the specified SSID.
     *
     * @return boolean value indicating true if the connection was successful
     * and false if not.
     */
    public boolean connectToProfile(String SSID) {
        // A null list returns false before any logging.
        List<WifiConfiguration> configurations = mWifi_.getConfiguredNetworks();
        if (null == configurations) {
            return false;
        } else {
            for (int i = 0; i < configurations.size(); i++) {
                WifiConfiguration netconfig = configurations.get(i);
                String profileSSID = netconfig.SSID;
                // Saved SSIDs may be wrapped in double quotes, so "\"Lab\"" is trimmed to Lab
                // before it is compared with the plain requested name.
                if (netconfig.SSID.startsWith("\"") && netconfig.SSID.endsWith("\"")) {
                    mLogger_.debug("connectToProfile : Trim first and last quotes from profile ssid %s", profileSSID);
                    profileSSID = netconfig.SSID.substring(1, netconfig.SSID.length() - 1);
                }
                mLogger_.debug("connectToProfile : profile SSID=%s, requested SSID=%s, profile.networkId=%d", profileSSID, SSID, netconfig.networkId);
                // The match ignores case; if enableNetwork fails, the loop goes on to later
                // profiles with the same SSID.
                if (profileSSID.equalsIgnoreCase(SSID)) {
                    if (mWifi_.enableNetwork(netconfig.networkId, true)) {
                        mLogger_.debug("WLAN : Connected successfully to profile : %s", SSID);
                        return true;
                    }
                }
            }
            // Also reached when matching profiles exist but enabling each of them failed.
            mLogger_.error("WLAN : Couldn't find profile : %s", SSID);
            return false;
        }
    }

    public String getSSID() {
        if (mWifi_.getConnectionInfo() != null) {
            // Returns the SSID exactly as WifiInfo reports it, so no quotes are trimmed here,
            // unlike in connectToProfile.
            return mWifi_.getConnectionInfo().getSSID();
        }
        return null;
    }

}
