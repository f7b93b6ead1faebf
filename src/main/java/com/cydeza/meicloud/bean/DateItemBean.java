package com.cydeza.meicloud.bean;

/**
 * 设置 备份 选择的item bean实体
 */

public class DateItemBean {
    /**
     * 日期信息
     */
    public String dateInfo;
    /**
     * Selection flag for this date item in the list.
     */
    public boolean isCheck;
}
