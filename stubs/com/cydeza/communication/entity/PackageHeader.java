// Stand-in for PackageHeader of the maker's unpublished link library com.cydeza.communication.
// Layout of its own (40 bytes, big-endian): 0 body length(8), 8 protocol version(4), 12 function(2),
// 14 subversion(2), 16 timestamp(8), 24 session id(4), 28 encrypt(1), 29 package type(1), 30 file flag(1),
// 31 unused(1), 32 reserved(4), 36 unused(4).
package com.cydeza.communication.entity;

import com.cydeza.communication.util.ByteUtil;

import java.nio.ByteBuffer;

public class PackageHeader {
    public static int headerLenth = 40;

    private long inclusionLenth;
    private int encrypt;
    private int packageType;
    private int fileFlag;
    private int protocolVersion;
    private int sessionId;
    private int function;
    private int subversion;
    private int reserved;
    public long timestamp;

    public PackageHeader() {
        this(0, 0, 1, 0, 10000, 0, (short) 0, (short) 0, 0);
    }

    public PackageHeader(long inclusionLenth, int encrypt, int packageType, int fileFlag, int protocolVersion,
                         int sessionId, short function, short subversion, int reserved) {
        this.inclusionLenth = inclusionLenth;
        this.encrypt = encrypt;
        this.packageType = packageType;
        this.fileFlag = fileFlag;
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        this.function = function;
        this.subversion = subversion;
        this.reserved = reserved;
    }

    public PackageHeader(long inclusionLenth, int encrypt, int packageType, int fileFlag, int protocolVersion,
                         int sessionId, short function, short subversion, int reserved, long timestamp) {
        this(inclusionLenth, encrypt, packageType, fileFlag, protocolVersion, sessionId, function, subversion, reserved);
        this.timestamp = timestamp;
    }

    public PackageHeader(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data, 0, headerLenth);
        inclusionLenth = b.getLong();
        protocolVersion = b.getInt();
        function = b.getShort();
        subversion = b.getShort();
        timestamp = b.getLong();
        sessionId = b.getInt();
        encrypt = b.get();
        packageType = b.get();
        fileFlag = b.get();
        b.get();
        reserved = b.getInt();
    }

    public byte[] getPackageHeader() {
        return ByteBuffer.allocate(headerLenth).putLong(inclusionLenth).putInt(protocolVersion)
                .putShort((short) function).putShort((short) subversion).putLong(timestamp).putInt(sessionId)
                .put((byte) encrypt).put((byte) packageType).put((byte) fileFlag).put((byte) 0)
                .putInt(reserved).array();
    }

    public byte[] getHeader() {
        return getPackageHeader();
    }

    public static byte[] byteMerger(byte[] a, byte[] b) {
        return ByteUtil.byteMerger(a, b);
    }

    public long getInclusionLenth() {
        return inclusionLenth;
    }

    public void setInclusionLenth(long inclusionLenth) {
        this.inclusionLenth = inclusionLenth;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }
}
