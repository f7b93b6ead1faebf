/*
 * Supplies a pager with an upload page and a download page, both created up front in the
 * constructor, so getItem and getFragment return the same instances. The titles array supplies
 * both the page titles and the count, and it must not hold more than two entries, because the
 * fragment array has two slots.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.fragment.OldDownloadFragment;
import com.cydeza.meicloud.fragment.OldUploadFragment;

public class TransmitListPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragmentList;
    private String[] mTitles;//fragment标题
    private int mUploadPrior;

    public TransmitListPagerAdapter(FragmentManager fm, String[] titles, int uploadPrior) {
        super(fm);
        this.mUploadPrior = uploadPrior;
        this.mTitles = titles;

        // Runs after mUploadPrior is set, because the upload page is created with it.
        initFragment();
    }

    private void initFragment() {
        mFragmentList = new BaseFragment[2];
        mFragmentList[0] = OldUploadFragment.newInstance(mUploadPrior);
        mFragmentList[1] = new OldDownloadFragment();
    }

    public BaseFragment getFragment(int position){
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
