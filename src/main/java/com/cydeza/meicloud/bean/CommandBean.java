/*
 * Carries a single integer command value received from elsewhere.
 */
package com.cydeza.meicloud.bean;

/**
 * 注释描述：接收传递指令
 */

public class CommandBean {

    private String TAG = "CommandBean";

    public int command;

}
