/*
 * Stand-in for UniSDK's manager, a sign-in and billing SDK that is not rebuilt here: it answers
 * its own version and channel.
 */
package com.netease.ntunisdk.base;

public class SdkMgr {
    private static final SdkMgr sInst = new SdkMgr();

    public static SdkMgr getInst() {
        return sInst;
    }

    public static String getBaseVersion() {
        return "0.0.0-stub";
    }

    public String getAppChannel() {
        return "stub";
    }
}
