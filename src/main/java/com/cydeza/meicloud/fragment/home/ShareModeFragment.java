/*
 * Shows a menu of four share entries as a page inside the pager of ShareFragment. The space entry
 * moves the parent pager to page 1 and the group entry moves it to page 2. The cloud and circle
 * entries only show a coming-soon toast. Clicks reach onClick because setClickListeners registers
 * this fragment on each entry once the activity is created.
 */
package com.cydeza.meicloud.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.ToastUtil;

public class ShareModeFragment extends BaseFragment implements View.OnClickListener {
    private HomeActivity homeActivity;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_share_mode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a HomeActivity; the stored activity is
        // later used as the toast context.
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTitleBar();
        initData();
        setClickListeners();
    }

    private void initTitleBar(){
        // Adds a top margin of the status bar height to the title view so that it sits below the
        // white status bar set in initImmersionBar.
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
    }

    @Override
    public boolean isBackHandled() {
        // This page never consumes back, so ShareFragment reports false whenever this page is the
        // current one.
        return false;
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

    private void initData() {

    }


    private void setClickListeners() {
        rootView.findViewById(R.id.share_ll_space).setOnClickListener(this);
        rootView.findViewById(R.id.share_ll_cloud).setOnClickListener(this);
        rootView.findViewById(R.id.share_ll_group).setOnClickListener(this);
        rootView.findViewById(R.id.share_ll_circle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_ll_space:
                switchTab(1);
                break;
            case R.id.share_ll_cloud:
                ToastUtil.showResId(homeActivity, R.string.developer_coming_soon);
                break;
            case R.id.share_ll_group:
                switchTab(2);
                break;
            case R.id.share_ll_circle:
                ToastUtil.showResId(homeActivity, R.string.developer_coming_soon);
                break;
            default:break;
        }
    }

    private void switchTab(int pos){
        Fragment parentFragment = getParentFragment();
        // Does nothing when this fragment is not hosted by a ShareFragment, for example when it is
        // added straight to an activity.
        if(parentFragment instanceof ShareFragment){
            ((ShareFragment) parentFragment).selectTab(pos);
        }
    }
}
