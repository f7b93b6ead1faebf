/*
 * Shows one device's files in tabbed pages so the user can pick some, and returns the picks
 * through the session soft cache instead of the result Intent. It needs a YunbangEntity extra and
 * closes at once without one. The title bar's select and check-all buttons are forwarded to
 * whichever page is current. In turn, the bar's state is driven through the setCanEnterCheckMode,
 * setCheckMode and setCheckAll overrides. Back presses go to the current page before the activity
 * closes.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.SelectServerFilesPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.ArrayList;
import java.util.List;

/** 从设备选择要上传到共享空间的文件：选中的列表放入软缓存 "SelectedList"，返回 1284 */
public class SelectServerFilesActivity extends BaseTitleAct implements View.OnClickListener {

    private SelectServerFilesPagerAdapter pagerAdapter;
    private BounceBackViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TextView selectView;
    private TextView checkAllView;
    private View backView;
    private YunbangEntity device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getIntent().getParcelableExtra("YunbangEntity");
        // Returning right after finish() skips initView and initData, which would otherwise
        // dereference the missing device.
        if (device == null) {
            finish();
            return;
        }
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_select_server_files);
        initStatusBarDarkFont();
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.select_server_files_pagertab);
        viewPager = (BounceBackViewPager) findViewById(R.id.select_server_files_viewpager);
        selectView = (TextView) findViewById(R.id.select_server_files_tv_select);
        checkAllView = (TextView) findViewById(R.id.select_server_files_tv_checkall);
        backView = findViewById(R.id.select_server_files_iv_back);
        backView.setOnClickListener(this);
        selectView.setOnClickListener(this);
        checkAllView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        String[] tabs = getResources().getStringArray(R.array.select_server_files_tab);
        // The adapter receives the tab titles and the device's mainsn. onClick and onBackPressed
        // later fetch the page fragments from this adapter through getFragment.
        pagerAdapter = new SelectServerFilesPagerAdapter(getSupportFragmentManager(), tabs, device.mainsn);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void selectedServerFile(String deviceSn, List<FileInfo> files) {
        // The list is copied before caching, so files must not be null, because the ArrayList copy
        // constructor throws on null. Result code 1284 carries no Intent, so the caller has to
        // read "SelectedList" from the soft cache.
        SessionManager.getInstance().putSoftCache("SelectedList", new ArrayList<>(files));
        setResult(1284);
        finish();
    }

    @Override
    public void setCanEnterCheckMode(boolean canEnter) {
        selectView.setVisibility(canEnter ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCheckMode(boolean checkMode) {
        // In check mode the back arrow is hidden and check-all is shown. Leaving the mode then
        // goes through the select button, which now reads cancel, or through the back key, which
        // the page may consume.
        backView.setVisibility(checkMode ? View.GONE : View.VISIBLE);
        checkAllView.setVisibility(checkMode ? View.VISIBLE : View.GONE);
        selectView.setText(checkMode ? R.string.cancel : R.string.select);
    }

    @Override
    public void setCheckAll(boolean checkAll) {
        checkAllView.setText(checkAll ? R.string.cancel_check_all : R.string.check_all);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_server_files_iv_back:
                finish();
                break;
            case R.id.select_server_files_tv_select:
            case R.id.select_server_files_tv_checkall:
                // Both buttons are handled by the visible page, so entering check mode or checking
                // all affects only the tab currently shown.
                pagerAdapter.getFragment(viewPager.getCurrentItem()).onClick(v);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // If the current page reports the press as handled, the activity stays open. Otherwise the
        // default back behaviour finishes it.
        if (pagerAdapter.getFragment(viewPager.getCurrentItem()).isBackHandled()) {
            return;
        }
        super.onBackPressed();
    }
}
