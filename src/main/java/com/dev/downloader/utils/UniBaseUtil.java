/*
 * Collects device, network and app details for download reports. Most values come from
 * ModulesManager.extendFunc calls that share a fixed module id and differ only in the JSON
 * methodId. The issuer domain is looked up once and cached in a static field, and getIssuerUrl
 * uses it to rewrite URLs. setOnStart fills a ReportInfo in independent blocks so that one failing
 * lookup does not stop the rest.
 */
package com.dev.downloader.utils;

import android.os.Build;
import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.model.ReportInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

public class UniBaseUtil {
    private final static String TAG = UniBaseUtil.class.getSimpleName();
    private static String issuerDomain = null;

    public static String getTransId() {
        return ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getTransId\"}");
    }

    public static String getNetworkInfoJson() {
        return ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getNetworkInfoJson\"}");
    }

    public static String getNetworkType() {
        String network = ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getNetworkType4Downloader\"}");
        // Falls back to the generic query when the downloader-specific one returns nothing or a
        // value containing "unknow".
        if (TextUtils.isEmpty(network) || network.contains("unknow")) {
            network = ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getNetworkType\"}");
        }
        return network;
    }

    public static String getIssueDomain() {
        if (null != issuerDomain) {
            return issuerDomain;
        }

        issuerDomain = ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getIssuerDomain\"}");
        // A null lookup is stored as "" so the non-null check above caches the miss and the module
        // is not asked again.
        if (null == issuerDomain) {
            issuerDomain = "";
        }

        return issuerDomain;
    }

    public static String getIssuerUrl(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return urlStr;
        }

        String issuerDomain = getIssueDomain();
        if (TextUtils.isEmpty(issuerDomain)) {
            return urlStr;
        }

        // String.replace swaps every literal occurrence of the fixed domain anywhere in the URL,
        // not only in the host part.
        return urlStr.replace("netease.com", issuerDomain);
    }

    public static void setOnStart(ReportInfo reportInfo) {
        if (null == reportInfo) {
            return;
        }

        reportInfo.os_name = "android";
        reportInfo.mobile_type = Build.MODEL;
        reportInfo.mobile_brand = Build.BRAND;
        reportInfo.mobile_manufacturer = Build.MANUFACTURER;
        reportInfo.os_ver = Build.VERSION.RELEASE;

        // Failures here are ignored silently. network_isp is set only if both earlier lookups
        // succeed, since an exception skips the rest of the block.
        try {
            reportInfo.transid = getTransId();
            reportInfo.udid = ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getUDID\"}");
            reportInfo.network_isp = "LawNotPermitted";
        } catch (Exception ignored) {}

        reportInfo.network = getNetworkType();
        reportInfo.timezone = ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getTimeZone\"}");
        reportInfo.areazone = ModulesManager.getInst().extendFunc("orbit3.8.10", "deviceInfo", "{\"methodId\":\"getAreaZone\"}");
        reportInfo.udt_ver = Version.value;

        // Throwable is caught so errors as well as exceptions from these SDK calls are only
        // logged, leaving the fields unset.
        try {
            reportInfo.unisdk_ver = SdkMgr.getBaseVersion();
            reportInfo.app_channel = SdkMgr.getInst().getAppChannel();
        } catch (Throwable throwable) {
            LogUtil.w(TAG, "" + throwable);
        }

        // If getExternalFilesDir returns null, the path lookup throws after bundleid is set, so
        // bundleid is kept while appExtPath and is_mumu stay unset.
        try {
            reportInfo.bundleid = ContextRef.getInstance(null).get().getPackageName();
            reportInfo.appExtPath = ContextRef.getInstance(null).get().getExternalFilesDir(null).getPath();
            reportInfo.is_mumu = TextUtils.equals(Build.ID, "V417IR");
        } catch (Throwable throwable) {
            LogUtil.w(TAG, "" + throwable);
        }
    }

    /**
     * Returns false whenever reading the flag throws.
     */
    public static boolean isUniSdkDebugOn() {
        boolean isDebug = false;

        try {
            isDebug = UniSdkUtils.isDebug;
        } catch (Throwable throwable) {
            LogUtil.w(TAG, "" + throwable);
        }

        return isDebug;
    }
}
