/*
 * Lets the user turn automatic album backup on or off for one device and choose which local albums
 * it uploads. It needs a YunbangEntity extra, and that entity's mainsn is the key for every
 * preference used here. loadBackupItems runs on the shared executor: it reads the auto-backup
 * flag, posts the session's cached album list and then a fresh album query, each under what 1300.
 * The main-thread handler stores the list and redraws. Turning the switch off also clears queued
 * automatic uploads. Tapping an album flips its selection, saves the per-path flag, and updates
 * the upload database in an UploadTask on the same executor.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.PhoneBackupAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.log.image.MediaUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.switchbutton.SwitchButton;

import java.util.List;

/**
 * 相册备份设置界面
 *
 */
public class AlbumBackupActivity extends BaseTitleAct implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwitchButton.OnCheckedChangeListener {

    /**
     * Kept as a field so the runnables and handler can use the activity as a Context.
     */
    private Context context = this;

    private XListView listView;

    private PhoneBackupAdapter adapter;

    private SwitchButton autoBackupSwitch;

    //自动备份开关是否开启
    private boolean autoBackupEnabled;

    /**
     * Replaced only by the handler on the main thread. onItemClick indexes into it, even while the
     * adapter is showing no rows.
     */
    private List<SelectableItem> items;

    private YunbangEntity entity;

    /**
     * The device key taken from the launch entity. It scopes the auto-backup flag, the per-album
     * flags and the upload database rows.
     */
    private String mainSn;

    /**
     * All background work on this screen is submitted to this one executor.
     */
    private LazyExecutor executor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        // Without the extra the activity finishes before any view or listener is set up.
        if (entity == null) {
            finish();
            return;
        }
        mainSn = entity.mainsn;
        initView();
        initData();
        bindListeners();
    }

    /**
     * 从Intent中获取Bundle数据
     */
    private void readIntent() {
        Intent intent = getIntent();
        entity = intent.getParcelableExtra("YunbangEntity");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_album_backup);
        initStatusBarDarkFont();
        listView = (XListView) findViewById(R.id.phonebackup_listview);
        View autoBackupView = View.inflate(context, R.layout.include_auto_backup, null);
        autoBackupSwitch = (SwitchButton) autoBackupView.findViewById(R.id.auto_backup_switchbutton);
        // The switch header is added as not selectable. Its rows still count in adapter positions,
        // so onItemClick subtracts the header count.
        listView.addHeaderView(autoBackupView, null, false);
        FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), getString(R.string.album_backup));
    }

    @Override
    public void initData() {
        executor = ExecutorPools.getSinglePool();
        adapter = new PhoneBackupAdapter(context, items);
        listView.setAdapter(adapter);
        // Pull-to-refresh and load-more are turned off, because the list is reloaded only by
        // loadBackupItems.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        loadBackupItems();
    }

    private void bindListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        autoBackupSwitch.setOnCheckedChangeListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * 查询系统相册目录
     */
    private void loadBackupItems() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This flag is written on the worker thread and read by refreshUi on the main
                // thread after the message below arrives.
                autoBackupEnabled = PreferenceUtils.isAlbumBackupOpened(mainSn);
                List<SelectableItem> temp = SessionManager.getInstance().getShareList();
                // The session's cached list is posted first so rows can show before the album
                // query finishes. The second message then replaces it.
                if (temp != null && temp.size() > 0) {
                    Message.obtain(handler, 1300, temp).sendToTarget();
                }
                List<SelectableItem> allAlbums = MediaUtils.queryAlbums(context);
                // The fresh result is stored back in the session, so the next load can show it
                // straight away.
                SessionManager.getInstance().setShareList(allAlbums);
                Message.obtain(handler, 1300, allAlbums).sendToTarget();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * 刷新界面
     */
    private void refreshUi() {
        // The switch is synced to the stored flag. When the flag is off the adapter gets null, so
        // no album rows are shown, but items is kept.
        autoBackupSwitch.setChecked(autoBackupEnabled, false);
        if (autoBackupEnabled) {
            adapter.notifyDataSetChanged(items);
        } else {
            adapter.notifyDataSetChanged(null);
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        if (view == autoBackupSwitch) {
            // Copied into a final local so the runnable can read it.
            final boolean isCheck = isChecked;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    //设置自动备份是否开启
                    PreferenceUtils.setAlbumBackupOpened(mainSn, isCheck);
                    // The flag is saved before the reload, so the loadBackupItems task reads the
                    // new value.
                    if (!isCheck) {//若改为关闭，则要把正在上传的任务都删除
                        UploadManager.getInstance().clearAllAutoUpload();
                    }
                    // loadBackupItems is called from inside an executor task, so it queues a
                    // further task on the same executor.
                    FileUtils.notifyTransferUpdated();
                    //重新查询
                    loadBackupItems();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int indexBase = position - listView.getHeaderViewsCount();
        SelectableItem item = items.get(indexBase);
        // An album titled exactly "Camera" cannot be toggled and shows a toast instead.
        if (item.getTitle().equals("Camera")) {
            ToastUtil.showResId(context, R.string.normal_dir_cannot_oeprate);
            return;
        }
        //改变当前项的选中状态
        item.setSelected(!item.isSelected());
        //在线程中更新上传列表
        executor.execute(new UploadTask(item.getBody(), item.isSelected()));
        // UploadTask was given the path and the new state at tap time, so it does not depend on
        // later changes to the item.
        adapter.notifyDataSetChanged();
        // The choice is saved per device and album path.
        PreferenceUtils.setAlbumBackupPathEnabled(entity.mainsn, item.getBody(), item.isSelected());
        FileUtils.notifyTransferUpdated();
        FileUtils.notifyFileListUpdated();
    }

    /**
     * 将选中的路径进行添加或删除操作
     */
    private class UploadTask implements Runnable {

        private String path;
        private boolean enable;

        public UploadTask(String path, boolean enable) {
            this.path = path;
            this.enable = enable;
        }

        /**
         * The selected state decides whether the album path's files are added to the upload
         * database or removed by parent path. The upload list is refreshed after either.
         */
        @Override
        public void run() {
            try {
                long uid = SessionManager.getInstance().getUid();
                // uid and mainSn scope the database rows to the current user and device.
                if (enable) {
                    //把当前目录加入到上传数据库中
                    UploadListDBManager.getInstance().insertFromLocalFiles(uid, mainSn, this.path);
                } else {
                    //从上传数据库中删除当前目录
                    UploadListDBManager.getInstance().deleteByParentPath(uid, mainSn, this.path);
                }
                //刷新上传列表
                UploadManager.getInstance().refreshUploadList();
            } catch (Exception e) {
                // Any failure is printed and swallowed, so the executor's worker keeps running.
                // The on-screen selection and the saved flag are not rolled back.
                e.printStackTrace();
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1283:
                    refreshUi();
                    break;
                // Messages with what 1300 come from loadBackupItems and carry a full album list.
                // Messages with what 1283 only redraw with the current items.
                case 1300:
                    items = (List<SelectableItem>) msg.obj;
                    refreshUi();
                    break;
            }
        }
    };

}
