/*
 * Shows the files of one share record posted in a group and lets the user browse its folders, open
 * files, download them or share them again. Navigation is kept in pathStack, whose bottom entry is
 * a root marker with path "-1", and in positions, a parallel list holding one saved scroll
 * position per stack entry. Each folder is shown in two steps: loadFolder runs LoadGroupFilesTask
 * and posts the list to handler as message 1283, while requestFileList asks the device for the
 * same folder through Entity3001. handleFileList answers each page by reloading through loadFolder
 * and requesting the next page. onResume also pages through the share record with Entity3903 until
 * a short page lets ChatDao mark it. Check mode turns item clicks from navigation into selection
 * for batch download or sharing.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.Entity3903;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadGroupFilesTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享记录信息页面
 */
public class ShareDetailActivity extends BaseTitleAct implements View.OnClickListener, XListView.XListViewListener {

	private Context context = this;
	private FileListAdapter fileListAdapter;
	private List<FileInfo> fileList;  //存储分享列表
	private XListView listView;
	private LazyExecutor requestQueue;
	/**
	 * Holds one saved first-visible-item index per pathStack entry; savedScrollPosition reads the
	 * top slot when a folder's list arrives, and that slot is 0 for a folder just entered.
	 */
	private List<Integer> positions = new ArrayList<>();
	private List<FileInfo> pathStack = new ArrayList<>();
	private GroupBean group;
	private GroupParentFilesBean groupParentFiles;
	/**
	 * Offset of the next page requested with Entity3001; enterFolder resets it to 0, and
	 * handleFileList advances it by pageSize only when a page had no deletions.
	 */
	private int offset; //分页的起点
	private int pageSize = 300; //接口请求分页，分页显示的数据
	private TextView emptyText, selectText, checkAllText, infoText;
	private Button confirmButton;
	private boolean checkMode, allChecked;
	private RelativeLayout optionLayout;
	private ImageView emptyIcon, moreIcon;
	private View operateContainer, emptyView;

	//加载目录数据的返回handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// isRunning comes from the base class; results that arrive once it is false are
			// dropped.
			if (!isRunning) return;
			switch (msg.what) {
				case 1283:
					// A new list is ignored during check mode, because the selection lives in the
					// isCheck flags of the FileInfo objects now shown and a fresh list would drop
					// it.
					if (checkMode) break;
					Object[] os = (Object[]) msg.obj;
					String path = (String) os[0];
					// Drops lists loaded for a folder the user has already left, so a slow load
					// cannot overwrite the folder now on screen.
					if (!path.equals(currentPath())) break;
					fileList = (List<FileInfo>) os[1];
					// The empty view is only hidden here, never shown; handleFileList decides when
					// a folder is really empty.
					if (fileList != null && fileList.size() > 0) {
						emptyView.setVisibility(View.GONE);
					}
					fileListAdapter.notifyDataSetChanged(fileList);
					// Restores the scroll position saved for this folder when onBackPressed
					// returns to it; for a folder just entered the slot is 0.
					listView.setSelectionFromTop(savedScrollPosition(), -1);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle mas) {
		super.onCreate(mas);
		readIntentExtras();
		// Without both extras there is nothing to show, and returning here keeps initView and
		// initData from using the missing beans.
		if (groupParentFiles == null || group == null) {
			finish();
			return;
		}
		initView();
		initData();
		bindListeners();
	}

	/**
	 * 读取打开页面携带的参数
	 */
	private void readIntentExtras() {
		groupParentFiles = getIntent().getParcelableExtra("GroupParentFilesBean");
		group = getIntent().getParcelableExtra("GroupBean");
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_share_detail);
		initStatusBarDarkFont();
		listView = (XListView) findViewById(R.id.share_detail_listview);
		emptyView =  findViewById(R.id.file_include_empty);
		emptyText = (TextView) findViewById(R.id.include_folderempty_tv);
		emptyIcon = (ImageView) findViewById(R.id.include_folderempty_iv);
		operateContainer = findViewById(R.id.operate_container);
		confirmButton = (Button) findViewById(R.id.operate_btn_confirm);
		checkAllText = (TextView) findViewById(R.id.share_detail_tv_checkall);
		selectText = (TextView) findViewById(R.id.share_detail_tv_select);
		optionLayout = (RelativeLayout) findViewById(R.id.share_detail_option_rl);
		moreIcon = (ImageView) findViewById(R.id.share_detail_option_iv_more);
		infoText = (TextView) findViewById(R.id.share_detail_option_tv_info);
	}

	public void showCheckedMenu() {

		showMenu(getCheckedFiles());
	}

	/**
	 * Collects the checked entries of the current folder only, in list order; the result can be
	 * empty, which showMenu ignores.
	 */
	private List<FileInfo> getCheckedFiles() {
		List<FileInfo> checkList = new ArrayList<>();
		for (int i = 0; i < fileList.size(); i++) {
			FileInfo f = fileList.get(i);
			if (f.isCheck) {
				checkList.add(f);
			}
		}
		return checkList;
	}

	@Override
	public void initData() {
		// The root marker with path "-1" is pushed first so pathStack is never empty: currentPath
		// reads it, and onBackPressed closes the page instead of popping it.
		FileInfo fileInfo = new FileInfo();
		fileInfo.filepath = "-1";
		pathStack.add(fileInfo);
		fileListAdapter = new FileListAdapter(context, fileList, this);
		listView.setAdapter(fileListAdapter);
		listView.setPullLoadEnable(false);
		requestQueue = ExecutorPools.getPool2();
		// Scroll slot for the root marker, keeping positions the same length as pathStack.
		positions.add(Integer.valueOf(0));
		//用户信息
		UserDetailBean user = groupParentFiles.mUserDetailBean;
		if (user == null) {
			findViewById(R.id.share_detail_rl_user).setVisibility(View.GONE);
		}else {//用户信息
			ImageView imageView = (ImageView) findViewById(R.id.share_detail_iv_icon);
			ImageLoader2.getInstance().loadHeadIcon(context, user.faceurl, imageView);
			//用户名称
			String username = TextUtils.isEmpty(user.remark) ? user.username : user.remark;
			TextView nameText = (TextView) findViewById(R.id.share_detail_tv_name);
			FileUtils.setTextSafe(nameText, String.format("%s%s(%s)", username, getString(R.string.of_share), groupParentFiles.file_count));
			//日期
			String date = DateUtils.formatTime(groupParentFiles.date_added, "yyyy/MM/dd HH:mm");
			TextView timeText = (TextView) findViewById(R.id.share_detail_tv_info);
			FileUtils.setTextSafe(timeText, date);
		}
	}

	private void bindListeners() {
		findViewById(R.id.activity_iv_back).setOnClickListener(this);
		checkAllText.setOnClickListener(this);
		selectText.setOnClickListener(this);
		moreIcon.setOnClickListener(this);
		listView.setXListViewListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_iv_back:
				FileUtils.hideSoftKeyboardInActivity(this);
				finish();
				break;
			case R.id.item_file_rl_root://文件夹或文件的点击处理
				// Row clicks carry their index under the R.id.position tag, while the more icon
				// below reads the untagged value.
				int position = (int) v.getTag(R.id.position);
				FileInfo info = fileList.get(position);
				if (info == null) return;
				onFileClick(info);
				break;
			case R.id.item_file_iv_more:
				int fp = (int) v.getTag();
				FileInfo fi = fileList.get(fp);
				if (fi == null) return;
				List<FileInfo> topList = new ArrayList<FileInfo>();
				topList.add(fi);
				showMenu(topList);
				break;
			case R.id.filemore_download: //下载
				List<FileInfo> downList = (List<FileInfo>) v.getTag(R.id.obj);
				if (downList == null || downList.size() <= 0) {
					return;
				}
				// The whole batch is refused if any entry is a folder (is_file 0), so nothing at
				// all is downloaded rather than only the files.
				for (FileInfo file : downList) {
					if (file.is_file == 0) {
						ToastUtil.showResId(context, R.string.not_support_folder_download);
						return;
					}
				}
				for (FileInfo down : downList) {
					DownloadHelper.startDownload(down);
				}
				ToastUtil.showResId(context, R.string.downloadprompt);
				// A batch download leaves check mode, which also clears every check flag through
				// setCheckMode.
				if (checkMode) {
					checkMode = false;
					setCheckMode(checkMode);
				}
				break;
			case R.id.filemore_share://分享
				List<FileInfo> shareList = (List<FileInfo>) v.getTag(R.id.obj);
				new ShareProgressDialog(context, shareList);
				break;
			case R.id.share_detail_tv_checkall://全选
				// Toggles between checking and unchecking every entry; updateCheckState then
				// refreshes the label and counter.
				allChecked = !allChecked;
				if (fileList != null) {
					for (int i = 0; i < fileList.size(); i++)
						fileList.get(i).isCheck = allChecked;
				}
				fileListAdapter.notifyDataSetChanged();
				updateCheckState();
				break;
			case R.id.share_detail_tv_select://点击选择
				checkMode = !checkMode;
				setCheckMode(checkMode);
				break;
			case R.id.share_detail_option_iv_more://底部菜单的显示
				showCheckedMenu();
				break;

		}
	}

	private void showMenu(List<FileInfo> topList) {
		if (topList == null || topList.size() == 0) return;
		PopupFileMore popupFileMore = new PopupFileMore(context, topList, this, false, 1);
		popupFileMore.show();
	}


	private void onFileClick(FileInfo info) {
		if (checkMode) {
			info.isCheck = !info.isCheck;
			// allChecked becomes true only when a scan of the list finds no unchecked entry;
			// unchecking any item clears it at once.
			if (info.isCheck) {
				allChecked = true;
				for (int i = 0; i < fileList.size(); i++) {
					if (!fileList.get(i).isCheck) {
						allChecked = false;
						break;
					}
				}
			}else allChecked = false;
			fileListAdapter.notifyDataSetChanged();
			updateCheckState();
		}else if (info.is_file == 0) {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			pathStack.add(info);
			// Saves the scroll position of the folder being left in its own slot, then pushes the
			// new folder's slot in step with pathStack.
			positions.set(positions.size() - 1, Integer.valueOf(firstVisiblePosition));
			positions.add(Integer.valueOf(0));
			enterFolder(info);
		}else {
			// 可浏览的文件在浏览页中打开
			if (FileUtils.isImageOrVideoType(info.mediatype)) {
				// BrowseFileActivity reads this shared static list, so it is refilled with only
				// the image and video entries of this folder. pos is the clicked item's index in
				// that filtered list, e.g. [doc, photo, video] with the video clicked gives pos 1.
				List<FileInfo> webFileList = BrowseFileActivity.browseFileList;
				webFileList.clear();
				int pos = 0;

				for (int i = 0; i < fileList.size(); i++) {
					FileInfo fi = fileList.get(i);
					if (FileUtils.isImageOrVideoType(fi.mediatype)) {
						webFileList.add(fi);
						if (info == fi) {
							pos = webFileList.size() - 1;
						}
					}
				}
				Bundle bundle = new Bundle();
				bundle.putInt("position", pos);
				bundle.putString("fileName", info.filename);
				bundle.putInt("ShowMode", 1);
				ActivityUtils.startActivity(this, BrowseFileActivity.class, bundle,
						1, false);
			}else {
				// 其他文件处理逻辑
				FileUtils.openOrDownloadFile(this, mHandler, info);
			}
		}
	}


	/*********************************************
	 **** 协议请求以及设置区
	 ********************************************/
	/**
	 * 请求当前目录的文件列表
	 */
	public void requestFileList() {
		// The root marker "-1" is not requested from the device; only loadFolder fills the root.
		String path = currentPath();
		if (path.equals("-1")) {
			return;
		}
		//设置请求参数
		long meiid = SessionManager.getInstance().getUid();
		int order_kind = 3;
		Entity3001 entity = new Entity3001();
		entity.meiid = meiid;
		entity.offset = offset;
		entity.querynums = pageSize;
		entity.folder_path = path;
		entity.order_kind = order_kind;
		entity.setDeviceSn(group.device_sn);
		entity.setHandler(mHandler);
		entity.setResType(1032);
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
		// Replies of type Entity3001 that reach responseSuccess are handed to handleFileList.
		requestQueue.execute(task);
	}

	/**
	 * 请求群中分享记录的详情
	 */
	public void requestShareInfo() {
		long meiid = SessionManager.getInstance().getUid();
		String group_id = group.group_id;
		String share_id = groupParentFiles.share_id;
		Entity3903 entity = new Entity3903();
		entity.meiid = meiid;
		entity.group_id = group_id;
		entity.share_id = share_id;
		entity.setDeviceSn(group.device_sn);
		// Each Entity3903 request asks for 30 entries; handleShareInfo uses this count to tell a
		// full page from the last one.
		entity.querynums = 30;
		entity.setHandler(mHandler);
		entity.setResType(1032);
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
		requestQueue.execute(task);
	}

	@Override
	public void responseSuccess(IEntity s) {
		super.responseSuccess(s);
		if (s.isShowNetReqDialog()) {
			hideNetReqDialog();
		}
		if (s instanceof Entity3001) {
			handleFileList((Entity3001) s);
		}else if (s instanceof Entity3903) {
			handleShareInfo((Entity3903) s);

		}
	}

	@Override
	protected void responseTimeout(IEntity entity) {
		super.responseTimeout(entity);
		// status stays 1 for any failure except a network timeout (status flag 8), which sets it
		// to 0.
		int status = 1;//响应网络失败
		if (entity.isShowNetReqDialog()) {
			hideNetReqDialog();
		}
		//响应超时处理
		if (entity.containStatus(8)) {//网络超时
			status = 0;
		}
		// For non-timeout failures only subfunction 3603 shows a tip and every other request is
		// resent; for timeouts it is the reverse, except that subfunction 3001, the file list, is
		// resent, so a file-list request is resent in both branches.
		if (status != 0) {//其它异常状态
			if (entity.getSubfunction() != 3603) {
				DownloadHelper.resendEntity(entity);
			}else {
				DownloadHelper.showTimeoutTip(context, entity);
			}
		}else {//网路超时
			if (entity.getSubfunction() != 3001) {
				DownloadHelper.showTimeoutTip(context, entity);
			}else {
				DownloadHelper.resendEntity(entity);//文件列表超时
			}
		}
	}

	/**
	 * 处理分享记录的动态详情请求并刷新动态状态
	 */
	private void handleShareInfo(Entity3903 response) {
		// Stops the pull-to-refresh spinner even when the reply carries an error code.
		listView.stopRefresh();
		if (response.getCode() != 0) {
			return;
		}
		int resNums = response.filelist != null ? response.filelist.size() : 0;
		// A full page (count equal to querynums, 30) sends another request; a shorter page ends
		// the sequence, and the share's status in ChatDao is set to 0.
		if (resNums == response.querynums) {
			requestShareInfo();
		}else {
			ChatDao.updateGroupParentMsgStatus(context, response.meiid, response.group_id, response.share_id, 0);
		}
	}

	private void handleFileList(Entity3001 response) {
		int requestSize = 0, deleteSize = 0, responseSize = 0;//请求大小，删除大小，响应大小
		if (response.reqFileList != null) {
			requestSize = response.reqFileList.size();
		}
		if (response.dellist != null) {
			deleteSize = response.dellist.size();
		}
		if (response.filelist != null) {
			responseSize = response.filelist.size();
		}


		listView.stopRefresh();
		// Replies for a folder the user has left are ignored once the spinner is stopped, and so
		// are the pages that would have followed them.
		if (!currentPath().equals(response.folder_path)) return;

		if (response.getCode() != 0) {
			// Code -4006 takes the same path as the back key: leave check mode, or go up one
			// folder, or close the page at the root.
			if (response.getCode() == -4006) {
				this.onBackPressed();
			}
			return;
		}
		// Empty is shown only when the first page (offset 0) came back with no request entries and
		// no file entries.
		if (response.offset == 0 && requestSize == 0 && responseSize == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}else {
			emptyView.setVisibility(View.GONE);
		}
		if (requestSize != 0 || deleteSize != 0 || responseSize != 0) {
			// Any change in the reply triggers a reload through loadFolder, which posts the
			// refreshed list to handler.
			loadFolder();

			// When there were deletions, the same offset is requested again and the stop test is
			// skipped.
			if (deleteSize == 0) {
				// Paging stops once requestSize + responseSize falls below querynums: with 300,
				// sizes 100 and 150 give 250 and stop, while 200 and 150 give 350, which moves
				// offset to 300 and requests the next page.
				if ((requestSize == 0 && responseSize < response.querynums)
						|| (responseSize == 0 && requestSize < response.querynums)
						|| requestSize + responseSize < response.querynums) {
					return;//已加载完
				}
				offset += pageSize;//偏移加强
			}
			requestFileList();//加载不完，继续请求
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFolder();
		// Coming back to the page reloads the current folder and sends the share-record request
		// again.
		requestShareInfo();
	}

	@Override
	public void setCheckMode(boolean cm) {
		this.checkMode = cm;
		// Entering or leaving check mode always clears every selection and the all-checked flag.
		this.allChecked = false;
		fileListAdapter.setCheckModel(checkMode);
		if (fileList != null) {
			for (FileInfo file : fileList) {
				file.isCheck = false;
			}
		}
		fileListAdapter.notifyDataSetChanged();
		updateCheckState();
		optionLayout.setVisibility(cm ? View.VISIBLE : View.GONE);
		checkAllText.setVisibility(cm ? View.VISIBLE : View.GONE);
		// The back icon is hidden in check mode, where the select text reads cancel and serves as
		// the way out.
		findViewById(R.id.activity_iv_back).setVisibility(cm ? View.GONE : View.VISIBLE);
		selectText.setText(cm ? R.string.cancel : R.string.select);
	}

	private void updateCheckState() {
		int checkedCount = 0;
		if (fileList != null) {
			for (int i = 0; i < fileList.size(); i++) {
				if (fileList.get(i).isCheck) {
					checkedCount++;
				}else {
					// Any unchecked entry clears allChecked; this method never sets it true, which
					// only onFileClick and the check-all toggle do.
					allChecked = false;
				}
			}
		}
		checkAllText.setText(getString(allChecked ? R.string.cancel_check_all : R.string.check_all));
		infoText.setText(String.format(getString(R.string.select_photo_count), checkedCount));
	}


	@Override
	public void onBackPressed() {
		// Back first leaves check mode, then climbs folders, and closes the page only at the root
		// marker "-1".
		if (checkMode) {
			setCheckMode(false);
			return;
		}
		if (currentPath().equals("-1")) {
			super.onBackPressed();
			return;
		}
		if(pathStack.size() > 0) pathStack.remove(pathStack.size() - 1);
		// Popping both stacks together keeps each scroll slot matched with its folder, so the
		// parent's saved position is on top when its list arrives.
		positions.remove(positions.size() - 1);
		FileInfo info = pathStack.get(pathStack.size() - 1);
		enterFolder(info);
	}

	private void enterFolder(FileInfo info) {
		// The old entries are cleared before loading so the previous folder is not shown under the
		// new path, and offset 0 restarts paging.
		fileList.clear();
		fileListAdapter.notifyDataSetChanged();
		offset = 0;
		// showEmptyView only sets the text and a 125 dp icon; the view stays hidden until
		// handleFileList finds the folder empty.
		showEmptyView();
		emptyView.setVisibility(View.GONE);
		loadFolder();
		requestFileList();
	}

	/**
	 * 设置空页面的提示文字和图标
	 */
	private void showEmptyView() {
		String emptyTxt = getString(R.string.no_file_o);
		emptyText.setText(emptyTxt);
		int resId = R.drawable.file_empty_icon;
		emptyIcon.setImageResource(resId);
		int size = DensityUtils.dp2px(125f);
		ViewGroup.LayoutParams params = emptyIcon.getLayoutParams();
		params.width = size;
		params.height = size;
		emptyIcon.setLayoutParams(params);
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onRefresh() {
	}


	/**
	 * Path of the top of pathStack, the folder now shown; "-1" means the share root.
	 */
	private String currentPath() {
		return pathStack.get(pathStack.size() - 1).filepath;
	}

	private int savedScrollPosition() {
		return positions.get(positions.size() - 1).intValue();
	}

	private void loadFolder() {
		long meiid = SessionManager.getInstance().getUid();
		LoadGroupFilesTask loadFolderTask = new LoadGroupFilesTask(context, meiid,
				group, groupParentFiles, currentPath(), handler, 0, 0, 3);
		requestQueue.execute(loadFolderTask);

	}

}
