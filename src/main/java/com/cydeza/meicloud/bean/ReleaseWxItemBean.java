/*
 * One selectable list row with its check state, icon resource, folder name and sizes.
 */
package com.cydeza.meicloud.bean;

public class ReleaseWxItemBean {
    public boolean isCheck;//是否选中
    public int iconResId;
    public String name;//显示的文件夹名称
    public String totalSize;//总共的大小
    public String checkedSize;//选中的大小
}
