/*
 * Shows a tabbed list of task pages built by TaskListPagerAdapter, shaped by the UploadPrior
 * intent extra. onCreate reads that extra first because initData and updateTitle both switch on
 * it. Values 0 and 5 hide the tab strip, use one placeholder tab and set a backup title, while any
 * other value takes its tabs from the tasklist_tab array. The more button and activity results are
 * passed on to the fragment on the current page. The cloud name label is refreshed on each resume.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.TaskListPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.concurrent.ThreadPoolExecutor;

public class TaskListActivity extends BaseTitleAct implements View.OnClickListener {

    /**
     * Read from the UploadPrior extra, defaulting to 0 when absent.
     */
    private int uploadPrior;//上传优先级

    private TextView cloudbarTitle;
    private PagerSlidingTabStrip tabStrip;
    private ImageView moreButton;
    private BounceBackViewPager viewPager;
    private TaskListPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUploadPrior();
        initView();
        initData();
        bindListeners();
    }

    private void loadUploadPrior() {
        Intent intent = this.getIntent();
        uploadPrior = intent.getIntExtra("UploadPrior", 0);
    }

    @Override
    public void initView() {
        this.setContentView(R.layout.activity_task_list);
        initStatusBarDarkFont();
        cloudbarTitle = (TextView) findViewById(R.id.transmitlist_tv_cloudbar);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.task_pagertab);
        viewPager = (BounceBackViewPager) findViewById(R.id.transmitlist_viewpager);
        viewPager.setScrollable(false);
        moreButton = (ImageView) findViewById(R.id.task_iv_more);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };
    private Context context = this;


    /**
     * True after ACTION_DOWN and false after ACTION_UP for touches anywhere in the window; every
     * other action leaves it unchanged.
     */
    public boolean touching;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;

            case MotionEvent.ACTION_UP:
                touching = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public ThreadPoolExecutor uploadExecutor;

    @Override
    public void initData() {
        String[] transmitTab = null;
        // Example: UploadPrior 5 hides the strip and gives the adapter the single tab test, while
        // UploadPrior 2 uses the full resource array.
        switch (uploadPrior) {
            case 0:
            case 5:
                tabStrip.setVisibility(View.GONE);
                transmitTab = new String[]{"test"};
                break;
            default:
                transmitTab = getResources().getStringArray(R.array.tasklist_tab);
                break;
        }
        updateTitle();
        // Assigned here from ExecutorPools.getCachedPool() and exposed as a public field.
        uploadExecutor = ExecutorPools.getCachedPool();

        //初始化pagerAdapter
        pagerAdapter = new TaskListPagerAdapter(getSupportFragmentManager(), transmitTab, uploadPrior);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setIndicatorColorResource(R.color.c_316bfe);
        tabStrip.setTabSelectedColorResource(R.color.c_316bfe);
        tabStrip.setTabNormalColorResource(R.color.c_222222);
        tabStrip.setIndicatorLineWidth(DensityUtils.dpToPx(context, 8.0F));
        // Style 1 is Typeface.BOLD, applied with a null typeface argument.
        tabStrip.setTypeface(null, 1);
        tabStrip.setIndicatorBottom(DensityUtils.dpToPx(9.0F));
        tabStrip.setTextSize(16);
        tabStrip.setViewPager(viewPager);
        tabStrip.notifyDataSetChanged();
    }

    /**
     * Only UploadPrior 0 and 5 set a title; other values keep whatever the layout provides.
     */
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
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transmitlist_iv_back:
                finish();
                break;
            case R.id.task_iv_more:
                // If the adapter has no fragment for the current page, the click is dropped.
                BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (fragment == null) {
                    return;
                }
                fragment.onClick(v);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileUtils.showYunbangName(context, cloudbarTitle);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the fragment on the visible page; when there is none, they are
        // ignored after the base handling.
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment == null) {
            return;
        }
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets other code show or hide the more button.
     */
    public void setMoreVisibility(int visibility) {
        moreButton.setVisibility(visibility);
    }
}
