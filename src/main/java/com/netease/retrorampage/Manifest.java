/*
 * Holds permission name strings for this app's package as constants, grouped under the nested
 * permission class so callers reference them by field.
 */
package com.netease.retrorampage;

public final class Manifest {
    public static final class permission {
        public static final String ngpush = "com.netease.retrorampage.permission.ngpush";
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "com.netease.retrorampage.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
