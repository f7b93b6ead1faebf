/*
 * Lets the user browse the cloud folder tree and pick a destination folder, then returns that
 * folder's path and a joined display path as the activity result. Opening a folder clears the list
 * and submits a background load task, which posts the rows back through messageHandler. It also
 * sends a paged list request, 3001 or 3802 depending on FileUtils.isNewProtocol, whose responses
 * arrive in responseSuccess. folderStack and scrollStack grow together in enterFolder and shrink
 * together in onBackPressed, so going back restores the parent's scroll position. Responses for
 * any folder other than currentFolderPath are dropped, and a successful folder creation refreshes
 * the list and then enters the new folder.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.CreateFolderDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.Entity3601;
import com.cydeza.meicloud.protocol.bmodel.Entity3802;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadSpaceFilesTask;
import com.cydeza.meicloud.task.LoadSpaceFilesTask2;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <选择文件夹>
 */
public class SelectFolderActivity extends BaseTitleAct implements View.OnClickListener, FileOperationListener, XListView.XListViewListener {

	private TextView titleText, cancelText;
	private XListView listView;
	private View emptyView;
	private TextView emptyText;
	private Button createButton, confirmButton;
	private TextView infoText;
	/**
	 * offset grows by pageSize only after a full page that had no deletions; openFolder and
	 * onRefresh reset it to 0.
	 */
	private int offset, pageSize = 100;// 分页读取列表的偏移量和每页数量
	private FileListAdapter fileAdapter;
	private View footerView;
	private boolean scrollToTop;
	private int scrollMode;
	private CreateFolderDialog createFolderDialog;// 创建文件夹对话框
	private TextView footerInfoText;
	private ImageView backButton;
	/**
	 * Filled from the popped scrollStack entry in onBackPressed and applied once, by the list
	 * handler, while restoreScroll is set.
	 */
	private int scrollPosition;// 记录列表的位置
	/**
	 * The parent of the current folder as reported by the last successful list response;
	 * onBackPressed falls back to it when folderStack is empty, such as after jumpToFolder has
	 * reset the stacks.
	 */
	private String backParentPath, backParentDisplayName;
	private boolean restoreScroll;// 从下一层返回到上一层
	private String pendingScrollFolder;// 加载后滚动到该文件夹
	private int selectMode;// 0：移动, 1：上传
	private Context context = this;
	/**
	 * Item limit for the load task: 500 on the very first submission only, then 0 for every later
	 * one (see submitFolderTask).
	 */
	private int listLimit = 500;
	/**
	 * Runs both the load tasks and the list request tasks submitted by this activity.
	 */
	private LazyExecutor requestQueue;
	
	/** 当前文件夹的路径 */
	private String currentFolderPath = "0";
	/** 文件列表 */
	private List<FileInfo> fileList = new ArrayList<>();
	/** 当前路径栈 */
	private List<FileInfo> folderStack = new ArrayList<>();
	/**
	 * Each entry is the parent's first visible list position at the time the matching folder was
	 * entered; onBackPressed pops it to restore that position.
	 */
	private List<Integer> scrollStack = new ArrayList<>();// 栈的序列和路径栈的序列一致
	/**
	 * Passed to both load tasks; the list requests set order_kind 3 directly instead.
	 */
	private int sortOrder = 3;// 排序方式
	
	/**
	 * Takes the folder list from the load tasks as message 1283, and a delayed 1287 that shows the
	 * network dialog while a folder's first load is still empty.
	 */
	private Handler messageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1283:
					fileList = (List<FileInfo>) msg.obj;
					if (fileList.size() > 0) {
						emptyView.setVisibility(View.GONE);
					} else {
						// An empty result before any successful list response for this folder
						// counts as still loading. After 500 ms the dialog is shown if firstLoad
						// is still true, instead of the empty view.
						if (firstLoad) {
							sendEmptyMessageDelayed(1287, 500);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					fileAdapter.notifyDataSetChanged(fileList);
					// Scrolling has three exclusive cases in this priority: restore the parent
					// position after going back, scroll to a named folder, or jump to the top
					// after entering a folder.
					if (restoreScroll) {
						restoreScroll = false;
						listView.setSelectionFromTop(scrollPosition, -1);
					} else if (!TextUtils.isEmpty(pendingScrollFolder)) {
						for (int i = 0; i < fileList.size(); i++) {
							FileInfo info = fileList.get(i);
							// Folders come first in the list, so the search stops at the first
							// file entry.
							if (info.is_file != 0) {
								break;
							}
							if (pendingScrollFolder.equals(info.filename)) {
								int scrollIndex = i;
								// A nonzero scrollMode halves the target index, e.g. a match at
								// index 7 scrolls to 3.
								if (scrollMode != 0 && i > 0) {
									scrollIndex = i / 2;
								}
								listView.smoothScrollToPositionFromTop(scrollIndex, -1);
							}
						}
						pendingScrollFolder = null;
					} else if (scrollToTop) {
						scrollToTop = false;
						listView.setSelection(0);
					}
					updateFolderCount();
					// Confirm and create are enabled only away from the root, and only when the
					// list is empty or its first entry's mediatype is not 21.
					if (!currentFolderPath.equals("0")
							&& (fileList.size() <= 0 || fileList.get(0).mediatype != 21)) {
						confirmButton.setEnabled(true);
						createButton.setEnabled(true);
					} else {
						confirmButton.setEnabled(false);
						createButton.setEnabled(false);
					}
					break;
				case 1287:
					if (firstLoad) {
						showNetReqDialog();
					}
					break;
			}
		};
	};
	private boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// selectMode must be read before initData, which picks the title and the button text from
		// it.
		loadSelectMode();
		initView();
		initData();
		bindListeners();
		initExtras();
		// initData has already started loading the root. jumpToFolder resets both stacks to this
		// folder and loads it instead, unless it is already the current folder.
		FileInfo skip_folder = getIntent().getParcelableExtra("skip_folder");
		if (skip_folder != null) {
			jumpToFolder(skip_folder);
		}
	}
	
	/**
	 * 初始化启动参数
	 */
	private void loadSelectMode() {
		selectMode = getIntent().getIntExtra("select_model", 0);
	}
	
	@Override
	public void initView() {
		setContentView(R.layout.activity_select_folder);
		initStatusBar();
		titleText = (TextView) findViewById(R.id.selectfolder_tv_title);
		cancelText = (TextView) findViewById(R.id.selectfolder_tv_cancel);
		listView = (XListView) findViewById(R.id.selectfolder_listview);
		emptyView = findViewById(R.id.selectfolder_include_empty);
		emptyText = (TextView) findViewById(R.id.include_folderempty_tv);
		createButton = (Button) findViewById(R.id.selectfolder_btn_create);
		confirmButton = (Button) findViewById(R.id.selectfolder_btn_confirm);
		infoText = (TextView) findViewById(R.id.selectfolder_tv_info);
		footerView = View.inflate(context, R.layout.include_fileall_footer, null);
		footerInfoText = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
		backButton = (ImageView) findViewById(R.id.selectfolder_iv_back);
		listView.addFooterView(footerView);
	}

	@Override
	public void initData() {
		switch (selectMode) {
			case 0:
				titleText.setText(R.string.select_move_position);
				confirmButton.setText(R.string.folder_move_here);
				break;
			case 1:
				titleText.setText(R.string.select_upload_position);
				confirmButton.setText(R.string.sure);
				break;
			default:
				break;
		}
		infoText.setText(String.format(getString(R.string.current_folder), ""));
		confirmButton.setEnabled(false);
		createButton.setEnabled(false);
		emptyText.setText(R.string.empty_empty);
		
		requestQueue = ExecutorPools.getSinglePool();
		// Seeds both stacks with the root entry. The confirm button always skips folderStack index
		// 0 when it builds the display path.
		FileInfo info = new FileInfo();
		info.filepath = currentFolderPath;
		info.filename = getString(R.string.file);
		folderStack.add(info);
		scrollStack.add(0);
		
		fileAdapter = new FileListAdapter(context, fileList, this);
		fileAdapter.setShowMore(false);
		listView.setAdapter(fileAdapter);
		
		submitFolderTask();// 添加任务, 加载文件列表
		loadFileList();
	}
	
	/**
	 * 加载文件列表
	 */
	public void loadFileList() {
		// The protocol flag picks the cloud 3001 request or the local 3802 request; both reply to
		// mHandler with response type 1032.
		if (FileUtils.isNewProtocol()) {
			requestCloudFolderList();
		} else {
			requestLocalFolderList();
		}
	}
	
	/**
	 * 开启任务, 加载文件列表
	 */
	private void submitFolderTask() {
		Runnable task = null;
		
		if (FileUtils.isNewProtocol()) {
			String uid = SessionManager.getInstance().getMainSn();
			task = new LoadSpaceFilesTask2(context, messageHandler, currentFolderPath, 0, listLimit, sortOrder, uid);
		} else {
			task = new LoadSpaceFilesTask(context, messageHandler, currentFolderPath, 0, listLimit, sortOrder);
		}
		requestQueue.execute(task);
		// On the very first call listLimit is 500, so two tasks are queued: one with limit 500
		// and, through the recursive call, one with limit 0. After that listLimit stays 0 and each
		// call queues a single task.
		if (listLimit > 0) { // 第一次提交后以 0 为数量再提交一次任务
			listLimit = 0;
			submitFolderTask();
		}
	}
	
	/**
	 * Requests one page of pageSize entries starting at offset for currentFolderPath;
	 * onCloudFolderList decides whether another page follows.
	 */
	public void requestCloudFolderList() {
		Entity3001 entity = new Entity3001();
		entity.meiid = SessionManager.getInstance().getUid();
		entity.offset = offset;
		entity.querynums = pageSize;
		entity.folder_path = currentFolderPath;
		entity.order_kind = 3;
		entity.setHandler(this.mHandler);
		entity.setResType(1032);
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
		requestQueue.execute(task);
	}
	
	/**
	 * 查询本地列表 3802
	 */
	public void requestLocalFolderList() {
		Entity3802 entity = new Entity3802();
		entity.meiid = SessionManager.getInstance().getUid();
		entity.offset = offset;
		entity.querynums = pageSize;
		entity.folder_path = currentFolderPath;
		entity.order_kind = 3;
		entity.setHandler(this.mHandler);
		entity.setResType(1032);
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
		requestQueue.execute(task);
	}
	
	/**
	 * Handles a local list page. It counts reqFileList, dellist and filelist, reloads the shown
	 * list through the load task whenever any of them is non-empty, and keeps requesting pages
	 * until a short page with no deletions arrives.
	 */
	private void onLocalFolderList(Entity3802 msgEntity) {
		int filelistCount = 0, dellistCount = 0, lastFilelistCount = 0;
		
		if (msgEntity.reqFileList != null) {
			filelistCount = msgEntity.reqFileList.size();
		}

		if (msgEntity.dellist != null) {
			dellistCount = msgEntity.dellist.size();
		}

		if (msgEntity.filelist != null) {
			lastFilelistCount = msgEntity.filelist.size();
		}
		
		// The pull-to-refresh indicator stops even when the response is then dropped because it
		// belongs to another folder.
		listView.stopRefresh();
		if (!currentFolderPath.equals(msgEntity.folder_path)) {
			/** 返回的不是当前文件夹的列表 */
			return;
		}

		Logger.debug("SelectFolderActivity", "3802返回码为:" + msgEntity.code + "--返回的个数为:"
				+ lastFilelistCount);
		if (msgEntity.getCode() == 0) {
			backParentDisplayName = msgEntity.backParentDisplayPath;
			backParentPath = msgEntity.backParentFolderPath;
			firstLoad = false;
			Logger.debug("SelectFolderActivity", "localCount:" + filelistCount
					+ "---delCount:" + dellistCount + "---fileCount:"
					+ lastFilelistCount);
			// Only the page at offset 0 can mark the folder empty; any later page hides the empty
			// view.
			if (msgEntity.offset == 0 && filelistCount == 0
					&& lastFilelistCount == 0) {
				// 文件列表为空
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			if (filelistCount != 0 || dellistCount != 0
					|| lastFilelistCount != 0) {// 重新读取列表
				submitFolderTask();// 添加任务, 加载文件列表
				// Stops when nothing was deleted and the page was short, e.g. querynums 100 with
				// 40 in filelist and none in reqFileList. A full page of 100 moves offset on by
				// 100, while any deletions re-request the same offset.
				if (dellistCount == 0
						&& ((filelistCount == 0 && lastFilelistCount < msgEntity.querynums)
								|| (lastFilelistCount == 0 && filelistCount < msgEntity.querynums) || (filelistCount
								+ lastFilelistCount < msgEntity.querynums))) {
					// 不再继续读取
					return;
				}
				if (dellistCount == 0) {
					offset += pageSize;
				}
				requestLocalFolderList();
			}
		}
	}

	private void bindListeners() {
		cancelText.setOnClickListener(this);
		createButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(true);
	}

	/** 更新文件夹和文件的个数 */
	private void updateFolderCount() {
		// The footer stays blank for an empty list and at the root. Otherwise entries with is_file
		// 0 count as folders and the rest as files, giving e.g. 3 folders and 2 files.
		if (fileList == null || fileList.size() == 0) {
			footerInfoText.setText("");
			return;
		}
		if ("0".equals(currentFolderPath)) {
			footerInfoText.setText("");
			return;
		}
		int folderCount = 0;
		int fileCount = 0;
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).is_file == 0) {
				folderCount++;
			} else {
				fileCount++;
			}
		}
		footerInfoText.setText(String.format(getString(R.string.folder_and_file_number),
				folderCount, fileCount));
	}
	
	@Override
	public void responseSuccess(IEntity entity) {
		Logger.debug("SelectFolderActivity", "返回了功能号:" + entity.getSubfunction() + "---返回码为:"
				+ entity.getCode());
		// Dispatches by entity type; afterwards, for every response, the pending 1287 on mHandler
		// is removed and the dialog is hidden.
		if (entity instanceof Entity3001) {// 得到云盘文件列表
			onCloudFolderList((Entity3001) entity);
		} else if (entity instanceof Entity3601) {// 新建文件夹
			onFolderCreated((Entity3601) entity);
		} else if (entity instanceof Entity3802) {// 得到本地文件列表
			onLocalFolderList((Entity3802) entity);
		}
		mHandler.removeMessages(1287);
		hideNetReqDialog();
	}
	
	@Override
	protected void responseTimeout(IEntity entity) {
		super.responseTimeout(entity);
		if (entity.isShowNetReqDialog())
			hideNetReqDialog();
		// List requests are reissued for the current folder and offset. A folder creation is
		// resent, unless its status contains 8, in which case a timeout tip is shown instead.
		switch (entity.getSubfunction()) {
			case 3001:// 得到云盘文件列表
				requestCloudFolderList();
				break;
			case 3601:
				if (entity.containStatus(8)) {
					DownloadHelper.showTimeoutTip(context, entity);
				} else {
					DownloadHelper.resendEntity(entity);
				}
				break;
			case 3802:// 得到本地文件列表
				requestLocalFolderList();
				break;
			default:
				DownloadHelper.showTimeoutTip(context, entity);
				break;
		}
	}

	private void onFolderCreated(Entity3601 msgEntity) {
		createFolderDialog.dismiss();
		if (msgEntity.getCode() != 0) {
			// 创建文件失败
			String error_text = FileUtils.getErrorMessage(context, msgEntity.getCode());
			// When FileUtils.getErrorMessage returns null, the raw code and server message are
			// shown as "code-message".
			if (error_text == null) {
				ToastUtil.showText(context, msgEntity.getCode() + "-"
						+ msgEntity.message);
			} else {
				ToastUtil.showText(context, error_text);
			}
		} else {
			// 创建文件成功
			String success_info = String.format(getString(R.string.create_folder_success),
					msgEntity.folder_name);
			ToastUtil.showText(context, success_info);
			
			// Refreshes the current list, then enters the new folder, whose path is folder_path
			// joined with the name, e.g. /a and b give /a/b. enterFolder acts only if is_file is
			// 0.
			onRefresh();
			FileInfo info = new FileInfo();
			info.filepath = new File(msgEntity.folder_path, msgEntity.folder_name).getAbsolutePath();
			info.filename = msgEntity.folder_name;
			enterFolder(info);
		}
	}
	
	/**
	 * Pages like onLocalFolderList, but stops only when one of reqFileList and filelist is empty
	 * and the other is short. A -4006 code goes up one level through onBackPressed.
	 */
	private void onCloudFolderList(Entity3001 msgEntity) {
		listView.stopRefresh();
		if (!currentFolderPath.equals(msgEntity.folder_path)) {
			/** 返回的不是当前文件夹的列表 */
			return;
		}
		
		Logger.debug("SelectFolderActivity", "3001返回码为:" + msgEntity.code + "--返回的个数为:"
				+ (msgEntity.filelist == null ? 0 : msgEntity.filelist.size()));
		if (msgEntity.getCode() == 0) {
			backParentDisplayName = msgEntity.backParentDisplayPath;
			backParentPath = msgEntity.backParentFolderPath;
			firstLoad = false;
			int filelistCount = 0, dellistCount = 0, lastFilelistCount = 0;

			if (msgEntity.reqFileList != null) {
				filelistCount = msgEntity.reqFileList.size();
			}
			
			if (msgEntity.dellist != null) {
				dellistCount = msgEntity.dellist.size();
			}

			if (msgEntity.filelist != null) {
				lastFilelistCount = msgEntity.filelist.size();
			}
			
			Logger.debug("SelectFolderActivity", "localCount:" + filelistCount + "---delCount:" + dellistCount + "---fileCount:" + lastFilelistCount);
			if (msgEntity.offset == 0 && filelistCount == 0
					&& lastFilelistCount == 0) {
				// 文件列表为空
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			if (filelistCount != 0 || dellistCount != 0
					|| lastFilelistCount != 0) {// 重新读取列表
				submitFolderTask();// 添加任务, 加载文件列表
				if (dellistCount == 0
						&& ((filelistCount == 0 && lastFilelistCount < msgEntity.querynums)
						|| (lastFilelistCount == 0 && filelistCount < msgEntity.querynums))) {
					// 不再继续读取
					return;
				}
				if (dellistCount == 0) {// 有删除项时不累加offset
					offset += pageSize;
				}
				requestCloudFolderList();
			}
		} else if (msgEntity.getCode() == -4006) {// 返回上级目录
			onBackPressed();
		}
	}

	/** 进入文件夹 */
	private void enterFolder(FileInfo info) {
		// Only folders (is_file 0) are entered. The parent's first visible position is pushed with
		// the folder so that onBackPressed can restore it.
		if (info.is_file == 0) {// 表示文件夹
			// 记录当前的位置
			int viewPos = listView.getFirstVisiblePosition();
			Logger.debug("SelectFolderActivity", "第一个可见的view为:" + viewPos);
			folderStack.add(info);
			scrollStack.add(viewPos);
			scrollToTop = true;
			navigateTo(info);
		}
	}
	
	private void navigateTo(FileInfo folder) {
		openFolder(folder.filepath, folder.filename);
	}

	/**
	 * Resets paging and clears the shown rows before loading, so nothing from the previous folder
	 * stays visible. firstLoad makes an empty first result show the waiting dialog rather than the
	 * empty view.
	 */
	public void openFolder(String path, String folderName) {
		offset = 0;
		currentFolderPath = path;
		emptyView.setVisibility(View.GONE);
		fileList.clear();
		fileAdapter.notifyDataSetChanged();
		firstLoad = true;
		
		submitFolderTask();// 添加任务, 加载文件列表
		loadFileList();
		if(currentFolderPath.equals("0")){
			infoText.setText(String.format(getString(R.string.current_folder), ""));
		} else {
			infoText.setText(String.format(getString(R.string.current_folder), folderName));
		}
	}

	@Override
	public void onError(String error) {
		createFolder(error);
	}
	
	/**
	 * 新建文件夹
	 * @param name
	 */
	private void createFolder(String name) {
		showNetReqDialog();
		Entity3601 entity = new Entity3601();
		entity.setShowNetReqDialog(true);
		entity.setMeiid(SessionManager.getInstance().getUid());
		entity.folder_path = currentFolderPath;
		entity.folder_name = name;
		entity.setHandler(mHandler);
		entity.setResType(1032);
		// Sent straight through the connection rather than requestQueue; the reply returns to
		// responseSuccess as an Entity3601.
		ClientConnectFactory.getInstance().sendEntity(entity);
	}

	@Override
	public boolean confirmFile(FileInfo file, String name) {
		if (fileList == null || fileList.size() == 0) {
			return true;
		}
		for (int i = 0; i < fileList.size(); i++) {
			if (name.equalsIgnoreCase(fileList.get(i).filename)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onRefresh() {
		offset = 0;
		submitFolderTask();// 刷新列表, 添加任务, 加载文件列表
		loadFileList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.selectfolder_tv_cancel:
				finish();
				break;
			case R.id.selectfolder_btn_create:// 创建
				if ("0".equals(currentFolderPath)) {
					// 不能在根目录下创建文件夹
					return;
				}
				if (createFolderDialog == null) {
					createFolderDialog = new CreateFolderDialog(context, this);
				}
				createFolderDialog.show();
				break;
			case R.id.selectfolder_btn_confirm: {// 确定
				StringBuilder path = new StringBuilder();
				// Joins the names of every stack entry after index 0 with File.separator, e.g.
				// root, A, B gives A/B; at the root the result is empty.
				if (folderStack.size() > 1) {// 根据路径栈 计算出的 文件夹的相对路径
					for (int i = 1; i < folderStack.size(); i++) {
						FileInfo folder = folderStack.get(i);
						if (path.length() > 0) {
							path.append(File.separator);
						}
						path.append(folder.filename);
					}
				}
				Intent returnScreen = new Intent();
				// Result code 1 carries currentFolderPath as folder_path and the joined names as
				// selectpathname.
				returnScreen.putExtra("folder_path", currentFolderPath);
				returnScreen.putExtra("selectpathname", path.toString());
				setResult(1, returnScreen);
				finish();
			}
			break;
			case R.id.selectfolder_iv_back:
				onBackPressed();
				break;
			case R.id.item_file_rl_root: {// 进入文件夹
				// Rows carry their list index under R.id.position, while disk entries carry the
				// FileInfo itself under R.id.obj.
				int position = (Integer) v.getTag(R.id.position);
				FileInfo info = fileList.get(position);
				if (info == null) {
					return;
				}
				enterFolder(info);
			}
			break;
			case R.id.item_file_disk_rl_1:
			case R.id.item_file_disk_rl_2: {// 同样进入文件夹
				FileInfo info = (FileInfo) v.getTag(R.id.obj);
				if (info == null) {
					return;
				}
				enterFolder(info);
			}
			break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// At the root, the activity itself goes back.
		if (currentFolderPath.equals("0")) {
			super.onBackPressed();
			return;
		}
		mHandler.removeMessages(1287);
		// 除去本身的路径
		if (folderStack.size() > 0) {
			// Pops the current folder and its saved parent scroll position; the new top of
			// folderStack is the folder to return to.
			folderStack.remove(folderStack.size() - 1);
		}
		// 回到原来的位置
		if (scrollStack.size() > 0) {
			scrollPosition = scrollStack.get(scrollStack.size() - 1);
			scrollStack.remove(scrollStack.size() - 1);
		} else {
			scrollPosition = 0;
		}
		FileInfo info = null;
		if (folderStack.size() > 0) {
			info = folderStack.get(folderStack.size() - 1);
		} else {
			// An empty stack falls back to the parent reported by the last list response, named by
			// the last segment of its display path (e.g. /x/y gives y). Without that, it returns
			// to the root and reseeds both stacks.
			if (!TextUtils.isEmpty(backParentPath)) {
				info = new FileInfo();
				info.filepath = backParentPath;
				if (TextUtils.isEmpty(backParentDisplayName)) {
					info.filename = new File(backParentPath).getName();
				} else {
					info.filename = new File(backParentDisplayName).getName();
				}
			} else {
				info = new FileInfo();
				info.filepath = "0";
				info.filename = getString(R.string.file);
				folderStack.add(info);
				scrollStack.add(0);
			}
		}
		// The list handler applies scrollPosition when the parent's list arrives.
		restoreScroll = true;
		navigateTo(info);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.exit_activity_enter_anim, R.anim.exit_activity_exit_anim);
	}
	
	/**
	 * 跳转到指定文件夹
	 * @param info
	 */
	public void jumpToFolder(FileInfo info) {
		// Jumping to the folder already shown does nothing. Otherwise the stacks restart with this
		// folder as their only entry, so going back from it relies on backParentPath.
		if (currentFolderPath.equals(info.filepath)) {
			return;
		}
		folderStack.clear();
		scrollStack.clear();
		folderStack.add(info);
		scrollStack.add(0);
		navigateTo(info);
	}
	
	private void initExtras() {}

	public void onDialogDismissed() {}

	@Override
	public boolean existsEdit() {
		return true;
	}

	@Override
	public void onFileSaved(FileInfo info, String newName) {}

	@Override
	public int getStatusBarResource() {
		return R.color.title_bkg;
	}

}
