/*
 * Two-page pager holding a friend-selection fragment and a contacts-selection fragment, both
 * created eagerly in the constructor. getItem returns the prebuilt instance, so getFragment and
 * the pager refer to the same objects from the start. The page count and the titles both come from
 * the titles array given to the constructor.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.SelectContactsFragment;
import com.cydeza.meicloud.serverfile.SelectFriendFragment;

public class SelectMemberPagerAdapter extends FragmentPagerAdapter {
    private BaseFragment[] mFragmentList;

    private String[] mTitles;


    public SelectMemberPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        mTitles = titles;
        initFragment();
    }

    private void initFragment() {
        // Position 0 holds the friend selector and position 1 the contacts selector; the array has
        // exactly two slots, whatever the titles length is.
        mFragmentList = new BaseFragment[2];

        BaseFragment fragment = new SelectFriendFragment();
        mFragmentList[0] = fragment;
        fragment = new SelectContactsFragment();
        mFragmentList[1] = fragment;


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
        return getFragment(position);
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

}
