package com.cydeza.meicloud.bean;

/**
 * 描述：双备份关联关系 实体
 */

public class BackupRelationBean {
    /**
     * 镜像ID
     */
    public String mirror_id;
    /**
     * 镜像名称
     */
    public String mirror_name;
    /**
     * 主盘是否存在
     */
    public int first_disk_exists;
    /**
     * 主盘路径
     */
    public String first_disk_path;
    /**
     * 主盘名称
     */
    public String first_disk_name;
    /**
     * 备盘是否存在
     */
    public int second_disk_exists;
    /**
     * 备盘路径
     */
    public String second_disk_path;
    /**
     * 备盘名称
     */
    public String second_disk_name;
    /**
     * 同步状态 0：正在同步 1：完成同步
     */
    public int sync_status;
    /**
     * 同步已完成大小
     */
    public long sync_completed_size;
    /**
     * 同步正在进行大小
     */
    public long sync_underway_size;
}
