/*
 * Case-insensitive equality in which two nulls are equal and null never equals a non-null string.
 */
package com.dev.downloader.utils;

public class StringUtil {
    public static boolean equalsIgnoreCase(String a, String b) {
        return null == a ? null == b : a.equalsIgnoreCase(b);
    }
}
