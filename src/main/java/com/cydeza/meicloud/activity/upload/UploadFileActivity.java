/*
 * Lets the user walk local folders one level at a time, check files, and pass the checked files
 * on. Each folder load runs a LoadFolderTask on requestQueue. The result comes back to
 * responseHandler tagged with requestSerial, so results for an older request are dropped. Opening
 * a folder pushes it onto folderStack and pushes the current scroll position onto positionStack;
 * back pops both and reloads the parent. Separately, the saved upload destination is read from
 * SessionManager, checked with an Entity3232 request, and written back through saveSelectedFolder.
 * The select button either caches the checked files and opens BackupLocationActivity, or returns
 * them to the caller, depending on showMode.
 */
package com.cydeza.meicloud.activity.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.UploadFileAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.FileShareDbManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3232;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadFolderTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;

public class UploadFileActivity extends BaseTitleAct implements
		View.OnClickListener, XListView.XListViewListener {

	// 当前路径 根路径为"0"
	private String currentPath = "0";
	/**
	 * Replaced by the list in each load result and handed to the adapter, so this is always the
	 * list the adapter shows and that item positions index into.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	// 请求序列值，避免重复出现数据
	private int requestSerial;
	// 延迟请求的对象
	private LazyExecutor requestQueue;
	private Context context = this;
	private int mediaType;
	private UploadFileAdapter adapter;

	private Button selectButton;
	// 标题
	private TextView titleText;
	// 取消
	private TextView cancelText;
	// 显示文件列表的View
	private XListView fileListView;
	// 列表为空
	private View emptyView;
	// 空列表文本
	private TextView emptyText;
	// 当前文件夹信息
	private TextView infoText;
	private View footerView;
	private TextView footerInfoText;
	// 返回
	private ImageView backImage;

	// 文件夹位置
	private List<FileInfo> folderStack = new ArrayList<FileInfo>();
	/**
	 * Kept the same size as folderStack: entry i is the parent list's first visible position when
	 * folder i was opened; the root entry is 0.
	 */
	private List<Integer> positionStack = new ArrayList<Integer>();

	// 如果为真 返回上级时恢复滚动位置
	private boolean restoreScrollPosition=false;
	// 返回时要恢复的第一个可见位置
	private int savedScrollPosition;
	// 滚动到列表顶部
	private boolean scrollToTop;

    // 0为手机上传 其他为返回所选文件
	private int showMode;

	/**
	 * Upload destination path and display name, read from SessionManager in initData and kept in
	 * sync with it by saveSelectedFolder.
	 */
	public String currentFolderPath;
	public String currentFolderName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 读取Intent中保存的信息
		readIntentExtras();
		initView();
		initData();
		bindListeners();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		// Both extras default to 0, which means any media type passed as 0 and phone-upload mode.
		mediaType = intent.getIntExtra("queryMediaType", 0);
        showMode = intent.getIntExtra("ShowMode", 0);
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_uploadfile);
		initStatusBarDarkFont();
		titleText = (TextView) findViewById(R.id.uploadfile_tv_title);
		cancelText = (TextView) findViewById(R.id.uploadfile_tv_cancel);
		fileListView = (XListView) findViewById(R.id.uploadfile_listview);
		emptyView = findViewById(R.id.uploadfile_include_empty);
		emptyText = (TextView) findViewById(R.id.include_folderempty_tv);
		infoText = (TextView) findViewById(R.id.uploadfile_tv_info);
		footerView = View.inflate(context, R.layout.include_fileall_footer,
				null);
		footerInfoText = (TextView) footerView
				.findViewById(R.id.fileall_footer_tv_info);
		backImage = (ImageView) findViewById(R.id.uploadfile_iv_back);
		selectButton = (Button) findViewById(R.id.uploadfile_btn_selected);
		// 添加脚布
		fileListView.addFooterView(footerView);
	}

	@Override
	public void initData() {
		infoText.setText(String.format(getString(R.string.current_folder), ""));
		emptyText.setText(R.string.empty_empty);
		requestQueue = ExecutorPools.getSinglePool();
		// 初始根目录
		FileInfo fileInfo = new FileInfo();
		fileInfo.localpath = currentPath;
		fileInfo.filename = getString(R.string.file);
		folderStack.add(fileInfo);
		positionStack.add(0);
		adapter = new UploadFileAdapter(context, fileList,this);
		adapter.setShowMore(false);
		adapter.setCheckModel(true);
		fileListView.setAdapter(adapter);
		// 请求数据
		requestFileList();
		SessionManager sessionManager = SessionManager.getInstance();
		// Read after the list request was queued; requestFolderInfo then sends this saved path,
		// which may be empty.
		currentFolderPath=sessionManager.getUploadPath();
		currentFolderName= sessionManager.getUploadDisplayPath();
		requestFolderInfo();
	}

	private void requestFileList() {
		requestSerial++;
        LoadFolderTask loadFolderTask = new LoadFolderTask(context,
                responseHandler, currentPath, requestSerial, mediaType);
        requestQueue.execute(loadFolderTask);
	}

	private void bindListeners() {
		fileListView.setXListViewListener(this);
		cancelText.setOnClickListener(this);
		backImage.setOnClickListener(this);
		selectButton.setOnClickListener(this);
	}

	private Handler responseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Only message 1283 carries a folder listing; other codes reaching this handler are
			// ignored.
			if (msg.what == 1283) {
				// 如果序列值不相同 则表示非当前请求 返回
				if (requestSerial != msg.arg1) {
					return;
				}
				fileListView.stopRefresh();
				// Replaces the list rather than copying into it, so adapter, footer and selection
				// counts all use the new list from here on.
				fileList = (List<FileInfo>) msg.obj;
				Logger.debug("UploadFileActivity",
						"返回的个数为:" + fileList.size());
				// 如果没有数据
				if (fileList.size() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged(fileList);
                // 如果移除后 显示上次打开的文件夹
                if (restoreScrollPosition) {
                    restoreScrollPosition = false;
                    fileListView.setSelectionFromTop(savedScrollPosition, -1);
                } else {
                    if (scrollToTop) {
                        scrollToTop = false;
                        // 刷新滚动第一项
                        fileListView.setSelection(0);
                    }
                }
				// Footer and title are recomputed from the new list, so checks from the previous
				// folder no longer count.
				updateFooterCount();
				updateSelectionState();
			}
		}
	};

	/**
	 * Blank for an empty list or at the root. Otherwise it counts entries with is_file 0 as
	 * folders and all others as files, e.g. 2 folders and 3 files gives format(..., 2, 3).
	 */
	private void updateFooterCount() {
		if (fileList == null || fileList.size() == 0) {
			footerInfoText.setText("");
		} else {
			if ("0".equals(currentPath)) {
				footerInfoText.setText("");
			} else {
				int folderCount = 0;
				int fileCount = 0;
				for (int i = 0; i < fileList.size(); i++) {
					int type = fileList.get(i).is_file;
					if (type==0) {
						folderCount++;
					} else {
						fileCount++;
					}
				}
				footerInfoText.setText(String.format(
						getString(R.string.folder_and_file_number),
						folderCount, fileCount));
			}
		}
	}

	@Override
	public void responseSuccess(IEntity response) {
		Logger.debug("UploadFileActivity",
				"返回了功能号:" + response.getSubfunction() + "---返回码为:"
						+ response.getCode());
        // Only Entity3232 replies are handled here; any other reply just closes the progress
        // dialog.
        if (response instanceof Entity3232) {
            handleFolderInfo((Entity3232) response);
        }
		hideNetReqDialog();
	}

    @Override
	// 响应超时
	protected void responseTimeout(IEntity response) {
		super.responseTimeout(response);
        // 如果是弹出的进度框 则关闭
        if (response.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // 3232 重新请求
        if (response.getSubfunction() == 3232) {
            requestFolderInfo();
            // 其余请求 显示超时提示
        } else {
            DownloadHelper.showTimeoutTip(context, response);
        }
	}

    // 恢复已选的文件夹
    public void handleFolderInfo(final Entity3232 entity) {
        if (TextUtils.isEmpty(currentFolderPath)){
            saveSelectedFolder(entity.folder_path, entity.display_path);
        }else if(!TextUtils.isEmpty(entity.folder_path)&&entity.folder_path.equals(currentFolderPath)){
            // 如果路径存在 保存 否则清空
            requestQueue.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean existsByPath = FileShareDbManager.existsByPath(entity.folder_path);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (existsByPath) {
                                saveSelectedFolder(currentFolderPath, currentFolderName);
                            }else{
                                saveSelectedFolder("", "");
                            }
                        }
                    });
                }
            });
        }
    }

    // 请求已选的上传文件夹信息
    public void requestFolderInfo() {
        // Sends the saved path, possibly empty; the reply comes back through mHandler to
        // responseSuccess or responseTimeout.
        Entity3232 reqEntity = new Entity3232();
        reqEntity.meiid = SessionManager.getInstance().getUid();
        reqEntity.file_path = currentFolderPath;
        reqEntity.setHandler(mHandler);
        reqEntity.setResType(1025);
        SendCompareProtocolTask sendProtocolTask = new SendCompareProtocolTask(reqEntity);
        requestQueue.execute(sendProtocolTask);
    }

	/**
	 * A folder (is_file 0) pushes itself and the current first visible position, then loads with
	 * scrollToTop set. A file only toggles its check mark.
	 */
	private void handleItemClick(FileInfo	fileInfo){
		if(fileInfo.is_file==0){
            int scrollPosition = fileListView.getFirstVisiblePosition();
            Logger.debug("UploadFileActivity", "第一个可见的view为:" + scrollPosition);
            // 添加位置 返回时 返回上一次查看的位置
            folderStack.add(fileInfo);
            positionStack.add(scrollPosition);
            // 进入文件夹
            scrollToTop=true;
			enterFolder(fileInfo);
		}else{
			fileInfo.isCheck = !fileInfo.isCheck;
			adapter.notifyDataSetChanged();
			updateSelectionState();
		}
	}

	/**
	 * Counts checked entries in the current list; the button is disabled at 0. For example, 2
	 * checked with mediaType 2 shows the selected-count title with 2 and the audio label, and
	 * "selected(2)" on the button.
	 */
	private void updateSelectionState() {
		int fileCount = 0;
		for (FileInfo fileInfo : fileList) {
			if (fileInfo.isCheck) {
				fileCount++;
			}
		}

		String type=getTypeName();
		if(fileCount==0){
			selectButton.setText(R.string.selected);
			titleText.setText(String.format(getString(R.string.select_upload_media), type));
		}else{
			titleText.setText(String.format(getString(R.string.selected_media_count), fileCount, type));
			selectButton.setText(getString(R.string.selected)+"("+fileCount+")");
		}
		selectButton.setEnabled(fileCount == 0 ? false : true);
	}

	private String getTypeName() {
		// mediaType 2 uses the audio label; every other value uses the file label.
		return mediaType==2?getString(R.string.audio):getString(R.string.file);
	}

	/**
	 * Clears and redraws before loading so the old folder's entries disappear; requestFileList
	 * bumps the serial, so a pending result for the old folder is dropped.
	 */
	private void enterFolder(FileInfo fileInfo) {
		currentPath = fileInfo.localpath;
		emptyView.setVisibility(View.GONE);
		fileList.clear();
		adapter.notifyDataSetChanged();
		// 请求数据
		requestFileList();
	}

	@Override
	public void onRefresh() {
		requestFileList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploadfile_tv_cancel:
			finish();
			break;
	
		case R.id.item_file_rl_root:
			// The adapter stores the row position under R.id.position on the item root view.
			int position = (Integer) v.getTag(R.id.position);
			FileInfo fileInfo = fileList.get(position);
			if (fileInfo == null) {
				return;
			}
			handleItemClick(fileInfo);
			break;
		case R.id.uploadfile_iv_back:
			onBackPressed();
			break;
		case R.id.uploadfile_btn_selected:
			// getCheckedFiles never returns null, so only the empty check matters.
			ArrayList<FileInfo> fileInfos = getCheckedFiles();
			if (fileInfos == null || fileInfos.size() == 0) {
				return;
			}
            // 针对手机上传
            if (showMode == 0) {
                SessionManager.getInstance().putSoftCache(
                        "file_list", fileInfos);
                ActivityUtils.startActivityForResult(this,
                        BackupLocationActivity.class, 1, false);
            } else {
                // 手机浏览
                List<FileInfo> localFiles = ChatDao.queryLocalFiles(context, fileInfos);
                setResult(1285);
                SessionManager.getInstance().putSoftCache("SelectedList",localFiles);
                finish();
            }
			break;
		}
	}

	private ArrayList<FileInfo> getCheckedFiles() {
		ArrayList<FileInfo> fileInfos=new ArrayList<FileInfo>();
		for (FileInfo mFileInfo : fileList) {
			if(mFileInfo.isCheck){
				fileInfos.add(mFileInfo);
			}
		}
		return fileInfos;
	}

	// 返回移除最新的文件夹
	@Override
	public void onBackPressed() {
		// 如果没有父文件夹 直接返回
		if (currentPath.equals("0")) {
			super.onBackPressed();
		} else {
			// 移除列表中的位置堆栈 设置文件列表位置
			folderStack.remove(folderStack.size() - 1);
			savedScrollPosition = positionStack.remove(positionStack.size() - 1);
			// 获取堆栈中最新的文件夹
			FileInfo fileInfo = folderStack.get(folderStack.size() - 1);
            // 设置恢复滚动标识 第一个可见位置
            restoreScrollPosition = true;
			enterFolder(fileInfo);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1287 from a child screen closes this one too; request 258 carries a picked folder and is
        // used only if both extras are non-empty.
        if (1287 == resultCode) {
            finish();
        } else if (requestCode == 258) {
            // 已选的文件夹
            if (data == null)
                return;
            String folder_path = data.getStringExtra("folder_path");
            String selectpathname = data.getStringExtra("selectpathname");
            if (TextUtils.isEmpty(folder_path) || TextUtils.isEmpty(selectpathname)) {
                return;
            }
            saveSelectedFolder(folder_path, selectpathname);
        }
    }

    // 保存已选的文件夹
    private void saveSelectedFolder(final String folder_path,
                                    final String display_path) {
        // Also written to SessionManager, so the next visit reads the same destination in
        // initData.
        currentFolderPath = folder_path;
        currentFolderName = display_path;
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.setUploadPath(currentFolderPath);
        sessionManager.setUploadDisplayPath(currentFolderName);
    }

	public void onStatusChanged() {
	}
}
