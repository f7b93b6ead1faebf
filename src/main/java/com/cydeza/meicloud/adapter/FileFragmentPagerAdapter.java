/*
 * Pages a fixed set of five lazy-loading fragments under the given titles. All five are built up
 * front and handed out by index, both to the pager and to callers through getFragment.
 */
package com.cydeza.meicloud.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.fragment.FileAllFragment;
import com.cydeza.meicloud.fragment.FileListFragment;
import com.cydeza.meicloud.fragment.PhotoFragment;
import com.cydeza.meicloud.fragment.PhotoFragment2;
import com.cydeza.meicloud.base2.LazyLoadFragment;

public class FileFragmentPagerAdapter extends FragmentPagerAdapter {

    private LazyLoadFragment[] mFragmentList;
    private String[] mTitles;

    public FileFragmentPagerAdapter(FragmentManager fm, String[] titleList,FileInfo volume, int tenantID) {
        super(fm);
        this.mTitles = titleList;

        // Array order is page order. The titles array's length sets the page count, so it must not
        // exceed five.
        mFragmentList = new LazyLoadFragment[5];
        mFragmentList[0] = FileAllFragment.newInstance(volume, tenantID);
        mFragmentList[1] = new PhotoFragment();
        mFragmentList[2] = new PhotoFragment2();
        mFragmentList[3] = FileListFragment.newInstance(8);
        mFragmentList[4] = FileListFragment.newInstance(2);

    }

    public LazyLoadFragment getFragment(int index){
        return mFragmentList[index];
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // FragmentPagerAdapter may return a fragment the FragmentManager already holds, such as
        // one restored after recreation, without calling getItem. Storing it keeps getFragment
        // pointing at the fragment on screen.
        mFragmentList[position] = (LazyLoadFragment) item;
        return item;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
