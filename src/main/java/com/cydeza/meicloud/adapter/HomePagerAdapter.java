/*
 * Supplies the five main home pages to a pager and maps bottom radio button ids to page positions.
 * Fragments are created lazily in getItem and recorded in a fixed five-slot array. getFragment
 * returns null for a page the pager has not yet asked for. getPagerPosition lets the radio group
 * drive the pager.
 */
package com.cydeza.meicloud.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.fragment.home.FriendFragment;
import com.cydeza.meicloud.fragment.home.HomeFragment;
import com.cydeza.meicloud.fragment.home.PriCloudFragment;
import com.cydeza.meicloud.fragment.home.SelfFragment;
import com.cydeza.meicloud.fragment.home.ShareSpaceFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {
    private BaseFragment[] mFragmentList;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
        // Fixed at five slots, which is also the page count reported to the pager.
        mFragmentList = new BaseFragment[5];
    }

    /**
     * Callers must handle null, since a slot is filled only after getItem has run for that
     * position.
     */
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
        // Positions follow the same order as getPagerPosition, so a radio id and its page always
        // agree.
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new ShareSpaceFragment();
                break;
            case 2:
                fragment = new PriCloudFragment();
                break;
            case 3:
                fragment = new FriendFragment();
                break;
            case 4:
                fragment = new SelfFragment();
                break;
        }
        // Recording the new instance keeps getFragment in step with what getItem last produced for
        // that page.
        mFragmentList[position] = fragment;
        return fragment;
    }

    // pages are kept alive, so nothing is destroyed here
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    public int getPagerPosition(int radioId) {
        int position;
        switch (radioId) {
            case R.id.home_radio_view_main:
                position = 0;
                break;
            case R.id.home_radio_view_share_space:
                position = 1;
                break;
            case R.id.home_radio_view_pri_space:
                position = 2;
                break;
            case R.id.home_radio_view_c_friend:
                position = 3;
                break;
            case R.id.home_radio_view_self:
                position = 4;
                break;
            default:
                // Any other id yields -1, which callers must check before using it as a page
                // index.
                position = -1;
                break;
        }
        return position;
    }
}
