/*
 * Hosts a non-swipeable pager of cloud download task pages and reacts to device selection from
 * SelectDeviceFragment. Selecting a device hides the no-device view, jumps to page 1 and reloads
 * the task-info fragment with the device's mainsn. A null selection shows the no-device view,
 * whose bind button opens QrBindActivity. When a non-zero device type was selected, a back press
 * on page 1 returns to page 0.
 */
package com.cydeza.meicloud.serverfile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.QrBindActivity;
import com.cydeza.meicloud.adapter.ShellCloudTaskPagerAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

public class ShellCloudFragment extends BaseFragment implements View.OnClickListener, SelectDeviceFragment.OnDeviceSelectListener {
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };

    /**
     * ViewPager of device tasks information
     */
    private BounceBackViewPager viewPager;
    private ShellCloudTaskPagerAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewPager();
        initData();
        bindListeners();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_shell_cloud_task;
    }

    private void initViewPager() {
        viewPager = (BounceBackViewPager) rootView.findViewById(R.id.shell_cloud_task_viewpager);
        pagerAdapter = new ShellCloudTaskPagerAdapter(getChildFragmentManager());
        // Swiping is disabled, so pages change only through the setCurrentItem calls in this
        // class.
        viewPager.setScrollable(false);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initData() {
    }

    private void bindListeners() {
        rootView.findViewById(R.id.no_device_tv_bind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_icon_btn_rl_root:
                onItemIconClick(v);
                break;

            case R.id.no_device_tv_bind:
                ActivityUtils.startActivity(activity, QrBindActivity.class, false);
                break;
        }
    }

    private void onItemIconClick(View v) {
        int action = (int) v.getTag(R.id.id);
        switch (action) {

        }
    }

    /**
     * Shows the task info page of the selected device, or the no-device view when there is none
     */
    @Override
    public void onDeviceSelected(YunbangEntity deviceMainSn, int type) {
        // A null device means there is none to show; the pager stays on its current page behind
        // the no-device view.
        if (deviceMainSn == null) {
            View view = rootView.findViewById(R.id.shell_cloud_task_no_device);
            view.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.shell_cloud_task_no_device).setVisibility(View.GONE);
            // The selection type is kept in deviceIndex for isBackHandled.
            deviceIndex = type;
            viewPager.setCurrentItem(1, false);
            BaseFragment fragment = pagerAdapter.getFragment(1);
            // Only an info fragment at page 1 is reloaded; anything else at that index is left
            // alone.
            if (fragment instanceof ShellCloudTaskInfoFragment) {
                ((ShellCloudTaskInfoFragment) fragment).reload(deviceMainSn.mainsn);
            }
        }
    }

    /**
     * Stays 0 until a device is selected; a selection with type 0 also leaves back presses
     * unintercepted.
     */
    private int deviceIndex = 0;

    @Override
    public boolean isBackHandled() {
        // Example: after onDeviceSelected(device, 2) while on page 1, back moves to page 0 and is
        // consumed. With type 0 it falls through to the base handling.
        if (deviceIndex > 0 && viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0, false);
            return true;
        } else {
            return super.isBackHandled();
        }
    }
}
