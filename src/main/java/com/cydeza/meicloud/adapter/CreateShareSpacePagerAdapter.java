/*
 * Supplies the two pages of the share-space creation flow: page 0 is SelectDeviceFragment created
 * with argument 1, and page 1 is ShareSpaceNameFragment. Each fragment the pager asks for is also
 * stored in mFragments by position.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.SelectDeviceFragment;
import com.cydeza.meicloud.serverfile.ShareSpaceNameFragment;

public class CreateShareSpacePagerAdapter extends FragmentPagerAdapter {
    private BaseFragment[] mFragments;

    public CreateShareSpacePagerAdapter(FragmentManager fm) {
        super(fm);
        // Sized from getCount, so the array must grow whenever a page is added there.
        mFragments = new BaseFragment[getCount()];
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = SelectDeviceFragment.newInstance(1);
                break;
            case 1:
                fragment = new ShareSpaceNameFragment();
                break;
        }
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
