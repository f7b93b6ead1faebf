/*
 * Lists the devices bound to the signed-in user, followed by one extra row for adding a device.
 * Each onResume queries BindYunbangManager on a pool thread. It then appends a placeholder
 * YunbangEntity that has only its name set and posts the list to the handler, which replaces the
 * adapter data. A tap on a row whose entity has no serial opens QR binding; any other row opens
 * DeviceManagerActivity with that entity.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.DeviceListAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseTitleAct implements View.OnClickListener {
    private Context context = this;
    private ListView listView;
    private DeviceListAdapter adapter;
    /**
     * Null until the first load completes. After that, the list always ends with the add-device
     * placeholder.
     */
    private List<YunbangEntity> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_device_list);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.device_list_listview);
    }

    @Override
    public void initData() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(tvTitle, getString(R.string.cloud_device_manager));

        adapter = new DeviceListAdapter(context, devices, this);
        listView.setAdapter(adapter);
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    private void loadDevices() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<YunbangEntity> list = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
                // A null query result becomes an empty list, so the placeholder row is still
                // added. With two bound devices the adapter gets three rows, the last being the
                // add entry.
                if (list == null) {
                    list = new ArrayList<YunbangEntity>();
                }

                // 添加“添加设备”按钮
                YunbangEntity entity = new YunbangEntity();
                entity.yunbangname = getString(R.string.add_cloud_device);
                // The placeholder's mainsn stays null, which is how onClick tells it apart from
                // the queried devices.
                list.add(entity);

                Message.obtain(handler, 1281, list).sendToTarget();
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results delivered after the base class clears isRunning are dropped.
            if (!isRunning) {
                return;
            }

            if (msg.what == 1281) {
                devices = (List<YunbangEntity>) msg.obj;
                adapter.notifyDataSetChanged(devices);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_btn_rl_root:
                // Each row carries its YunbangEntity under the R.id.obj tag.
                YunbangEntity item = (YunbangEntity) v.getTag(R.id.obj);
                // Any entity with a null serial opens QR binding, whether or not it came from the
                // database query.
                if (item.mainsn == null) {
                    ActivityUtils.startActivity(DeviceListActivity.this, QrBindActivity.class, false);

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("YunbangEntity", item);
                    ActivityUtils.startActivity(DeviceListActivity.this, DeviceManagerActivity.class, bundle, false);
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so the list shows the database contents again after returning
        // from QrBindActivity or DeviceManagerActivity.
        loadDevices();
    }
}
