/*
 * Hosts a ViewPager of photo-selection fragments, one per upload_photo_tab entry, plus an
 * auto-backup status panel. Fragments report back through FileSelectionListener: the active
 * fragment, the checked count, the check-all state, and the final selection, which is cached
 * before BackupLocationActivity opens. Backup status comes from two background tasks that post to
 * statusHandler. Message 1361 carries upload counts from refreshBackupStatus, which runs on resume
 * and on upload-observer updates. Message 1376 carries the enabled flag. checkedCount ties these
 * together: while files are checked, the panel and title are hidden and 1376 updates are skipped.
 */
package com.cydeza.meicloud.activity.upload;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.activity.setting.AlbumBackupActivity;
import com.cydeza.meicloud.adapter.UploadPhotoPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.AutoBackupBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class UploadPhotoActivity extends BaseTitleAct implements View.OnClickListener,FileSelectionListener {
	private Context context=this;

	// 全选
	private TextView checkAllText;
	// 显示分页条
	private PagerSlidingTabStrip tabStrip;
	// 视图分页
	private BounceBackViewPager viewPager;
	// 选中的文件数量
	private TextView checkCountText;
	// 自动备份设置
	private TextView settingText;
	/**
	 * Hidden by setCheckCount while any photo is checked and shown again at 0.
	 */
	private RelativeLayout backupStatusLayout;
	// 自动备份进度
	private View backupProgressLayout;
	private TextView backupProgressText;
	// 打开备份
	private RelativeLayout openBackupLayout;

	// 线程池
	private ThreadPoolExecutor uploadExecutor;
	// viewpager适配器
	private UploadPhotoPagerAdapter pagerAdapter;
	// 当前的fragment
	private BaseFragment currentFragment;
	/**
	 * Last value from setCheckCount, read on the main thread by statusHandler.
	 */
	private int checkedCount;
	private TextView titleText;
	// 备份状态
	private boolean backupEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
		bindListeners();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_uploadphoto);
		initStatusBarDarkFont();
		viewPager = (BounceBackViewPager) findViewById(R.id.upload_photo_viewpager);
		checkAllText = (TextView) findViewById(R.id.uploadphoto_tv_checkall);
		// Swipe paging is off; pages change through the tab strip, which setCheckCount disables
		// while files are checked.
		viewPager.setScrollable(false);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.upload_photo_pagertab);
		checkCountText = (TextView) findViewById(R.id.upload_photo_tv_checkcount);
		settingText = (TextView) findViewById(R.id.upload_photo_tv_setting);
		backupStatusLayout = (RelativeLayout) findViewById(R.id.upload_photo_rl_backup_status);
		openBackupLayout = (RelativeLayout) findViewById(R.id.upload_photo_rl_open_backup);
		titleText = (TextView) findViewById(R.id.tv_title);
		backupProgressLayout = findViewById(R.id.backup_progress_rl_root);
		backupProgressText = (TextView) findViewById(R.id.backup_progress_tv_info);
	}

	@Override
	public void initData() {
		uploadExecutor = ExecutorPools.createBoundedPool();
		String[] uploadPhotoTab = getResources().getStringArray(
				R.array.upload_photo_tab);
		pagerAdapter = new UploadPhotoPagerAdapter(getSupportFragmentManager(),
				uploadPhotoTab);
		viewPager.setAdapter(pagerAdapter);

		tabStrip.setIndicatorColorResource(R.color.c_316bfe);
		tabStrip.setTabSelectedColorResource(R.color.c_316bfe);
		tabStrip.setTabNormalColorResource(R.color.c_222222);
		tabStrip.setIndicatorLineWidth(DensityUtils.dpToPx(context, 8));
		// Style 1 is Typeface.BOLD, applied to the existing tab typeface.
		tabStrip.setTypeface(null, 1);
		tabStrip.setIndicatorBottom(DensityUtils.dpToPxWithSystemDensity(9));
		tabStrip.setTextSize(16);
		// Binds the strip to the pager; notifyDataSetChanged then builds one tab per adapter
		// title.
		tabStrip.setViewPager(viewPager);
		tabStrip.notifyDataSetChanged();
	}

	private void bindListeners() {
		findViewById(R.id.upload_photo_rl_open_backup).setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		checkAllText.setOnClickListener(this);
		settingText.setOnClickListener(this);
        backupProgressLayout.setOnClickListener(this);
        // Detached in onDestroy; without that the shared UploadManager would keep this activity
        // referenced.
        UploadManager.getInstance().mObservers.attach(uploadObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        UploadManager.getInstance().mObservers.detach(uploadObserver);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新本地备份 上传状态
        refreshBackupStatus();

        // 显示云邦备份状态
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                String sn = SessionManager.getInstance().getMainSn();
                backupEnabled = PreferenceUtils.isAlbumBackupOpened(sn);
                // Message.obtain(handler, what, obj) leaves arg1 at 0, which case 1376 requires.
                Message.obtain(statusHandler, 1376,
                        Boolean.valueOf(backupEnabled)).sendToTarget();
            }
        });
    }

	private Handler statusHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
                // Posted by refreshBackupStatus. A null bean shows the open-backup prompt; a bean
                // with totalCount 0 hides the progress row.
                case 1361:
                    AutoBackupBean backupBean = (AutoBackupBean) msg.obj;
                    // 如果没有计算数量
                    if (backupBean == null) {
                        // 显示打开备份
                        openBackupLayout.setVisibility(View.VISIBLE);
                        backupProgressLayout.setVisibility(View.GONE);
                        settingText.setVisibility(View.GONE);
                    } else {
                        // 未存在选择时
                        if (checkedCount == 0) {
                            // 显示设置文字
                            settingText.setVisibility(View.VISIBLE);
                        }
                        openBackupLayout.setVisibility(View.GONE);
                        // 容器中还有备份项目
                        if (backupBean.totalCount > 0) {
                            // 显示进度
                            backupProgressLayout.setVisibility(View.VISIBLE);

                            StringBuffer text = new StringBuffer();
                            // 是否已完成
                            boolean isFinish = backupBean.totalCount == backupBean.uploadedCount;
                            if (isFinish) {
                                // 完成备份,已备份...个
                                text.append(getString(R.string.backup_complted)).append("(").append(backupBean.uploadedCount).append(")");
                                FileUtils.setTextSafe(backupProgressText, text.toString());
                            } else {
                                // 有上传任务并且启用中 显示 备份中已备份
                                if (backupBean.isUploading) {
                                    // 备份中
                                    text.append(getString(R.string.auto_backup_ing));
                                } else {
                                    // 已暂停
                                    text.append(getString(R.string.pauseed));
                                }
                                text.append("...").append("(").append(backupBean.uploadedCount).append("/").append(backupBean.totalCount).append(")");
                                FileUtils.setTextSafe(backupProgressText, text.toString());
                            }
                        } else {
                            // 没有备份项目
                            backupProgressLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
                // Ignored while photos are checked, so it does not re-show panels that
                // setCheckCount hid.
                case 1376:
                    if (msg.arg1 == 0) {
                        Boolean status = (Boolean) msg.obj;
                        if (status == null)
                            return;
                        // 仅在选中数量为0时更新
                        if (checkedCount != 0)
                            return;
                        // 已开启备份
                        if (status) {
                            backupProgressLayout.setVisibility(View.VISIBLE);
                            settingText.setVisibility(View.VISIBLE);
                            openBackupLayout.setVisibility(View.GONE);
                        } else {
                            // 未开启备份
                            backupProgressLayout.setVisibility(View.GONE);
                            settingText.setVisibility(View.GONE);
                            openBackupLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
			}
		};
	};

    private Observer uploadObserver = new Observer() {
        @Override
        public void update(Object param) {
            // Only an Entity3160 with uploadStatus 4 triggers a refresh; other statuses are
            // ignored, and any other payload type always refreshes.
            if (param instanceof Entity3160) {
                // 如果上传状态为完成
                if (((Entity3160) param).uploadStatus == 4) {
                    refreshBackupStatus();
                }
            } else {
                refreshBackupStatus();
            }
        }
    };


	@Override
	public void onClick(View v) {
		Bundle bundle = null;
		switch (v.getId()) {
		case R.id.upload_photo_rl_open_backup:
			// Both this prompt and the settings link open AlbumBackupActivity with the current
			// Yunbang entity as "YunbangEntity".
			bundle = new Bundle();
			// 未打开备份 跳转
			bundle.putParcelable("YunbangEntity", SessionManager.getInstance().getYunbang());
			ActivityUtils.startActivity(this, AlbumBackupActivity.class, bundle, false);
			break;
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.uploadphoto_tv_checkall:
			// Check-all belongs to the visible fragment, which reports back through setCheckAll
			// and setCheckCount.
			if (currentFragment != null) {
				currentFragment.onClick(v);
			}
			break;
        case R.id.upload_photo_tv_setting:
            // 自动备份设置
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("YunbangEntity", SessionManager.getInstance().getYunbang());
            ActivityUtils.startActivity(this, AlbumBackupActivity.class, bundle2, false);
            break;
        case R.id.backup_progress_rl_root:
            Bundle bundle2_ = new Bundle();
            // UploadPrior -1 is passed to the task list as is.
            bundle2_.putInt("UploadPrior", -1);
            ActivityUtils.startActivity(this, TaskListActivity.class, bundle2_, false);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance to consume back; the activity closes only if none is
		// set or it declines.
		if(currentFragment==null||!currentFragment.isBackHandled()){
			super.onBackPressed();
		}
	}

	@Override
	public void selected(List<FileInfo> fileList) {
		// An empty selection is ignored; otherwise it is cached under "file_list", the same key
		// UploadFileActivity uses, before opening BackupLocationActivity with request code 1.
		if (fileList == null || fileList.size() == 0) {
			return;
		}
		try {
			// 保存选择的照片
			SessionManager.getInstance().putSoftCache(
					"file_list", fileList);
			ActivityUtils.startActivityForResult(this,
					BackupLocationActivity.class, 1, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns without posting when backup is off, leaving the panel to the 1376 handling.
     * Otherwise it counts priority-0 items: uploaded from DeviceCache and pending from
     * UploadListDBManager. For example, 6 uploaded and 4 pending give totalCount 10.
     */
    private void refreshBackupStatus() {
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 查询云邦是否启用备份
                String sn = SessionManager.getInstance().getMainSn();
                // 如果没有备份的云邦则返回
                if (!PreferenceUtils.isAlbumBackupOpened(sn)) {
                    return;
                }
                AutoBackupBean autoBackupBean = new AutoBackupBean();
                try {
                    // If opening the database throws, the outer catch logs it and the bean is
                    // still sent with counts at their defaults.
                    SQLiteDatabase database = DatabaseManager.getOldDatabase();
                    try {
                        database.beginTransaction();
                        DeviceCache deviceCache = DeviceCache.getInstance();
                        // 已备份
                        int uploadPicCount = deviceCache.countUploadedByPriority(0);
                        UploadListDBManager uploadListDBManager = UploadListDBManager.getInstance();
                        // 上传中
                        int uploadingCount = uploadListDBManager.countByPriority(0);
                        autoBackupBean.totalCount = uploadingCount + uploadPicCount;
                        autoBackupBean.uploadingCount = uploadingCount;
                        autoBackupBean.uploadedCount = uploadPicCount;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The transaction ends in finally even when a count query throws.
                        database.endTransaction();
                    }
                    // 当前的上传任务
                    List<Entity3160> entityList = UploadManager.getInstance().getUploadList();
                    // 过滤掉其他任务
                    if (entityList != null) {
                        // Walks backwards so removing non-priority-0 entries does not shift
                        // indices still to be visited.
                        for (int i = entityList.size() - 1; i >= 0; i--) {
                            if (entityList.get(i).upload_prior != 0) {
                                entityList.remove(i);
                            }
                        }
                    }
                    // 自动备份
                    boolean isStarted = false;
                    if (entityList != null) {
                        for (int i = 0; i < entityList.size(); i++) {
                            // Backup counts as running if any remaining task has code 0 and is not
                            // paused.
                            if (entityList.get(i).code == 0
                                    && !entityList.get(i).isPauseed) {
                                isStarted = true;
                                break;
                            }
                        }
                    }
                    autoBackupBean.isUploading = isStarted;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even after caught exceptions, carrying whatever fields were set.
                Message.obtain(statusHandler, 1361, autoBackupBean).sendToTarget();
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// BackupLocationActivity's 1287 result closes this screen as well.
		if (1287 == resultCode) {
			finish();
		}
	}

	@Override
	public void setCheckCount(int checkCount) {
		// At 0, restores the title, status panel and tabs, and shows settings only when
		// backupEnabled is set. Any other count hides them and shows the count text instead.
		this.checkedCount=checkCount;
		if(checkCount==0){
			if (backupEnabled) {
				settingText.setVisibility(View.VISIBLE);
			} else {
				settingText.setVisibility(View.GONE);
			}
			
			backupStatusLayout.setVisibility(View.VISIBLE);
			tabStrip.setEnabled(true);
			titleText.setVisibility(View.VISIBLE);
			checkCountText.setVisibility(View.GONE);
		}else{
			backupStatusLayout.setVisibility(View.GONE);
			settingText.setVisibility(View.GONE);
			tabStrip.setEnabled(false);
			titleText.setVisibility(View.GONE);
			checkCountText.setVisibility(View.VISIBLE);
            checkCountText.setText(getString(R.string.select_photo_count, checkCount));
		}
	}

	@Override
	public void setCurrentFragment(BaseFragment currentFragment) {
		this.currentFragment = currentFragment;
	}

	@Override
	public void setCheckAll(boolean isAll) {
		super.setCheckAll(isAll);
		// The label flips between check-all and cancel-check-all to match the fragment's state.
		checkAllText
				.setText(getString(isAll ? R.string.cancel_check_all : R.string.check_all));
	}

	@Override
	public void setCheckAllVisibile(int visibile) {
		// The fragment passes a View visibility constant, applied unchanged.
		checkAllText.setVisibility(visibile);
	}
}
