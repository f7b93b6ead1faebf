/*
 * Single callback through which a BaseProtocol object is handed back.
 */
package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.protocol.model.BaseProtocol;

public interface ProtocolCallback {
    /**
     * 取回协议对象
     *
     * @param baseProtocol baseProtocol
     */
    void onProtocolResponse(BaseProtocol baseProtocol);
}
