/*
 * Stand-in for UniSDK's utilities, outside code that no registry serves: only the debug flag.
 */
package com.netease.ntunisdk.base;

public class UniSdkUtils {
    public static boolean isDebug = false;
}
