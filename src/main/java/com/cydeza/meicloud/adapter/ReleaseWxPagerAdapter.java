/*
 * Pager with one page per title, each a ReleaseWxFilesFragment built with a fixed int chosen by
 * its position. The adapter records the fragments it creates so that getFragment can return them
 * later.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.release.ReleaseWxFilesFragment;

public class ReleaseWxPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragments;
    private String[] mTitles;

    public ReleaseWxPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        mTitles = titles;
        // The titles array sets both the page count and the size of the fragment array.
        mFragments = new BaseFragment[mTitles.length];

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        ReleaseWxFilesFragment fragment = null;
        // Positions 0 to 4 pass 0, 1, 4, 26 and -1 to newInstance; a position beyond these has no
        // case and yields null.
        switch (position) {
            case 0:
                fragment = ReleaseWxFilesFragment.newInstance(0);
                break;
            case 1:
                fragment = ReleaseWxFilesFragment.newInstance(1);
                break;
            case 2:
                fragment = ReleaseWxFilesFragment.newInstance(4);
                break;
            case 3:
                fragment = ReleaseWxFilesFragment.newInstance(26);
                break;
            case 4:
                fragment = ReleaseWxFilesFragment.newInstance(-1);
                break;
        }
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    /**
     * Null until getItem has built that page through this adapter.
     */
    public BaseFragment getFragment(int position) {
        return mFragments[position];
    }
}
