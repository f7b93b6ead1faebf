/*
 * Hosts the share task pages in a view pager with a tab strip and opens on the page chosen by the
 * showMode extra. currentFragment follows the selected page and receives clicks on the more
 * button. A back press goes first to the selected page's fragment. A list posted to messageHandler
 * as message 1283 sets the tab strip's count to the list's size.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ShareTaskPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.List;

/**
 * <分享任务列表>
 */
public class ShareTaskActivity extends BaseTitleAct implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private TextView cloudBarText;
    private PagerSlidingTabStrip tabStrip;
    private BounceBackViewPager viewPager;
    private ShareTaskPagerAdapter pagerAdapter;
    private BaseFragment currentFragment;
    private int showMode;
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1283:
                    List<?> files = (List<?>) msg.obj;
                    int size = 0;
                    // A null list counts as 0, so the tab count is reset to zero.
                    if (files != null) {
                        size = files.size();
                    }
                    tabStrip.uploadCount = size;
                    tabStrip.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * Read from the device_sn intent extra in readIntentExtras.
     */
    public String deviceSn;// 设备的sn
    private Context context = this;
    private LazyExecutor requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read first because initData picks the start page from showMode.
        readIntentExtras();
        initView();
        initData();
        bindListeners();
    }

    private void readIntentExtras() {
        showMode = getIntent().getIntExtra("showMode", 0);
        deviceSn = getIntent().getStringExtra("device_sn");// 设备的sn
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_share_task);
        initStatusBarDarkFont();
        cloudBarText = (TextView) findViewById(R.id.transmitlist_tv_cloudbar);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.transmitlist_pagertab);
        tabStrip.showCount = true;
        viewPager = (BounceBackViewPager) findViewById(R.id.transmitlist_viewpager);
        viewPager.setScrollable(false);
    }
    @Override
    public void onBackPressed() {
        // The selected page's fragment gets the back press first; the activity closes only when
        // isBackHandled returns false.
        if(pagerAdapter.getFragment(viewPager.getCurrentItem()).isBackHandled()){
            return;
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void initData() {
        requestQueue = ExecutorPools.getSinglePool();
        String[] tab = getResources().getStringArray(R.array.share_task_tab);
        tabStrip.setTabSelectedColorResource(R.color.file_tab_selected);
        tabStrip.setIndicatorColorResource(R.color.file_tab_selected);
        tabStrip.setUnderlineColorResource(R.color.c_dadada);
        tabStrip.setTextSize(15);
        pagerAdapter = new ShareTaskPagerAdapter(getSupportFragmentManager(), tab);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);

        currentFragment = pagerAdapter.getFragment(0);
        tabStrip.notifyDataSetChanged();// 更新状态
        viewPager.setScrollable(false);
        /** 加载要显示页面的模式 */
        switch (showMode) {
            // showMode 1 opens page 0 and 2 opens page 1; any other value keeps the pager's
            // current item.
            case 1:// 显示第一页
                viewPager.setCurrentItem(0);
                break;
            case 2: // 显示第二页
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
        // Re-read after setCurrentItem because the page change listener is attached only later, in
        // bindListeners.
        currentFragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    private void bindListeners() {
        findViewById(R.id.transmitlist_iv_back).setOnClickListener(this);
        findViewById(R.id.transmitlist_iv_more).setOnClickListener(this);
        // The tab strip takes the page change listener, which keeps currentFragment in step with
        // the selected tab.
        tabStrip.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transmitlist_iv_back:
                onBackPressed();
                break;
            case R.id.transmitlist_iv_more:
                // The more button is forwarded to whichever page fragment is selected.
                currentFragment.onClick(v);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentFragment = pagerAdapter.getFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
