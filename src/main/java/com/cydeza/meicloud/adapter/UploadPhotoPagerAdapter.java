/*
 * Supplies the photo backup and album backup pages, titled from the tab array. Each getItem call
 * creates a new fragment, and positions beyond 1 get null.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.album.BackupAlbumFragment;
import com.cydeza.meicloud.album.BackupPhotoFragment;

public class UploadPhotoPagerAdapter extends FragmentPagerAdapter {
    public String[] mTabs;

    public UploadPhotoPagerAdapter(FragmentManager fm, String[] tabs) {
        super(fm);
        mTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new BackupPhotoFragment();
                break;
            case 1:
                fragment = new BackupAlbumFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // The page count follows the tab array, so a third title would make getItem return null
        // for that page.
        return mTabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs[position];
    }
}
