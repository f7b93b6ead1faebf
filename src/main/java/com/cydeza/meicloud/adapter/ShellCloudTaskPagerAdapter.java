/*
 * Supplies a pager with two fixed pages: a device selection page created with argument 2, and a
 * shell task information page. getItem creates each page and also stores it, so getFragment
 * returns that same instance. Before the pager has requested a position, getFragment returns null
 * for it.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.SelectDeviceFragment;
import com.cydeza.meicloud.serverfile.ShellCloudTaskInfoFragment;

/**
 * <类概述> shell 任务 Fragment页面适配器
 */

public class ShellCloudTaskPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragments;

    public ShellCloudTaskPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragments = new BaseFragment[getCount()];
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = SelectDeviceFragment.newInstance(2);
                break;
            case 1:
                fragment = new ShellCloudTaskInfoFragment();
                break;
        }
        mFragments[position] = fragment;
        return fragment;
    }

    public BaseFragment getFragment(int pos) {
        return mFragments[pos];
    }

    @Override
    public int getCount() {
        return 2;
    }

}
