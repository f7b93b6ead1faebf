/*
 * Shows the backup screen for the device passed in the intent: a tabbed pager of fragments, plus a
 * status area that reports automatic backup progress for priority 5 uploads. onCreate reads the
 * entity and closes the screen if it is missing; otherwise it builds the views, creates the
 * executor and the pager, and attaches the upload observer. refreshBackupStatus runs on every
 * onResume and every observer update. It counts items on the executor, then posts an
 * AutoBackupBean to the handler, which updates the views on the thread that created it. Selection,
 * delete, backup and back actions are handed to the current page's fragment.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.WXBackupActivity;
import com.cydeza.meicloud.adapter.WXPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.AutoBackupBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The activity is its own click and page-change listener, so every wired view and page change ends
 * up in onClick or onPageSelected.
 */
public class WXActivity extends BaseTitleAct implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private RelativeLayout statusLayout;
    private View fileOptionView;
    private TextView selectTv;
    private TextView checkAllTv;
    private String title;
    private BaseFragment currentFragment;
    private TextView settingTv;
    private BounceBackViewPager viewPager;
    private ImageView backIcon;
    private PagerSlidingTabStrip tabStrip;
    private WXPagerAdapter pagerAdapter;
    private YunbangEntity entity;
    private RelativeLayout backupLayout;
    private RelativeLayout progressLayout;
    private TextView progressInfoTv;
    /**
     * Read once from the "isUploadMode" extra, defaulting to false. It changes the layout in
     * initView, the selection display, back handling, and whether setSelectMode does anything.
     */
    public boolean uploadMode;
    private TextView titleTv;
    private Button selectedBtn;

    /**
     * Created during activity construction, so it runs on the main thread and can touch views that
     * background tasks cannot. Messages arriving while isRunning is false are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isRunning) {
                return;
            }
            switch (msg.what) {
                case Task.REFRESH:
                    AutoBackupBean readBackupBean = (AutoBackupBean) msg.obj;
                    // A null obj comes from the empty message sent when the backup preference is
                    // off: show the entry to turn backup on and hide the progress bar and the
                    // setting link.
                    if (readBackupBean == null) {
                        Logger.debug("WXActivity", "没有开启微信备份");
                        backupLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        settingTv.setVisibility(View.GONE);
                    } else {
                        settingTv.setVisibility(View.VISIBLE);
                        backupLayout.setVisibility(View.GONE);
                        // With no priority 5 items the progress bar is hidden. For 5 uploaded out
                        // of 5 the text is the completed label plus "(5)". For 3 of 5 it is the
                        // uploading or paused label plus "...(3/5)".
                        if (readBackupBean.totalCount > 0) {
                            progressLayout.setVisibility(View.VISIBLE);
                            final StringBuffer sb = new StringBuffer();
                            if (readBackupBean.totalCount == readBackupBean.uploadedCount) {
                                sb.append(getString(R.string.backup_complted)).append("(").append(readBackupBean.uploadedCount).append(")");
                                FileUtils.setTextSafe(progressInfoTv, sb.toString());
                            } else {
                                if (readBackupBean.isUploading) {
                                    sb.append(getString(R.string.auto_backup_ing));
                                } else {
                                    sb.append(getString(R.string.pauseed));
                                }
                                sb.append("...").append("(").append(readBackupBean.uploadedCount).append("/").append(readBackupBean.totalCount).append(")");
                                FileUtils.setTextSafe(progressInfoTv, sb.toString());
                            }
                        } else {
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Context is used for the dp conversion of the tab indicator width.
     */
    private Context context = this;
    /**
     * Created in initData. refreshBackupStatus needs it, so it must not run before initData.
     */
    private ThreadPoolExecutor executor;
    /**
     * Registered with UploadManager in bindListeners. An Entity3160 triggers a refresh only when
     * its uploadStatus is 4; any other object always triggers one. Each refresh queues a new task
     * on the executor.
     */
    private Observer uploadObserver = new Observer() {
        @Override
        public void update(Object o) {
            if (o instanceof Entity3160) {
                Entity3160 entity = (Entity3160) o;
                if (entity.uploadStatus == 4) {
                    refreshBackupStatus();
                }
            } else {
                refreshBackupStatus();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("WXActivity", "onCreate");
        readIntentExtras();
        // Without an entity nothing is built or wired, so the screen is closed before views,
        // executor or observer exist.
        if (entity == null) {
            this.finish();
            return;
        }
        initView();
        initData();
        bindListeners();
    }

    private void readIntentExtras() {
        entity = getIntent().getParcelableExtra("YunbangEntity");
        // Must be read before initView, which branches on uploadMode.
        uploadMode = getIntent().getBooleanExtra("isUploadMode", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent stores the new intent, so getIntent() returns it and the entity comes from the
        // intent that was just delivered.
        setIntent(intent);
        // Only the entity is replaced here; uploadMode is not reread and the views are not
        // rebuilt.
        entity = getIntent().getParcelableExtra("YunbangEntity");
        if (entity == null) {
            this.finish();
            return;
        }
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_wx);
        initStatusBarDarkFont();
        selectTv = (TextView) findViewById(R.id.wx_tv_select);
        checkAllTv = (TextView) findViewById(R.id.wx_tv_checkall);
        viewPager = (BounceBackViewPager) findViewById(R.id.wx_viewpager);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.wx_pagertab);
        fileOptionView = findViewById(R.id.include_wx_file_option);
        backupLayout = (RelativeLayout) findViewById(R.id.wx_rl_backup);
        progressLayout = (RelativeLayout) findViewById(R.id.backup_progress_rl_root);
        progressInfoTv = (TextView) findViewById(R.id.backup_progress_tv_info);
        settingTv = (TextView) findViewById(R.id.wx_tv_setting);
        statusLayout = (RelativeLayout) findViewById(R.id.wx_rl_status);
        titleTv = (TextView) findViewById(R.id.tv_title);
        // INVISIBLE keeps the select text's space in the layout. Check-all moves to the right edge
        // with a 5dp right margin. selectedBtn is assigned only here, so it stays null outside
        // upload mode.
        if (uploadMode) {
            selectTv.setVisibility(View.INVISIBLE);
            findViewById(R.id.wx_upload_mode_rl_bottom).setVisibility(View.VISIBLE);
            selectedBtn = (Button) findViewById(R.id.wx_btn_selected);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkAllTv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = DensityUtils.dp2px(5.0F);
            checkAllTv.setLayoutParams(layoutParams);
            checkAllTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initData() {
        // The single executor for every later backup status query.
        executor = ExecutorPools.createBoundedPool();

        // Tab titles come from a string array. setViewPager links the strip to the pager, so tab
        // taps and swipes stay in step.
        String[] titles = this.getResources().getStringArray(R.array.wx_tab);
        pagerAdapter = new WXPagerAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setIndicatorColorResource(R.color.c_316bfe);
        tabStrip.setTabSelectedColorResource(R.color.c_316bfe);
        tabStrip.setTabNormalColorResource(R.color.c_222222);
        tabStrip.setIndicatorLineWidth(DensityUtils.dp2px(context, 8.0F));
        // Style 1 is Typeface.BOLD.
        tabStrip.setTypeface(null, 1);
        tabStrip.setIndicatorBottom(DensityUtils.dp2px(9.0F));
        tabStrip.setTextSize(16);
        tabStrip.setViewPager(viewPager);
        tabStrip.notifyDataSetChanged();
        // Also stores the title in the title field, which setSelectMode restores when leaving
        // selection mode.
        setTitle(getString(R.string.wx_backup));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status is recomputed each time the screen returns to the foreground, which catches
        // changes made in the settings screen.
        refreshBackupStatus();
    }

    private void refreshBackupStatus() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The preference is keyed by the session uid and the device's mainsn. An empty
                // message leaves obj null, which the handler treats as backup being off.
                if (!PreferenceUtils.isWXBackupOpened(SessionManager.getInstance().getUid(), entity.mainsn)) {
                    handler.sendEmptyMessage(Task.REFRESH);
                    return;
                }

                // isUploading stays at its default unless a running priority 5 item is found
                // below.
                AutoBackupBean readBackupBean = new AutoBackupBean();
                try {
                    //查询sql
                    SQLiteDatabase oDB = DatabaseManager.getOldDatabase();
                    try {
                        // Both counts are read inside one transaction on the old database.
                        // endTransaction is in finally, so the transaction is closed even when a
                        // count throws. Total is pending plus uploaded; for example, 2 pending and
                        // 3 uploaded gives 5.
                        oDB.beginTransaction();
                        int uploadComplete = DeviceCache.getInstance().countUploadedByPriority(5); //已上传的
                        int uploading = UploadListDBManager.getInstance().countByPriority(5); //正在上传的
                        readBackupBean.totalCount = uploading + uploadComplete;
                        readBackupBean.uploadingCount = uploading;
                        readBackupBean.uploadedCount = uploadComplete;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        oDB.endTransaction();
                    }
                    //获取正在上传的
                    List<Entity3160> uploadList = UploadManager.getInstance().getUploadList();
                    // Removes non-priority-5 entries in place from the list returned by
                    // getUploadList before it is scanned.
                    filter(uploadList, 5);
                    if (uploadList != null) {
                        for (int i = 0; i < uploadList.size(); i++) {
                            Entity3160 entity = uploadList.get(i);
                            // The first entry with code 0 that is not paused marks the backup as
                            // uploading, and the scan stops.
                            if (entity.code == 0 && !entity.isPauseed) {
                                readBackupBean.isUploading = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even after an exception, carrying whatever counts were set. The handler
                // shows progress only if totalCount is above zero.
                Message.obtain(handler, Task.REFRESH, readBackupBean).sendToTarget();
            }

            //过滤不属于这个优先级的上传列表
            private void filter(List<Entity3160> list, int p) {
                // A null or empty list is left as is.
                if (list == null || list.size() == 0) {
                    return;
                }
                Iterator<Entity3160> itor = list.iterator();
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the list during iteration would raise.
                for (; itor.hasNext(); ) {
                    if (itor.next().upload_prior != p) {
                        itor.remove();
                    }
                }
            }
        });
    }

    /**
     * Looks up tv_title on every call instead of using titleTv.
     */
    public void setTitle(String title) {
        this.title = title;
        FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), this.title);
    }

    private void bindListeners() {
        selectTv.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        backIcon.setOnClickListener(this);
        checkAllTv.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        settingTv.setOnClickListener(this);
        findViewById(R.id.wx_file_option_btn_delete).setOnClickListener(this);
        findViewById(R.id.wx_file_option_btn_backup).setOnClickListener(this);
        backupLayout.setOnClickListener(this);
        // Attached here and detached in onDestroy. Until then, upload events keep triggering
        // refreshes, and the handler's isRunning check drops the resulting messages.
        UploadManager.getInstance().mObservers.attach(uploadObserver);
        // selectedBtn exists only in upload mode.
        if (selectedBtn != null) {
            selectedBtn.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UploadManager.getInstance().mObservers.detach(uploadObserver);
    }

    /**
     * 更新选择状态 ，显示选择了多少 ，还有选择文件的空间 状态。
     *
     * @param fileCount   选择的文件数。
     * @param sizeByLocal 显示 的空间大小。
     */
    public void updateSelectionState(int fileCount, long sizeByLocal) {
        // In upload mode a count of 0 restores settings, status bar and tabs and disables the
        // button. Any other count hides them, locks the tabs and labels the button with the count
        // and formatted size. Outside upload mode only the title changes, so selectedBtn is never
        // used while null.
        if (uploadMode) {
            if (fileCount == 0) {
                settingTv.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
                selectedBtn.setEnabled(false);
                tabStrip.setEnabled(true);
                FileUtils.setTextSafe(titleTv, getString(R.string.wx_backup));
                selectedBtn.setText(getString(R.string.selected));
            } else {
                settingTv.setVisibility(View.GONE);
                statusLayout.setVisibility(View.GONE);
                selectedBtn.setEnabled(true);
                tabStrip.setEnabled(false);
                FileUtils.setTextSafe(titleTv, String.format(getString(R.string.select_photo_count), fileCount));
                selectedBtn.setText(String.format("%s(%s%s,%s%s)", getString(R.string.selected), fileCount, getString(R.string.a), getString(R.string.common), FileUtils.formatFileSizeDigits(sizeByLocal, 1)));
            }
        } else {
            FileUtils.setTextSafe(titleTv, String.format(getString(R.string.select_photo_count), fileCount));
        }
    }

    public void setSelectMode(boolean b) {
        // Upload mode keeps its own layout, so selection mode changes are ignored there.
        if(uploadMode){
            //这里不修改
            return;
        }
        if (b) {
            backIcon.setVisibility(View.GONE);
            checkAllTv.setVisibility(View.VISIBLE);
            selectTv.setText(getString(R.string.cancel));
            // Entering selection mode starts the title at a count of 0.
            updateSelectionState(0, 0);
            fileOptionView.setVisibility(View.VISIBLE);
            tabStrip.setEnabled(false);
        } else {
            backIcon.setVisibility(View.VISIBLE);
            checkAllTv.setVisibility(View.GONE);
            selectTv.setText(getString(R.string.select));
            fileOptionView.setVisibility(View.GONE);
            tabStrip.setEnabled(true);
            // Restores the title saved by the last setTitle call.
            setTitle(title);
        }
    }

    @Override
    public void setCheckAll(boolean checkAll) {
        checkAllTv.setText(getString(checkAll ? R.string.cancel_check_all : R.string.check_all));
    }

    @Override
    public void onBackPressed() {
        //如果是上传模式，直接关闭，否则通知Fragment处理
        if (uploadMode || !currentFragment.isBackHandled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setCurrentFragment(BaseFragment fragment) {
        // Only the first registration is kept. Later changes come from onPageSelected.
        if(currentFragment == null) {
            currentFragment = fragment;
        }
    }

    @Override
    public void onClick(View view) {
        // Selection, check-all, delete, backup and the upload-mode button go to the current
        // fragment. Backup entry, settings and progress open other screens.
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.wx_tv_select:
            case R.id.wx_tv_checkall:
            case R.id.wx_file_option_btn_delete:
            case R.id.wx_file_option_btn_backup:
                currentFragment.onClick(view);
                break;
            case R.id.wx_rl_backup:
            case R.id.wx_tv_setting:
                Intent intent = new Intent(this, WXBackupActivity.class);
                // REORDER_TO_FRONT brings an existing backup settings screen forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle b = new Bundle();
                b.putParcelable("YunbangEntity", entity);
                intent.putExtras(b);
                startActivity(intent);
                break;
            case R.id.backup_progress_rl_root:
                Bundle bundle = new Bundle();
                // Opens the task list with UploadPrior set to -1, not the 5 used for the counts
                // here.
                bundle.putInt("UploadPrior", -1);
                ActivityUtils.startActivity(this, TaskListActivity.class, bundle, false);
                break;
            case R.id.wx_btn_selected:
                //在WX上传模式下
                currentFragment.onClick(view);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the current fragment first. A resultCode of 1287 then also closes
        // this screen.
        currentFragment.onActivityResult(requestCode, resultCode, data);
        if (1287 == resultCode) {
            finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Asks the adapter for the fragment at the new position. That fragment becomes the target
        // of forwarded clicks, back presses and results.
        currentFragment = (BaseFragment) pagerAdapter.instantiateItem(viewPager, position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Holds the handler's message codes; REFRESH is the only one it acts on.
     */
    static class Task {
        final static int REFRESH = 0x560;
    }
}
