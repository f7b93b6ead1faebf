package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.protocol.bmodel.EntityImpl;

/**
 * 实体发送的回调
 */
public interface EntityCallback {
    /**
     * 响应成功后的回调
     **/
    void responseSuccess(EntityImpl entity);

    /**
     * 发送超时的回调
     **/
    void sendTimeout(EntityImpl entity);

    /**
     * 移除线程
     * @param threadName 线程名
     */
    void removeThread(String threadName);

}
