/*
 * Supplies the pages of a share-space pager, one per title. getItem builds a page when the pager
 * asks for it and records it in mFragmentList, so getFragment returns null for a page not yet
 * built. Only position 0 has a page: a ShareSpaceFilesFragment made from the group and the file
 * info given to the constructor, and every other position yields null.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.ShareSpaceFilesFragment;

public class ShareSpacePagerAdapter extends FragmentPagerAdapter {

    private String[] mTitles;
    private BaseFragment[] mFragmentList;
    private GroupBean mGroupBean;
    /**
     * Passed unchanged to the first page's fragment.
     */
    private FileInfo mSkipFileInfo;

    public ShareSpacePagerAdapter(FragmentManager fm, String[] titles, GroupBean groupBean, FileInfo fileInfo) {
        super(fm);
        mGroupBean = groupBean;
        mTitles = titles;
        mFragmentList = new BaseFragment[mTitles.length];
        mSkipFileInfo = fileInfo;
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
        ShareSpaceFilesFragment fragment;
        switch (position) {
            case 0:
                //分享文件
                fragment = ShareSpaceFilesFragment.newInstance(mSkipFileInfo,
                        0, mGroupBean);
                break;
            default:
                fragment = null;
                break;
        }
        // The array is sized from the titles, so every position below getCount fits.
        mFragmentList[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
