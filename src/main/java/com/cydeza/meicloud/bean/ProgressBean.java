/*
 * Plain holder for a progress value with its total and completed lengths.
 */
package com.cydeza.meicloud.bean;

public class ProgressBean {
    public int progress;
    public long totalLength;//总大小
    public long progressLength;//进度大小
}
