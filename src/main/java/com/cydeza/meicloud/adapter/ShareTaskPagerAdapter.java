/*
 * Serves a pager with two fixed pages, an upload page and a ShellCloudFragment, which are built
 * once in the constructor and returned as the same instances by getItem and getFragment.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.ShellCloudFragment;
import com.cydeza.meicloud.fragment.ShareUploadFragment;

public class ShareTaskPagerAdapter extends FragmentPagerAdapter {

    private String[] mTitles;
    private BaseFragment[] mFragmentList;

    public ShareTaskPagerAdapter(FragmentManager fm, String[] title) {
        super(fm);
        mTitles = title;
        initFragment();
    }

    private void initFragment() {
        mFragmentList = new BaseFragment[2];
        mFragmentList[0] = new ShareUploadFragment();
        mFragmentList[1] = new ShellCloudFragment();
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
        // The count follows the titles while only two fragments exist, so a title array longer
        // than two would make getItem index past the end of the fragment array.
        return mTitles.length;
    }
}
