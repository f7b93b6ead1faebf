/*
 * Supplies the four pages of the transfer tabs in position order: uploading, uploaded,
 * downloading, downloaded. Titles come from the caller's array. getItem creates new fragments, and
 * instantiateItem records whichever fragment the FragmentManager actually returns, including one
 * restored from saved state. As a result, getFragment(position) yields the live page once the
 * pager has shown it.
 */
package com.cydeza.meicloud.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.download.OfflineDownloadedFragment;
import com.cydeza.meicloud.download.OfflineDownloadingFragment;
import com.cydeza.meicloud.download.OfflineUploadedFragment;
import com.cydeza.meicloud.download.OfflineUploadingFragment;

//类描述:下载列表的适配器类,用于生成Tab

public class OffLineListPagerAdapter extends FragmentPagerAdapter {

    private String[] mTitles;
    /**
     * Filled as the pager instantiates or restores each page; a slot stays null until the pager has asked for that
     * position.
     */
    private BaseFragment[] mFragmentList;

    public OffLineListPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        mTitles = titles;
        // fragment array
        mFragmentList = new BaseFragment[getCount()];
    }

    public BaseFragment getFragment(int position) {
        return mFragmentList[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment already attached under its tag and calls getItem
        // only when none exists. Recording the result here catches restored fragments that getItem
        // never created.
        Object item = super.instantiateItem(container, position);
        if (item instanceof BaseFragment) {
            mFragmentList[position] = (BaseFragment) item;
        }
        return item;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // get new fragment instance
        BaseFragment fragment = null;
        // Only positions 0 to 3 create a fragment, so the titles array must list its tabs in this
        // same order.
        switch (position) {
            case 0:
                fragment = new OfflineUploadingFragment();// 正在上传
                break;
            case 1:
                fragment = new OfflineUploadedFragment();// 已上传
                break;
            case 2:
                fragment = new OfflineDownloadingFragment();// 正在下载
                break;
            case 3:
                fragment = new OfflineDownloadedFragment();// 已下载
                break;
        }
        // record frragemnt
        mFragmentList[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
