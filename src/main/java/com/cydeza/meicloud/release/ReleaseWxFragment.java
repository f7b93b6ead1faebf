/*
 * Screen for releasing files: a tab strip over a pager of child fragments, plus select-all, two
 * size buttons, a clean action and back controls. Most button clicks and visibility changes are
 * forwarded to the current child, which does the work, and updateCountText lets callers set the
 * sizes shown on the two buttons. When the host ReleaseActivity is in mode 2, the title changes
 * and back is left to the activity. In that mode the first showing also scans media files on a
 * worker pool, marks those already uploaded, passes the list to the activity and then posts 1412,
 * so the current child's onVisible runs again.
 */
package com.cydeza.meicloud.release;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.adapter.ReleaseWxPagerAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.List;

public class ReleaseWxFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cast in onAttach, so the host must be a ReleaseActivity; its releaseMode steers the title,
     * back handling and the scan.
     */
    private ReleaseActivity releaseActivity;
    /**
     * Public, and set on the worker thread at the end of the scan; once true, later onVisible
     * calls skip the scan.
     */
    public boolean dataLoaded;

    private TextView checkAllView;
    private PagerSlidingTabStrip tabStrip;
    private BounceBackViewPager viewPager;
    private ReleaseWxPagerAdapter pagerAdapter;
    private Button allButton;
    private Button backupedButton;
    private TextView cleanView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        releaseActivity = (ReleaseActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initPager();
        initListeners();
    }

    private void initViews() {
        // Moves the title bar below the status bar, matching the immersive status bar set up in
        // initImmersionBar.
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));

        checkAllView = rootView.findViewById(R.id.release_wx_tv_checkall);
        tabStrip = rootView.findViewById(R.id.release_wx_pagertab);
        viewPager = rootView.findViewById(R.id.release_wx_viewpager);
        allButton = rootView.findViewById(R.id.release_wx_btn_all);
        cleanView = rootView.findViewById(R.id.release_tv_clean);
        backupedButton = rootView.findViewById(R.id.release_wx_btn_backuped);
        // Mode 2 only swaps the title text; the same mode also changes back handling and triggers
        // the background file scan in onVisible.
        if (releaseActivity.releaseMode == 2) {
            TextView textView = rootView.findViewById(R.id.release_tv_title);
            FileUtils.setTextSafe(textView, getString(R.string.wx_file_clean));
        }
    }

    private void initPager() {
        // Tab titles come from the wx_tab array and are handed to the adapter.
        String[] titleArray = getResources().getStringArray(R.array.wx_tab);
        pagerAdapter = new ReleaseWxPagerAdapter(getChildFragmentManager(), titleArray);
        viewPager.setAdapter(pagerAdapter);

        // Colors, indicator size, typeface and text size are set before binding; updateTabStyles
        // then applies them once the strip is bound to the pager.
        tabStrip.setIndicatorColorResource(R.color.c_316bfe);
        tabStrip.setTabSelectedColorResource(R.color.c_316bfe);
        tabStrip.setTabNormalColorResource(R.color.c_222222);
        tabStrip.setIndicatorLineWidth(DensityUtils.dp2px(activity, 8.0f));
        tabStrip.setTypeface(null, 1);
        tabStrip.setIndicatorBottom(DensityUtils.dp2pxDefault(9.0f));
        tabStrip.setTextSize(16);

        tabStrip.setViewPager(viewPager);
        tabStrip.updateTabStyles();
    }

    private void initListeners() {
        checkAllView.setOnClickListener(this);
        allButton.setOnClickListener(this);
        backupedButton.setOnClickListener(this);
        cleanView.setOnClickListener(this);
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        rootView.findViewById(R.id.release_tv_cancel).setOnClickListener(this);

        // Only page selection is used: the newly selected child gets onVisible, and the previous
        // child receives no onInvisible here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // getFragment can return null when that page's fragment is not available, and the
                // call is skipped then.
                BaseFragment fragment = pagerAdapter.getFragment(position);
                if (fragment != null)
                    fragment.onVisible();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.release_tv_clean:
            case R.id.release_wx_tv_checkall:
            case R.id.release_wx_btn_all:
            case R.id.release_wx_btn_backuped:
                // These four controls have no logic here; the current page's fragment handles
                // them, and the click has no effect when that fragment is not available.
                BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (fragment != null)
                    fragment.onClick(v);
                break;

            case R.id.iv_back:
            case R.id.release_tv_cancel:
                // Both back controls go through the activity's onBackPressed, the same path as the
                // system back key.
                activity.onBackPressed();
                break;
        }
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public boolean isBackHandled() {
        // In mode 2, back is not consumed and the activity handles it; otherwise back returns the
        // activity to page 0 and is consumed.
        if (releaseActivity.releaseMode == 2)
            return false;
        releaseActivity.selectPage(0);
        return true;
    }

    @Override
    public void onHiddenStateChanged(boolean hidden) {
        // Hidden maps to the cancel-check-all text and shown maps to check-all; this callback is
        // the only place the label is set.
        checkAllView.setText(hidden ? R.string.cancel_check_all : R.string.check_all);
    }

    /**
     * A zero size disables its button and shows the bare label, and allSize also enables or
     * disables the clean action. A non-zero size is appended in full-width parentheses after the
     * common text, formatted by FileUtils.formatFileSizeDigits with argument 1. For allSize 0 and
     * a non-zero backupedSize, only the backed-up button ends up enabled.
     */
    public void updateCountText(long allSize, long backupedSize) {
        if (allSize == 0) {
            allButton.setEnabled(false);
            cleanView.setEnabled(false);
            allButton.setText(R.string.release_info_3);
        } else {
            allButton.setEnabled(true);
            cleanView.setEnabled(true);
            String allText = String.format("%s（%s%s）", getString(R.string.release_info_3), getString(R.string.common), FileUtils.formatFileSizeDigits(allSize, 1));
            allButton.setText(allText);
        }

        if (backupedSize == 0) {
            backupedButton.setEnabled(false);
            backupedButton.setText(R.string.release_info_4);
        } else {
            backupedButton.setEnabled(true);
            String backupedText = String.format("%s（%s%s）", getString(R.string.release_info_4), getString(R.string.common), FileUtils.formatFileSizeDigits(backupedSize, 1));
            backupedButton.setText(backupedText);
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();

        // The current child is told first, so it shows at once, before any mode 2 scan finishes.
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null)
            fragment.onVisible();

        // The scan runs once per fragment in mode 2; dataLoaded is set on the worker thread, so a
        // second onVisible before it finishes can start another scan.
        if (releaseActivity.releaseMode == 2 && !dataLoaded) {
            // releaseBus runs on the main thread before the scan is queued; resetBus runs once
            // 1412 arrives.
            releaseBus();
            ExecutorPools.getPool2().execute(new Runnable() {
                @Override
                public void run() {
                    loadCheckedFiles();
                    handler.sendEmptyMessage(1412);
                }

                /**
                 * 查询微信本地文件列表，并设置选中和已备份状态
                 */
                private void loadCheckedFiles() {
                    // If the scan returns null or an empty list, no uploaded ids are queried and
                    // nothing is marked.
                    List<FileInfo> fileInfoList = ChatDao.queryMediaFiles(0);
                    SessionManager session = SessionManager.getInstance();
                    long userId = session.getUid();
                    String sn = session.getMainSn();
                    if (fileInfoList != null && fileInfoList.size() > 0) {
                        // Ids of files already uploaded for this user and main sn. For three local
                        // files where one fileid appears here, only that one becomes checked and
                        // successful.
                        List<String> fileIdList = ChatDao.queryUploadedFileIdsPage(userId, sn, 0, 0);
                        for (int i = 0; i < fileInfoList.size(); i++) {
                            FileInfo fileInfo = fileInfoList.get(i);
                            // contains compares with equals, and a null id list leaves every file
                            // unmarked.
                            if (fileIdList != null && fileIdList.contains(fileInfo.fileid)) {
                                fileInfo.isCheck = true;
                                fileInfo.isSuccess = true;
                            }
                        }
                    }

                    // Both steps happen before run sends 1412, so when the handler refreshes the
                    // child, the activity already holds the list, which may be null.
                    dataLoaded = true;
                    releaseActivity.setPendingFiles(fileInfoList);
                }
            });
        }
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
        // Mirrors onVisible, for the current child only.
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null)
            fragment.onInvisible();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages arriving after destroy are ignored, so a scan that finishes late does not
            // touch the views.
            if (destroyed) return;
            switch (msg.what) {
                case 1412:
                    // Closes the span opened by releaseBus before the scan.
                    resetBus();
                    // As at the other call sites, the child fragment may not exist yet and is
                    // skipped then.
                    BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (fragment != null)
                        fragment.onVisible();
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_release_wx;
    }
}
