/*
 * Pairs a notification type code with an arbitrary payload object.
 */
package com.cydeza.meicloud.bean;

public class NotifyBean {
    public int type;
    public Object obj;

}
