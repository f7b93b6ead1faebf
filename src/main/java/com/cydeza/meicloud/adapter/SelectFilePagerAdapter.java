/*
 * Pages between a server-file fragment at position 0 and a local-file fragment at position 1, each
 * built for the device serial passed in. FragmentPagerAdapter calls getItem only when it needs to
 * create a page. getItem records each fragment it creates so getFragment can return it later.
 * Until a page has been created, getFragment returns null for that position.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.FromLocalFileFragment;
import com.cydeza.meicloud.serverfile.ServerFileFragment;

public class SelectFilePagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragmentList;

    private String[] mTitles;

    private String mDeviceSn;


    public SelectFilePagerAdapter(FragmentManager fm, String[] titles, String deviceSn) {
        super(fm);
        mTitles = titles;
        mDeviceSn = deviceSn;
        // One slot per title; getItem fills a position's slot when it creates that page.
        mFragmentList = new BaseFragment[titles.length];
    }

    public BaseFragment getFragment(int position) {
        return mFragmentList[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = ServerFileFragment.newInstance(mDeviceSn);
                break;
            case 1:
                fragment = FromLocalFileFragment.newInstance(mDeviceSn);
                break;
        }
        // Stored so that getFragment returns the same instance the pager displays.
        mFragmentList[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
