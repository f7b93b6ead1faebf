/*
 * Defines the contract the request pipeline relies on for each protocol entity. That covers its
 * identity as subfunction and subversion, the session key, the callback Handler and result type,
 * and the result code and message. It also covers JSON encoding and decoding, the timeout, the
 * status-bit check and the network-dialog flag.
 */
package com.cydeza.meicloud.protocol.bmodel;

import android.os.Handler;

/**
 * 协议实体基本方法接口
 */
public interface IEntity {

    int PROTOCOL_VERSION = 10000;

    /**
     * 得到子功能ID
     */
    int getSubfunction();

    int getSubversion();

    void setSubversion(int subVersion);

    /**
     * 得到设备分配给登录用户的session key
     *
     * @return String
     */
    String getNormalSessionKey();

    /**
     * 每个Entity中设置的回调接口
     */
    Handler getHandler();

    /**
     * 获取回调结果类型
     */
    int getResType();

    /**
     * 协议成功性的结果码
     */
    int getCode();

    /**
     * 设置码
     */
    void setCode(int code);

    /**
     * True when every bit of status is set on the entity.
     */
    boolean containStatus(int status);

    /**
     * 协议成功性的结果消息
     */
    String getMessage();

    /**
     * 编码对象，获得发送的协议字符串
     */
    String onEncode();

    /**
     * 解析协议返回的数据
     */
    void onDecode(String protocolJson);

    /**
     * Request timeout in milliseconds; EntityImpl returns 30000.
     */
    long getTimeout();

    boolean isShowNetReqDialog();
}
