/*
 * Describes one row of a settings-style list: text, an optional button layout, toggle state and
 * icon, with mode telling which kind of row it is. Static factories build each kind by setting
 * only the fields that kind needs plus the matching mode, leaving the rest at Java defaults.
 * Callers read the public fields directly.
 */
package com.cydeza.meicloud.bean;

import android.widget.RelativeLayout;

import com.cydeza.meicloud.util.DensityUtils;

public class ItemBean {

    public int id;
    public String name;
    public String info;
    public RelativeLayout.LayoutParams btnParams;
    public int bgResId;
    public int tvColorResid;
    public int tvSize;
    public int occupiedHeight;
    public boolean isChecked;
    /**
     * Defaults to true; only the four-argument getNormalItemBean can turn it off.
     */
    public boolean isClick = true;
    public int drawableId;
    public int paddingLeft;
    /**
     * mode 0正常情况，显示文字。
     * 1占位布局，没有一切，只具有一个输入的高度（为了占位）。
     * 2按钮。
     * 3滑动按钮。
     */
    public int mode;// 0正常情况，1占位布局，2按钮，3带checkBox

    public ItemBean() {
    }

    public ItemBean(int mode) {
        this.mode = mode;
    }

    /**
     * Leaves mode at 0, the plain text row.
     */
    public static ItemBean getNormalItemBean(int id, String name, String info) {
        ItemBean itemBean = new ItemBean();
        itemBean.id = id;
        itemBean.name = name;
        itemBean.info = info;
        return itemBean;
    }

    public static ItemBean getNormalItemBean(int id, String name, String info, boolean isClick) {
        ItemBean itemBean = new ItemBean();
        itemBean.id = id;
        itemBean.name = name;
        itemBean.info = info;
        itemBean.isClick = isClick;
        return itemBean;
    }

    /**
     * A spacer row: mode 1 with a 10dp height converted to pixels, and no text or id.
     */
    public static ItemBean getOccupiedItemBean() {
        ItemBean itemBean = new ItemBean();
        itemBean.occupiedHeight = DensityUtils.dip2px(10.0F);
        itemBean.mode = 1;
        return itemBean;
    }

    /**
     * Mode 2: the button is centred in its parent and sized by btnWidth and height as given, with
     * no dp conversion. It gets a 30dp top margin converted to pixels.
     */
    public static ItemBean getBtnItemBean(int id, String name, int btnWidth, int height,
                                          int bgResId, int tvSize, int tvColorResid) {
        ItemBean itemBean = new ItemBean();
        itemBean.mode = 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(btnWidth, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.width = btnWidth;
        params.height = height;
        params.topMargin = DensityUtils.dip2px(30.0F);
        itemBean.btnParams = params;
        itemBean.bgResId = bgResId;
        itemBean.tvColorResid = tvColorResid;
        itemBean.tvSize = tvSize;

        itemBean.id = id;
        itemBean.name = name;
        return itemBean;
    }

    public static ItemBean getToggleItemBean(int id, String name, boolean isChecked) {
        ItemBean itemBean = new ItemBean();
        itemBean.id = id;
        itemBean.name = name;
        itemBean.isChecked = isChecked;
        itemBean.mode = 3;
        return itemBean;
    }

    /**
     * Mode 4 text row, beyond the values listed on mode, with its own text size, colour resource
     * and left padding.
     */
    public static ItemBean getTextItemBean(int id, String name, int tvSize, int tvColorResid, int paddingLeft) {
        ItemBean itemBean = new ItemBean();
        itemBean.id = id;
        itemBean.name = name;
        itemBean.mode = 4;
        itemBean.tvSize = tvSize;
        itemBean.tvColorResid = tvColorResid;
        itemBean.paddingLeft = paddingLeft;
        return itemBean;
    }

    /**
     * Mode 6, a toggle with an icon; no factory here produces mode 5.
     */
    public static ItemBean getIconToggleItemBean(int id, int drawableId, String name, boolean isChecked) {
        ItemBean itemBean = new ItemBean();
        itemBean.id = id;
        itemBean.name = name;
        itemBean.isChecked = isChecked;
        itemBean.drawableId = drawableId;
        itemBean.mode = 6;
        return itemBean;
    }

    /**
     * Mode 7 sets only id, icon and name, so isChecked stays false.
     */
    public static ItemBean getMode7(int id, int drawableId, String name) {
        ItemBean itemBean = new ItemBean();
        itemBean.id = id;
        itemBean.drawableId = drawableId;
        itemBean.name = name;
        itemBean.mode = 7;
        return itemBean;
    }
}
