/*
 * Turns a password into a fixed 32-character hex string.
 */
package com.cydeza.meicloud.util;

import java.security.MessageDigest;

/**
 * Encodes a password before it is sent or stored: the lowercase hex MD5 of its UTF-8 bytes, so the
 * servers compare the same encoded value on every login.
 */
public class PasswordEncoder {

    public static String encode(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and formatting with %02x keeps leading zeros, so byte 0x0F
                // gives 0f.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Also reached for a null password, because the NullPointerException from getBytes is
            // caught and wrapped here.
            throw new RuntimeException(e);
        }
    }
}
