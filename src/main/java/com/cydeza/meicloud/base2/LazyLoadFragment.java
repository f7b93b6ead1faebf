/*
 * Declares abstract hooks for building views and for being selected or deselected at a position.
 */
package com.cydeza.meicloud.base2;

public abstract class LazyLoadFragment extends BaseFragment {

    /**
     * 初始化View方法
     */
    public abstract void initViews();

    public abstract void onSelected(int position);

    public abstract void onDeselected(int position);

}
