package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.protocol.model.BaseJsonProtocol;

/**
 * Json协议的数据回调
 */
public interface JsonProtocolCallback {
    /**
     * 取回协议对象
     *
     * @param baseProtocol baseProtocol
     */
    void onJsonResponse(BaseJsonProtocol baseProtocol);
}
