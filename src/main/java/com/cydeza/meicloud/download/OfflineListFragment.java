/*
 * Hosts two child tab fragments in a pager that cannot be swiped, with titles from
 * R.array.off_line_tab, and relays events to them. Clicks on the operate view or the more button,
 * activity results and visibility changes all go only to the child on the current page. A null
 * child from the pager adapter drops the event.
 */
package com.cydeza.meicloud.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.OffLineListPagerAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.views.TaskListPagerTabView;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

/** 包含正在下载和已下载界面 */
public class OfflineListFragment extends BaseFragment {

    private BounceBackViewPager viewPager;
    private TaskListPagerTabView pagerTab;
    private OffLineListPagerAdapter pagerAdapter;
    private TextView operateView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initPagerAdapter();
        bindListeners();
    }

    private void initViews() {
        viewPager = (BounceBackViewPager) rootView.findViewById(R.id.fragment_viewpager);
        pagerTab = (TaskListPagerTabView) rootView.findViewById(R.id.offline_list_pagertab);
        operateView = (TextView) rootView.findViewById(R.id.offline_list_tv_operate);
    }

    private void initPagerAdapter() {
        // A repeated onActivityCreated on the same instance keeps the existing adapter and does
        // not build new child fragments.
        if (pagerAdapter != null) {
            return;
        }
        // One title array feeds both the adapter and the tab strip, so their order and count
        // match.
        String[] tabTitles = getResources().getStringArray(R.array.off_line_tab);
        // The child fragment manager nests the tabs inside this fragment; that nesting is what
        // lets children check getParentFragment for visibility.
        pagerAdapter = new OffLineListPagerAdapter(getChildFragmentManager(), tabTitles);
        viewPager.setAdapter(pagerAdapter);
        pagerTab.setViewPager(viewPager);
        pagerTab.setTitles(tabTitles);
        // Swiping is disabled, so pages change only through the tab strip.
        viewPager.setScrollable(false);
    }

    private void bindListeners() {
        operateView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.offline_list_tv_operate:
        case R.id.task_iv_more:
            // Both click sources are handed to the current page, which decides what the operation
            // means for its own list.
            BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment == null) {
                return;
            }
            fragment.onClick(v); // 代理分发点击事件
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the current page receives the result.
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment == null) {
            return;
        }
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onVisible() {
        // The base runs first; a child's onVisible returns early unless this fragment's visible
        // field is already true.
        super.onVisible();
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onVisible();
        }
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
        // Only the current page is told it became invisible.
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onInvisible();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_off_line_list;
    }

}
