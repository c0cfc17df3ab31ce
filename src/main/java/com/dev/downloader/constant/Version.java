/*
 * Supplies the version string and a user-agent combining it with the Android release.
 */
package com.dev.downloader.constant;

import android.os.Build;

public class Version {
    public static final String value = "3.8.10";
    public static final String UA = "Orbit/" + Version.value + " (android " + Build.VERSION.RELEASE + ")";
}
