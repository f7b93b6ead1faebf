/*
 * Plain data holder for one upload request. It carries the source file's details (path, name,
 * size, media type and timestamps), request ids and status, the target upload path and kind, and
 * the requester's account, device and group identifiers. It has no behavior, so callers fill and
 * read the public fields directly.
 */
package com.cydeza.meicloud.bean;

import java.util.List;

public class UploadRequestBean {

    /** 平台挂钩id,本地文件时为自己生成的id */
    public String clientReqId;
    public String localPath;//本地文件才有，文件客户端所在路径
    public String displayName;
    public long duration;
    public String displayUploadPath;//显示的上传路径
    public int mediaType;
    public int orientation;
    public long dateAdded;
    public long dateModified;
    public String fileId;//本地的也有，本地生成的id
    public String reqId;//平台唯一id
    public int status;
    public int errorCode;
    public long size;
    public int isFile;
    public int uploadKind;//上传方式
    public String uploadPath;//上传的路径
    public String targetName;
    public FileInfo fileInfo;
    public List<FileInfo> filelist;
    public long meiid;
    public String accountNumber;
    public String deviceSn;
    public String userId;
    public String password;
    public String groupId;
    public String yunbangSn;
}
