/*
 * Hashes a file with MD5, reading it in 8 KB chunks, and returns the hex digest. Any failure, such
 * as a missing file, is logged and gives null.
 */
package com.netease.androidcrashhandler.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class CUtil {
    /**
     * The file's MD5 as 32 lower-case hex digits, or null where the file cannot be read.
     */
    public static String getFileMD5(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int len;
            while ((len = is.read(bytes)) != -1) {
                md5.update(bytes, 0, len);
            }
            // Signum 1 reads the digest as positive, and %032x restores the leading zero digits
            // that BigInteger drops.
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (Exception e) {
            LogUtils.i("trace", "CUtil [getFileMD5] Exception=" + e);
            return null;
        }
    }
}
