/*
 * Supplies the transfer task pager with an upload page, a download tab page and an offline list
 * page, taking the titles and the page count from the titles array. getItem builds pages lazily,
 * giving the upload page the upload priority, and stores each one. getFragment then returns the
 * instance last created for a position, or null before the pager has requested it.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.download.DownloadTabFragment;
import com.cydeza.meicloud.download.OfflineListFragment;
import com.cydeza.meicloud.download.UploadFragment;

public class TaskListPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragmentList;
    private String[] mTitles;//fragment标题

    private int mUploadPrior;

    public TaskListPagerAdapter(FragmentManager fragmentManager, String[] titles, int uploadPrior) {
        super(fragmentManager);
        this.mUploadPrior = uploadPrior;
        this.mTitles = titles;
        // mTitles must be assigned before this line, because getCount reads its length to size the
        // array.
        mFragmentList = new BaseFragment[getCount()];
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
        BaseFragment f = null;
        switch (position) {
            case 0:
                f = UploadFragment.newInstance(mUploadPrior);
                break;
            case 1:
                f = new DownloadTabFragment();
                break;
            case 2:
                f = new OfflineListFragment();
                break;
        }
        mFragmentList[position] = f;
        return f;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
