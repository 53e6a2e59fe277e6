/*
 * Tracks the current connection through one volatile int, so a writer's update is seen by readers
 * on other threads. Every check reads that single field once, so each answer matches one snapshot.
 * The IP, Wi-Fi name and MAC are independent volatile strings and are not updated together with
 * the type.
 */
package com.letv.tracker.env;

import android.net.ConnectivityManager;

/**
 * The device's network. The active ConnectivityManager type (-1 = none) is kept as one int, and
 * the network type and connection checks are derived from it.
 */
public class Network {

    /**
     * Starts at -1, so a fresh object reports no network until the first setActiveNetworkType.
     */
    private volatile int activeNetworkType = -1;
    private volatile String ipAddress;
    private volatile String wifiName;
    private volatile String macAddress;

    public void setActiveNetworkType(int type) {
        this.activeNetworkType = type;
    }

    public int getLastActiveNetworkType() {
        return activeNetworkType;
    }

    /**
     * @return "WIFI", "MOBILE", "ETHERNET", else the type number; null without a network
     */
    public String getNetworkType() {
        switch (activeNetworkType) {
            case -1:
                return null;
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            // Any other type is reported by its number, e.g. TYPE_BLUETOOTH (7) gives "7".
            default:
                return String.valueOf(activeNetworkType);
        }
    }

    public boolean isNetworkAvaiable() {
        // Only -1 counts as no network; any other value, known or not, counts as available.
        return activeNetworkType != -1;
    }

    public boolean isWifiConnected() {
        return activeNetworkType == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMobileConnected() {
        return activeNetworkType == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isEthernetConnected() {
        return activeNetworkType == ConnectivityManager.TYPE_ETHERNET;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
