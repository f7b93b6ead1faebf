/*
 * Runs a multi-step release flow inside a ViewPager with swiping turned off, so pages change only
 * through calls from code. onCreate reads the release mode from the launching Intent, builds the
 * view, then attaches a ReleasePagerAdapter and jumps to the start page that mode picks. Other
 * code moves the flow with selectPage, showFiles and showTransfer, which switch pages and hand
 * data to the fragment held in the adapter's mFragments array. Two file lists can also be stored
 * on the activity through its getters and setters. Back presses go first to the current page's
 * fragment.
 */
package com.cydeza.meicloud.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ReleasePagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.release.ReleaseStep3Fragment;
import com.cydeza.meicloud.release.ReleaseStep4Fragment;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.List;

/**
 * [发布页面]<br/>
 * 各步骤放在不可手动滑动的 ViewPager 中，由代码切换页面。<br/>
 */
public class ReleaseActivity extends BaseTitleAct implements View.OnClickListener {
    private BounceBackViewPager viewPager;
    private ReleasePagerAdapter pagerAdapter; //适配器

    private List<FileInfo> selectedFiles;
    private List<FileInfo> pendingFiles;
    public int releaseMode;//从 Intent 读取的发布模式，决定起始页

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initData, whose switch reads releaseMode; initView must also come first,
        // since initData sets the adapter on viewPager.
        readReleaseMode();
        initView();
        initData();
        onPostInit();
    }

    private void readReleaseMode() {
        Intent intent = getIntent();
        // A missing extra yields 0, the mode that leaves the pager on its first page.
        releaseMode = intent.getIntExtra("ReleaseMode", 0);
    }

    private void onPostInit() {
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_release);
        //绑定控件
        viewPager = (BounceBackViewPager) findViewById(R.id.release_viewpager);

        viewPager.setScrollable(false);
    }

    @Override
    public void initData() {
        pagerAdapter = new ReleasePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //根据发布模式切换到起始页
        switch (releaseMode) {
            // Modes map to page indexes 0, 1 and 4; any other value also stays on page 0. Passing
            // false jumps straight to the page without a scroll animation.
            case 0:

                break;
            case 1:
                viewPager.setCurrentItem(1, false);
                break;
            case 2:
                viewPager.setCurrentItem(4, false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    public List<FileInfo> getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(List<FileInfo> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public List<FileInfo> getPendingFiles() {
        return pendingFiles;
    }

    public void setPendingFiles(List<FileInfo> pendingFiles) {
        this.pendingFiles = pendingFiles;
    }

    public void selectPage(int index) {
        viewPager.setCurrentItem(index, false);
    }

    //切换到第 3 页并交给该页处理选中的文件
    public void showFiles(List<FileInfo> selectedFiles, String md5) {
        // A null or empty selection only shows a toast, and the pager stays where it is.
        if (selectedFiles == null || selectedFiles.size() == 0) {
            ToastUtil.showResId(this, R.string.please_select_release_file);
        } else {
            viewPager.setCurrentItem(2, false);
            // Index 2 is the page just selected; startClean is skipped if that slot is null or
            // holds another fragment type.
            BaseFragment fragment = pagerAdapter.mFragments[2];
            if (fragment != null && fragment instanceof ReleaseStep3Fragment) {
                ((ReleaseStep3Fragment) fragment).startClean(selectedFiles, md5);
            }
        }
    }

    //切换到第 4 页并显示发布信息
    public void showTransfer(String url, long keyValue, int release_mode,
                             int type, int is_contacts, int is_sign, int is_expire, int isEncrypt) {
        viewPager.setCurrentItem(3, false);
        BaseFragment fragment = pagerAdapter.mFragments[3];
        if (fragment != null && fragment instanceof ReleaseStep4Fragment) {
            ((ReleaseStep4Fragment) fragment).showReleaseInfo(url, keyValue, release_mode, type,
                    is_contacts, is_sign, is_expire, isEncrypt);
        }
    }

    @Override
    public void onBackPressed() {
        int curPos = viewPager.getCurrentItem();
        // If the current page's fragment reports that it handled the press, the activity does
        // nothing more; otherwise default back handling runs.
        BaseFragment fragment = pagerAdapter.mFragments[curPos];
        if (fragment != null && fragment.isBackHandled()) {
            return;
        }
        super.onBackPressed();
    }
}
