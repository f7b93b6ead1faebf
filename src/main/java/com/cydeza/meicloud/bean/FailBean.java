package com.cydeza.meicloud.bean;

/**
 * 失败文件实体
 */

public class FailBean {
    /**
     * 文件id
     */
    public String fileid;
    /**
     * 错误码
     */
    public int code;
}
