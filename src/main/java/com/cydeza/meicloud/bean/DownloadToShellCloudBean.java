package com.cydeza.meicloud.bean;

import java.util.List;

/**
 * 注释描述：转存魅盒 model
 */

public class DownloadToShellCloudBean {
    /**
     * SN
     */
    public String device_sn;

    /**
     * 组 id
     */
    public String groupId;
    /**
     *0 文件 1文件夹
     */
    public int queryType;

    /**
     * 下载列表
     */
    public List<FileInfo> fileList;
}
