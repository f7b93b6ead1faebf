/*
 * Plain holder for a download's total size and its downloaded size.
 */
package com.cydeza.meicloud.bean;

/**
 * 外壳软件中毫米云盘下载
 */

public class ShellCloudDownloadBean {
    public long total_size;
    public long downloaded_size;
}
