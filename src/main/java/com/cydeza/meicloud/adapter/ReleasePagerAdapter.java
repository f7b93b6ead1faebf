/*
 * Pager with five fixed pages, four release steps followed by a Wx page. Each is created on demand
 * in getItem and kept in the public mFragments array, so other code can reach a step's fragment by
 * index. destroyItem is overridden so that page 0 is never passed to the base class for removal,
 * and its fragment stays in place when the user pages away.
 */
package com.cydeza.meicloud.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.release.ReleaseStep1Fragment;
import com.cydeza.meicloud.release.ReleaseStep2Fragment;
import com.cydeza.meicloud.release.ReleaseStep3Fragment;
import com.cydeza.meicloud.release.ReleaseStep4Fragment;
import com.cydeza.meicloud.release.ReleaseWxFragment;

public class ReleasePagerAdapter extends FragmentPagerAdapter {

    /**
     * Its length fixes the page count at 5; an entry stays null until getItem has built that page.
     */
    public BaseFragment[] mFragments = new BaseFragment[5];

    public ReleasePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ReleaseStep1Fragment();
                break;
            case 1:
                fragment = new ReleaseStep2Fragment();
                break;
            case 2:
                fragment = new ReleaseStep3Fragment();
                break;
            case 3:
                fragment = new ReleaseStep4Fragment();
                break;
            case 4:
                fragment = new ReleaseWxFragment();
                break;
        }
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 第一页不销毁
        if (position == 0) return;
        super.destroyItem(container, position, object);
    }
}
