/*
 * Shows the automatic backup settings for one device: an album backup row and a WeChat backup row,
 * each marked opened or not open. The device arrives as a parcelable YunbangEntity extra, and
 * without it the screen closes in onCreate. Every onResume reads both switch states from
 * PreferenceUtils on a pool thread and posts the finished list to the handler as message 1281. The
 * handler then swaps that list into the adapter. Tapping a row passes the same entity on to the
 * matching backup page, so coming back from it refreshes the labels.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ItemAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.util.ArrayList;
import java.util.List;

public class AutoBackupActivity extends BaseTitleAct implements View.OnClickListener {
    private Context context = this;
    private ListView listView;
    private ItemAdapter adapter;
    /**
     * Null until the first load finishes. The adapter is built with this null value in initData
     * and only receives the real list through notifyDataSetChanged in the handler.
     */
    private List<ItemBean> backupItems;
    private YunbangEntity entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentData();
        // Every later step reads entity.mainsn, so a launch without the extra ends here before any
        // view is inflated.
        if (entity == null) {
            finish();
            return;
        }
        initView();
        initData();
        bindClickListeners();
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        entity = intent.getParcelableExtra("YunbangEntity");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_auto_backup);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.auto_backup_listview);
    }

    @Override
    public void initData() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(tvTitle, getString(R.string.auto_backup_setting));

        adapter = new ItemAdapter(context, backupItems, this);
        listView.setAdapter(adapter);

    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume rather than once in onCreate, so a switch changed on
        // AlbumBackupActivity or WXBackupActivity shows its new state on return.
        loadBackupItems();
    }

    private void loadBackupItems() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<ItemBean> items = new ArrayList<>();

                // 相册备份
                boolean isAlbumBackupOpened = PreferenceUtils.isAlbumBackupOpened(entity.mainsn);
                // The album state is looked up by device serial alone, while the WeChat state
                // below is keyed by both the signed-in uid and the serial.
                items.add(ItemBean.getNormalItemBean(R.id.album_backup, getString(R.string.album_backup),
                        getString(isAlbumBackupOpened ? R.string.opened : R.string.not_open)));

                // 微信备份
                boolean isWXBackupOpened = PreferenceUtils.isWXBackupOpened(SessionManager.getInstance().getUid(), entity.mainsn);
                items.add(ItemBean.getNormalItemBean(R.id.wx_backup, getString(R.string.wx_backup),
                        getString(isWXBackupOpened ? R.string.opened : R.string.not_open)));

                // Only the finished list crosses to the handler; backupItems itself is assigned in
                // handleMessage.
                Message.obtain(handler, 1281, items).sendToTarget();
            }
        });
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, the main thread, and handleMessage runs there. Messages that arrive after the base
     * class clears isRunning are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isRunning) {
                return;
            }

            if (msg.what == 1281) {
                backupItems = (List<ItemBean>) msg.obj;
                adapter.notifyDataSetChanged(backupItems);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.item_btn_rl_root:
                // Each row carries its item id under the R.id.id tag; this is the same id given to
                // ItemBean.getNormalItemBean, such as R.id.album_backup. A tag of 0 is ignored.
                int id = (int) v.getTag(R.id.id);
                if (id == 0) {
                    break;
                }

                openBackupPage(id);

                break;
        }
    }

    /**
     * Both targets receive the entity under the same "YunbangEntity" key that this activity reads
     * in loadIntentData. An id not listed here does nothing.
     */
    private void openBackupPage(int id) {
        switch (id) {
            case R.id.album_backup:
                Bundle bundle1 = new Bundle();
                bundle1.putParcelable("YunbangEntity", entity);
                ActivityUtils.startActivity(AutoBackupActivity.this, AlbumBackupActivity.class, bundle1, false);
                break;
            case R.id.wx_backup:
                Bundle bundle2 = new Bundle();
                bundle2.putParcelable("YunbangEntity", entity);
                ActivityUtils.startActivity(AutoBackupActivity.this, WXBackupActivity.class, bundle2, false);
                break;
        }
    }
}
