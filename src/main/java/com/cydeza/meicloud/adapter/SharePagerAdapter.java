/*
 * Three-page pager for the share screen: a share-mode page, a share-space page and a group page.
 * Fragments are created lazily in getItem, which stores each one in mFragmentList so getFragment
 * can return it. Until the pager has asked for a position, getFragment returns null for that
 * position.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.fragment.home.GroupFragment;
import com.cydeza.meicloud.fragment.home.ShareModeFragment;
import com.cydeza.meicloud.fragment.home.ShareSpaceFragment;

public class SharePagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragmentList;


    public SharePagerAdapter(FragmentManager fm) {
        super(fm);
        // The array length sets the page count, because getCount returns it.
        mFragmentList = new BaseFragment[3];
    }


    public BaseFragment getFragment(int position) {
        return mFragmentList[position];
    }


    @Override
    public int getCount() {
        return mFragmentList.length;
    }


    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ShareModeFragment();
                break;
            case 1:
                fragment = new ShareSpaceFragment();
                break;
            case 2:
                fragment = new GroupFragment();
                break;
        }
        // Replaced whenever the pager calls getItem again for the same position, so getFragment
        // returns the newest instance.
        mFragmentList[position] = fragment;
        return fragment;
    }

}
