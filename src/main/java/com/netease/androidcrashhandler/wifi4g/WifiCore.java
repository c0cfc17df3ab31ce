/*
 * Answers whether the device has a connected network, and whether that active network is mobile,
 * using the ConnectivityManager from the Context stored in NTCrashHunterKit. Both checks need that
 * Context set first; before then getContext returns null and the lookup throws.
 */
package com.netease.androidcrashhandler.wifi4g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.androidcrashhandler.NTCrashHunterKit;

/**
 * Network checks through the crash kit's Context.
 */
public class WifiCore {
    private static final WifiCore sInstance = new WifiCore();

    public static WifiCore getInstance() {
        return sInstance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) NTCrashHunterKit.sharedKit().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnectNet() {
        NetworkInfo info = getActiveNetworkInfo();
        return null != info && info.isConnected();
    }

    public boolean isConnectedMobile() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a connected TYPE_MOBILE network counts, so a connected Wi-Fi network or no active
        // network gives false.
        return null != info && info.isConnected() && ConnectivityManager.TYPE_MOBILE == info.getType();
    }
}
