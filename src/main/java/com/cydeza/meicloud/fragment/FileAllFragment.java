/*
 * Browses a device's storage as a folder tree, starting at the root path "0", where the list shows
 * the device's disks. Data arrives through the single handler: LoadSpaceFilesTask2 posts the
 * locally stored list as message 1283, and protocol replies come back as 1025 (success) or 1026
 * (error). handleEntity then sends each reply to the handler for its entity type. Folder listings
 * are fetched in pages of queryNums through Entity3001, and each page triggers a local reload.
 * Navigation is tracked by two parallel stacks of opened folders and scroll positions, and check
 * mode switches the list between opening items and selecting them for batch actions.
 */
package com.cydeza.meicloud.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.activity.group.SelectShareSpaceActivity;
import com.cydeza.meicloud.adapter.FileDiskAdapter;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.adapter.FileThumbAdapter;
import com.cydeza.meicloud.adapter.MbkBaseAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.dialog.CreateFolderDialog;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.base2.LazyLoadFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.Entity3106;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3601;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3801;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadSpaceFilesTask2;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every outgoing request registers this fragment's handler, so results always come back on the
 * main thread through handleMessage rather than on the worker that sent them.
 */
public class FileAllFragment extends LazyLoadFragment
        implements View.OnClickListener, FileOperationListener,
        XListView.XListViewListener {

    private String tag = "FileAllFragment";

	private FileActivity fileActivity;
	/**
	 * Latest local-list loader. It is kept so requestFolderInfo can clear its running flag before
	 * starting a replacement.
	 */
	private LoadSpaceFilesTask2 fileListTask;
    /**
     * Executor for local loads, list requests and local database clears, assigned in initAdapter
     * and therefore null before onActivityCreated.
     */
    private LazyExecutor dataManager;
	private MbkBaseAdapter<FileInfo> adapter;
    /**
     * 0 selects FileListAdapter and 1 selects FileThumbAdapter in onSelected. It has no effect at
     * the root, which always uses FileDiskAdapter.
     */
    private int viewMode;
    /**
     * Folder to open the first time onVisible runs, taken from the arguments built by newInstance.
     * hasSkip makes sure it is applied only once.
     */
    private FileInfo skipFileInfo;
    private int skipMode;
    private boolean hasSkip;

    private View addFolderView;
	
	/**
	 * Advanced by queryNums in handleFileListResult only when a full page came back without
	 * deletions, and reset to 0 on every navigation, refresh or visibility change.
	 */
	private int offset; // 偏移量,第一次为0
	/**
	 * Returns early once the fragment is detached or destroyed. Because message 1353 re-posts
	 * itself only after this guard, the periodic root refresh stops by itself at that point.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isAdded() || destroyed) {
				return;
			}
			switch (msg.what) {
			case 1283:
				// Replacing fileList here would drop the user's current selection, so local
				// reloads are ignored until check mode ends.
				if (checkMode) {
					break;// 如果在删除等操作,则刷新全部不理会
				}
				// The adapter is handed the new list instance below, so fileList and the adapter's
				// data stay the same object.
				fileList = (List<FileInfo>) msg.obj;
                Logger.debug(tag, "\u8fd4\u56de\u7684\u6570\u636e\u5927\u5c0f\u4e3a:" + fileList.size());
                if (fileList.size() > 0){
                    emptyView.setVisibility(View.GONE);
                    // A first entry of mediatype 21 hides both the select control and the
                    // add-folder button for the whole listing.
                    if (fileList.get(0).mediatype == 21){
                        fileActivity.setSelectVisibility(View.GONE);
                        addFolderView.setVisibility(View.GONE);
                    }
                }else {
                    // On the first load an empty result may just mean the device has not replied
                    // yet, so the empty view is held back and message 1287 is scheduled 500 ms
                    // later.
                    if (!firstLoad){
                        emptyView.setVisibility(View.VISIBLE);
                    }else {
                        sendEmptyMessageDelayed(1287, 500L);
                    }
                }
                adapter.notifyDataSetChanged(fileList);

                // The three scroll requests are mutually exclusive. A back navigation restores the
                // saved position, and otherwise a forward navigation jumps to the top. Each flag
                // is cleared as soon as it is used.
                if (needScrollRestore) {
                    needScrollRestore = false;
                    listView.setSelectionFromTop(restoreScrollPosition, -1);
                }
                else if (!TextUtils.isEmpty(pendingScrollName)) {
                    for (int i = 0; i < fileList.size(); i++) {
                        FileInfo f = fileList.get(i);
                        if (f.is_file != 0) break;
                        if (pendingScrollName.equals(f.filename)) {
                            int scrollTo = (viewMode != 0 && i > 0) ? i / 2 : i;
                            listView.smoothScrollToPositionFromTop(scrollTo, -1);
                        }
                    }
                    pendingScrollName = null;
                }
                else if (needScrollTop) {
                    needScrollTop = false;
                    listView.setSelection(0);
                }
				// 更新底部展示
                updateFooterCount();
				break;
			case 1026:
				IEntity entity = (IEntity) msg.obj;
                if (entity == null) {
                    return;
                }
                handleEntityError(entity);
				break;
			case 1025:
				entity = (IEntity) msg.obj;
                if (entity == null) {
                    return;
                }
                handleEntity(entity);
				break;
			case 1287:
				// Handles the delayed message posted for an empty first load. resetBus cancels it
				// when a reply arrives first, so this code runs only if nothing came back within
				// 500 ms.
				if (!SessionManager.getInstance().isDeviceOnline(fileActivity.getDeviceSn())) {
					break;
				}

				releaseBus();
				break;
            case 1353:
                // 定时刷新根目录
                removeMessages(msg.what);
                sendEmptyMessageDelayed(msg.what, 10000L);

                // The timer keeps running inside folders, but it only reloads while the fragment
                // is visible and showing the root.
                if (visible && "0".equals(folderPath)){
                    offset = 0;
                    requestFileList();
                }
            break;
			}
		};
	};

	/**
	 * Page size for Entity3001 requests. It is also the step by which offset grows when a page
	 * comes back full.
	 */
	private int queryNums = 300;
    /**
     * Row count passed to the first LoadSpaceFilesTask2 only. requestFolderInfo sets it to 0 after
     * that first use.
     */
    private int loadNums = 500;

	private View headerRootView;
	private View footerView;
	private TextView footerInfoView; // 底部展示文件夹以及文件信息
	/**
	 * "0" marks the root disk list. Code throughout compares against this literal to choose the
	 * root layout, the empty text and the title.
	 */
	private String folderPath = "0";
    private String folderName;
	private String searchPath; // 记录从搜索页跳转过来的路径
    /**
     * The same list is read by the click handlers, the check-mode helpers and confirmFile, so any
     * code that replaces it must also give the new list to the adapter.
     */
    private List<FileInfo> fileList = new ArrayList<>();
	// 存放当前已经打开的文件夹
	private List<FileInfo> pathStackFiles = new ArrayList<>();
    private List<Integer> pathStackPositions = new ArrayList<>();
    /**
     * Parent folder and display path reported by the last successful listing. isBackHandled uses
     * them only when the stack is empty, then clears both.
     */
    private String backFolderPath;
    private String backDisplayPath;

	private XListView listView;
	private View emptyView; // 空文档时的提示
    private TextView emptyTextView;
    private ImageView emptyImageView;

	private CreateFolderDialog addFolderDialog;

    // 待滚动到的文件夹名
    private String pendingScrollName;
    // 待回退滚动位置
    private int restoreScrollPosition;
    /**
     * Set by isBackHandled, so the next local list restores the position saved when the folder was
     * entered.
     */
    private boolean needScrollRestore;
    /**
     * Set when a folder is entered from a click, so the next local list starts at the top.
     */
    private boolean needScrollTop;
    // 网格模式的列数
    private int columnCount = 3;

    // 是否为首次加载
    private boolean firstLoad = true;

	/**
	 * Puts the folder to open on first display, and the mode passed on to openFolderWithMode, into
	 * the arguments bundle that onCreate reads back.
	 */
	public static FileAllFragment newInstance(FileInfo fileInfo, int skipMode) {
		FileAllFragment fragment = new FileAllFragment();
		Bundle args = new Bundle();
		args.putParcelable("SkipFileinfo", fileInfo);
		args.putInt("SkipMode", skipMode);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            skipFileInfo = getArguments().getParcelable("SkipFileinfo");
            skipMode = getArguments().getInt("SkipMode");
            // A null parcelable leaves hasSkip false, so onVisible opens nothing extra.
            if (skipFileInfo != null){
                hasSkip = true;
            }
        }
    }
	
	 @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FileActivity; any other activity makes this cast throw a
        // ClassCastException.
        fileActivity = (FileActivity) context;
    }
	@Override
	public int getLayoutId() {
		return R.layout.fragment_file_all;
	}

	protected void handleEntity(IEntity entity) {
		// Replies that showed a wait dialog close it and cancel the pending 1287 message before
		// the type-specific handling runs.
		if (entity.isShowNetReqDialog()){
            resetBus();
        }
        Logger.debug(tag, "\u8fd4\u56de\u4e86\u529f\u80fd\u53f7:" + entity.getSubfunction() + ""
                + entity.getCode());
        // Entity types are checked one at a time, and only the first matching result handler runs.
        if (entity instanceof Entity3001) {
            handleFileListResult((Entity3001) entity);
            return;
        }
        if (entity instanceof Entity3601) {
            handleCreateFolderResult((Entity3601) entity);
            return;
        }
        if (entity instanceof Entity3602) {
            handleRenameResult((Entity3602) entity);
            return;
        }
        if (entity instanceof Entity3603) {
            handleMoveOrDeleteResult((Entity3603) entity);
            return;
        }
        if (entity instanceof Entity3301) {
            handleCollectResult((Entity3301) entity);
            return;
        }
        if (entity instanceof Entity3801) {
            handleShareResult((Entity3801) entity);
            return;
        }
        if (entity instanceof Entity3106) {
            handleDiskRemoveResult((Entity3106) entity);
        }
	}

	protected void handleEntityError(IEntity entity) {
		if (entity.isShowNetReqDialog()) {
            resetBus();
        }

        // With status 8, list requests are resent and renames are treated as successful by forcing
        // code 0. Other types show the timeout tip. Without status 8, only move or delete shows
        // the tip, and every other type is resent.
        if (entity.containStatus(8)) {
            switch (entity.getSubfunction()) {
                case 3001:
                    DownloadHelper.resendEntity(entity);
                    break;
                case 3602:
                    ((Entity3602) entity).code = 0;
                    handleRenameResult((Entity3602) entity);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(fileActivity, entity);
                    break;
			}
        } else {
            if (entity.getSubfunction() == 3603) {
                DownloadHelper.showTimeoutTip(fileActivity, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        }
	}

    private void handleDiskRemoveResult(final Entity3106 entity) {
        // When FileUtils has no message for the code, the raw code and the server message are
        // shown instead.
        if (entity.getCode() != 0) {
            String errorString = FileUtils.getErrorMessage(fileActivity, entity.getCode());
            if (errorString == null) {
                ToastUtil.showText(fileActivity, entity.getCode() + entity.getMessage());
            }
            else {
                ToastUtil.showText(fileActivity, errorString);
            }
            return;
        }
        // The database update runs off the main thread, and requestFolderInfo is called afterwards
        // so the reload reads the new display name.
        new Thread() {
            @Override
            public void run() {
                SpaceFilesDbManager.updateDisplayName(entity.path, entity.disk_name);
                requestFolderInfo();
            }
        }.start();
        ToastUtil.showResId(fileActivity, R.string.personal_info_activity2);
    }

    private void handleShareResult(Entity3801 entity) {
        if (entity.getCode() != 0) {
            String error = FileUtils.getErrorMessage(fileActivity, entity.getCode());
            if (error == null) {
                ToastUtil.showText(fileActivity, entity.getCode() + "-" + entity.message);
            }
            else {
                ToastUtil.showText(fileActivity, error);
            }
            return;
        }

        // Any entry in faillist stops the success handling, so no item's share flag is updated.
        if (entity.faillist != null && entity.faillist.size() > 0) {
            ToastUtil.showResId(fileActivity, R.string.filename_exists);
            return;
        }

        ToastUtil.showResId(fileActivity,
                entity.action_kind == 0 ? R.string.remove_share_success : R.string.share_file_success);
        for (FileInfo item : entity.filelist) {
            // The flag is set on the FileInfo objects passed to the request, which show the change
            // on the next adapter refresh.
            item.isFileShare = entity.action_kind == 1;
        }
    }

    private void handleMoveOrDeleteResult(Entity3603 entity) {
        if (entity.getCode() != 0) {
            String error = FileUtils.getErrorMessage(fileActivity, entity.getCode());
            if (error == null) {
                ToastUtil.showText(fileActivity, entity.getCode() + "-" + entity.message);
            }
            else {
                ToastUtil.showText(fileActivity, error);
            }
            return;
        }

        List<String> faillist = entity.faillist;
        // action_kind 1 is a move and 3 is a delete, matching what sendMove sends.
        switch (entity.action_kind) {
            case 1:
                if (checkMode){
                    toggleCheckMode();
                }
                if (faillist != null && faillist.size() > 0) {
                    // Only the first failed path is named. For example, two failures starting with
                    // "/a/b.txt" produce the multi-file message with "b.txt" in it.
                    String fileName = new File(faillist.get(0)).getName();
                    if (faillist.size() > 1) {
                        ToastUtil.showText(fileActivity, String.format(getString(R.string.multy_move_fail), fileName));
                    }else {
                        ToastUtil.showText(fileActivity, "\"" + fileName + "\"" + getString(R.string.move_fail));
                    }
                }else {
                    ToastUtil.showResId(fileActivity, R.string.folder_move_success);
                }
                // onRefresh reloads from offset 0 after a move, because moved items may have left
                // this folder.
                onRefresh();
                break;
            case 3:
                // Failed paths are removed from the request's path list first, so only paths that
                // were really deleted are taken out of fileList. For example, a request for [p1,
                // p2] with failure [p2] removes only p1.
                if (faillist != null && faillist.size() > 0) {
                    for (String path : faillist) {
                        entity.filelist.remove(path);
                    }
                }
                //删除已经删除的文件
                Iterator<FileInfo> iterator = fileList.iterator();
                while (iterator.hasNext()) {
                    FileInfo fileInfo = iterator.next();
                    if (entity.filelist.contains(fileInfo.filepath)) {
                        iterator.remove();
                    }
                }
                // toggleCheckMode refreshes the adapter itself, so notifyDataSetChanged is only
                // needed outside check mode.
                if (checkMode) {
                    toggleCheckMode();
                }else {
                    adapter.notifyDataSetChanged();
                }
                // 需要更新底部
                requestFolderInfo();
                ToastUtil.showResId(fileActivity, R.string.delete_success);
                break;
            default:
                break;
        }
    }

    private void handleRenameResult(Entity3602 entity) {
        if (entity.getCode() != 0) {
            String errorString = FileUtils.getErrorMessage(fileActivity, entity.getCode());
            if (errorString == null) {
                ToastUtil.showText(fileActivity, entity.getCode() + "-" + entity.message);
            }
            else {
                ToastUtil.showText(fileActivity, errorString);
            }
            return;
        }

        // 退出选择模式
        if (checkMode){
            toggleCheckMode();
        }
        requestFolderInfo();// 需要更新底部
        ToastUtil.showResId(fileActivity, R.string.folder_rename_success);
    }

	/**
	 * addFolderDialog is created only in the add-folder click branch, so this handler relies on
	 * that dialog having been shown for the request.
	 */
	private void handleCreateFolderResult(Entity3601 entity) {
		addFolderDialog.dismiss();
		if (entity.getCode() != 0) {
            String errorString = FileUtils.getErrorMessage(fileActivity, entity.getCode());
            if (errorString == null) {
                ToastUtil.showText(fileActivity, entity.getCode() + "-" + entity.message);
            }
            else {
                ToastUtil.showText(fileActivity, errorString);
            }
			return;
		}
		
		String showToast = String.format(getString(R.string.create_folder_success), entity.folder_name);
		ToastUtil.showText(fileActivity, showToast);

        FileInfo fileInfo = new FileInfo();
        // The new folder's path is built from the parent and the name, and onItemClick then opens
        // it like a tapped folder.
        fileInfo.filepath = new File(entity.folder_path, entity.folder_name).getAbsolutePath();
        fileInfo.filename = entity.folder_name;
        // 创建成功后打开此文件夹
        onItemClick(fileInfo);
	}

	private void handleFileListResult(Entity3001 entity) {
		// localCount is the number of paths the request reported as already stored locally,
		// delCount the number of paths to delete, and fileCount the number of new or changed
		// files.
		int localCount = entity.reqFileList == null ? 0 : entity.reqFileList
				.size();
		int delCount = entity.dellist == null ? 0 : entity.dellist.size();
		int fileCount = entity.filelist == null ? 0 : entity.filelist.size();

		listView.stopRefresh();// 收到数据后取消刷新状态

        // On the first page of the root, the local database is cleared when nothing is known on
        // either side, or when nothing new arrived and every local path was deleted. For example,
        // 3 local, 3 deleted and 0 new counts as an empty device.
        if (offset == 0 && "0".equals(entity.folder_path)) {
            if (localCount == 0 && fileCount == 0) { // 刷新设备
                refreshDiskData();
            }
            if (fileCount == 0 && delCount - localCount == 0) { // 刷新设备
                refreshDiskData();
            }
        }

		// 判断返回的数据是否是当前列表的数据
		if (!folderPath.equals(entity.folder_path)) {
			return;
		}

		Logger.debug(tag, "" + entity.code + "--\u8fd4\u56de\u7684\u4e2a\u6570\u4e3a:"
				+ fileCount);
		if (entity.getCode() != 0) {
            // For code -4006 the fragment steps back one level, just as the back key would.
            if (entity.getCode() == -4006){
                isBackHandled();
            }
			return;
		}

        if (visible) {
            updateTitle(entity.backDisplayPath == null ? "" : new File(entity.backDisplayPath).getName());
        }
        backDisplayPath = entity.backParentDisplayPath;
        backFolderPath = entity.backParentFolderPath;

        // The first successful page of a folder closes the wait dialog.
        if (firstLoad) {
            resetBus();
        }
        firstLoad = false;

		Logger.debug(tag, "localCount:" + localCount + "---delCount:"
				+ delCount + "---fileCount:" + fileCount);

        if (entity.offset == 0 && localCount == 0 && fileCount == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }

        // If nothing changed at all, there is nothing to reload locally and no reason to ask for
        // another page.
        if (localCount == 0 && delCount == 0 && fileCount == 0) {
            return;
        }
        requestFolderInfo();

		// Paging stops once fewer than querynums entries come back. For example, 120 local plus
		// 200 new is 320, which is at least 300, so offset grows to 300 and the next page is
		// requested. With 120 plus 100 the method returns.
		if (delCount == 0) {
            if (localCount == 0 && fileCount < entity.querynums) {
                return;
            }

            if (fileCount == 0 && localCount < entity.querynums) {
                return;
            }

            if (localCount + fileCount < entity.querynums) {
                return;
            }

            offset += queryNums;
        }
        // dellist不为空时不增加偏移量,重新请求
		requestFileList();
	}

    private void refreshDiskData() {
        dataManager.execute(new Runnable() {
            @Override
            public void run() {
                // Clears every stored file for all spaces, not just the current folder, and runs
                // on dataManager so it keeps its order with other submitted work.
                SpaceFilesDbManager.deleteAllFiles();
            }
        });
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findViews must run first, because initAdapter uses the empty views, the list view and
		// the header views that it looks up.
		findViews();
		initAdapter();
		initListeners();
	}

	private void findViews() {
		// 初始化子控件
		View view = getView();
		listView = (XListView) view.findViewById(R.id.file_listview);

        emptyView = view.findViewById(R.id.file_include_empty);
		emptyTextView = (TextView) view.findViewById(R.id.include_folderempty_tv);//文件夹为空展示的提示语
        emptyImageView = (ImageView) view.findViewById(R.id.include_folderempty_iv);// 文件夹为空展示图片

		// 显示界面上部分
		View headerView = View.inflate(fileActivity, R.layout.include_fileall_head, null);
		headerRootView = headerView.findViewById(R.id.fileall_head_rl_root);
		addFolderView = headerView.findViewById(R.id.fileall_head_iv_addfolder);
        // The add-folder button and the header row stay hidden until navigateTo opens a non-root
        // folder.
        addFolderView.setVisibility(View.GONE);

		View displayOptionView = headerView.findViewById(R.id.fileall_head_iv_display_option);
		View searchView = headerView.findViewById(R.id.fileall_head_ll_search);

		// 用来展示文件夹以及文件的个数
		footerView = View.inflate(fileActivity, R.layout.include_fileall_footer, null);
		footerInfoView = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
        // The footer shows the folder and file counts written by updateFooterCount.
        listView.addFooterView(footerView);

		addFolderView.setOnClickListener(this);

        displayOptionView.setOnClickListener(this);

		searchView.setOnClickListener(this);

		listView.addHeaderView(headerView);
        headerRootView.setVisibility(View.GONE);
	}

	// 初始化适配器
	private void initAdapter() {
		// 设置空图片显示
        updateEmptyView();

		// 网络请求数据线程
		dataManager = ExecutorPools.getSinglePool();
		
		// Seeds both stacks with the root entry, so going back from a first-level folder finds the
		// root on top.
		FileInfo fileInfo = new FileInfo();
		fileInfo.filepath = folderPath;
        fileInfo.filename = getString(R.string.file);
		pathStackFiles.add(fileInfo);
		pathStackPositions.add(0);
		
		// The first adapter is always the disk adapter, because folderPath is "0" at this point.
		adapter = new FileDiskAdapter(fileActivity, fileList, this);
		listView.setAdapter(adapter);

        requestFolderInfo();
        requestFileList();

		fileActivity.applyFragmentOptions(this);
		
        // Starts the periodic 10-second root refresh loop.
        handler.sendEmptyMessage(1353);
	}

	private void initListeners() {
		listView.setXListViewListener(this);// 监听下拉刷新
		listView.setPullRefreshEnable(true);// 设置是否可以下拉
	}

	private void requestFolderInfo() {
		// Local reloads are skipped while hidden. onVisible reloads when the fragment is shown
		// again.
		if (!visible) {
			return;
		}

		if (fileListTask != null) {
			// Marks the previous loader as not running before replacing it. This assumes
			// LoadSpaceFilesTask2 checks the flag before posting its list.
			fileListTask.running = false;
			fileListTask = null;
		}
		fileListTask = new LoadSpaceFilesTask2(fileActivity, handler, folderPath,
				0, loadNums, columnCount, fileActivity.getDeviceSn());

		dataManager.execute(fileListTask);
		// Only the first call passes the nonzero loadNums. It then sets the field to 0 and runs
		// once more, so every later loader is built with 0.
		if (loadNums > 0){
            loadNums = 0;
            requestFolderInfo();
        }
	}

	/**
	 * Asks the device for one page of folderPath starting at offset. The reply reaches
	 * handleFileListResult, which may call this again for the next page.
	 */
	public void requestFileList() {
		Entity3001 entity = new Entity3001();
		entity.meiid = SessionManager.getInstance().getUid();
		entity.offset = offset;
		entity.querynums = queryNums;
		entity.folder_path = folderPath;
		entity.order_kind = 3;

		entity.setHandler(handler);
		entity.setResType(1032);
		entity.setDeviceSn(fileActivity.getDeviceSn());

		// 发送3001
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
		dataManager.execute(task);
	}

	private void handleCollectResult(Entity3301 entity) {
		if (entity.getCode() != 0) {
            String errorString = FileUtils.getErrorMessage(fileActivity, entity.getCode());
            if (errorString == null) {
                ToastUtil.showText(fileActivity, entity.getCode() + "-" + entity.message);
            }
            else {
                ToastUtil.showText(fileActivity, errorString);
            }
			return;
		}

		if (entity.filelist != null) {
           for (FileInfo item : entity.filelist) {
			   // Each item is marked collected only when the operation was a collect (operate_kind
			   // 1).
			   item.alreadyCollect = entity.operate_kind == 1 ? true
					   : false;
		   }
		}

		if (entity.operate_kind == 0) {// 操作类型
			ToastUtil.showResId(fileActivity, R.string.collection_showToast_cancel);// 展示取消收藏
		} else if (entity.operate_kind == 1){
            ToastUtil.showResId(fileActivity, R.string.fmt_photo_collect_success);
		}
		// This leaves check mode the same way toggleCheckMode does when it is on.
		if (checkMode){
            checkMode = false;
            applyCheckMode();
        }
	}

	/**
	 * @param isCollect
	 *            是否进行收藏
	 * @param fileList
	 *            待收藏列表
	 */
	private void sendCollect(final boolean isCollect, List<FileInfo> fileList) {
		// An empty or null list sends nothing, and releaseBus is not called.
		if (fileList == null || fileList.size() == 0) {
			return;
		}
		
		releaseBus();
		
		Entity3301 entity = new Entity3301();
		entity.setShowNetReqDialog(true);
		entity.meiid = SessionManager.getInstance().getUid();
		// onClick passes true unless every selected item is already collected, so a mixed
		// selection is collected.
		entity.operate_kind = isCollect ? 1 : 0; // 操作类型，0=取消收藏，1=收藏
		entity.filelist = fileList;

		entity.setHandler(handler);
		entity.setDeviceSn(fileActivity.getDeviceSn());
		entity.setResType(1032);
		ClientConnectFactory.getInstance().sendEntity(entity);
		
	}

    /**
     * Creates a folder named text inside the current folder. The reply goes to
     * handleCreateFolderResult.
     */
    private void sendCreateFolder(String text){
        // 创建文件夹
        releaseBus();
        Entity3601 entity = new Entity3601();
        entity.setShowNetReqDialog(true);
        entity.setMeiid(SessionManager.getInstance().getUid());
        entity.folder_path = folderPath;//当前路径
        entity.folder_name = text;//输入的文件夹名称

        entity.setDeviceSn(fileActivity.getDeviceSn());
        // 注册回调handler
        entity.setHandler(handler);
        entity.setResType(1032);
        // 发送
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Used for ordinary files and folders. Disks (mediatype 20 or 22) are renamed through
     * sendDiskRemove instead.
     */
    private void sendRename(FileInfo fileInfo, String newName){
        // 修改名字需要发送设备功能号3602，里面参数为:meiid,filepath,newname
        releaseBus();
        Entity3602 entity = new Entity3602();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.filepath = fileInfo.filepath;
        entity.newname = newName;
        entity.is_file = fileInfo.is_file;
        // 组包
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setHandler(handler);
        entity.setResType(1032);
        // 发送
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

	/**
	 * @param action_kind 剪切为1，删除为3
	 *
	 */
	public void sendMove(String target_folder_path, List<FileInfo> fileList, int action_kind) {
		releaseBus();
		// 发送移动的设备功能
		Entity3603 entity = new Entity3603();
		entity.setShowNetReqDialog(true);
		entity.meiid = SessionManager.getInstance().getUid();
		entity.action_kind = action_kind;// 剪切为1,删除为3
		entity.target_folder_path = target_folder_path;

		// 封装列表
		List<String> list = new ArrayList<>();
		for (int i = 0; i < fileList.size(); i++) {
			list.add(fileList.get(i).filepath);
		}
		entity.filelist = list;
		
		entity.setDeviceSn(fileActivity.getDeviceSn());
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
		switch (v.getId()) {
		case R.id.item_file_iv_more:
			// For this button the tag holds the row's index in fileList, and the popup acts on
			// that single item.
			int index = (int) v.getTag();
			FileInfo fileInfo = fileList.get(index);
            if (fileInfo == null) {
                return;
            }
			List<FileInfo> singleFileList = new ArrayList<>();
			singleFileList.add(fileInfo);

			PopupFileMore popupFileMore = new PopupFileMore(fileActivity,
					singleFileList, this, false);
			popupFileMore.show();
			break;
		case R.id.filemore_collect:
            // Buttons in the popup carry their target list under R.id.obj. The same list is used
            // for collecting, deleting, details, downloading, moving, renaming and sharing.
            final List<FileInfo> collects = (List<FileInfo>) v.getTag(R.id.obj);
            sendCollect(!FileUtils.allCollected(collects), collects);
			break;
		case R.id.fileall_head_iv_addfolder:
			if ("0".equals(folderPath)) {
				return;
			}
			// 弹出文件夹创建窗口
			if (addFolderDialog == null) {
				addFolderDialog = new CreateFolderDialog(fileActivity, this);
			}
			addFolderDialog.show();
			break;
		case R.id.fileall_head_iv_display_option:
			// 弹出显示窗口
		    fileActivity.showDisplayOption(v);
			break;
		case R.id.fileall_head_ll_search:
            Logger.debug(tag, "\u70b9\u51fb\u4e86\u641c\u7d22\u6846");
			// 打开搜索页面
            ActivityUtils.startActivityWithFlags(fileActivity, FolderSearchActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			break;

		case R.id.filemore_delete:
            final List<FileInfo> deletes = (List<FileInfo>) v.getTag(R.id.obj);
			DeletePopup.showDeleteConfirm(fileActivity, this, getView(), deletes);
			break;
		case R.id.filemore_detail:
            final List<FileInfo> details = (List<FileInfo>) v.getTag(R.id.obj);
			// 仅支持单个文件的详情
            if (details.size() != 1) {
                return;
            }

			Bundle bundle = new Bundle();
			bundle.putParcelable("fileinfo", (Parcelable) details.get(0));
			ActivityUtils.startActivity(fileActivity, FileDetailActivity.class, bundle, 1, false);
			break;
		case R.id.filemore_download:
            final List<FileInfo> downloads = (List<FileInfo>) v.getTag(R.id.obj);
			// 循环对列表功能下载
			for (FileInfo item : downloads) {
                DownloadHelper.startDownload(item);
			}
			// The prompt and the exit from check mode happen only when at least one download was
			// started.
			if (downloads != null && downloads.size() > 0){
                ToastUtil.showResId(fileActivity, R.string.downloadprompt);
                if (checkMode){
                    checkMode = false;
                    applyCheckMode();
                }
            }
			break;
		case R.id.filemore_move:
            // The list is kept until SelectFolderActivity returns with request code 257, when
            // onActivityResult sends the move.
            pendingMoveList = (List<FileInfo>) v.getTag(R.id.obj);
			// 跳转到文件夹选择界面
			ActivityUtils.startActivity(fileActivity, SelectFolderActivity.class, null, 257, false);
			break;
		case R.id.filemore_rename:
            final List<FileInfo> fileInfos = (List<FileInfo>) v.getTag(R.id.obj);
			FileRenameDialog renameDialog = new FileRenameDialog(fileActivity, this);
            // 取出文件
			renameDialog.show(fileInfos.get(0));
			break;
        case R.id.filemore_share:
            List<FileInfo> shareFiles = (List<FileInfo>) v.getTag(R.id.obj);
            new ShareProgressDialog(fileActivity, shareFiles);
            break;
        case R.id.filemore_share_group:
            List<FileInfo> shareFiles2 = (List<FileInfo>) v.getTag(R.id.obj);
            // The selection travels through the session soft cache under "file_list" rather than
            // in the intent. The result code 263 is not handled in this fragment.
            SessionManager.getInstance().putSoftCache("file_list", shareFiles2);
            ActivityUtils.startActivityForResult(fileActivity, SelectShareSpaceActivity.class, 263, false);
            break;
        case R.id.item_file_disk_iv_more_1:
        case R.id.item_file_disk_iv_more_2:
            new FileRenameDialog(fileActivity, this).show((FileInfo) v.getTag());
            break;
		case R.id.view_thumb_fileitem_rl_root:
		case R.id.view_thumb_folderitem_rl_root:
		case R.id.item_file_disk_rl_1:
		case R.id.item_file_disk_rl_2:
            fileInfo = (FileInfo) v.getTag();
			if (fileInfo == null) {
				return;
			}
			onItemClick(fileInfo);
			break;
		case R.id.item_file_rl_root:
            // List rows store their index under R.id.position, while thumbnail and disk cells
            // store the FileInfo itself as the view tag.
            int position = (int) v.getTag(R.id.position);
            fileInfo = fileList.get(position);

			if (fileInfo == null) {
				return;
			}
			onItemClick(fileInfo);
			break;
		case R.id.file_option_iv_more:
			showOptionMenu();
			break;
		case R.id.file_tv_checkall:
			toggleCheckAll();
			break;
		case R.id.file_tv_select:
			toggleCheckMode();
			break;
		case R.id.popwindow_tv_delete:
			// 删除文件 3603 -> 3
            List<FileInfo> deletes2 = (List<FileInfo>) v.getTag();
			sendMove(null, deletes2, 3);
			break;
		default:
			break;
		}
	}

	// 选择需要移动的文件夹
	private List<FileInfo> pendingMoveList;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A move needs a non-empty folder_path from the result and a pending list; a missing piece
		// silently cancels the move.
		if (requestCode == 257) {
            if (data == null) {
                return;
            }
            String folderPath = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folderPath)) {
                return;
            }
            Logger.debug(tag, "\u9009\u62e9\u7684\u6587\u4ef6\u5939\u4e3a:" + folderPath);
            if (pendingMoveList == null || pendingMoveList.size() == 0) {
                return;
            }
			sendMove(folderPath, pendingMoveList, 1);
        } else if (resultCode == 1282){
            requestFolderInfo();
        }
    }

    private void updateFooterCount() {
        if (fileList == null || fileList.size() == 0) {
            footerInfoView.setText("");
        } else {
            // 展示文件夹:xx 文件:xx

            if ("0".equals(folderPath)){
                footerInfoView.setText("");
                return;
            }

            int size1 = 0;
            int size2 = 0;
            for (int i = 0; i < fileList.size(); i++) {
                // is_file 0 counts as a folder and any other value as a file. For example, 2
                // folders and 5 files format as (2, 5).
                if (fileList.get(i).is_file == 0) {
                    size1++;
                } else {
                    size2++;
                }
            }
            String info = String.format(
                    getString(R.string.folder_and_file_number), size1, size2);
            footerInfoView.setText(info);
        }
	}

	/**
	 * 刷新选择模式相关的界面
	 */
	private void applyCheckMode() {
        // Each change of mode clears the select-all flag and every item's isCheck, so a selection
        // never carries over between modes.
        checkAll = false;

		fileActivity.updateTitleForCheckMode(checkMode);
		fileActivity.setCheckAll(checkAll);

		adapter.setCheckModel(checkMode);
		// 重置选择状态
		for (FileInfo item : fileList) {
			item.isCheck = false;
		}
		adapter.notifyDataSetChanged();

		// 选择模式下隐藏头部
        if (checkMode) {
            headerRootView.setVisibility(View.GONE);
        }else {
            headerRootView.setVisibility(View.VISIBLE);
		}
	}

	public void updateCheckCount() {
		int count = 0;
		
		// With select-all on, the count is the list size without scanning the items.
		if(checkAll) {
			count = fileList.size();
		} else {
			for (int i = 0; i < fileList.size(); i++) {
				if (fileList.get(i).isCheck) {
					count++;
				}
			}
		}
		
		fileActivity.setCheckCount(count);
	}
	
	// item的点击响应
	private void onItemClick(FileInfo fileInfo) {
		// 选择模式下切换选中状态
		if (checkMode) {
			// In check mode a tap only flips the item. checkAll becomes true only when a full scan
			// finds every item checked, and it is cleared at once when any item is unchecked.
			fileInfo.isCheck = !fileInfo.isCheck;
			if (fileInfo.isCheck) {
				checkAll = true;
				for (int i = 0; i < fileList.size(); i++) {
					if (!fileList.get(i).isCheck) {
						checkAll = false;
						break;
					}
				}
				fileActivity.setCheckAll(checkAll);
			} else {
				checkAll = false;
				fileActivity.setCheckAll(checkAll);
			}

			adapter.notifyDataSetChanged();

            updateCheckCount();
            return;
        }
        // Entering a folder saves the first visible row, so isBackHandled can restore it after the
        // folder is popped.
        if (fileInfo.is_file == 0) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            Logger.debug(tag, "\u7b2c\u4e00\u4e2a\u53ef\u89c1\u7684view\u4e3a:" + firstVisiblePosition);
            pathStackFiles.add(fileInfo);
            pathStackPositions.add(firstVisiblePosition);

            needScrollTop = true;
            openFolder(fileInfo);
        }else {
            if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                // The browser's shared static list is rebuilt from the image and video items in
                // this folder, and position is the tapped item's index within that filtered list.
                // For example, a tapped video third among media items gives position 2.
                List<FileInfo> browseFiles = BrowseFileActivity.browseFileList;
                browseFiles.clear();

                int position = 0;
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo item = fileList.get(i);
                    if (FileUtils.isImageOrVideoType(item.mediatype)) {
                        browseFiles.add(item);
                        if (fileInfo == item) {
                            position = browseFiles.size() - 1;
                        }
                    }
                }
                // 打开浏览界面
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                // 将名字传递过去
                bundle.putString("fileName", fileInfo.filename);
                ActivityUtils.startActivity(fileActivity, BrowseFileActivity.class, bundle, 1, false);
            }else {
                // 点击支持的文件进行打开
                FileUtils.openOrDownloadFile(fileActivity, handler, fileInfo);
            }
        }
    }

    private void updateEmptyView() {
        boolean isRoot = "0".equals(folderPath);
        // The root shows the no-disk message and image, and any other folder shows the
        // empty-folder ones.
        emptyTextView.setText(isRoot ? R.string.current_not_disk : R.string.no_file_o);
        emptyImageView.setImageResource(isRoot ? R.drawable.disk_empty_icon : R.drawable.file_empty_icon);

        int size = DensityUtils.dp2px(125.0F);
        ViewGroup.LayoutParams layoutParams = emptyImageView.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        emptyImageView.setLayoutParams(layoutParams);
    }

    private void navigateTo(String path, String name) {
        Logger.debug(tag, path + "");
        // The old rows are cleared before the new path is set, so nothing from the previous folder
        // shows while the new one loads.
        fileList.clear();
        adapter.notifyDataSetChanged();
        footerInfoView.setText("");

        offset = 0;
        folderPath = path;
        folderName = name;
        updateEmptyView();
        emptyView.setVisibility(View.GONE);

        updateTitle(name);
        if (folderPath.equals("0")) {
            fileActivity.setSelectVisibility(View.GONE);
            addFolderView.setVisibility(View.GONE);
            headerRootView.setVisibility(View.GONE);
            // The root always gets a new disk adapter regardless of viewMode.
            adapter = new FileDiskAdapter(fileActivity, fileList, this);
            listView.setAdapter(adapter);
        }
        else {
            // Leaving the root replaces the disk adapter with the list or thumbnail adapter chosen
            // by viewMode; between two folders the current adapter is kept.
            if (adapter instanceof FileDiskAdapter){
                onSelected(viewMode);
            }
            fileActivity.setSelectVisibility(View.VISIBLE);
            addFolderView.setVisibility(View.VISIBLE);
            if (checkMode) {
                headerRootView.setVisibility(View.GONE);
            }
            else {
                headerRootView.setVisibility(View.VISIBLE);
            }
        }

        // Setting firstLoad makes an empty first local list wait for the device reply instead of
        // showing the empty view.
        firstLoad = true;
        requestFolderInfo();
        requestFileList();
    }

    private void openFolder(FileInfo fileInfo) {
        navigateTo(fileInfo.filepath, fileInfo.filename);
	}

	private void updateTitle(String name) {
		// The root always shows the fixed title string and ignores name.
		if (folderPath.equals("0")) {
			fileActivity.showTitle(getString(R.string.all));
		} else {
			fileActivity.showTitle(name);
		}
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onRefresh() {
		offset = 0;
		requestFileList();
		requestFolderInfo();
	}

	@Override
	public boolean isBackHandled() {
		// Back first leaves check mode. At the root it returns false so the host can handle the
		// key.
		if (checkMode) {
			checkMode = false;
			applyCheckMode();
			return true;
		}
		
		if (folderPath.equals("0")) {
			return false;
		}

        handler.removeMessages(1287);
        // Pops the current folder and the scroll position saved when it was entered. The entry now
        // on top is the folder to return to.
        if (pathStackFiles.size() > 0){
            pathStackFiles.remove(pathStackFiles.size() - 1);
        }

        int scrollPosition = 0;
        if (pathStackPositions.size() > 0) {
            scrollPosition = pathStackPositions.get(pathStackPositions.size() - 1);
            pathStackPositions.remove(pathStackPositions.size() - 1);
        }
        restoreScrollPosition = scrollPosition;

        FileInfo fileInfo = null;
        if (pathStackFiles.size() > 0){
            fileInfo = pathStackFiles.get(pathStackFiles.size() - 1);
        }
        // 如果包含backPath则取该值。备份路径不存在时取当前路径的上一级。
        else if (!TextUtils.isEmpty(backFolderPath)){
            fileInfo = new FileInfo();
            fileInfo.filepath = backFolderPath;
            if (TextUtils.isEmpty(backDisplayPath)){
                fileInfo.filename = new File(backFolderPath).getName();
            }else {
                fileInfo.filename = new File(backDisplayPath).getName();
            }
            backFolderPath = null;
            backDisplayPath = null;
        }
        else {
            // As a last fallback the parent path is used, and "/", "/storage" or no parent goes to
            // the root. For example, "/storage/sda1" goes to root, while "/storage/sda1/docs" goes
            // to "/storage/sda1".
            String shearch2 = new File(folderPath).getParent();
            fileInfo = new FileInfo();
            if (TextUtils.isEmpty(shearch2) || shearch2.equals("/") || shearch2.equals("/storage")){
                fileInfo.filepath = "0";
                fileInfo.filename = getString(R.string.file);
            }else {
                fileInfo.filepath = shearch2;
                fileInfo.filename = getString(R.string.file);
            }

            pathStackFiles.add(fileInfo);
            pathStackPositions.add(0);
        }

		Logger.debug(tag, "\u5f53\u524d\u7684\u8def\u5f84\uff1a" + folderPath + "---\u9700\u8981\u8fd4\u56de\u6253\u5f00\u7684\u8def\u5f84\u4e3a:"
				+ fileInfo.filepath + "---\u8df3\u8f6c\u7684\u641c\u7d22\u8def\u5f84\u4e3a:" + searchPath);

		// 如果是从搜索页面跳转过来的当前这个文件夹,返回则打开搜索页面
		if (folderPath.equals(searchPath)) {
			searchPath = null;
			ActivityUtils.startActivityWithFlags(fileActivity, FolderSearchActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

        needScrollRestore = true;
        openFolder(fileInfo);
		return true;
	}

	// 新建文件夹的回调
	@Override
	public void onError(String errorMsg) {
        // Despite its name, this callback sends the entered text as the name of a new folder in
        // the current folder.
        sendCreateFolder(errorMsg);
    }

    // 重命名确认后的回调
    @Override
    public void onFileSaved(FileInfo fileInfo, String newName) {
        // Disk entries (mediatype 20 or 22) are renamed through Entity3106; everything else goes
        // through Entity3602.
        if (fileInfo.mediatype != 20 && fileInfo.mediatype != 22) {
            sendRename(fileInfo, newName);
        }else {
            // 区分设备重命名
            sendDiskRemove(fileInfo.filepath, newName);
        }
    }

    public void sendDiskRemove(String filepath, String newName) {
        releaseBus();
        // 设备重命名
        Entity3106 entity = new Entity3106();

        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.path = filepath;
        entity.disk_name = newName;

        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setHandler(handler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    // 检查新名字是否与当前列表中的文件重名
    @Override
    public boolean confirmFile(FileInfo fileInfo, String newName) {
        // The comparison ignores case and covers every item, including the one being renamed, so a
        // case-only change to its own name is rejected.
        if (fileList == null || fileList.size() == 0)
            return true;
        for (int i = 0; i < fileList.size(); i++) {
            if (newName.equalsIgnoreCase(fileList.get(i).filename)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void resetBus() {
        // Cancels the delayed 1287 message and closes the wait dialog. Reply handlers call this
        // before processing.
        handler.removeMessages(1287);
        SessionManager.getInstance().dismissWaitDialog();
    }

    // 设置界面模式
    @Override
    public void onSelected(int viewMode) {
        this.viewMode = viewMode;

        // At the root the disk adapter is used whatever the mode. A viewMode other than 0 or 1
        // keeps the current adapter but still re-attaches it.
        if ("0".equals(folderPath)){
            adapter = new FileDiskAdapter(fileActivity, fileList, this);
        } else {
            switch (viewMode) {
                case 0:
                    adapter = new FileListAdapter(fileActivity, fileList, this);
                    break;
                case 1:
                    adapter = new FileThumbAdapter(fileActivity, fileList, this);
                    break;
            }
        }
        
        listView.setAdapter(adapter);
    }

    @Override
    public void onDeselected(int count) {
        // Stores the column count passed to the next loader, then reloads so rows are regrouped
        // for it.
        this.columnCount = count;
        requestFolderInfo();
    }

    @Override
    public void initViews() {
        // Loads only when visible and nothing is listed yet, which avoids a second fetch when data
        // is already there.
        if (visible && (fileList == null || fileList.size() == 0)){
            onRefresh();
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        if (fileActivity == null) {
            return;
        }

        Logger.debug(tag, "showing()");
        visible = true;

        updateTitle(folderName);
        if (folderPath.equals("0")){
            fileActivity.setSelectVisibility(View.GONE);
        }else {
            fileActivity.setSelectVisibility(View.VISIBLE);
        }
        fileActivity.updateTitleForCheckMode(checkMode);
        fileActivity.setCheckAll(checkAll);

        updateCheckCount();

        // Showing the fragment always reloads the current folder from the first page. Any pending
        // skip folder is opened after that, once.
        offset = 0;
        requestFolderInfo();
        requestFileList();
        if (hasSkip){
            hasSkip = false;
            openFolderWithMode(skipFileInfo, skipMode);
        }
    }

	// ============================底部弹窗事件,只针对选择模式============================
	private boolean checkAll;
	private boolean checkMode;
	
    /**
     * Sets every item to the new select-all state, then reports the count to the activity.
     */
    public void toggleCheckAll() {
		checkAll = !checkAll;

		fileActivity.setCheckAll(checkAll);
		// 遍历选择
		Iterator<FileInfo> iterator = fileList.iterator();
		while (iterator.hasNext()) {
			FileInfo fileInfo = iterator.next();
			fileInfo.isCheck = checkAll;
		}
        adapter.notifyDataSetChanged();

        updateCheckCount();
	}

	public void toggleCheckMode() {
		checkMode = !checkMode;
        applyCheckMode();
	}
	
	public void showOptionMenu() {
		// The popup acts on the items checked at the moment it opens.
		List<FileInfo> selectedFileList = getCheckedItems();
		PopupFileMore popupFileMore = new PopupFileMore(fileActivity,
				selectedFileList, this, false);

		popupFileMore.show();
	}

	/**
	 * 获取选择的列表条目
	 */
	private List<FileInfo> getCheckedItems() {
		List<FileInfo> items = new ArrayList<>();
		
		for (int i = 0; i < fileList.size(); i++) {
			FileInfo item = fileList.get(i);
			if(item.isCheck) {
				items.add(item);
			}
		}
		return items;
	}

	public void openFolderWithMode(FileInfo fileInfo, int mode) {
        // Opening the folder that is already shown does nothing, so the stacks are not pushed
        // twice.
        if (folderPath.equals(fileInfo.filepath)){
            return;
        }
		if (checkMode) {
			toggleCheckMode();
		}
		
		// 从搜索页跳转时记录路径,否则清空已打开的文件夹
		if (mode == 1){
            searchPath = fileInfo.filepath;
        }else {
            pathStackFiles.clear();
            pathStackPositions.clear();
        }

		pathStackFiles.add(fileInfo);
        pathStackPositions.add(0);

		openFolder(fileInfo);
    }
}
