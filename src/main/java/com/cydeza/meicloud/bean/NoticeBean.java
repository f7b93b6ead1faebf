/*
 * Plain holder for one notice's id, title, content, stop timestamp and type.
 */
package com.cydeza.meicloud.bean;

public class NoticeBean {
    public long notice_id;
    public String title;
    public String notice_content;
    public String stop_timestamp;
    public int notice_type;
}
