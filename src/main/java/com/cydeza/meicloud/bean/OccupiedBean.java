/*
 * Holds a single height value supplied once through the constructor.
 */
package com.cydeza.meicloud.bean;

public class OccupiedBean {
    public int height;//占位的高度

    public OccupiedBean(int height) {
        this.height = height;
    }
}
