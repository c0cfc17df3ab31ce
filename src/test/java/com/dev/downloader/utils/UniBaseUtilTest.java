/*
 * Checks UniBaseUtil on a Robolectric device. setOnStart must copy device, network, locale and SDK
 * values into a ReportInfo, and network types must be named as expected. Issuer URLs must have
 * their domain replaced, and the debug flag must follow UniSdkUtils. The connect helper is public
 * and static so that the crash upload tests can choose the active network too.
 */
package com.dev.downloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.dev.downloader.model.ReportInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UniBaseUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Makes a connected network of the given ConnectivityManager type the active one. */
    public static void connect(Application app, int type) {
        // Subtype 0, available and connected, so isConnected checks and type checks both see a
        // live network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        // Replaces the active network on the ConnectivityManager shadow; later lookups through the
        // same app get this one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void reportInfoIsFilledFromTheDeviceAndUniSdk() {
        // A fixed ANDROID_ID lets the udid field be compared exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        connect(app, ConnectivityManager.TYPE_MOBILE);
        ReportInfo info = new ReportInfo();
        UniBaseUtil.setOnStart(info);
        assertEquals("android", info.os_name);
        assertEquals(Build.MODEL, info.mobile_type);
        assertEquals(Build.BRAND, info.mobile_brand);
        assertEquals(Build.MANUFACTURER, info.mobile_manufacturer);
        assertEquals("15", info.os_ver);
        assertEquals(UniBaseUtil.getTransId(), info.transid);
        assertFalse(info.transid.isEmpty());
        assertEquals("a1b2c3", info.udid);
        // The test expects this fixed network_isp value instead of a carrier name.
        assertEquals("LawNotPermitted", info.network_isp);
        // The mobile network type set above is reported as mobile.
        assertEquals("mobile", info.network);
        assertEquals(TimeZone.getDefault().getID(), info.timezone);
        assertEquals(Locale.getDefault().getCountry(), info.areazone);
        assertEquals("3.8.10", info.udt_ver);
        assertEquals(SdkMgr.getBaseVersion(), info.unisdk_ver);
        assertEquals(SdkMgr.getInst().getAppChannel(), info.app_channel);
        assertEquals("com.netease.retrorampage", info.bundleid);
        // appExtPath holds the path of the app's external files dir.
        assertEquals(app.getExternalFilesDir(null).getPath(), info.appExtPath);
        assertFalse(info.is_mumu);

        // Changing Build.ID through reflection flips is_mumu on the next setOnStart, so the flag
        // is recomputed on every call.
        ReflectionHelpers.setStaticField(Build.class, "ID", "V417IR");
        UniBaseUtil.setOnStart(info);
        assertTrue(info.is_mumu);
        // setOnStart accepts null without throwing.
        UniBaseUtil.setOnStart(null);
    }

    @Test
    public void networkTypeFallsBackToTheGeneralType() throws Exception {
        connect(app, ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is named wifi both by getNetworkType and in the type field of getNetworkInfoJson.
        assertEquals("wifi", UniBaseUtil.getNetworkType());
        assertEquals("wifi", new JSONObject(UniBaseUtil.getNetworkInfoJson()).getString("type"));

        connect(app, ConnectivityManager.TYPE_ETHERNET);
        // Ethernet has no special case and comes back as the general type name.
        assertEquals("ethernet", UniBaseUtil.getNetworkType());
    }

    @Test
    public void issuerDomainReplacesEveryNeteaseDomainAndIsLookedUpOnce() {
        ModulesManager.getInst().setIssuerDomain("example.org");
        // An empty URL comes back empty.
        assertEquals("", UniBaseUtil.getIssuerUrl(""));
        // The domain is replaced wherever it occurs, in the host and in the query alike.
        assertEquals("https://a.example.org/x?h=example.org",
                UniBaseUtil.getIssuerUrl("https://a.netease.com/x?h=netease.com"));
        ModulesManager.getInst().setIssuerDomain("example.net");
        // The issuer domain is looked up only once: after the switch, URLs still get the first
        // domain.
        assertEquals("https://example.org/", UniBaseUtil.getIssuerUrl("https://netease.com/"));
    }

    @Test
    public void debugFollowsUniSdk() {
        // The flag is read on every call, so flipping it flips the result; the test sets it back
        // to false at the end.
        UniSdkUtils.isDebug = true;
        assertTrue(UniBaseUtil.isUniSdkDebugOn());
        UniSdkUtils.isDebug = false;
        assertFalse(UniBaseUtil.isUniSdkDebugOn());
    }
}
