/*
 * Callback through which a received frame's header and its body text reach a listener.
 */
package com.cydeza.meicloud.common.clientconnect;

import com.cydeza.communication.entity.PackageHeader;

public interface ISocket {

    /**
     * 消息体返回回调
     * @param packageHeader 包头内容
     * @param json 包体内容
     */
    void isCallBack(PackageHeader packageHeader, String json);
}
