/*
 * Computes MD5 hex digests of strings and files; both paths go through newDigest and toHex.
 */
package com.cydeza.meicloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public class Md5Utils {

    public static String md5(String text) {
        MessageDigest digest = newDigest();
        return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String md5(File file) {
        MessageDigest digest = newDigest();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Streams the file in 64 KiB chunks, so large files are hashed without being loaded
            // whole.
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            // Logger.error also appends this failure to the day's error log file.
            Logger.error("Md5Utils", "md5 of " + file + " failed", e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            // Turns the checked lookup failure into an unchecked one, so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, then low, each masked to 0 to 15, so a negative byte such as 0xA3
            // gives a3 instead of a sign-extended value.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
