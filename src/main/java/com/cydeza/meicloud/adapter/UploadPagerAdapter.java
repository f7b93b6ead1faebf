/*
 * Supplies the two pages of the upload screen, in-progress and finished, both created with the
 * same upload priority value. It keeps each fragment it creates, so the host can reach it by
 * position through getFragment.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.download.UploadedFragment;
import com.cydeza.meicloud.download.UploadingFragment;
import com.cydeza.meicloud.util.Logger;

public class UploadPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "UploadPagerAdapter";
    private int mUploadPrior;
    /**
     * fragment数组
     */
    private BaseFragment[] mFragmentList;

    private String[] mTitles;

    /**
     * 构造方法
     *
     * @param fm           fragement管理对象
     * @param titles       标题数组
     */
    public UploadPagerAdapter(FragmentManager fm, String[] titles, int uploadPrior) {
        super(fm);
        mUploadPrior = uploadPrior;
        mTitles = titles;

        // getCount reads mTitles, so the titles must be assigned before this line; the array gets
        // one slot per title.
        mFragmentList = new BaseFragment[getCount()];
    }

    public BaseFragment getFragment(int position) {
        // Returns null for a position whose getItem has not yet run on this adapter instance.
        return mFragmentList[position];
    }

    /**
     * 获取titles
     *
     * @param position
     * @return
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    /**
     * 获取页面视图
     */
    @Override
    public Fragment getItem(int position) {
        Logger.debug(TAG, "getItem:" + position);
        BaseFragment fragment = null;

        // Any position other than 0 or 1 gets null, which is both stored and returned.
        switch (position) {
            case 0:
                fragment = UploadingFragment.newInstance(mUploadPrior);
                break;
            case 1:
                fragment = UploadedFragment.newInstance(mUploadPrior);
                break;
        }

        mFragmentList[position] = fragment;

        return fragment;
    }

    /**获取页面个数
     */
    @Override
    public int getCount() {
        return mTitles.length;
    }
}
