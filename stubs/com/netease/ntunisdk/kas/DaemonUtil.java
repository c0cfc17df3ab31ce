/*
 * Stand-in for UniSDK's keep-alive service, outside code that no registry serves. It keeps
 * nothing alive: it only records whether it was started.
 */
package com.netease.ntunisdk.kas;

import android.content.Context;

public class DaemonUtil {
    private static boolean sRunning = false;

    public static boolean init(Context context) {
        sRunning = null != context;
        return sRunning;
    }

    public static void disable() {
        sRunning = false;
    }
}
