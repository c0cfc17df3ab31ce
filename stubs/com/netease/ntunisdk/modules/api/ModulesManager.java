/*
 * Stand-in for UniSDK's module manager, outside code that no registry serves. It is a small
 * working replacement of the "deviceInfo" module only, answering from the device itself.
 */
package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ModulesManager {
    private static final ModulesManager sInst = new ModulesManager();
    private static final String TRANS_ID = UUID.randomUUID().toString();
    private Context mContext;
    private String mIssuerDomain = "";

    public static ModulesManager getInst() {
        return sInst;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * The issuer domain that the app gives; empty where none is given.
     */
    public void setIssuerDomain(String issuerDomain) {
        mIssuerDomain = issuerDomain;
    }

    /**
     * Answers the "methodId" of the json; an unknown module or method gets "".
     */
    public String extendFunc(String caller, String module, String json) {
        if (!"deviceInfo".equals(module)) {
            return "";
        }
        try {
            switch (new JSONObject(json).optString("methodId")) {
                case "getTransId":
                    return TRANS_ID;
                case "getUDID":
                    return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                case "getTimeZone":
                    return TimeZone.getDefault().getID();
                case "getAreaZone":
                    return Locale.getDefault().getCountry();
                case "getNetworkType":
                    return getNetworkType(false);
                case "getNetworkType4Downloader":
                    return getNetworkType(true);
                case "getNetworkInfoJson":
                    String type = getNetworkType(false);
                    return new JSONObject().put("type", type).put("connected", !"none".equals(type)).toString();
                case "getIssuerDomain":
                    return mIssuerDomain;
                default:
                    return "";
            }
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * wifi, mobile or none; another link is ethernet or other, and "unknown" for the downloader.
     */
    private String getNetworkType(boolean forDownloader) {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (null == info || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return forDownloader ? "unknown" : "ethernet";
            default:
                return forDownloader ? "unknown" : "other";
        }
    }
}
