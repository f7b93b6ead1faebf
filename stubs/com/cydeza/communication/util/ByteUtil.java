// Stand-in for ByteUtil of the maker's unpublished link library com.cydeza.communication (big-endian helpers).
package com.cydeza.communication.util;

public class ByteUtil {

    public static byte[] byteMerger(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) len += p == null ? 0 : p.length;
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            if (p == null) continue;
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    public static int byteArrayToInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static long bytestoLong(byte[] b, int off) {
        return ((long) byteArrayToInt(b, off) << 32) | (byteArrayToInt(b, off + 4) & 0xffffffffL);
    }
}
