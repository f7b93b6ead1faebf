/*
 * Shows transfer pages from TransmitListPagerAdapter and keeps an upload count on the tab strip up
 * to date. Each resume and each TransmitObserver notification calls refreshTransmitList. That
 * method maps uploadPrior to a flag and runs LoadUploadDataTask2 on the executor with this
 * activity's handler. A 1281 message then sets the strip's count from the list it carries. The
 * observer is attached in bindListeners, the login receiver is registered in onCreate, and both
 * are released in onDestroy. currentFragment follows the selected page, so the more button reaches
 * the fragment on screen.
 */
package com.cydeza.meicloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.TransmitListPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.TransmitObserver;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.task.LoadUploadDataTask2;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.List;

/**
 * 传输列表 activity
 */
public class TransmitListActivity extends BaseTitleAct implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private PagerSlidingTabStrip tabStrip;
    private BounceBackViewPager viewPager;
    private TransmitListPagerAdapter pagerAdapter;
    /**
     * Starts as page 0's fragment and is replaced in onPageSelected; the more button click is
     * forwarded to it.
     */
    private BaseFragment currentFragment;

    private LoginStateReceiver loginReceiver;

    private int uploadPrior;//上传优先级
    private TextView cloudbarTitle;
    private LazyExecutor uploadExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUploadPrior();
        initView();
        initData();
        bindListeners();
        registerLoginReceiver();
    }

    private void loadUploadPrior() {
        Intent intent = this.getIntent();
        uploadPrior = intent.getIntExtra("UploadPrior", 0);
    }

    @Override
    public void initView() {
        this.setContentView(R.layout.activity_transmitlist);
        initStatusBarDarkFont();
        cloudbarTitle = (TextView) findViewById(R.id.transmitlist_tv_cloudbar);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.transmitlist_pagertab);
        tabStrip.showCount = true;
        viewPager = (BounceBackViewPager) findViewById(R.id.transmitlist_viewpager);
        viewPager.setScrollable(false);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1281 carries a List in obj, and its size becomes the tab badge count:
                // three items show 3, and a null list counts as 0.
                case 1281:
                    List files = (List) msg.obj;
                    int size = (files != null ? files.size() : 0);
                    tabStrip.uploadCount = size;
                    tabStrip.notifyDataSetChanged();
                    break;
            }
        }
    };
    private Context context = this;

    @Override
    public void initData() {
        // The tab strip is only shown for UploadPrior 1; for other values the pages are still
        // created from transmitlist_tab.
        if (uploadPrior != 1) {
            tabStrip.setVisibility(View.GONE);
        }
        updateTitle();
        uploadExecutor = ExecutorPools.getSinglePool();
        String[] transmitTab = getResources().getStringArray(R.array.transmitlist_tab);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        tabStrip.setTabSelectedColorResource(R.color.file_tab_selected);
        tabStrip.setIndicatorColorResource(R.color.file_tab_selected);
        tabStrip.setUnderlineColorResource(R.color.c_dadada);
        tabStrip.setTextSize(15);
        //设置参数
        pagerAdapter = new TransmitListPagerAdapter(getSupportFragmentManager(), transmitTab, uploadPrior);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        currentFragment = pagerAdapter.getFragment(0);
        tabStrip.notifyDataSetChanged();
    }

    private void updateTitle() {
        TextView tv_title = (TextView) findViewById(R.id.transmitlist_tv_title);
        switch (uploadPrior) {
            case 0:
                FileUtils.setTextSafe(tv_title, getString(R.string.auto_backup_photo_and_video));
                break;
            case 5:
                FileUtils.setTextSafe(tv_title, getString(R.string.auto_backup_wx_file));
                break;
        }
    }

    private void bindListeners() {
        findViewById(R.id.transmitlist_iv_back).setOnClickListener(this);
        findViewById(R.id.transmitlist_iv_more).setOnClickListener(this);
        // Page changes are received through the tab strip, which setViewPager bound to the pager
        // in initData, rather than being set on the pager directly.
        tabStrip.setOnPageChangeListener(this);
        // Paired with the detach in onDestroy.
        TransmitObserver.getInstance().attach(transmitObserver);
    }

    private Observer transmitObserver = new Observer() {
        @Override
        public void update(Object arg) {
            refreshTransmitList();
        }
    };

    /**
     * Maps uploadPrior to the flag passed to LoadUploadDataTask2: 0 gives 2, 5 gives 4, and 1
     * gives 0. Any other value loads nothing, so the badge keeps its current count.
     */
    private void refreshTransmitList() {
        int f;
        switch (uploadPrior) {
            case 0:
                f = 2;
                break;
            case 5:
                f = 4;
                break;
            case 1:
                f = 0;
                break;
            default:
                return;
        }
        // Each call queues a new task, so repeated notifications each run their own load.
        uploadExecutor.execute(new LoadUploadDataTask2(context, handler, f));
    }

    private void registerLoginReceiver() {
        loginReceiver = new LoginStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The same action string is checked again in LoginStateReceiver.
        intentFilter.addAction("com.login.state");
        registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transmitlist_iv_back:
                finish();
                break;
            case R.id.transmitlist_iv_more:
                currentFragment.onClick(v);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileUtils.showYunbangName(context, cloudbarTitle);
        // Reloading on every resume brings the badge up to date after changes made while the
        // screen was hidden.
        refreshTransmitList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unregisters a receiver that was actually created.
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
        }
        TransmitObserver.getInstance().detach(transmitObserver);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentFragment = pagerAdapter.getFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class LoginStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The outer activity's context field is named explicitly because the onReceive
            // parameter of the same name shadows it.
            if (intent.getAction().equals("com.login.state")) {
                FileUtils.showYunbangName(TransmitListActivity.this.context, cloudbarTitle);
            }
        }
    }

}
