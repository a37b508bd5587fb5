/*
 * Hashes a string to a hexadecimal digest with the platform MessageDigest.
 */
package com.galtarel.android.utils;

import java.security.MessageDigest;

public class Md5Generator {

    /** Lower-case hex MD5 of the UTF-8 bytes of s, 32 characters. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into the range 0..255, so every byte gives
                // exactly two digits: -1 becomes 255, written "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every failure surfaces as an unchecked exception wrapping the cause, including the
            // NullPointerException from a null s.
            throw new RuntimeException(e);
        }
    }
}
