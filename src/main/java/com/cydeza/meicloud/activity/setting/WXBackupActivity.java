/*
 * Shows WeChat-backup settings for one device, passed in as the parcelable "YunbangEntity", and
 * finishes when it is missing. Each onResume builds the row list on a pool thread and posts it to
 * a main-thread handler, which swaps it into the adapter. Switch changes write preferences keyed
 * by the session uid and the device's mainsn, then rebuild the list. The main switch and the
 * file-type switches also clear and refresh upload records in the background, and the Wi-Fi-only
 * switch restarts uploads when the phone is not on Wi-Fi.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.WXActivity;
import com.cydeza.meicloud.adapter.ItemAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.NetworkUtils;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.task.DeptUploadTask;
import com.cydeza.meicloud.widget.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信备份设置
 */
public class WXBackupActivity extends BaseTitleAct implements View.OnClickListener,
        SwitchButton.OnCheckedChangeListener {
    private Context context = this;
    private ListView listView;
    /**
     * Device whose settings are shown; its mainsn keys every preference and upload-record call
     * here.
     */
    private YunbangEntity entity;
    private ItemAdapter adapter;
    /**
     * Still null when the adapter is created in initData; the handler later replaces it with each
     * freshly built list.
     */
    private List<ItemBean> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadEntity();
        if (entity == null) {
            finish();
            return;
        }
        initView();
        initData();
        bindBackClick();
    }

    private void loadEntity() {
        entity = getIntent().getParcelableExtra("YunbangEntity");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the passed intent so getIntent() returns it, and the new entity is checked here.
        setIntent(intent);
        // Finishes only when the new intent lacks the entity; the list is rebuilt from the
        // replaced entity in the onResume that follows.
        entity = getIntent().getParcelableExtra("YunbangEntity");
        if (entity == null) {
            finish();
            return;
        }
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_wx_backup);
        initStatusBarDarkFont();
        listView = findViewById(R.id.wx_backup_listview);
    }

    @Override
    public void initData() {
        TextView tv = findViewById(R.id.tv_title);
        FileUtils.setTextSafe(tv, getString(R.string.wx_file_backup));
        adapter = new ItemAdapter(context, items, this);
        listView.setAdapter(adapter);
        adapter.setSbtnCheckedListener(this);
    }

    private void bindBackClick() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBackupItems();
    }

    /**
     * Runs on the main thread. It drops results that arrive after the base class's isRunning has
     * gone false, so the adapter is not touched after the screen stops.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isRunning) {
                return;
            }
            // Must match the what value sent at the end of loadBackupItems.
            if (msg.what == 0x0501) {
                items = (List<ItemBean>) msg.obj;
                adapter.notifyDataSetChanged(items);
            }
        }
    };

    private void loadBackupItems() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                long uid = SessionManager.getInstance().getUid();
                List<ItemBean> items = new ArrayList<>();
                // Occupied rows act as gaps between the groups: main WeChat switch plus its info
                // text, the Wi-Fi-only switch, then the directory header.
                items.add(ItemBean.getOccupiedItemBean());

                boolean isWXBackupOpened = PreferenceUtils.isWXBackupOpened(uid, entity.mainsn);
                items.add(ItemBean.getToggleItemBean(R.id.backup_wx, getString(R.string.auto_backup_wx_file), isWXBackupOpened));
                // Id 0 marks rows that handle no clicks or switches; onClick and onCheckedChanged
                // both return early on 0.
                items.add(ItemBean.getTextItemBean(0, getString(R.string.auto_backup_wx_file_info), 12, R.color.c757575, DensityUtils.dipToPx(15.0F)));

                items.add(ItemBean.getOccupiedItemBean());
                // Unlike the other switches, this preference is keyed by the device only, not by
                // uid.
                boolean isJustWifiBackup = PreferenceUtils.isJustWifiBackup(entity.mainsn);
                items.add(ItemBean.getToggleItemBean(R.id.just_wifi_backup, getString(R.string.just_wifi_net_auto_backup), isJustWifiBackup));

                items.add(ItemBean.getOccupiedItemBean());
                ItemBean itemBean = ItemBean.getNormalItemBean(0, getString(R.string.select_auto_backup_dir), null);
                itemBean.isClick = false;
                items.add(itemBean);
                // The four file-type switches are listed only while the main switch is on, so
                // turning it off hides them on the next rebuild.
                if (isWXBackupOpened) {
                    items.add(ItemBean.getIconToggleItemBean(R.id.wx_backup_photo, R.drawable.wx_backup_photo, getString(R.string.wx_photo),
                            PreferenceUtils.isWXPhotoBackupOpened(uid, entity.mainsn)));
                    items.add(ItemBean.getIconToggleItemBean(R.id.wx_backup_video, R.drawable.wx_backup_video, getString(R.string.wx_video),
                            PreferenceUtils.isWXVideoBackupOpened(uid, entity.mainsn)));
                    items.add(ItemBean.getIconToggleItemBean(R.id.wx_backup_doc, R.drawable.wx_backup_doc, getString(R.string.wx_doc),
                            PreferenceUtils.isWXDocBackupOpened(uid, entity.mainsn)));
                    items.add(ItemBean.getIconToggleItemBean(R.id.wx_backup_other, R.drawable.wx_backup_other, getString(R.string.wx_other_file),
                            PreferenceUtils.isWXOtherFileBackupOpened(uid, entity.mainsn)));
                }
                // Hands the list to the main thread, since the adapter must not be changed from
                // the pool thread.
                Message.obtain(handler, 0x0501, items).sendToTarget();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.item_btn_rl_root:
                // The row's id is stored as a tag under R.id.id by the adapter; rows with id 0 are
                // ignored.
                int viewId = (int) v.getTag(R.id.id);
                if (viewId == 0) return;
                openWxFileChecker(viewId);
                break;
        }
    }

    private void openWxFileChecker(int viewId) {
        switch (viewId) {
            case R.id.check_wx_file:
                Intent intent = new Intent(this, WXActivity.class);
                // REORDER_TO_FRONT brings an existing WXActivity instance forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = new Bundle();
                bundle.putParcelable("YunbangEntity", entity);
                intent.putExtras(bundle);
                this.startActivity(intent);
                break;
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        int viewId = (int) view.getTag(R.id.id);
        if (viewId == 0) return;
        long uid = SessionManager.getInstance().getUid();
        switch (viewId) {
            case R.id.backup_wx:
                // Each WeChat switch stores its own flag and then runs the same clean-up through
                // refreshWxBackup, whether it was turned on or off.
                PreferenceUtils.setWXBackupOpened(uid, entity.mainsn, isChecked);
                refreshWxBackup(isChecked);
                break;
            case R.id.wx_backup_photo:
                PreferenceUtils.setWXPhotoBackupOpened(uid, entity.mainsn, isChecked);
                refreshWxBackup(isChecked);
                break;
            case R.id.wx_backup_video:
                PreferenceUtils.setWXVideoBackupOpened(uid, entity.mainsn, isChecked);
                refreshWxBackup(isChecked);
                break;
            case R.id.wx_backup_doc:
                PreferenceUtils.setWXDocBackupOpened(uid, entity.mainsn, isChecked);
                refreshWxBackup(isChecked);
                break;
            case R.id.wx_backup_other:
                PreferenceUtils.setWXOtherFileBackupOpened(uid, entity.mainsn, isChecked);
                refreshWxBackup(isChecked);
                break;
            case R.id.just_wifi_backup:
                PreferenceUtils.setJustWifiBackup(entity.mainsn, isChecked);
                // On Wi-Fi only the preference changes. Otherwise, turning it on stops and
                // re-triggers uploads under the new setting, and turning it off calls
                // allNetworkUpload(-1) and then notifies transfer listeners.
                if (!NetworkUtils.isWifiConnected(context)) {
                    if (isChecked) {
                        UploadManager.getInstance().stopUpload();
                        UploadManager.getInstance().triggerUpload();
                    } else {
                        UploadManager.getInstance().allNetworkUpload(-1);
                        FileUtils.notifyTransferUpdated();
                    }
                }
                loadBackupItems();
                break;
        }
    }

    private void refreshWxBackup(boolean isChecked) {
        // Turning a switch off clears queued WeChat auto-uploads at once on the calling thread,
        // before the background clean-up starts.
        if (!isChecked) {
            UploadManager.getInstance().clearAllWXAutoUpload();
        }
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                // Blocks the pool thread for 2000 ms before the record deletions start.
                SystemClock.sleep(2000);
                long uid = SessionManager.getInstance().getUid();
                // WeChat upload records and priority upload-list entries for this uid and device
                // are deleted in both the on and off cases. Transfer and file-list listeners are
                // then notified, and the upload list and a new DeptUploadTask take over.
                ChatDao.deleteWxUpload(uid, entity.mainsn);
                UploadListDBManager.getInstance().deleteByPriority(uid, entity.mainsn);
                FileUtils.notifyTransferUpdated();
                FileUtils.notifyFileListUpdated();
                UploadManager.getInstance().refreshUploadList();
                new DeptUploadTask(context).start();
            }
        });
        // Queues the list rebuild right away without waiting for the clean-up, so shown rows
        // reflect the preferences just written.
        loadBackupItems();
    }
}
