/*
 * Four-page pager over one device's server files: a general file selector, two ServerPhotoFragment
 * pages and a ServerMediaFilesFragment page. All four are created in the constructor with the
 * device serial, and getItem returns these prebuilt instances. destroyItem is overridden to do
 * nothing, so pages are not detached when they leave the offscreen range. As a result, getFragment
 * keeps returning the live fragments.
 */
package com.cydeza.meicloud.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.fragment.ServerMediaFilesFragment;
import com.cydeza.meicloud.serverfile.SelectServerFilesFragment;
import com.cydeza.meicloud.serverfile.ServerPhotoFragment;

public class SelectServerFilesPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] mFragmentList;

    private String[] mTitles;

    private String mDeviceSn;


    public SelectServerFilesPagerAdapter(FragmentManager fm, String[] titles, String deviceSn) {
        super(fm);
        mTitles = titles;
        mDeviceSn = deviceSn;
        // Fixed at four slots while getCount comes from titles, so a titles array longer than four
        // would make getItem index past this array.
        mFragmentList = new BaseFragment[4];
        BaseFragment fragment = SelectServerFilesFragment.newInstance(mDeviceSn);
        mFragmentList[0] = fragment;
        // Each page gets a different first argument, 1, 4 or 8, which the factory receives along
        // with the serial.
        fragment = ServerPhotoFragment.newInstance(1, mDeviceSn);
        mFragmentList[1] = fragment;
        fragment = ServerPhotoFragment.newInstance(4, mDeviceSn);
        mFragmentList[2] = fragment;
        fragment = ServerMediaFilesFragment.newInstance(8, mDeviceSn);
        mFragmentList[3] = fragment;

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


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are kept alive; nothing is destroyed here.
    }
}
