/*
 * Shows the current user's bound devices and reports a choice through OnDeviceSelectListener,
 * which comes from the host activity or, failing that, the parent fragment. The header text
 * depends on showMode, read from the newInstance arguments. Devices are queried by master uid on a
 * pool thread and delivered to the UI thread as message 1281. When they arrive, an empty result is
 * reported as null with total 0 and a single device is reported automatically. With more devices,
 * one whose mainsn equals selectedSn is reported. A row tap reports that row's device together
 * with the list size.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.SelectDeviceAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.List;

public class SelectDeviceFragment extends BaseFragment implements View.OnClickListener{

    private ListView listView;

    private OnDeviceSelectListener listener;

    private List<YunbangEntity> devices;

    private SelectDeviceAdapter adapter;

    /**
     * Values 0, 1 and 2 choose the header prompt; any other value leaves the header text empty.
     */
    private int showMode;

    private String selectedSn;

    public static SelectDeviceFragment newInstance(int ShowMode) {
        SelectDeviceFragment fragment = new SelectDeviceFragment();
        Bundle args = new Bundle();
        args.putInt("ShowMode", ShowMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_select_device;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments showMode stays 0, which shows the create-location prompt.
        if (getArguments() != null) {
            showMode = getArguments().getInt("ShowMode");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity takes priority over the parent fragment when both implement the listener.
        if (context instanceof OnDeviceSelectListener) {
            listener = (OnDeviceSelectListener) context;
        } else if (getParentFragment() instanceof OnDeviceSelectListener) {
            listener = (OnDeviceSelectListener) getParentFragment();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initHeader must run first: it finds listView and adds the header before loadDevices sets
        // the adapter, which older Android versions require.
        initHeader();
        loadDevices();
        initPlaceholder();
    }

    private void initHeader() {
        listView = (ListView) rootView.findViewById(R.id.fragment_select_device_list_view);
        TextView textView = new TextView(activity);
        switch (showMode) {
            case 0:
                textView.setText(R.string.select_create_location);
                break;
            case 1:
                textView.setText(R.string.please_select_share_space_device);
                break;
            case 2:
                textView.setText(R.string.please_select_check_device);
                break;
        }
        textView.setTextColor(getResources().getColor(R.color.m_555555));
        textView.setTextSize(15.0F);
        textView.setPadding(DensityUtils.dp2px(18.0F), DensityUtils.dp2px(19.0F), 0, DensityUtils.dp2px(10.0F));
        listView.addHeaderView(textView);
    }

    private void initPlaceholder() {

    }

    // 1281: devices loaded
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1281:
                    devices = (List<YunbangEntity>) msg.obj;
                    if (devices == null || devices.size() == 0) {
                        // An empty or null result returns early, so the adapter keeps its previous
                        // data.
                        notifyDeviceSelected(null, 0);
                        return;
                    }
                    if (devices.size() == 1) {
                        // Example: one device is reported with total 1 and also still listed
                        // below.
                        notifyDeviceSelected(devices.get(0), devices.size());
                    } else {
                        if (!TextUtils.isEmpty(selectedSn)) {
                            for (int i = 0; i < devices.size(); i++) {
                                YunbangEntity yunbangEntity = devices.get(i);
                                // Every device whose mainsn matches is reported, one call each.
                                if (selectedSn.equals(yunbangEntity.mainsn)) {
                                    notifyDeviceSelected(yunbangEntity, devices.size());
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged(devices);
                    break;
            }
        }
    };

    private void loadDevices() {
        // devices is null when the adapter is made; it gets the list from the handler.
        adapter = new SelectDeviceAdapter(activity, devices, this);
        listView.setAdapter(adapter);
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<YunbangEntity> devices = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
                Message.obtain(handler, 1281, devices).sendToTarget();
            }
        });
    }

    private void notifyDeviceSelected(YunbangEntity deviceEntity, int totalSize) {
        // A local copy is null-checked so a detached fragment with no listener simply reports
        // nothing.
        OnDeviceSelectListener listener = this.listener;
        if (listener != null) {
            listener.onDeviceSelected(deviceEntity, totalSize);
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_select_device_ll_root:
                YunbangEntity entity = (YunbangEntity) v.getTag(R.id.obj);
                // Rows without a tagged entity are ignored; devices is set by the time rows can be
                // tapped.
                if (entity == null) return;
                notifyDeviceSelected(entity, devices.size());
                break;
        }
    }

    public interface OnDeviceSelectListener {
        void onDeviceSelected(YunbangEntity deviceEntity, int totalSize);
    }

}
