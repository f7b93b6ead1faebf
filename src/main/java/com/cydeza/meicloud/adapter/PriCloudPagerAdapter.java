/*
 * Pager with two fixed pages, a device page at 0 and a cloud-space page at 1. It records each
 * fragment it creates so that callers can reach it later through getFragment.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.album.CloudSpaceFragment;
import com.cydeza.meicloud.album.DeviceFragment;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

public class PriCloudPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragments = new BaseFragment[2];

    /**
     * Handed to the cloud-space page when getItem creates it, so setYunbangEntity must run before
     * getItem(1) for the page to receive it.
     */
    private YunbangEntity mYunbangEntity;

    public PriCloudPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0://设备上传
                fragment = new DeviceFragment();
                break;
            case 1://云盘云端
                fragment = CloudSpaceFragment.newInstance(mYunbangEntity);
                break;
        }
        mFragments[position] = fragment;
        return fragment;
    }

    public void setYunbangEntity(YunbangEntity yunbangEntity) {
        mYunbangEntity = yunbangEntity;
    }

    /**
     * Returns null for any position that getItem has not yet built through this adapter.
     */
    public BaseFragment getFragment(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

}
