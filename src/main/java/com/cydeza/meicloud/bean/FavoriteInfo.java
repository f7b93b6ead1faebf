/*
 * A FileInfo extended with the time the file was favorited and the time that favorite last
 * changed.
 */
package com.cydeza.meicloud.bean;

/**
 * 收藏文件信息
 */
public class FavoriteInfo extends FileInfo {

    private static final long serialVersionUID = -5451849719368699782L;
    /**
     * 收藏时间
     */
    public long favorite_date_added;
    /**
     * 收藏更新时间
     */
    public long favorite_date_modified;

    public FavoriteInfo() {
    }
}
