/*
 * Shows the private cloud of one bound device inside a pager that cannot be swiped: page 0 is an
 * empty page and page 1 a CloudSpaceFragment for the chosen device. After creation the bound
 * devices are queried on a background executor and posted to the handler, which rebuilds the pager
 * adapter and chooses between selectDevice and showEmptyPage from the stored selected flag and
 * default serial number. Back presses, visibility changes and activity results are forwarded to
 * whichever page is current.
 */
package com.cydeza.meicloud.fragment.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.setting.InitUploadSettingActivity;
import com.cydeza.meicloud.adapter.PriCloudPagerAdapter;
import com.cydeza.meicloud.album.CloudSpaceFragment;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.List;

public class PriCloudFragment extends BaseFragment {

    private HomeActivity activity;

    private BounceBackViewPager viewPager = null;

    private PriCloudPagerAdapter pagerAdapter = null;

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 1281:
                    // The adapter is rebuilt for every 1281 message, before the list is inspected,
                    // so each load starts from a fresh adapter.
                    initPagerAdapter();
                    List<YunbangEntity> bindYunbangEntityList = (List<YunbangEntity>) msg.obj;
                    int size = 0;
                    if (bindYunbangEntityList != null) {
                        size = bindYunbangEntityList.size();
                    }
                    long meiid = SessionManager.getInstance().getUid();
                    String lastInServerSn = PreferenceUtils.getDefaultEnterSpaceDevice();
                    Logger.debug("PriCloudFragment", "记录的默认进入的sn号为：" + lastInServerSn);
                    boolean isSelected = PreferenceUtils.isSelectedDevice(meiid);
                    // A cleared selected flag wins over the device list: the empty page is shown
                    // even when devices exist, and showEmptyPage clears the flag again, so this
                    // state lasts until something sets the flag, such as selectDevice via
                    // onActivityResult.
                    if (!isSelected) {
                        showEmptyPage();
                        return;
                    }
                    // One device is chosen directly; with several, the one whose mainsn equals the
                    // stored default is chosen, and no stored default gives the empty page. If
                    // several exist and none matches the stored serial, neither branch selects a
                    // page here.
                    if (size == 1) {
                        selectDevice(bindYunbangEntityList.get(0));
                    } else if (size > 1) {
                        if (TextUtils.isEmpty(lastInServerSn)) {
                            showEmptyPage();
                        } else {
                            for (int i = 0; i < bindYunbangEntityList.size(); i++) {
                                YunbangEntity entity = bindYunbangEntityList.get(i);
                                if (lastInServerSn.equals(entity.mainsn)) {
                                    //显示指定设备的私有云
                                    selectDevice(entity);
                                    return;
                                }
                            }
                        }
                    } else {
                        showEmptyPage();
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("PriCloudFragment", "onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViewPager();
        loadData();
        initListeners();
    }

    private void initViewPager() {
        viewPager = (BounceBackViewPager) rootView.findViewById(R.id.pri_cloud_viewpager);
        // Swiping is turned off; the shown code switches pages through setCurrentItem in
        // showEmptyPage and selectDevice.
        viewPager.setScrollable(false);

    }

    private void loadData() {
        loadYunbangList();
    }

    private void initPagerAdapter() {
        this.pagerAdapter = new PriCloudPagerAdapter(this.activity.getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    private void initListeners() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_pri_cloud;
    }

    @Override
    public boolean isBackHandled() {
        if (currentFragment() == null) {
            return false;
        }
        return currentFragment().isBackHandled();
    }

    private void loadYunbangList() {
        ExecutorPools.getPool2().execute(new Runnable() {

            @Override
            public void run() {
                List<YunbangEntity> bindYunbangEntityList = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
                Message msg = Message.obtain(handler, 1281, bindYunbangEntityList);
                msg.sendToTarget();
            }
        });
    }

    /**
     * 显示空白页面
     */
    public void showEmptyPage() {
        viewPager.setCurrentItem(0, false);
        // Clears the per-user selected flag, so the next load also lands on the empty page.
        PreferenceUtils.setSelectedDevice(SessionManager.getInstance().getUid(), false);
    }

    /**
     * 选择某个私有云
     */
    public void selectDevice(YunbangEntity entity) {
        long meiid = SessionManager.getInstance().getUid();
        //记录为选中状态
        PreferenceUtils.setSelectedDevice(meiid, true);
        YunbangEntity yunbangEntity = SessionManager.getInstance().getYunbang();
        // Device-level setup runs only when the session has no device or a different mainsn: UDP
        // entities are cleared, the per-user default serial and session device are set, and if
        // upload settings were never completed InitUploadSettingActivity opens with request code 1
        // and the method returns without changing page. Selecting the session's current device
        // goes straight to the pager update.
        if (yunbangEntity == null || !entity.mainsn.equals(yunbangEntity.mainsn)) {
            SessionManager.getInstance().clearUdpEntities();
            PreferenceUtils.setDefaultEnterSpaceDevice(meiid, entity.mainsn);
            SessionManager.getInstance().setYunbang(entity);
            if (!SessionManager.getInstance().isInitUploadSettingSuccess(meiid, entity.mainsn)) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("YunbangEntity", entity);
                ActivityUtils.startActivity(this.activity, InitUploadSettingActivity.class, bundle, 1, false);
                return;
            }
            this.activity.onYunbangLoaded(entity);
        }
        PreferenceUtils.setDefaultEnterSpaceDevice(entity.mainsn);
        pagerAdapter.setYunbangEntity(entity);
        // instantiateItem returns page 1's fragment, creating it if needed, so the entity reaches
        // it before the pager shows it.
        CloudSpaceFragment fragment = (CloudSpaceFragment) pagerAdapter.instantiateItem(viewPager, 1);
        if (fragment != null) {
            fragment.updateEntity(entity);
        }
        viewPager.setCurrentItem(1, false);
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment() != null) {
            currentFragment().onActivityResult(requestCode, resultCode, data);
        }
        // Result 1286 carries the chosen device and is ignored without a mainsn. onYunbangLoaded
        // is called here because, when selectDevice already stored this device in the session
        // before opening the settings screen, the repeat selectDevice skips that call and only
        // updates the pager.
        switch (resultCode) {
            case 1286:
                YunbangEntity entity = (YunbangEntity) data.getParcelableExtra("YunbangEntity");
                if (entity == null || TextUtils.isEmpty(entity.mainsn))
                    return;
                this.activity.onYunbangLoaded(entity);
                selectDevice(entity);
                break;
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        if (currentFragment() != null) {
            currentFragment().onVisible();
        }
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
        if (currentFragment() != null) {
            currentFragment().onInvisible();
        }
    }

    private BaseFragment currentFragment() {
        // Null until the first 1281 message builds the adapter; callers check for that before
        // delegating.
        if (this.pagerAdapter == null) {
            return null;
        }
        return this.pagerAdapter.getFragment(this.viewPager.getCurrentItem());
    }


}
