/*
 * Hosts the album list and album files pages in a pager with swiping turned off, so pages change
 * only through openAlbum and showAlbumList. Each child page registers itself through
 * setChildFragment when it becomes visible, and the host forwards back presses, check-all clicks
 * and its own visibility to that child. Opening an album moves to page 1 and passes the album to
 * the fragment the adapter returns for that position.
 */
package com.cydeza.meicloud.album;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.Nullable;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.BackupAlbumPagerAdapter;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

/**
 * 相册备份界面
 *
 */
public class BackupAlbumFragment extends BaseFragment implements View.OnClickListener {

    private BounceBackViewPager viewPager;
    private BackupAlbumPagerAdapter pagerAdapter;
    /**
     * The child page that last reported itself visible; null until a child calls setChildFragment.
     */
    private BaseFragment childFragment;
    private FileSelectionListener callback;

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FileSelectionListener)
            callback = (FileSelectionListener) context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViewPager();
        setupPagerAdapter();

        initBackupViews();
    }

    /**
     * 查找ViewPager并禁止滑动
     */
    private void setupViewPager() {
        viewPager = (BounceBackViewPager) rootView.findViewById(R.id.select_album_viewpager);
        viewPager.setScrollable(false);
    }

    /**
     * 设置Adapter
     */
    private void setupPagerAdapter() {
        // The child fragment manager makes the pages children of this fragment, which is how they
        // find it through getParentFragment.
        pagerAdapter = new BackupAlbumPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.uploadphoto_tv_checkall:
                // Only the files page handles this id; the list page's onClick does nothing with
                // it.
                if (childFragment != null)
                    childFragment.onClick(v);
                break;
        }
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true,0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    /**
     * 查看相册*
     *
     * @param albumInfo
     */
    public void openAlbum(SelectableItem albumInfo) {
        // The page is switched first, without animation.
        viewPager.setCurrentItem(1, false);
        // instantiateItem returns the fragment the adapter holds or creates for page 1; the
        // instanceof check skips setAlbumInfo if that page is some other type.
        Object item = pagerAdapter.instantiateItem(viewPager, 1);
        if (item instanceof AlbumFilesFragment) {
            AlbumFilesFragment fragment = (AlbumFilesFragment) item;
            fragment.setAlbumInfo(albumInfo);
        }
    }

    /**
     * 返回显示图册列表*
     */
    public void showAlbumList() {
        viewPager.setCurrentItem(0, false);
    }

    @Override
    public boolean isBackHandled() {
        // The files page consumes back and returns to the list, while the list page falls back to
        // the default false.
        if (childFragment != null)
            return childFragment.isBackHandled();
        return super.isBackHandled();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        Logger.debug("BackupAlbumFragment", "onVisible");
        // Tells the activity this fragment is current, then replays visibility to the registered
        // child so it pushes its check-all state again.
        if (callback != null)
            callback.setCurrentFragment(this);
        if (childFragment != null) {
            childFragment.onVisible();
        }
    }

    /**
     * 设置子Fragment*
     *
     * @param fragment
     */
    public void setChildFragment(BaseFragment fragment) {
        this.childFragment = fragment;
    }

    private void initBackupViews() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_backup_album;
    }
}
