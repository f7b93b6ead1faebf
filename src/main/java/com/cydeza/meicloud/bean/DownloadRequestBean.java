/*
 * Parameters and running state of one download request. The fields cover the target device and
 * file, progress as downloadSize against size, request ids used to match responses, a single
 * FileInfo or a file list, and extra groups of fields used by local downloads, recent-footprint
 * lists and group backups.
 */
package com.cydeza.meicloud.bean;

import java.util.List;

/**
 * 注释描述：下载请求参数模型
 */

public class DownloadRequestBean {
    /**
     * 业务ID 这里传递群组id，群聊那边会通过这个来区分响应
     */
    public String reqId;
    /**
     * 是否是文件夹
     */
    public int isFile;
    /**
     * 状态
     */
    public int status;
    /**
     * 错误码
     */
    public int errorCode;
    /**
     * 设备SN
     */
    public String deviceSn;
    /**
     * 云棒SN
     */
    public String yunbangSn;
    /**
     * 文件名
     */
    public String displayName;
    /**
     * 存储路径
     */
    public String savePath;
    /**
     * 大小
     */
    public long size;
    /**
     * 日期修改时间
     */
    public long dateModified;
    /**
     * 下载进度
     */
    public long downloadSize;
    /**
     * 日期添加时间
     */
    public long dateAdded;
    /**
     * 文件ID
     */
    public String fileId;
    /**
     * 个人ID
     */
    public long meiid;
    /**
     * 客户端请求ID
     */
    public String clientReqId;

    /**
     * 带宽
     */
    public long bank_width;
    /**
     * groupId is kept apart from reqId, which its own comment says also carries a group id for the
     * group chat side.
     */
    public String groupId;

    public FileInfo fileInfo;

    public List<FileInfo> filelist;


    //********本地下载使用************

    public String targetName;

    /**
     * 0文件，1文件夹
     */
    public int queryType;

    /**
     * 本地searchdb 的文件路径
     */
    public String localFilePath;

    /**
     * 本地显示的文件路径
     */
    public String localDisplayFilePath;

    //&&&&&&&&&&&&&&&最近足迹列表使用

    public long duration;
    public int orientation;
    public int mediaType;

    //*************创建自己组群备份使用******************

    public String path;

    public String parentPath;

    /**
     * 是否是暂停下载
     *
     */
    public int isPause;

}
