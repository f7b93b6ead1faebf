/*
 * Shows a share section as a pager of child pages that the user cannot swipe between, so pages
 * change only through selectTab. Once the host activity is created, the pager is found in the
 * inflated root view and given a SharePagerAdapter built on the child fragment manager, so this
 * fragment owns the pages. Back presses are passed on to whichever page is current.
 */
package com.cydeza.meicloud.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.adapter.SharePagerAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    private HomeActivity homeActivity;

    private BounceBackViewPager viewPager;
    private SharePagerAdapter pagerAdapter;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_share;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if this fragment is attached to any activity other than
        // HomeActivity.
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must be found before the adapter is set, because initAdapter uses viewPager.
        initViews();
        initAdapter();
        initListeners();
    }

    private void initViews() {
        viewPager = rootView.findViewById(R.id.share_viewpager);
    }

    private void initAdapter() {
        pagerAdapter = new SharePagerAdapter(getChildFragmentManager());
        viewPager.setScrollable(false);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initListeners() {

    }

    @Override
    public boolean isBackHandled() {
        //获取当前位置fragment
        BaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());

        // Returns false when the adapter has no page at the current index, so the back press goes
        // on to the host.
        return fragment != null && fragment.isBackHandled();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    public void selectTab(int pos){
        // This only works after onActivityCreated, since viewPager is null before that; passing
        // false skips the scroll animation.
        viewPager.setCurrentItem(pos, false);
    }
}
