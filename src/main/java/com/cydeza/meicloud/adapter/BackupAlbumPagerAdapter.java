/*
 * Supplies a two-page pager whose first page is an album list fragment and whose second is an
 * album files fragment. Each fragment is created when the pager asks for it.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.album.AlbumFilesFragment;
import com.cydeza.meicloud.album.AlbumListFragment;

public class BackupAlbumPagerAdapter extends FragmentPagerAdapter {
    public BackupAlbumPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment retFragment = null;
        // getCount fixes the page count at 2, so only positions 0 and 1 reach this switch; any
        // other position would return null.
        switch (position) {
            case 0:
                retFragment = new AlbumListFragment();
                break;
            case 1:
                retFragment = new AlbumFilesFragment();
                break;
        }

        return retFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
