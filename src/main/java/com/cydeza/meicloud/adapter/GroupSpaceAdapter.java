/*
 * Supplies the five pages of a group space pager, each a fragment built for the same GroupBean.
 * All fragments are created eagerly in the constructor and cached in an array indexed by page.
 * getItem and getFragment therefore return the same instances, and callers can reach a page's
 * fragment directly.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.GroupDocFragment;
import com.cydeza.meicloud.serverfile.GroupFileFragment;
import com.cydeza.meicloud.serverfile.GroupPhotoFragment;
import com.cydeza.meicloud.serverfile.GroupPhotoFragment2;
import com.cydeza.meicloud.serverfile.GroupSharerFragment;

public class GroupSpaceAdapter extends FragmentPagerAdapter {
    private String[] mTitles;
    private GroupBean mGroupBean;
    private BaseFragment[] mFragmentList;

    public GroupSpaceAdapter(FragmentManager fm, String[] titles, GroupBean groupBean) {
        super(fm);
        mTitles = titles;
        mGroupBean = groupBean;
        initFragment();
    }

    private void initFragment() {
        // The array is sized by the titles but filled at indexes 0 to 4, so titles must hold at
        // least five entries or this throws.
        mFragmentList = new BaseFragment[mTitles.length];
        mFragmentList[0] = GroupPhotoFragment.newInstance(mGroupBean);
        mFragmentList[1] = GroupPhotoFragment2.newInstance(mGroupBean);
        mFragmentList[2] = GroupDocFragment.newInstance(mGroupBean);
        mFragmentList[3] = GroupFileFragment.newInstance(mGroupBean);
        mFragmentList[4] = GroupSharerFragment.newInstance(mGroupBean);
    }

    public BaseFragment getFragment(int postion){
        return mFragmentList[postion];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the cached instance made in the constructor rather than building a new one.
        return getFragment(position);
    }

    @Override
    public int getCount() {
        // The page count follows the title array.
        return mTitles.length;
    }
}
