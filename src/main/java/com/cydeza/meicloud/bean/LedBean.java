/*
 * Pairs a light number with that light's status code.
 */
package com.cydeza.meicloud.bean;

public class LedBean {
    /**
     * 灯号
     */
    public int led_number;
    /**
     * 灯状态
     */
    public int led_status;
}
