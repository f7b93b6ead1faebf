package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.bean.DownloadBean;

/**
 * 下载回调
 */
public interface DownloadListener {

    /**
     * 线程空闲
     **/
    void threadIdle();

    /**
     * 读取数据
     **/
    void readData(DownloadBean download);

    /**
     * 下载失败
     **/
    void downloadError(DownloadBean download);

    /**
     * 下载完毕一个文件
     **/
    void downloadedFile(DownloadBean download);

}
