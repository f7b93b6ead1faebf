/*
 * Shows download tasks as a paged list under a tab view whose tab titles carry live counts, and
 * forwards clicks, activity results and visibility changes to whichever child page is current.
 * Setup runs in onActivityCreated in a fixed order: views, then the adapter and tab view, then
 * listeners, which also register an observer with the shared DownloadManager until onDestroy. The
 * initial setup and every observer update post message 1314. Its handler counts in-progress
 * downloads and finished records on a worker pool, then posts one 1376 message per tab, which
 * rewrites that tab's title on the handler's thread.
 */
package com.cydeza.meicloud.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.DownloadPagerAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.views.TaskListPagerTabView;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

public class DownloadTabFragment extends BaseFragment {

    private BounceBackViewPager viewPager;
    private DownloadPagerAdapter pagerAdapter;
    private TaskListPagerTabView tabView;
    private TextView operateView;

    private String[] tabTitles;
    /**
     * Created in onCreate so the same instance that initListeners attaches is the one onDestroy
     * detaches.
     */
    private Observer observer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        observer = new DownloadObserver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initPager();
        initListeners();
    }

    private void initViews() {
        viewPager = rootView.findViewById(R.id.fragment_viewpager);
        tabView = rootView.findViewById(R.id.download_pagertab);
        operateView = rootView.findViewById(R.id.download_tv_operate);
    }

    private void initPager() {
        // The guard makes pager setup happen once per fragment instance; a repeat call keeps the
        // existing adapter and titles.
        if (pagerAdapter != null) return;

        tabTitles = getResources().getStringArray(R.array.download_tab);
        pagerAdapter = new DownloadPagerAdapter(getChildFragmentManager(), tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabView.setViewPager(viewPager);
        tabView.setTitles(tabTitles);
        viewPager.setScrollable(false);

        // Requests the first count refresh right away instead of waiting for a DownloadManager
        // notification.
        handler.sendEmptyMessage(1314);
    }

    private void initListeners() {
        operateView.setOnClickListener(this);
        // Paired with the detach in onDestroy; between the two, every DownloadManager notification
        // triggers a count refresh.
        DownloadManager.getInstance().mObservers.attach(observer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().mObservers.detach(observer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.task_iv_more:
            case R.id.download_tv_operate:
                // Both the operate label and the more button act on the visible page only; the
                // child decides what the click means, and nothing happens while that page's
                // fragment is not available.
                BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (fragment == null)
                    return;
                fragment.onClick(v);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to whichever page is current when they arrive, not necessarily the page that
        // started the request.
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment == null) return;
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Visibility is mirrored onto the current child; DownloadedFragment in turn checks this
        // parent's visible flag before loading.
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) fragment.onVisible();
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) fragment.onInvisible();
    }

    /**
     * Called by child pages, for example DownloadedFragment after each list load, to show either
     * an empty string or a clear-all label.
     */
    public void setOperateText(String text) {
        operateView.setText(text);
    }

    /**
     * May be notified on any thread; it only posts 1314, so all view work stays on the handler's
     * thread.
     */
    private class DownloadObserver implements Observer {
        @Override
        public void update(Object data) {
            handler.sendEmptyMessage(1314);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the fragment. Messages after destroy are dropped, and any exception while processing
     * is caught and discarded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed) return;
            try {
                processMessage(msg);
            } catch (Exception e) {
            }
        }

        private void processMessage(Message msg) {
            switch (msg.what) {
                case 1314:
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Both counts are read off the handler's thread and posted separately,
                            // with the tab index in arg1 and the count in arg2, so tab 0 can
                            // update before tab 1 has been counted.
                            int count0 = DownloadManager.getInstance().getDownloadCount();
                            Message.obtain(handler, 1376, 0, count0).sendToTarget();
                            int count1 = DownloadDao.getInstance().countDownloaded();
                            Message.obtain(handler, 1376, 1, count1).sendToTarget();
                        }
                    });
                    break;

                case 1376:
                    int index = msg.arg1;
                    int count = msg.arg2;
                    // For arg1 1 and arg2 5, title becomes tabTitles[1] followed by (5) and num is
                    // (5); index must be a valid position in the download_tab array.
                    String title = tabTitles[index] + String.format("(%s)", count);
                    String num = String.format("(%s)", count);
                    tabView.setTabTitle(index, title, num);
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_download;
    }
}
