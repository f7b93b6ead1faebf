/*
 * Supplies the pager's pages: the count and tab titles come from the titles array, and each
 * position gets a new WXFileFragment built with a fixed argument.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.fragment.WXFileFragment;

public class WXPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "WXPagerAdapter";
    private String[] mTitles;

    public WXPagerAdapter(FragmentManager fm,String[] titles) {
        super(fm);
        this.mTitles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Maps position to the newInstance argument: 0→0, 1→1, 2→4, 3→26, 4→-1; any position past
        // 4 returns null.
        switch (position) {
            case 0:
                return WXFileFragment.newInstance(0);
            case 1:
                return WXFileFragment.newInstance(1);
            case 2:
                return WXFileFragment.newInstance(4);
            case 3:
                return WXFileFragment.newInstance(26);
            case 4:
                return WXFileFragment.newInstance(-1);
        }
        return null;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
