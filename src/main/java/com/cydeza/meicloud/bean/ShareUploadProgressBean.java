/*
 * Tracks one share's upload by id, with total and uploaded sizes, a separate uploaded figure used
 * for calculation, and its list of Entity3160 uploads.
 */
package com.cydeza.meicloud.bean;

import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import java.util.List;

/**
 * 上传进度
 */
public class ShareUploadProgressBean {
    public String shareId;//唯一id
    public long totalSize;//总共需要上传的大小
    public long uploadedSize;//上传进度大小
    public long calcUploadedSize;//上传进度大小用来计算的
    public List<Entity3160> mUploadingList;//共享的所有上传列表
}
