/*
 * One shared settings object with two values. The upload address, null until setmUploadUrl runs,
 * is read by ZipProxy for each request. The Wi-Fi-only flag is false by default, and the upload
 * tests show it stops uploads over mobile.
 */
package com.netease.androidcrashhandler.config;

/**
 * The crash kit's settings, given by the kit's caller.
 */
public class ConfigCore {
    private static final ConfigCore sInstance = new ConfigCore();
    private boolean mWifiOnly = false;
    private String mUploadUrl = null;

    public static ConfigCore getInstance() {
        return sInstance;
    }

    public boolean ismWifiOnly() {
        return mWifiOnly;
    }

    public void setmWifiOnly(boolean wifiOnly) {
        mWifiOnly = wifiOnly;
    }

    public String getmUploadUrl() {
        return mUploadUrl;
    }

    public void setmUploadUrl(String uploadUrl) {
        mUploadUrl = uploadUrl;
    }
}
