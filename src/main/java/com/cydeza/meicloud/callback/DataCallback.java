package com.cydeza.meicloud.callback;

/**
 * Delivers one segment of received bytes.
 */
public interface DataCallback {

    /**
     * 返回数据段
     *
     * @param data 数据
     */
    void onData(byte[] data);

}
