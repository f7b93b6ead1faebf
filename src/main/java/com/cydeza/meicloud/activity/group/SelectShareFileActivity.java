/*
 * Lets the user pick files to share into a group from two tabbed sources, and reports them back as
 * a result Intent. When a GroupBean extra is present, its device_sn goes to the pager adapter;
 * without it the adapter gets null. A device-side pick sets the result and finishes here. A local
 * pick only sets the result and leaves closing to the page. Activity results arriving here are
 * handed on to the page at index 1.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.SelectFilePagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.ArrayList;
import java.util.List;

/** 选择要共享到群的文件：设备文件返回 1284，手机文件返回 1285，均带 "list" */
public class SelectShareFileActivity extends BaseTitleAct implements View.OnClickListener {

    private GroupBean groupBean;
    private SelectFilePagerAdapter pagerAdapter;
    private BounceBackViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupBean = getIntent().getParcelableExtra("GroupBean");
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_select_share_file);
        initStatusBarDarkFont();
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.select_share_file_pagertab);
        viewPager = (BounceBackViewPager) findViewById(R.id.select_share_file_viewpager);
        findViewById(R.id.select_share_file_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        String[] tabs = getResources().getStringArray(R.array.select_share_file_tab);
        pagerAdapter = new SelectFilePagerAdapter(getSupportFragmentManager(), tabs,
                groupBean == null ? null : groupBean.device_sn);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void selectedServerFile(String deviceSn, List<FileInfo> files) {
        setResultList(1284, files);
        finish();
    }

    @Override
    public void setCheckMode(boolean checkMode) {
        // A file tapped on the device page turns on check mode; the current page takes it.
        pagerAdapter.getFragment(viewPager.getCurrentItem()).onUserVisibleChanged(checkMode);
    }

    @Override
    public void selectedLocalFile(List<FileInfo> files) {
        // FromLocalFileFragment closes this activity itself after the call.
        setResultList(1285, files);
    }

    /**
     * Builds the result Intent. A null list gives an Intent with no "list" extra, so callers must
     * allow for a missing extra. The copy into an ArrayList is needed because
     * putParcelableArrayListExtra takes an ArrayList, not any List.
     */
    private void setResultList(int resultCode, List<FileInfo> files) {
        Intent data = new Intent();
        if (files != null) {
            data.putParcelableArrayListExtra("list", new ArrayList<>(files));
        }
        setResult(resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_share_file_iv_back) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 手机文件选择页由本 Activity 启动，结果交给 FromLocalFileFragment
        BaseFragment fragment = pagerAdapter.getFragment(1);
        // Index 1 is fixed, so this forwarding assumes the local-file page sits at position 1 in
        // the adapter. If getFragment returns null, the result is simply dropped.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
