/*
 * Builds outgoing frames by UTF-8 encoding an entity's onEncode text as the body and creating a
 * PackageHeader. The header's first argument is the body length, and its sub-function and
 * sub-version come from the entity. The header bytes are then merged ahead of the body. The
 * sessionId overload also passes the session into the header, while the raw overload merges
 * caller-supplied bytes with a caller-built header.
 */
package com.cydeza.meicloud.common.clientconnect;

import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.io.UnsupportedEncodingException;

public class ClientSocketUtils {

    public static byte[] sendDatas(IEntity entity){

        // 将实体编码后的内容转换为字节数组
        byte[] bodyBytes = null;
        PackageHeader packageHeader = null;
        try {

            bodyBytes = entity.onEncode().getBytes("utf-8");
            // The length comes from the encoded bytes, not the string, so multi-byte characters
            // count fully; e.g. two Chinese characters give 6 bytes.
            packageHeader = new PackageHeader(bodyBytes.length, 0,
                    1, 0, 10000, 0, (short) entity.getSubfunction(),
                    (short) entity.getSubversion(), 0);
        } catch (UnsupportedEncodingException e) {
        }
        // The result is the header bytes followed directly by the body bytes.
        return PackageHeader.byteMerger(packageHeader.getPackageHeader(), bodyBytes);
    }

    public static byte[] sendDatas(IEntity entity,long sessionId){

        byte[] bodyBytes = null;
        PackageHeader packageHeader = null;
        try {

            bodyBytes = entity.onEncode().getBytes("utf-8");
            packageHeader = new PackageHeader(bodyBytes.length, 0,
                    1, 0, 10000, 0, (short) entity.getSubfunction(),
                    (short) entity.getSubversion(), 0,sessionId);
        } catch (UnsupportedEncodingException e) {
        }
        return PackageHeader.byteMerger(packageHeader.getPackageHeader(), bodyBytes);
    }

    /**
     * No encoding happens here, so the header's length field is whatever the caller put in it.
     */
    public static byte[] sendDatas(byte[] bytes, PackageHeader packageHeader){

        return PackageHeader.byteMerger(packageHeader.getPackageHeader(), bytes);
    }
}
