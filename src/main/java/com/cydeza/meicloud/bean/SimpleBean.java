package com.cydeza.meicloud.bean;

/**
 * 功能：简单的数据bean
 */
public class SimpleBean {
    /**
     * clickId identifies which row was tapped.
     */
    public int clickId;//点击标示
    public String name;//显示的文字
    public String value;//对应的值
    public boolean isShowArrow;//是否显示右边箭头

}
