/*
 * Pairs an arbitrary result object with an Android Message.
 */
package com.cydeza.meicloud.bean;

import android.os.Message;

public class ResultBean {
    
    public Object mObject;
    public Message mResultMessage;
}
