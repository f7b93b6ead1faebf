/*
 * Supplies download tabs to a pager: position 0 is a DownloadingFragment and position 1 a
 * DownloadedFragment, titled from the given array. The page count equals the number of titles.
 * getItem records each fragment it creates so getFragment can return it later.
 * FragmentPagerAdapter calls getItem only for pages not yet in the FragmentManager, so getFragment
 * returns null for a page this instance has not created.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.download.DownloadedFragment;
import com.cydeza.meicloud.download.DownloadingFragment;

/**
 * Tab适配器
 */
public class DownloadPagerAdapter extends FragmentPagerAdapter {
    /**
     * Sized in the constructor to the title count and filled only as getItem creates pages.
     */
    private BaseFragment[] mFragmentList;
    private String[] mTitles;

    public DownloadPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        mTitles = titles;
        // getCount reads mTitles, so mTitles must be assigned before this line.
        mFragmentList = new BaseFragment[getCount()];
    }

    public BaseFragment getFragment(int position) {
        // Indexes the array directly, so the position must lie within the title count.
        return mFragmentList[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }


    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 stores and returns null.
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new DownloadingFragment();
                break;
            case 1:
                fragment = new DownloadedFragment();
                break;
        }
        mFragmentList[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
