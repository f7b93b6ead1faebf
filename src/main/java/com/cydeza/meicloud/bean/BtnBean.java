package com.cydeza.meicloud.bean;

/**
 * 按钮实体类
 */

public class BtnBean {
    /**
     * id
     */
    public int id;
    /**
     * 名称
     */
    public String name;
    /**
     * 背景id
     */
    public int bgResid;
    /**
     * 字体颜色
     */
    public int textColorId;
    /**
     * 宽
     */
    public int width;
    /**
     * 高
     */
    public int height;
    /**
     * 字体大小
     */
    public int textSize;
}
