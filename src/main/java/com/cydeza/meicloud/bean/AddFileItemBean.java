package com.cydeza.meicloud.bean;

/**
 * 添加资料item实体
 */

public class AddFileItemBean {
    /**
     * icon id
     */
    public int resId;
    /**
     * 名称
     */
    public String name;
}
