package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.protocol.bmodel.Entity3160;

/**
 * 上传线程的回调
 */
public interface UploadListener {
    /**
     * 线程空闲
     **/
    void threadIdle();

    /**
     * 发送心跳包
     **/
    void heartbeat(long userID);

    /**
     * 上传错误
     **/
    void uploadError(Entity3160 entity);

    /**
     * 上传完毕
     **/
    void uploadedFile(Entity3160 entity);

    /**
     * 刷新
     **/
    void refresh();

}
