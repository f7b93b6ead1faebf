/*
 * Shows the current user's bound devices in a grid. Each time the fragment becomes visible, a pool
 * thread queries entries by the session uid and appends one blank YunbangEntity. It then posts the
 * list to the handler, which passes it to the adapter. Clicks routed back from the adapter can
 * open the QR bind screen, open device management for an entity, or pass the chosen entity to any
 * PriCloudFragment in the same FragmentManager.
 */
package com.cydeza.meicloud.album;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.DeviceManagerActivity;
import com.cydeza.meicloud.activity.setting.QrBindActivity;
import com.cydeza.meicloud.adapter.DeviceAdapter;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.fragment.home.PriCloudFragment;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.ActivityUtils;

import java.util.List;

public class DeviceFragment extends BaseFragment implements View.OnClickListener {
    private GridView gridView;

    private List<YunbangEntity> devices;
    private DeviceAdapter adapter;

    /**
     * Bound to the creating thread's looper, so the list built on the pool thread reaches the
     * adapter on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1281: {
                    devices = (List<YunbangEntity>) msg.obj;
                    adapter.notifyDataSetChanged(devices);
                }
                break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initListeners();
        bindListeners();
    }

    private void initViews() {
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
        gridView = (GridView) rootView.findViewById(R.id.device_gridview);
        // devices is still null here, so the grid starts empty until the handler delivers the
        // first list.
        adapter = new DeviceAdapter(activity, devices, this);
        gridView.setAdapter(adapter);
        View findViewById = rootView.findViewById(R.id.device_include_no_device);
        // The grid shows this view whenever the adapter reports no items; its bind button is wired
        // in bindListeners.
        gridView.setEmptyView(findViewById);
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity()).
                statusBarDarkFont(true, 0.2f).
                statusBarColor(R.color.white).init();
    }

    private void initListeners() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device;
    }

    private void bindListeners() {
        View no_device_tv_bind = rootView.findViewById(R.id.no_device_tv_bind);
        no_device_tv_bind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The no-device bind button and the item_add_view_rl_root view both open the QR bind
            // screen.
            case R.id.no_device_tv_bind:
            case R.id.item_add_view_rl_root:
                ActivityUtils.startActivity(activity, QrBindActivity.class, false);
                break;
            case R.id.root_view: {
                // The entity comes from the view's R.id.obj tag; a view without one is ignored.
                YunbangEntity entity = (YunbangEntity) v.getTag(R.id.obj);
                if (entity == null) return;
                notifyFragments(entity);
            }
            break;
            case R.id.setting: {
                YunbangEntity yunbang = (YunbangEntity) v.getTag(R.id.obj);
                if (yunbang == null) return;
                Bundle extras = new Bundle();
                // The entity travels as a Parcelable under the key "YunbangEntity".
                extras.putParcelable("YunbangEntity", yunbang);
                ActivityUtils.startActivity(activity, DeviceManagerActivity.class,
                        extras, false);
            }
            break;
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Reloads on every show, so devices bound or removed elsewhere appear when the user
        // returns.
        loadDevices();
    }

    private void notifyFragments(YunbangEntity entity) {
        FragmentManager fm = getFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        for (Fragment fragment : fragments) {
            // A null entry ends the whole loop, so fragments listed after it are not told about
            // the selection.
            if (fragment == null) return;
            if (fragment instanceof PriCloudFragment) {
                ((PriCloudFragment) fragment).selectDevice(entity);
            }
        }
    }

    private void loadDevices() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<YunbangEntity> list = BindYunbangManager.getInstance()
                        .queryByMasterMeiid(SessionManager.getInstance().getUid());
                // The blank entry is appended only to a non-null result; a null result reaches the
                // handler as null.
                if (list != null) list.add(new YunbangEntity());
                Message.obtain(handler, 1281, list).sendToTarget();
            }
        });
    }
}
