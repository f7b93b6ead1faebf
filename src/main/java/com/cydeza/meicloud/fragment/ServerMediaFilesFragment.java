/*
 * Shows one category of a device's server files (pictures, videos or documents, by query type) as
 * a selectable list and runs file operations on them. fetchFileList pages Entity3628 requests
 * through requestQueue, and the replies come back to the handler as message 1025.
 * handleFileListResult moves the offset forward and calls reloadFiles, whose LoadMediaFileTask
 * posts a new list back as message 1283 or 1289, and updateList swaps it into files. Collect,
 * rename and move/delete requests go out through ClientConnectFactory, and their replies come
 * through the same handler. Selection lives in each FileInfo's isCheck flag plus checkAll, and is
 * reported to the host through callback.
 */
package com.cydeza.meicloud.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.adapter.FileThumbAdapter;
import com.cydeza.meicloud.adapter.MbkBaseAdapter;
import com.cydeza.meicloud.base2.LazyLoadFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.CreateFolderDialog;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3601;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3628;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadMediaFileTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文件汇总Fragment
 */
@SuppressWarnings("unchecked")
public class ServerMediaFilesFragment extends LazyLoadFragment implements FileOperationListener, XListView.XListViewListener {

	// View
	private MbkBaseAdapter<FileInfo> adapter;
	private XListView fileListView;
	private View emptyView;
	private View headView;
	private TextView footerInfo;
	private View footerView;
	private View operateContainer;
	private Button confirmButton;
	private CreateFolderDialog folderDialog;
	private FileRenameDialog renameDialog;
	/**
	 * Set by onSelected: 0 picks the list adapter and 1 picks the thumbnail adapter.
	 */
	private int viewType;

	// 数据处理相关字段
	private boolean checkModel;// 是否多选模式
	/**
	 * When true, updateCheckState counts every file without scanning. onFileClicked recomputes it
	 * by checking whether all files are selected.
	 */
	private boolean checkAll;// 标识是否全选
	private String deviceSn;// 取文件用的设备sn
	/**
	 * Assigned in initAdapter. Paging requests and local load tasks both run on this executor.
	 */
	private LazyExecutor requestQueue;

	/**
	 * Kept across the SelectFolderActivity round trip (request 257) and read in onActivityResult
	 * to finish the move.
	 */
	private List<FileInfo> pendingFiles;// 等待选择目标文件夹后移动的文件
	/**
	 * Set only when the host context implements FileSelectionListener. Check counts, check-all
	 * state and the confirmed selection are reported through it.
	 */
	private FileSelectionListener callback;// 与宿主Activity通信的接口
	private final String TAG = "FileMediaFragment";
	/**
	 * Every protocol reply and load-task result arrives on this handler. It returns early once the
	 * fragment is detached or destroyed, so no views are touched after teardown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.debug(TAG, "handleMessage:" + msg.what);
			if (!isAdded()||destroyed) {
				return;
			}
			switch (msg.what) {
			case 1025://有命令回来
				// The reply entity travels in msg.obj. A null entity is dropped.
				IEntity ie = (IEntity) msg.obj;
				if (ie == null) {
					return;
				}
				handleEntity(ie);
				break;
			case 1026://网络请求错误
				ie = (IEntity) msg.obj;
				if (ie == null) {
					return;
				}
				handleEntityError(ie);
				break;
			// handleEntity removes any queued 1287 before it dispatches a reply.
			case 1287:
				releaseBus();
				break;
			case 1288:
				fetchFileList();
				break;
			// Sent for filter changes through loadFiles(1289). The list is replaced even in check
			// mode, and then the check counts and confirm button are refreshed.
			case 1289:
				updateList(msg, true);
				updateCheckState();
				break;
			case 1315:
				//延迟后重新加载文件列表
				reloadFiles();
				break;
			// Posted by reloadFiles. Replacement is conditional, as decided in updateList.
			case 1283:
				updateList(msg, false);
				break;
			}
		}

		// Replaces files when forced, when not in check mode, or when nothing is shown yet.
		// Otherwise the current selection, held on the existing FileInfo objects, is kept.
		// Example: check mode with 40 files shown: a 1283 result is ignored, but a 1289 result
		// replaces the list.
		private void updateList(Message msg, boolean b) {
			if(b || !checkModel || files==null ||files.size()<=0){
				files = (List<FileInfo>) msg.obj;
				if(files == null || files.size() <= 0){
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged(files);
				updateFooterCount();
			}
		}

	};
	/**
	 * Page size for each Entity3628 request, and also the step by which offset advances.
	 */
	private int queryNum = 300;// 分页查询每页300条
	/**
	 * Passed as the load count only on the first loadFiles call, then set to 0 so later loads pass
	 * 0.
	 */
	private int pendingRefresh = 500;// 用于第一次启动activity加载最新的500条数据
	/**
	 * Sent with each page request and compared with the reply's offset. onRefresh, onDeselected
	 * and an empty page reset it to 0.
	 */
	private int offset;// 请求偏移
	/**
	 * Sent as order_kind. onDeselected replaces it with the chosen position.
	 */
	private int orderKind=3;
	/**
	 * 查询类型: 1图片, 4视频, 8文档
	 */
	private int queryType=8;
	private List<FileInfo> files = new ArrayList<FileInfo>();
	/**
	 * Passed to LoadMediaFileTask. The document header radio buttons set it to 8 (all) or to
	 * 20–23.
	 */
	private int fileTypeFilter=8;//查询文件的筛选条件,初始为8

	/**
	 * The arguments are read back in onCreate. Without arguments, queryType stays 8 and deviceSn
	 * stays null.
	 */
	public static ServerMediaFilesFragment newInstance(int queryType, String deviceSn) {
		ServerMediaFilesFragment fragment = new ServerMediaFilesFragment();
		Bundle args = new Bundle();
		args.putInt("queryType", queryType);
		args.putString("deviceSn", deviceSn);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			queryType = getArguments().getInt("queryType");
			deviceSn = getArguments().getString("deviceSn");
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (context instanceof FileSelectionListener) {
			callback = (FileSelectionListener) context;
		}
	}

	/**
	 * A reply that showed the wait dialog dismisses it first. Dispatch is by entity class, and a
	 * reply of any other class is ignored.
	 */
	protected void handleEntity(IEntity ie) {
		handler.removeMessages(1287);
		if(ie.isShowNetReqDialog()){
			resetBus();
		}
		Logger.debug(TAG,"返回了功能号:"+ie.getSubfunction()+"---返回码为:"+ie.getCode());
		if (ie instanceof Entity3628) {//MEI->MPC  请求媒体文件
			handleFileListResult((Entity3628) ie);
		} else if (ie instanceof Entity3601) {//MPC->MEI  新建
			handleCreateFolderResult((Entity3601) ie);
		} else if (ie instanceof Entity3602) {//MPC->MEI  重命名
			handleRenameResult((Entity3602) ie);
		} else if (ie instanceof Entity3603) {//MPC->MEI  移动或删除（操作文件）返回数据
			handleFileOperationResult((Entity3603) ie);
		}else if (ie instanceof Entity3301) {//MPC->MEI  收藏 取消收藏文件
			handleCollectResult((Entity3301) ie);
		}
	}
	
	/**
	 * With status 8, a 3628 request is resent, a 3602 rename has its code forced to 0 and is
	 * handled as a success, and anything else shows the timeout tip. Without status 8, a 3603
	 * shows the tip and everything else is resent.
	 */
	private void handleEntityError(IEntity entity) {
		if(entity.isShowNetReqDialog()){
			resetBus();
		}
		if(entity.containStatus(8)){
			if (entity.getSubfunction() == 3628) {//MEI->MPC  请求媒体文件
				DownloadHelper.resendEntity(entity);
			} else if(entity.getSubfunction() == 3602) {//MPC->MEI  重命名  超时按成功处理
				Entity3602 en = (Entity3602) entity;
				en.code = 0;
				handleRenameResult(en);
			}else {
				DownloadHelper.showTimeoutTip(activity, entity);
			}
		}else{
			if (entity.getSubfunction() == 3603) {//MPC->MEI  移动或删除（操作文件）返回数据
				DownloadHelper.showTimeoutTip(activity, entity);
			}else {
				DownloadHelper.resendEntity(entity);
			}
		}
	}
	//查询设备媒体文件列表返回的
	private void handleFileListResult(Entity3628 result) {
		// Paging trace: offset 0 and a reply with 300 files and no deletions gives offset 300, a
		// UI reload, and a request for the page at 300. A reply with all three lists empty resets
		// offset to 0 and stops.
		fileListView.stopRefresh();
		if (result.getCode() != 0) {
			return;
		}
		//请求结果偏移跟当前界面偏移不一致,表明当前界面刷新了,直接无视这个请求结果
		if (offset != result.offset) {
			return;
		}
		// A null list counts as empty.
		int delNum = result.dellist == null ? 0 : result.dellist.size();
		int fileNum = result.filelist == null ? 0 : result.filelist.size();
		int reqFileNum = result.reqFilelist == null ? 0 : result.reqFilelist.size();
		if (delNum == 0 && fileNum == 0 && reqFileNum == 0) {
			offset = 0;
			return;
		}
		// When the reply lists deletions, offset is not advanced, so the next request repeats the
		// same offset.
		if (delNum == 0) {
			offset += queryNum;
		}
		
		// 延迟3秒后继续请求下一页
		if (delNum == 0 && fileNum == 0) {
			// This is the case where only reqFilelist has entries. fetchFileList clears any queued
			// 1288, so at most one delayed page request is pending.
			handler.sendEmptyMessageDelayed(1288, 3000);
			return;
		}
		
		// Paging stops while hidden but keeps its offset. onVisible calls fetchFileList again.
		if (!visible) {
			return;
		}
		
		reloadFiles();//更新ui
		
		fetchFileList();//继续请求下一页
	}

	/**
	 * Error codes that FileUtils cannot map to text are shown as "code-message".
	 */
	private void handleFileOperationResult(Entity3603 result) {
		if (result.getCode() != 0) {
			String errorMessage = FileUtils.getErrorMessage(activity, result.getCode());
			if (errorMessage == null) {
				ToastUtil.showText(activity, result.getCode() + "-" + result.message);
			} else {
				ToastUtil.showText(activity, errorMessage);
			}
			return;
		}
		List<String> filelist = result.faillist;
		switch (result.action_kind) {
		case 3://删除
			// Failed paths are taken out of the reply's list first, so only entries that were
			// really deleted are removed from files below.
			if (filelist != null && filelist.size() > 0) {
				for (String path : filelist) {
					result.filelist.remove(path);
				}
			}
			if (files != null) {
				Iterator<FileInfo> iterator = files.iterator();
				while (iterator.hasNext()) {
					FileInfo fileInfo = iterator.next();
					if (result.filelist.contains(fileInfo.filepath)) {
						iterator.remove();
					}
				}
			}
			// In check mode the host activity is closed instead of the adapter being refreshed.
			if (checkModel) {
				closeActivity();
			}else{
				adapter.notifyDataSetChanged();
			}
			reloadFiles();
			ToastUtil.showResId(activity, R.string.delete_success);
			break;
		// The toast names the first failed path's last segment, with a separate text when more
		// than one failed. onRefresh then restarts paging from offset 0.
		case 1://移动
			if (checkModel) {
				closeActivity();
			}
			if (filelist != null && filelist.size() > 0) {
				String name = new File(filelist.get(0)).getName();
				if (filelist.size() > 1) {
					ToastUtil.showText(activity, String.format(getString(R.string.multy_move_fail), name));
				} else {
					ToastUtil.showText(activity, "\"" + name + "\"" + getString(R.string.move_fail));
				}
			} else {
				ToastUtil.showResId(activity, R.string.folder_move_success);
			}
			onRefresh();
			break;
		default:
			break;
		}
	}
	//实际是重命名文件共用的接口
	private void handleRenameResult(Entity3602 result) {
		// renameDialog is created in onClick's rename branch, so a reply to that flow finds it
		// set. The timeout branch of handleEntityError also ends up here.
		renameDialog.dismiss();
		if (result.getCode() != 0) {
			String errorMessage = FileUtils.getErrorMessage(activity, result.getCode());
			if (errorMessage == null) {
				ToastUtil.showText(activity, result.getCode() + "-" + result.message);
			} else {
				ToastUtil.showText(activity, errorMessage);
			}
			return;
		}
		if (checkModel) {
			closeActivity();
		}
		reloadFiles();
		ToastUtil.showResId(activity, R.string.folder_rename_success);//文件夹与文件共用提示
	}

	private void handleCreateFolderResult(Entity3601 result) {
		// folderDialog is created by the add-folder click, and this reply is expected after that.
		folderDialog.dismiss();
		if (result.getCode() != 0) {
			String errorMessage = FileUtils.getErrorMessage(activity, result.getCode());
			if (errorMessage == null) {
				ToastUtil.showText(activity, result.getCode() + "-" + result.message);
			} else {
				ToastUtil.showText(activity, errorMessage);
			}
			return;
		}
		reloadFiles();
		String content = String.format(getString(R.string.create_folder_success), result.folder_name);
		ToastUtil.showText(activity, content);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header and footer are added to the list in findViews before initAdapter calls
		// setAdapter.
		findViews();
		initAdapter();
		initListeners();
	}

	private void findViews() {
		View view = getView();
		fileListView = (XListView) view.findViewById(R.id.file_listview);
		emptyView = view.findViewById(R.id.file_include_empty);
		
		//如果是文档, 初始化筛选头
		if (queryType == 8) {//文档
			headView = View.inflate(activity,R.layout.include_document_head,null);
			RadioGroup rg = (RadioGroup) headView.findViewById(R.id.document_head_radiogroup);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.document_head_rb_all:
						fileTypeFilter = 8;
						break;
					case R.id.document_head_rb_doc:
						fileTypeFilter = 20;
						break;
					case R.id.document_head_rb_xls:
						fileTypeFilter = 21;
						break;
					case R.id.document_head_rb_ppt:
						fileTypeFilter = 22;
						break;
					case R.id.document_head_rb_pdf:
						fileTypeFilter = 23;
						break;
					}
					// A filter change reloads with 1289, so the new list replaces the current one
					// even in check mode.
					loadFiles(1289);
				}
			});
			fileListView.addHeaderView(headView);
		}
		//ListView的Footer,显示当前有多少个文件
		footerView = View.inflate(activity,R.layout.include_fileall_footer,null);
		footerInfo = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
		fileListView.addFooterView(footerView);
		// operateContainer为确认按钮布局容器
		operateContainer = rootView.findViewById(R.id.operate_container);
		confirmButton = (Button) rootView.findViewById(R.id.operate_btn_confirm);
	}

	private void initAdapter() {
		// The fragment starts in multi-select mode. onVisible also tells the host that check mode
		// is on.
		checkModel=true;
		if (queryType == 8) {
			// Documents use the single pool, while other query types use the secondary pool.
			requestQueue = ExecutorPools.getSinglePool();
		} else {
			requestQueue = ExecutorPools.getSecondaryPool();
		}
		adapter = new FileListAdapter(activity, files, this);
		adapter.setCheckModel(checkModel);
		fileListView.setAdapter(adapter);
		initEmptyView();
	}

	private void initEmptyView() {
		TextView emptyText = (TextView) this.getView().findViewById(R.id.include_folderempty_tv);
		ImageView emptyImageView = (ImageView) this.getView().findViewById(R.id.include_folderempty_iv);
		// Makes the empty-state icon a 125dp square.
		int size = DensityUtils.dpToPx(125.0F);
		ViewGroup.LayoutParams params = emptyImageView.getLayoutParams();
		params.width = size;
		params.height = size;
		emptyImageView.setLayoutParams(params);
		emptyImageView.setImageResource(R.drawable.file_empty_icon);
		emptyText.setText(R.string.no_file_o);//文件夹与文件共用提示
	}


	private void initListeners() {
		fileListView.setXListViewListener(this);
		fileListView.setPullRefreshEnable(true);
		confirmButton.setOnClickListener(this);
	}

	/**
	 * Does nothing while hidden. The first call passes 500 and queues 1315 so a second load runs 3
	 * seconds later with 0. Example: first call loads with 500, then 1315 calls reloadFiles, which
	 * passes 0 and queues nothing more.
	 */
	private void loadFiles(int msgWhat){
		if(!visible){
			return;
		}
		LoadMediaFileTask task = new LoadMediaFileTask(activity, handler, 0, pendingRefresh,fileTypeFilter, msgWhat,deviceSn);
		requestQueue.execute(task);
		if(pendingRefresh>0){
			pendingRefresh=0;
			//延迟3秒再加载一次文件列表
			handler.sendEmptyMessageDelayed(1315, 3000);
		}
	}
	/**
	 * 数据变更后需要重新加载文件列表
	 */
	private void reloadFiles() {
		loadFiles(1283);
	}
	/**
	 * 请求文件文件列表数据
	 */
	public void fetchFileList() {
		// A direct call supersedes any delayed 1288 request, so the same page is not fetched
		// twice.
		handler.removeMessages(1288);
		Entity3628 entity = new Entity3628();
		entity.meiid = SessionManager.getInstance().getUid();
		// Echoed in the reply, where handleFileListResult ignores it unless it still matches.
		entity.offset = offset;
		entity.querynums = queryNum;
		entity.querytype = queryType;
		entity.order_kind = orderKind;
		entity.setHandler(handler);
		entity.setResType(1032);
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
		requestQueue.execute(task);
	}

	private void collectFiles(boolean collect,List<FileInfo> files) {
		if (files == null || files.size() == 0) {
			return;
		}
		// releaseBus runs before the request is sent. The reply is handled in handleCollectResult.
		releaseBus();
		Entity3301 entity = new Entity3301();
		entity.setShowNetReqDialog(true);
		entity.meiid = SessionManager.getInstance().getUid();
		// 1 collects and 0 cancels, the same values handleCollectResult checks.
		entity.operate_kind = collect ? 1 : 0;
		entity.filelist = files;
		entity.setHandler(handler);
		entity.setResType(1032);
		ClientConnectFactory.getInstance().sendEntity(entity);
	}
	private void handleCollectResult(Entity3301 result) {
		if (result.getCode() != 0) {
			String errorMessage = FileUtils.getErrorMessage(activity, result.getCode());
			if (errorMessage == null) {
				ToastUtil.showText(activity, result.getCode() + "-" + result.message);
			} else {
				ToastUtil.showText(activity, errorMessage);
			}
			return;
		}
		//收藏或取消收藏可能针对多个文件,这里把这些文件都收藏了,或都取消收藏了
		if (result.filelist != null) {
			for (FileInfo fileInfo : result.filelist) {
				fileInfo.alreadyCollect = result.operate_kind==1;
			}
		}
		if (result.operate_kind==0) {//取消收藏
			ToastUtil.showResId(activity, R.string.collection_showToast_cancel);
		}else if (result.operate_kind==1) {//收藏
			ToastUtil.showResId(activity, R.string.fmt_photo_collect_success);
		}
		
		// checkModel is cleared first, so exitCheckMode hands false to the adapter and re-attaches
		// the header.
		if (checkModel) {
			checkModel = false;
			exitCheckMode();
		}
	}
	
	/**
	 * 发送重命名请求
	 */
	private void sendRename(FileInfo file, String newName) {
		// Shows the wait dialog. The reply is handled in handleRenameResult, or in
		// handleEntityError on a network error.
		Entity3602 entity = new Entity3602();
		entity.setShowNetReqDialog(true);
		entity.meiid = SessionManager.getInstance().getUid();
		entity.filepath = file.filepath;
		entity.newname = newName;
		entity.is_file = file.is_file;
		entity.setHandler(handler);
		entity.setResType(1032);
		ClientConnectFactory.getInstance().sendEntity(entity);
	}

	/**
	 * Callers pass 1 with a target folder to move, or 3 with a null target to delete. Only the
	 * paths are sent, and handleFileOperationResult branches on action_kind.
	 */
	public void moveOrDeleteFiles(String target, List<FileInfo> files, int moveOrDelete) {
		releaseBus();
		Entity3603 entity = new Entity3603();
		entity.setShowNetReqDialog(true);
		entity.meiid = SessionManager.getInstance().getUid();
		entity.action_kind = moveOrDelete;
		entity.target_folder_path = target;
		List<String> filelist = new ArrayList<String>();
		for (int i = 0; i < files.size(); i++) {
			filelist.add(files.get(i).filepath);
		}
		entity.filelist = filelist;
		entity.setHandler(handler);
		entity.setResType(1032);
		ClientConnectFactory.getInstance().sendEntity(entity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// One listener serves list rows, popup menu items, dialogs and the confirm button. The
		// payload comes from the view's tags: a position under R.id.position, a file list under
		// R.id.obj, or a plain tag.
		switch (v.getId()) {
		case R.id.item_file_rl_root:
			int position=(Integer)v.getTag(R.id.position);
			FileInfo fileInfoA = files.get(position);
			if (fileInfoA == null) {
				return;
			}
			this.onFileClicked(fileInfoA);
			break;
		case R.id.file_option_iv_more:
			showMoreMenu();
			break;
		case R.id.select_server_files_tv_select:
			closeActivity();
			break;
		case R.id.select_server_files_tv_checkall:
			toggleCheckAll();
			break;
		case R.id.item_file_iv_more:
			// Here the plain tag holds the row position.
			int position2=(Integer) v.getTag();
			FileInfo fileInfo = files.get(position2);
			if (fileInfo == null) {
				return;
			}
			List<FileInfo> fileInfos = new ArrayList<FileInfo>();
			fileInfos.add(fileInfo);
			PopupFileMore popup = new PopupFileMore(activity, fileInfos, this,true);
			popup.show();
			break;
		case R.id.popwindow_tv_delete:
			// The delete confirmation passes the list as the plain tag, and deletion is action 3.
			List<FileInfo> parseArray = ((List<FileInfo>)v.getTag());
			moveOrDeleteFiles(null, parseArray, 3);
			break;
		case R.id.filemore_skip:
			List<FileInfo> selFs =  (List<FileInfo>)v.getTag(R.id.obj);
			// Works only with exactly one file. Example: "/a/b/c.pdf" opens folder "/a/b" named
			// "b".
			if(selFs.size()!=1){
				return;
			}
			FileInfo fileInfo2 = selFs.get(0);
			FileInfo folder = new FileInfo();
			File parentFile=new File(fileInfo2.filepath);
			parentFile = parentFile.getParentFile();
			folder.filepath = parentFile.getPath();
			folder.displayPath = parentFile.getPath();
			folder.filename = parentFile.getName();
			FileUtils2.openFileActivity(activity, folder,false);
			break; 
		case R.id.view_thumb_fileitem_rl_root:
		case R.id.view_thumb_folderitem_rl_root:
			FileInfo file = (FileInfo) v.getTag();
			if (file == null) {
				return;
			}
			this.onFileClicked(file);
			break;
		case R.id.filemore_share://分享
			List<FileInfo> shareInfos = (List<FileInfo>)v.getTag(R.id.obj);
			// Only constructing the dialog is needed, so the reference is left unused.
			@SuppressWarnings("unused")
			ShareProgressDialog dialog = new ShareProgressDialog(activity,shareInfos);
			break;
		case R.id.filemore_collect://收藏
			List<FileInfo> bInfos = (List<FileInfo>)v.getTag(R.id.obj);
			//之前都收藏过就是取消收藏
			collectFiles(!FileUtils.allCollected(bInfos),bInfos);
			break;
			
		case R.id.filemore_delete://删除
			List<FileInfo> delfils = (List<FileInfo>)v.getTag(R.id.obj);
			DeletePopup.showDeleteConfirm(activity,this, getView(), delfils);
			break;
		case R.id.filemore_move://移动
			pendingFiles = (List<FileInfo>) v.getTag(R.id.obj);
			// Request code 257 is handled in onActivityResult, which sends the move for
			// pendingFiles.
			ActivityUtils.startActivity(activity, SelectFolderActivity.class, null, 257, false);
			break;
		case R.id.filemore_download://下载
			List<FileInfo> dows = (List<FileInfo>)v.getTag(R.id.obj);
			for (FileInfo fileInfo1 : dows) {
				DownloadHelper.startDownload(fileInfo1);
			}
			// The toast and leaving check mode happen only when there was something to download.
			if(dows!=null && dows.size()>0){
				ToastUtil.showResId(activity, R.string.downloadprompt);
				if (checkModel) {
					checkModel = false;
					exitCheckMode();
				}
			}
			break;
		case R.id.filemore_detail://详情
			List<FileInfo> deetails = (List<FileInfo>)v.getTag(R.id.obj);
			// Details open only for exactly one selected file.
			if(deetails.size()!=1){
				return;
			}
			Bundle bundle4 = new Bundle();
			bundle4.putParcelable("fileinfo", deetails.get(0));
			ActivityUtils.startActivity(activity, FileDetailActivity.class, bundle4, 1, false);
			break;
		case R.id.filemore_rename://重命名
			if (renameDialog == null) {
				renameDialog = new FileRenameDialog(activity, this);
			}
			List<FileInfo> renFs = (List<FileInfo>)v.getTag(R.id.obj);
			// Only the first selected file is renamed. confirmFile checks the new name before
			// onFileSaved sends it.
			FileInfo renFi = renFs.get(0);
			renameDialog.show(renFi);
			break;
		case R.id.fileall_head_iv_addfolder:
			if (folderDialog == null) {
				folderDialog = new CreateFolderDialog(activity, this);
			}
			folderDialog.show();
			break;
		case R.id.fileall_head_ll_search:
			ActivityUtils.startActivityWithFlags(activity,FolderSearchActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			break;
		case R.id.operate_btn_confirm:
			// getCheckedFiles returns null when no files are loaded, and that null is passed on to
			// the host.
			callback.selectedServerFile(deviceSn, getCheckedFiles());
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//选择移动目标文件夹返回
		if (requestCode == 257) {
			if (data == null) {
				return;
			}
			String folderPath = data.getStringExtra("folder_path");
			if (TextUtils.isEmpty(folderPath)) {
				return;
			}
			if (pendingFiles == null || pendingFiles.size() == 0) {
				return;
			}
			moveOrDeleteFiles(folderPath, pendingFiles, 1);
		}else if (resultCode == 1282) {
			reloadFiles();
		}
	}

	/**
	 * 更新列表底部的文件数量,
	 * 如果文件数量<10,不显示文件数量,如果文件数量>=10显示具体文件
	 */
	private void updateFooterCount() {
		// Counts entries whose is_file is non-zero. Example: 9 counted entries leave the footer
		// blank and 10 show the formatted count. Query types other than 1, 4 and 8 leave the text
		// unchanged.
		if (files == null || files.size() == 0) {
			footerInfo.setText("");
			return;
		}
		int fileCount = 0;
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).is_file != 0) {
				fileCount++;
			}
		}
		if (fileCount < 10) {
			footerInfo.setText("");
			return;
		}
		switch (queryType) {
		case 4:
			footerInfo.setText(String.format(getString(R.string.video_file_count),fileCount));
			break;
		case 8:
			footerInfo.setText(String.format(getString(R.string.document_file_count),fileCount));
			break;
		case 1:
			footerInfo.setText(String.format(getString(R.string.picture_file_count),fileCount));
			break;
		}
	}

	/**
	 * 退出多选模式
	 */
	private void exitCheckMode() {
		// Callers clear checkModel before calling. All flags are cleared and the host is told that
		// check-all is off.
		Logger.debug(TAG, "setCheckModel");
		checkAll = false;
		callback.setCheckAll(checkAll);
		adapter.setCheckModel(checkModel);
		if (files != null) {
			for (FileInfo info : files) {
				info.isCheck = false;
			}
		}
		adapter.notifyDataSetChanged();
		if (!checkModel && headView != null) {
			// Outside check mode the filter header is removed and added again.
			fileListView.removeHeaderView(headView);
			fileListView.addHeaderView(headView);
		}	
	}

	public void updateCheckState() {
		int checkCount = 0;
		if (files != null) {		
			// The checkAll shortcut counts every file without reading the flags. updateCheckButton
			// then recounts on its own.
			if (checkAll) {
				checkCount = files.size();
			} else {
				for (FileInfo info : files) {
					if (info.isCheck) {
						checkCount++;
					}
				}
			}
		}

		callback.setCheckAll(checkAll);
		callback.setCheckCount(checkCount);

		updateCheckButton();
	}
	private void onFileClicked(FileInfo fileInfoA) {
		Logger.debug(TAG, "clickFileInfo");
		// 多选模式下
		if (checkModel) {
			// Toggles this file. checkAll becomes true only after a scan finds no unchecked file.
			// Example: 3 files with 2 checked; clicking the third sets checkAll to true.
			fileInfoA.isCheck = !fileInfoA.isCheck;
			if (fileInfoA.isCheck) {
				checkAll = true;
				for (int i = 0; i < files.size(); i++) {
					if (!files.get(i).isCheck) {
						checkAll = false;
						break;
					}
				}
			} else {
				checkAll = false;
			}

			callback.setCheckAll(checkAll);
			adapter.notifyDataSetChanged();
			updateCheckState();
		} else {
			if (FileUtils.isImageOrVideoType(fileInfoA.mediatype)) {
				// Builds the shared static browse list from the image and video files only,
				// matched by identity. Example: files [doc, img1, vid, img2]; clicking img2 gives
				// the list [img1, vid, img2] and pos 2.
				int pos=0;
				List<FileInfo> browseFileList=BrowseFileActivity.browseFileList;
				browseFileList.clear();
				for (int i = 0; i < files.size(); i++) {
					FileInfo f = files.get(i);
					if(FileUtils.isImageOrVideoType(f.mediatype)){
						browseFileList.add(f);
						if(fileInfoA==f){
							pos = browseFileList.size()-1;
						}
					}
				}
				Bundle bundle = new Bundle();
				bundle.putString("parentfolderId", fileInfoA.parentfolderid);
				bundle.putInt("position", pos);
				bundle.putString("fileName", (fileInfoA.filename));
				ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
			} else {
				// Files that are neither image nor video are opened, or downloaded, through
				// FileUtils.
				FileUtils.openOrDownloadFile(activity, handler, fileInfoA);
			}
		}
	
	}
	@Override
	public int getLayoutId() {
		return R.layout.fragment_server_media_files;
	}
	@Override
	public void onRefresh() {
		// Called on pull-to-refresh and after a move. It restarts server paging at 0 and reloads
		// the local list.
		offset = 0;
		fetchFileList();
		reloadFiles();
	}

	@Override
	public void onFileSaved(FileInfo fileInfoA, String newName) {
		releaseBus();
		sendRename(fileInfoA, newName);
	}

	@Override
	public boolean confirmFile(FileInfo fileInfoA, String newName) {
		// Returns false when any listed entry has the same name ignoring case, and true for an
		// empty list. Example: "Report.PDF" against "report.pdf" returns false.
		if (files == null || files.size() == 0) {
			return true;
		}
		for (int i = 0; i < files.size(); i++) {
			if (newName.equalsIgnoreCase(files.get(i).filename)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void resetBus() {
		SessionManager.getInstance().dismissWaitDialog();
	}

	@Override
	public void onSelected(int position) {
		// Positions other than 0 and 1 keep the previous adapter but set it on the list again.
		viewType = position;
		switch (viewType) {
		case 0:
			adapter=new FileListAdapter(activity, files, this);
			break;
		case 1:
			adapter=new FileThumbAdapter(activity, files, this);
			break;
		}
		adapter.setCheckModel(checkModel);
		fileListView.setAdapter(adapter);
	}

	@Override
	public void onDeselected(int position) {
		// The new sort order restarts paging from 0.
		offset = 0;
		orderKind=position;
		fetchFileList();
		reloadFiles();
	}

	@Override
	public void initViews() {
		// Refreshes only when visible and nothing is loaded yet.
		if(visible && (files==null || files.size()==0)){
			onRefresh();
		}
	}

	@Override
	public void onVisible() {
		super.onVisible();
		// Skipped until an activity is attached. Otherwise it resumes paging at the current offset
		// and loads locally only when the list is empty.
		if(activity==null){
			return;
		}
		visible = true;
		fetchFileList();
		callback.setCanEnterCheckMode(true);
		callback.setCheckMode(true);		
		callback.setCheckAll(checkAll);
		updateCheckState();
		if(files==null||files.size()==0){
			reloadFiles();
		}
	}

	public void toggleCheckAll() {
		// Sets every file's flag to the new checkAll value, then updates the adapter and the
		// counts.
		checkAll = !checkAll;
		callback.setCheckAll(checkAll);
		
		if (files != null) {
			for (FileInfo fileInfo : files) {
				fileInfo.isCheck = checkAll;
			}
		}
		
		adapter.notifyDataSetChanged();
		updateCheckState();
	}

	/**
	 * 关闭当前Activity
	 */
	public void closeActivity() {
		// Finishes the host activity. It runs after deletes and renames done in check mode.
		activity.finish();
	}

	/**
	 * 显示更多操作的弹出框
	 */
	public void showMoreMenu() {
		// Does nothing when files is empty or nothing is checked.
		List<FileInfo> lst_fiS = getCheckedFiles();
		if (lst_fiS == null || lst_fiS.size() == 0) {
			return;
		}
		PopupFileMore popup = new PopupFileMore(activity, lst_fiS, this, true);
		popup.show();
	}

	@Override
	public void onError(String error) {

	}

	public void onEmpty() {

	}

	/**
	 * Returns null when files is empty, otherwise a new list that may be empty. Callers must
	 * handle both.
	 */
	private List<FileInfo> getCheckedFiles() {
		if (files == null || files.size() == 0) {
			return null;
		}
		List<FileInfo> result = new ArrayList<FileInfo>();
		for (int i = 0; i < files.size(); i++) {
			FileInfo fileInfo = files.get(i);
			if (fileInfo.isCheck) {
				result.add(fileInfo);
			}
		}
		return result;
	}

	private void updateCheckButton() {
		int checkCount = 0;
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				FileInfo fileInfo = files.get(i);
				if (fileInfo.isCheck) {
					checkCount++;
				}
			}
		}
		// The label shows the count, e.g. "affirm" text followed by "(3)".
		String selectFmt = String.format("%s(%s)", getString(R.string.affirm), checkCount);
		confirmButton.setText(selectFmt);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fileListView.getLayoutParams();
		// With no selection the container's translation is reset and the list's bottom margin is
		// 0. Otherwise the container runs slideUpOut and the list gets a 49dp bottom margin.
		if (checkCount == 0) {
			ViewAnimUtils.resetTranslation(operateContainer);
			params.bottomMargin = 0;
		} else {
			ViewAnimUtils.slideUpOut(operateContainer);
			params.bottomMargin = DensityUtils.dpToPx(49.0F);
		}
		fileListView.setLayoutParams(params);
	}
}
