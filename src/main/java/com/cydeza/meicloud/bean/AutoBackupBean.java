package com.cydeza.meicloud.bean;

/**
 * 注释描述：自动备份 bean
 */

public class AutoBackupBean {
    /**
     * 备份总量
     */
    public int totalCount;
    /**
     * 已备份量
     */
    public int uploadedCount;
    /**
     * 上传(或暂停)的数量
     */
    public int uploadingCount;

    /**
     * 是否被上传备份中
     */
    public boolean isUploading;

    /**
     * 备份速度
     */
    public long speed;
}
