/*
 * Converts between big-endian byte arrays and Java numbers.
 */
package com.cydeza.meicloud.util;

/**
 * Big-endian conversions, most significant byte first.
 */
public class ByteUtils {

    public static int readInt(byte[] bytes, int offset) {
        // Masking with 0xff stops sign extension, so bytes 00 00 01 FF give 511; offset + 3 must
        // lie inside the array.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static byte[] longToBytes(long value) {
        byte[] b = new byte[8];
        // Fills from index 7 down, taking the low byte each round, so 258 ends as ... 01 02.
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) value;
            value >>= 8;
        }
        return b;
    }
}
