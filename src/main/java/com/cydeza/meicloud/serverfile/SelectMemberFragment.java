/*
 * Shows a ViewPager of member-selection pages, one per title in select_member_titles, built by
 * SelectMemberPagerAdapter, with a PagerSlidingTabStrip styled and bound to it. onActivityCreated
 * runs initViews, initPager and setupListeners in that order, because initPager needs the views
 * that initViews finds.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.SelectMemberPagerAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;

public class SelectMemberFragment extends BaseFragment implements View.OnClickListener {

	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private SelectMemberPagerAdapter pagerAdapter;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_select_member;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initPager();
		setupListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("SelectMemberFragment", "onDestroy");
	}

	private void initViews() {
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.fragment_select_member_pagertab);
		viewPager = (ViewPager) rootView.findViewById(R.id.fragment_select_member_viewpager);
	}

	private void initPager() {
		String[] titles = getResources().getStringArray(R.array.select_member_titles);
		// The child fragment manager keeps the page fragments nested in this fragment's lifecycle.
		pagerAdapter = new SelectMemberPagerAdapter(getChildFragmentManager(), titles);
		viewPager.setAdapter(pagerAdapter);

		tabStrip.setIndicatorColorResource(R.color.c_316bfe);
		tabStrip.setTabSelectedColorResource(R.color.c_316bfe);
		tabStrip.setTabNormalColorResource(R.color.c_222222);
		tabStrip.setIndicatorLineWidth(DensityUtils.dpToPx(activity, 8f));
		tabStrip.setTypeface(null, Typeface.BOLD);
		tabStrip.setIndicatorBottom(DensityUtils.dpToPx(9f));
		tabStrip.setTextSize(16);
		// Binding comes after the adapter is set and the style applied; notifyDataSetChanged then
		// builds the tabs from the adapter's titles.
		tabStrip.setViewPager(viewPager);
		tabStrip.notifyDataSetChanged();
	}

	private void setupListeners() {
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
}
