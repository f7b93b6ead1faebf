/*
 * Hosts the upload tabs in a pager with swiping turned off and shows a count after each tab title.
 * Message 1314 recounts on pool 2 and posts two 1376 messages: tab 0 gets UploadManager's upload
 * count, and tab 1 gets DeviceCache's uploaded count plus ChatDao's group upload count. 1314 is
 * posted when the pager is built and again on each UploadManager observer update. Visibility
 * changes, activity results and clicks on the operate text or the more button are forwarded to the
 * current tab's fragment.
 */
package com.cydeza.meicloud.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.UploadPagerAdapter;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.views.TaskListPagerTabView;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

/**
 * 上传列表Fragment
 */
public class UploadFragment extends BaseFragment {
    private BounceBackViewPager viewPager;
    private TaskListPagerTabView pagerTab;
    private UploadPagerAdapter pagerAdapter;
    private TextView operateText;

    /**
     * Read from the "UploadPrior" argument and passed to the pager adapter; it stays 0 without
     * arguments.
     */
    private int prior;
    private Observer observer;
    private String[] tabTitles;

    /**
     * @param prior UploadPrior 参数
     * @return A new instance of fragment UploadFragment.
     */
    public static UploadFragment newInstance(int prior) {
        UploadFragment fragment = new UploadFragment();
        Bundle args = new Bundle();
        args.putInt("UploadPrior", prior);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            prior = getArguments().getInt("UploadPrior");
        }
        // Created once in onCreate, so the same instance is attached in bindListeners and detached
        // in onDestroy.
        observer = new UploadObserver();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initPager();
        bindListeners();
    }

    private void initViews() {
        viewPager = (BounceBackViewPager) rootView.findViewById(R.id.upload_viewpager);
        pagerTab = (TaskListPagerTabView) rootView.findViewById(R.id.upload_pagertab);
        operateText = (TextView) rootView.findViewById(R.id.upload_tv_operate);
    }

    private void initPager() {
        // Builds the adapter and tabs only once per fragment instance.
        if (pagerAdapter != null) return;
        tabTitles = getResources().getStringArray(R.array.upload_tab);
        pagerAdapter = new UploadPagerAdapter(getChildFragmentManager(), tabTitles, prior);
        viewPager.setAdapter(pagerAdapter);
        pagerTab.setViewPager(viewPager);
        pagerTab.setTitles(tabTitles);
        viewPager.setScrollable(false);
        // Fills in the initial tab counts.
        handler.sendEmptyMessage(1314);
    }

    private void bindListeners() {
        operateText.setOnClickListener(this);
        // From here on, every UploadManager notification triggers a recount until onDestroy
        // detaches the observer.
        UploadManager.getInstance().mObservers.attach(observer);
    }

    private class UploadObserver implements Observer {
        @Override public void update(Object data) {
            // Whatever thread calls update, the recount is started from the handler.
            handler.sendEmptyMessage(1314);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        UploadManager.getInstance().mObservers.detach(observer);
    }

    @Override public void onVisible() {
        super.onVisible();
        //forward to current tab fragment
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onVisible();
        }
    }

    @Override public void onInvisible() {
        super.onInvisible();
        //forward to current tab fragment
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onInvisible();
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment == null) return;
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips messages after destruction. Any exception from processMessage is logged rather
            // than thrown.
            if (destroyed) return;
            try {
                processMessage(msg);
            } catch (Exception e) {
                Logger.error("UploadFragment", "handler发生异常：", e);
            }
        }

        private void processMessage(Message msg) {
            switch (msg.what) {
                // 统计上传数量
                case 1314:
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override public void run() {
                            long uid = SessionManager.getInstance().getUid();
                            int cloudUploadCount = UploadManager.getInstance().getUploadCount();
                            // arg1 is the tab index and arg2 the count. The cloud count is posted
                            // before the database counts are run.
                            Message.obtain(handler, 1376, 0, cloudUploadCount).sendToTarget();
                            int offlineUploadCount = DeviceCache.getInstance().countUploaded() + ChatDao.countGroupUploadHits(uid);
                            Message.obtain(handler, 1376, 1, offlineUploadCount).sendToTarget();
                        }
                    });
                    break;
                // 更新标签页上的数量
                case 1376:
                    int pos = msg.arg1, count = msg.arg2;
                    // Assumes R.array.upload_tab has at least two titles, since the indexes 0 and
                    // 1 come from the 1314 work.
                    String tabTitle = tabTitles[pos];
                    // For title T and count 5, the tab shows "T(5)", and "(5)" is also passed on
                    // its own.
                    String strCount = String.format("(%s)", count);
                    tabTitle += strCount;
                    pagerTab.setTabTitle(pos, tabTitle, strCount);
                    break;
            }
        }
    };

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.task_iv_more:
            case R.id.upload_tv_operate:
                // Both the more button and the operate text are handled by the current tab's
                // fragment; nothing happens if that tab has no fragment yet.
                BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (fragment == null) return;
                fragment.onClick(v);
                break;
            default:
                break;
        }
    }

    public void setOperateTitle(String title) {
        // Sets the text of the operate view that the current tab's fragment handles.
        operateText.setText(title);
    }

    @Override public int getLayoutId() {
        return R.layout.fragment_upload;
    }
}
