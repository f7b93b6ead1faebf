/*
 * Shows and manages the file tree of one shared group space. It lists a folder's entries and lets
 * the user move into and back out of folders, select entries, and create, rename, delete, move,
 * share, upload or download them. Rows come from LoadShareSpaceFilesTask as message 1281 on the
 * inner handler. Protocol entities are given the same handler, and its 1025 and 1026 branches pass
 * replies to handleEntity and handleEntityResult. Navigation state is folderPath plus the parallel
 * pathStack and scrollStack: onFileClick pushes them, isBackHandled pops them and openFileLocation
 * rebuilds them from stored folder records.
 */
package com.cydeza.meicloud.serverfile;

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
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.activity.group.SelectLocalUploadModeActivity;
import com.cydeza.meicloud.activity.group.SelectServerFilesActivity;
import com.cydeza.meicloud.activity.group.ShareSpaceActivity;
import com.cydeza.meicloud.activity.group.ShareSpaceDetailActivity;
import com.cydeza.meicloud.adapter.ShareSpaceFileListAdapter;
import com.cydeza.meicloud.bean.DownloadToShellCloudBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.AddFilesProgressDialog;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.CreateFolderDialog;
import com.cydeza.meicloud.dialog.DownloadModeDialog;
import com.cydeza.meicloud.dialog.DownloadToDeviceDialog;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.MoveFilesDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.dialog.ShareUploadDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.task.LoadShareSpaceFilesTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3910;
import com.cydeza.meicloud.protocol.bmodel.Entity3911;
import com.cydeza.meicloud.protocol.bmodel.Entity3913;
import com.cydeza.meicloud.protocol.bmodel.Entity3914;
import com.cydeza.meicloud.protocol.bmodel.Entity3915;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.widget.dialog.UploadModeDialog;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;
import com.cydeza.meicloud.widget.popup.ShareSpaceUploadPopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Several overridden callbacks below (onError, onFileSaved, confirmFile) receive input from the
 * dialogs that get this fragment as their listener, and onRefresh is the pull-to-refresh entry
 * from XListView.
 */
public class ShareSpaceFilesFragment extends BaseFragment implements View.OnClickListener, FileOperationListener, XListView.XListViewListener {
    private String logTag = "ShareSpaceFilesFragment";

    /**
     * Host activity, set by the cast in onAttach; the title, the check-mode bar, pick mode and
     * showMode all live there.
     */
    private ShareSpaceActivity activity;
    //请求队列
    private LazyExecutor requestQueue;

    /**
     * Group whose space is shown. Its group_id and device_sn go into every request, and its name
     * is the title at the root.
     */
    private GroupBean groupBean;

    /**
     * Passed unchanged to each LoadShareSpaceFilesTask.
     */
    private int requestType = 6;
    /**
     * querynums value for both the file-list and the deleted-list requests.
     */
    private int queryCount = 300;
    /**
     * Row limit for the very first load only; loadFiles sets it to 0 right after queuing one task
     * with it.
     */
    private int pageLimit = 500;
    /**
     * Id of the current folder. "0" is the root, which updateTitle, updateFileCount,
     * getDisplayFolderPath and isBackHandled each treat specially.
     */
    private String folderPath = "0";
    /**
     * Rows last delivered by a load task. It is null while a folder is being entered and after an
     * offline or unsupported error. Row click positions index into it.
     */
    private List<FileInfo> fileList;
    /**
     * Set when entering a folder so that the next delivered list jumps to its first row.
     */
    private boolean scrollToTop;
    /**
     * Set by isBackHandled so that the next delivered list restores savedScrollPos instead of
     * jumping to the top.
     */
    private boolean restoreScroll;
    private boolean checkMode;
    private boolean checkAll;
    /**
     * True while a skip target from the arguments still waits to be opened; onVisible consumes it
     * once.
     */
    private boolean hasSkipFile;
    /**
     * Set by a -9010 list result and cleared by any successful one. While it is set, delivered
     * rows are ignored and uploads need a confirmation first.
     */
    private boolean deviceOffline;
    private int scrollMode;

    /**
     * First visible position popped from scrollStack on back navigation and applied by
     * handleFileListMessage.
     */
    private int savedScrollPos;
    /**
     * Newest queued load task, kept so that the next load can clear its running flag.
     */
    private LoadShareSpaceFilesTask fileLoadTask;
    private String pendingScrollName;
    //存储文件路径
    private List<FileInfo> pathStack = new ArrayList<FileInfo>();
    //存储list的滚动位置
    private List<Integer> scrollStack = new ArrayList<Integer>();
    /**
     * Created lazily and reused. handleCreateFolderResult dismisses it, so that result is only
     * expected after the dialog has been shown.
     */
    private CreateFolderDialog createFolderDialog;

    private XListView listView;
    private Button confirmButton;
    //显示头的根布局
    private View headerRoot;
    private View footerView;
    private View addFolderView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private TextView footerInfoText;


    //  空View
    private View emptyLayout;
    private ShareSpaceFileListAdapter fileAdapter;

    //跳转的文件
    private FileInfo skipFileInfo;
    /**
     * openFileLocation treats 1 as keeping the current path stack, and any other value as starting
     * a fresh one.
     */
    private int skipMode;
    /**
     * Folder reached from a search. When back navigation leaves it, the search screen is started
     * again.
     */
    private String searchFolderPath;
    /**
     * Name of the current folder, reused as the title when the fragment becomes visible again.
     */
    private String folderName;

    /**
     * Every UI update from load tasks, protocol replies and the background runnables below arrives
     * here on the main thread. Messages that arrive after the fragment is detached or destroyed
     * are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(logTag, "handleMessage:" + msg.what);
            if (!isAdded() || destroyed) {
                return;
            }
            switch (msg.what) {
                // Reply entities from the server.
                case 1025:
                    IEntity receEntity = (IEntity) msg.obj;
                    if (null == receEntity) {
                        return;
                    }
                    handleEntity(receEntity);
                    break;
                // Failed or timed-out entities.
                case 1026:
                    IEntity errorEntity = (IEntity) msg.obj;
                    if (null == errorEntity) {
                        return;
                    }
                    handleEntityResult(errorEntity);
                    break;
                // Messages 1283 and 1415 both reload the current folder. 1415 first leaves check
                // mode, because handleFileListMessage drops delivered rows while check mode is on.
                case 1283:
                    onRefresh();
                    break;
                case 1415:
                    if (checkMode) {
                        toggleCheckMode();
                    }
                    onRefresh();
                    break;
                // Posted from background runnables; arg1 picks the case.
                case 1376:
                    switch (msg.arg1) {
                        // Posted by the upload button's runnable through Message.obtain(handler,
                        // what, obj), which leaves arg1 at 0. obj is the list of bound devices.
                        case 0://传输
                            List<YunbangEntity> yunbangEntityList = (List) msg.obj;
                            new UploadModeDialog(activity, ShareSpaceFilesFragment.this, yunbangEntityList).show();
                            break;
                        // A folder record found by openFileLocation's background walk up the
                        // parent chain.
                        case 1:
                            FileInfo fileInfo = (FileInfo) msg.obj;
                            if (fileInfo == null) {
                                return;
                            }
                            // Folder records come from the background walk in openFileLocation,
                            // starting at the target and moving up through each parent. Each
                            // record is inserted just after the stack entry whose fileid equals
                            // its parentPath, so the stack ends up ordered from root to leaf. If
                            // no such entry is found, index stays 0 and the record goes at the
                            // front.
                            int index = 0;
                            for (int i = 0; i < pathStack.size(); i++) {
                                FileInfo tempFi = pathStack.get(i);
                                // The target that openFileLocation pushed is already on the stack,
                                // so it only gets its parentPath filled in and the title
                                // refreshed, and is not inserted a second time.
                                if (tempFi.fileid.equals(fileInfo.fileid)) {
                                    tempFi.parentPath = fileInfo.parentPath;
                                    updateTitle(fileInfo.filename);
                                    return;
                                }
                                if (tempFi.fileid.equals(fileInfo.parentPath)) {
                                    index = i + 1;
                                    break;
                                }
                            }
                            pathStack.add(index, fileInfo);
                            break;
                        // Posted when the target itself has no stored record. A group-root entry
                        // is appended to the stack and the list reloads at the root.
                        case 2://加一个根目录
                            folderPath = "0";
                            FileInfo fi = new FileInfo();
                            fi.fileid = folderPath;
                            fi.filename = groupBean.group_name;
                            pathStack.add(fi);
                            scrollStack.add(0);
                            updateTitle(fi.filename);
                            refreshList();
                            break;
                    }
                    break;
                // Rows from LoadShareSpaceFilesTask.
                case 1281:
                    handleFileListMessage(msg);
                    break;
            }
        }

        // Applies a delivered row list to the adapter. It then picks one scroll action in priority
        // order: restore a saved position, scroll to a named folder, or jump to the top.
        private void handleFileListMessage(Message msg) {
            // Offline keeps the error view in place. Check mode keeps the list being selected from
            // from being replaced.
            if (deviceOffline) {
                return;
            }
            if (checkMode) {
                return;
            }
            // Only a delivery with arg1 equal to 1 shows the empty view for an empty result; other
            // empty deliveries leave the view as it is.
            int from = msg.arg1;
            fileList = (List<FileInfo>) msg.obj;
            if (fileList != null && fileList.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                FileInfo fi = fileList.get(0);
                if (fi.mediatype == 21) {
                    activity.setSelectVisibility(View.GONE);
                    addFolderView.setVisibility(View.GONE);
                }
            } else if (from == 1) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            fileAdapter.notifyDataSetChanged(fileList);
            if (restoreScroll) {
                restoreScroll = false;
                // savedScrollPos is the first visible position that onFileClick stored before
                // entering the child folder.
                listView.setSelectionFromTop(savedScrollPos, -1);
            } else if (!TextUtils.isEmpty(pendingScrollName)) {
                if (fileList != null) {
                    FileInfo fileInfo;
                    for (int i = 0; i < fileList.size(); i++) {
                        fileInfo = fileList.get(i);
                        // Folders are expected to come first. The loop stops at the first file, so
                        // only the leading folder rows are searched.
                        if (fileInfo.is_file == 0) {
                            if (pendingScrollName.equals(fileInfo.filename)) {
                                // With scrollMode non-zero the index is halved, e.g. row 5 scrolls
                                // to position 2; row 0 always stays 0.
                                int pos = scrollMode != 0 && i > 0 ? i / 2 : i;
                                listView.smoothScrollToPositionFromTop(pos, -1);
                            }
                        } else {
                            break;
                        }
                    }
                }
                // Cleared even when no folder matched, so this scroll is attempted at most once.
                pendingScrollName = null;
            } else if (scrollToTop) {
                scrollToTop = false;
                listView.setSelection(0);
            }
            updateFileCount();
        }
    };

    /**
     * @param skipFileInfo 跳转
     * @param skipMode     0.定位到文件所在目录 1.文件搜索
     */
    public static ShareSpaceFilesFragment  newInstance(FileInfo skipFileInfo, int skipMode, GroupBean groupBean) {
        // The keys written here must match the ones onCreate reads.
        ShareSpaceFilesFragment  fragment = new ShareSpaceFilesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("SkipFileinfo", skipFileInfo);
        bundle.putInt("SkipMode", skipMode);
        bundle.putParcelable("GroupBean", groupBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            skipFileInfo = getArguments().getParcelable("SkipFileinfo");
            skipMode = getArguments().getInt("SkipMode");
            groupBean = getArguments().getParcelable("GroupBean");
            // A non-null skip target is opened later, in onVisible, once views and data exist.
            if (skipFileInfo != null) {
                hasSkipFile = true;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ShareSpaceActivity; any other context fails this cast.
        activity = (ShareSpaceActivity) context;
    }

    /**
     * Entities sent with setShowNetReqDialog(true) (create, rename, delete) close the wait dialog
     * here before their result is handled.
     */
    protected void handleEntity(IEntity receEntity) {
        if (receEntity.isShowNetReqDialog()) {
            resetBus();
        }
        Logger.debug(logTag, "返回了功能号:" + receEntity.getSubfunction() + "---返回码为:" + receEntity.getCode());
        // Dispatches by concrete entity type; any other type is only logged.
        if (receEntity instanceof Entity3910) {
            handleFileListResult((Entity3910) receEntity);
        } else if (receEntity instanceof Entity3911) {
            handleDelListResult((Entity3911) receEntity);
        } else if (receEntity instanceof Entity3914) {
            handleCreateFolderResult((Entity3914) receEntity);
        } else if (receEntity instanceof Entity3915) {
            handleRenameResult((Entity3915) receEntity);
        }  else if (receEntity instanceof Entity3913) {
            handleDeleteResult((Entity3913) receEntity);
        }
    }

    /**
     * A non-empty deleted list triggers another request plus a reload. Requests therefore continue
     * until the server answers with an empty list or an error code.
     */
    private void handleDelListResult(Entity3911 receEntity) {
        if (receEntity.getCode() != 0) {
            return;
        }

        if (receEntity.dellist!=null&&receEntity.dellist.size() > 0) {
            requestDelList();
            refreshList();
        }
    }

    /**
     * Any error stops the pull-to-refresh spinner. With status 8 the subfunction decides: 3001 is
     * resent, a 3915 rename counts as success, 3910 and 3911 list requests are dropped silently,
     * and anything else shows the timeout tip. Without status 8, a failed delete (3913) shows the
     * tip and every other entity is resent.
     */
    protected void handleEntityResult(IEntity errorEntity) {
        if (errorEntity.isShowNetReqDialog()) {
            resetBus();
        }
        if (listView != null) {
            listView.stopRefresh();
        }
        if (errorEntity.containStatus(8)) {
            switch (errorEntity.getSubfunction()) {
                case 3001:
                    DownloadHelper.resendEntity(errorEntity);
                    break;
                case 3915:
                    Entity3915 entity3915 = (Entity3915)errorEntity;
                    // Code is forced to 0 so that handleRenameResult takes its success path: it
                    // leaves check mode, reloads and reports the change.
                    entity3915.code = 0;
                    handleRenameResult(entity3915);
                    break;
                case 3910:
                case 3911:
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, errorEntity);
                    break;

            }
        } else {
            if (errorEntity.getSubfunction() == 3913) {
                DownloadHelper.showTimeoutTip(activity, errorEntity);
            } else {
                DownloadHelper.resendEntity(errorEntity);
            }
        }
    }


    /**
     * Errors show the mapped message, or "code-message" when FileUtils has no mapping. On success
     * the deleted entries are removed locally before the reload so that they vanish at once.
     * Matching uses List.contains and therefore FileInfo equality.
     */
    private void handleDeleteResult(Entity3913 entity3913) {
        if (entity3913.getCode() != 0) {
            String error = FileUtils.getErrorMessage(activity, entity3913.getCode());
            if (error == null) {
                ToastUtil.showText(activity, entity3913.getCode() + "-" + entity3913.message);
            } else {
                ToastUtil.showText(activity, error);
            }
            return;
        }
        // 从列表中移除已删除的文件
        if (fileList != null) {
            Iterator<FileInfo> iterator = fileList.iterator();
            while (iterator.hasNext()) {
                FileInfo fi = iterator.next();
                if (entity3913.filelist.contains(fi)) {
                    iterator.remove();
                }
            }
        }
        // toggleCheckMode already notifies the adapter through updateCheckMode, so the direct
        // notify is only needed outside check mode.
        if (checkMode) {
            toggleCheckMode();
        } else {
            fileAdapter.notifyDataSetChanged();
        }
        refreshList();
        ToastUtil.showResId(activity, R.string.delete_success);
    }

    // 云端云：重命名
    private void handleRenameResult(Entity3915 entity3915) {
        if (entity3915.getCode() != 0) {
            String error = FileUtils.getErrorMessage(activity, entity3915.getCode());
            if (error == null) {
                ToastUtil.showText(activity, entity3915.getCode() + "-" + entity3915.message);
            } else {
                ToastUtil.showText(activity, error);
            }
            return;
        }
        if (checkMode) {
            toggleCheckMode();
        }
        refreshList();
        ToastUtil.showResId(activity, R.string.folder_rename_success);
        // Reports a change in this group through CloudUtils, as successful folder creation also
        // does.
        CloudUtils.sendNewChangeMessage(activity, groupBean.group_id);
    }

    /**
     * The dialog is closed before the code is checked, so it also goes away on failure. On success
     * the new folder is opened through onFileClick with a FileInfo that holds only fileid and
     * filename. Outside check mode, that pushes the folder when its is_file is 0.
     */
    private void handleCreateFolderResult(Entity3914 entity3914) {
        createFolderDialog.dismiss();

        if (entity3914.getCode() != 0) {
            String error = FileUtils.getErrorMessage(activity, entity3914.getCode());
            if (error == null) {
                ToastUtil.showText(activity, entity3914.getCode() + "-" + entity3914.message);
            } else {
                ToastUtil.showText(activity, error);
            }
            return;
        }
        CloudUtils.sendNewChangeMessage(activity, groupBean.group_id);
        String msg = String.format(getString(R.string.create_folder_success), entity3914.folder_name);
        ToastUtil.showText(activity, msg);

        FileInfo fi = new FileInfo();
        fi.fileid = entity3914.fileid;
        fi.filename = entity3914.folder_name;
        onFileClick(fi);
    }

    /**
     * Results for a folder other than the current folderPath are dropped, so late answers after
     * the user has moved on change nothing. -4006 acts like a back press, -9010 marks the device
     * offline and shows its error, and -9006 shows the unsupported message. Other error codes only
     * close the wait dialog.
     */
    private void handleFileListResult(Entity3910 entity3910) {
        int fileCount = entity3910.filelist == null ? 0 : entity3910.filelist.size();
        // The spinner stops even for results that are dropped below.
        listView.stopRefresh();

        // 不是现在的目录数据
        if (!folderPath.equals(entity3910.folder_path)) {
            return;
        }

        if (entity3910.getCode() != 0) {
            resetBus();
            if (entity3910.getCode() == -4006) {
                isBackHandled();
            }
            // 设备离线
            else if (entity3910.getCode() == -9010) {

                fileList = null;
                fileAdapter.notifyDataSetChanged(fileList);
                deviceOffline = true;
                showEmptyError(getString(R.string.device_offline_contact_manager));
            } else if (entity3910.getCode() == -9006) {

                fileList = null;
                fileAdapter.notifyDataSetChanged(fileList);
                showEmptyError(getString(R.string.NO_SUPPORT_FUNCTION));
            }
            return;
        } else {
            // On success, an empty answer runs loadFiles(true), while a non-empty one reloads the
            // rows and asks again. Requests for this folder therefore repeat until the server
            // returns no entries.
            deviceOffline = false;

            if (fileCount == 0) {
                loadFiles(true);
                return;
            }
            emptyLayout.setVisibility(View.GONE);
            refreshList();
            requestFileList();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData uses views found by initViews, and initListeners needs confirmButton, so this
        // order must hold.
        initViews();
        initData();
        initListeners();
    }

    /**
     * The header holds add-folder, display option and search; the footer shows the folder and file
     * counts. Both are added to the list before initData sets the adapter.
     */
    private void initViews() {
        View view = getView();
        listView = view.findViewById(R.id.file_listview);
        emptyLayout = view.findViewById(R.id.file_include_empty);
        emptyText = view.findViewById(R.id.include_folderempty_tv);
        emptyIcon = view.findViewById(R.id.include_folderempty_iv);

        View headView = View.inflate(activity, R.layout.include_fileall_head, null);
        headerRoot = headView.findViewById(R.id.fileall_head_rl_root);
        addFolderView = headView.findViewById(R.id.fileall_head_iv_addfolder);
        // Add-folder starts hidden at the root; enterFolder makes it visible when a subfolder
        // opens.
        addFolderView.setVisibility(View.GONE);
        View displayOption = headView.findViewById(R.id.fileall_head_iv_display_option);
        View searchView = headView.findViewById(R.id.fileall_head_ll_search);

        /*
         * footer_view
         */
        footerView = View.inflate(activity, R.layout.include_fileall_footer, null);
        footerInfoText = footerView.findViewById(R.id.fileall_footer_tv_info);
        listView.addFooterView(footerView);
        addFolderView.setOnClickListener(this);
        displayOption.setOnClickListener(this);
        searchView.setOnClickListener(this);
        listView.addHeaderView(headView);
        // The header root starts hidden; updateCheckMode and enterFolder hide it again while check
        // mode is on.
        headerRoot.setVisibility(View.GONE);

        // Taken from rootView, the fragment's own layout, not from the header.
        confirmButton = rootView.findViewById(R.id.share_space_btn_confirm);
    }

    /**
     * Seeds both stacks with a root entry titled share_space and builds the adapter on the
     * still-null fileList. In showMode 1 or 2 it also replaces the upload button with the confirm
     * bar labelled for moving or sharing.
     */
    private void initData() {
        showEmptyFileView();
        requestQueue = ExecutorPools.getSinglePool();
        FileInfo fi = new FileInfo();
        fi.fileid = folderPath;
        fi.filename = getString(R.string.share_space);
        pathStack.add(fi);
        scrollStack.add(0);
        fileAdapter = new ShareSpaceFileListAdapter(activity, fileList, this);
        if (activity.showMode == 1 || activity.showMode == 2) {
            switch (activity.showMode) {
                case 1:
                    confirmButton.setText(R.string.move_to_here);
                    break;
                case 2:
                    confirmButton.setText(R.string.share_to_here);
                    break;
            }
            rootView.findViewById(R.id.share_space_files_iv_upload).setVisibility(View.GONE);
            rootView.findViewById(R.id.share_space_rl_bottom).setVisibility(View.VISIBLE);
            fileAdapter.setShowMore(false);
            updateConfirmButton();
        }
        listView.setAdapter(fileAdapter);
        // loadFiles does nothing until visible is set, so before onVisible runs only the file-list
        // and deleted-list requests go out here.
        refreshList();
        requestFileList();
        requestDelList();
    }

    private void initListeners() {
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        rootView.findViewById(R.id.share_space_files_iv_upload).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        rootView.findViewById(R.id.share_space_btn_create_folder).setOnClickListener(this);
    }

    /**
     * Works only in pick mode with a known source path. Confirm is disabled when the current
     * folder is the source folder or the cached move list is missing or empty. It is also disabled
     * when folderPath equals or starts with the fileid of any folder in that list; files in the
     * list are skipped in this check.
     */
    private void updateConfirmButton() {
        if (!activity.isPickMode()) {
            return;
        }
        String initFolderPath = activity.getMovePath();
        if (TextUtils.isEmpty(initFolderPath)) {
            return;
        }
        if (folderPath.equals(initFolderPath)) {
            confirmButton.setEnabled(false);
            return;
        } else {
            List<FileInfo> list = (List<FileInfo>) SessionManager.getInstance().getSoftCache("moveFileList");
            if (list == null || list.size() == 0) {
                confirmButton.setEnabled(false);
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                FileInfo info = list.get(i);
                if (info.is_file == 1) {
                    continue;
                }
                if (folderPath.equals(info.fileid) || folderPath.startsWith(info.fileid)) {
                    confirmButton.setEnabled(false);
                    return;
                }
            }
            confirmButton.setEnabled(true);
        }
    }

    //刷新列表
    private void refreshList() {
        loadFiles(false);
    }


    //  加载list
    private void loadFiles(boolean isFirst) {
        // Skipped while the fragment is not visible; onVisible calls it again once visible is set.
        if (!visible) {
            return;
        }
        // The previous task's running flag is cleared before the new task is queued, so only the
        // newest load counts as current.
        if (fileLoadTask != null) {
            fileLoadTask.running = false;
            fileLoadTask = null;
        }
        fileLoadTask = new LoadShareSpaceFilesTask(activity, handler, folderPath, 0, pageLimit, requestType, groupBean.group_id, isFirst);
        requestQueue.execute(fileLoadTask);
        // First call after creation: the 500-row task is queued, then pageLimit drops to 0 and the
        // method recurses once, replacing it with a limit-0 task. Every later call queues a single
        // limit-0 task.
        if (pageLimit > 0) {
            pageLimit = 0;
            loadFiles(isFirst);
        }
    }


    // 刷新文件列表
    public void requestFileList() {
        // Queued on requestQueue together with the load tasks rather than sent directly. The
        // answer is an Entity3910, which handleFileListResult compares against folderPath as it
        // stands when the answer arrives.
        Entity3910 entity = new Entity3910();
        entity.meiid = SessionManager.getInstance().getUid(); // 当前登录的美贝壳
        entity.group_id = groupBean.group_id;
        entity.querynums = queryCount;
        entity.folder_path = folderPath; // 0 - 根目录
        entity.setHandler(handler);
        entity.setDeviceSn(groupBean.device_sn);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        requestQueue.execute(task);
    }

    // 刷新删除文件列表
    public void requestDelList() {
        // Carries no folder_path, so it covers the whole group; handleDelListResult repeats it
        // while entries keep coming back.
        Entity3911 entity = new Entity3911();
        entity.meiid = SessionManager.getInstance().getUid(); // 当前登录的美贝壳
        entity.group_id = groupBean.group_id;
        entity.querynums = queryCount;
        entity.setHandler(handler);
        entity.setDeviceSn(groupBean.device_sn);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        requestQueue.execute(task);
    }

    private void createFolder(String folderName) {
        // Sent directly through ClientConnectFactory rather than queued. The wait-dialog flag
        // makes handleEntity close the dialog when the reply arrives.
        releaseBus();
        Entity3914 entity = new Entity3914();
        entity.setShowNetReqDialog(true);
        entity.setMeiid(SessionManager.getInstance().getUid()); // 当前登录的美贝壳
        entity.group_id = groupBean.group_id;
        entity.folder_path = this.folderPath; // 0 - 根目录
        entity.folder_name = folderName;
        entity.setHandler(handler);
        entity.setDeviceSn(groupBean.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    // 云端云：重命名
    private void renameFile(FileInfo fi, String newName) {
        // Sent like createFolder; the reply goes to handleRenameResult, or, after a status-8
        // error, is treated as success in handleEntityResult.
        releaseBus();
        Entity3915 entity = new Entity3915();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid(); // 当前登录的美贝壳
        entity.group_id = groupBean.group_id;
        entity.new_filename = newName;
        entity.fileid = fi.fileid;
        entity.folder_path = this.folderPath; // 0 - 根目录
        entity.setHandler(handler);
        entity.setDeviceSn(groupBean.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void deleteFiles(List<FileInfo> infos) {
        // A null or empty selection sends nothing.
        if (infos == null || infos.size() == 0) { return ; }
        releaseBus();
        Entity3913 entity3913 = new Entity3913();
        entity3913.setShowNetReqDialog(true);
        entity3913.meiid = SessionManager.getInstance().getUid();
        entity3913.group_id = groupBean.group_id;
        entity3913.folder_path = this.folderPath;
        entity3913.filelist = infos;
        entity3913.setHandler(handler);
        entity3913.setDeviceSn(groupBean.device_sn);
        entity3913.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3913);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.popup_share_space_ll_create:
            case R.id.popup_tv_create_folder:
            case R.id.share_space_btn_create_folder:
            case R.id.fileall_head_iv_addfolder:
                showCreateFolderDialog();
                break;
            case R.id.fileall_head_iv_display_option:
                activity.showDisplayOption(view);
                break;
            case R.id.file_option_iv_more:
                showMoreMenu();
                break;
            case R.id.file_tv_checkall:
                toggleCheckAll();
                break;
            case R.id.file_tv_select:
                toggleCheckMode();
                break;
            case R.id.share_space_btn_confirm:
                // Pick-mode result: returns the current folder, the readable path from
                // getDisplayFolderPath and the group details with result code 0x510, then closes
                // the picker.
                Intent intent = new Intent();
                intent.putExtra("folderPath", folderPath);
                intent.putExtra("displayFolderPath", getDisplayFolderPath());
                intent.putExtra("groupId", groupBean.group_id);
                intent.putExtra("groupName", groupBean.group_name);
                intent.putExtra("groupDeviceSn", groupBean.device_sn);
                intent.putExtra("deviceOffline", deviceOffline);
                activity.setResult(0x510, intent);
                activity.finish();
                break;
            case R.id.filemore_download:
                // Download needs a non-empty list. The bean carries the group, the device and the
                // files to DownloadModeDialog.
                List<FileInfo> files = (List<FileInfo>) view.getTag(R.id.obj);
                if (files == null || files.size() == 0) return;
                DownloadToShellCloudBean downloadBean = new DownloadToShellCloudBean();
                downloadBean.queryType = 1;
                downloadBean.groupId = groupBean.group_id;
                downloadBean.fileList = files;
                downloadBean.device_sn = groupBean.device_sn;
                DownloadModeDialog downloadModeDialog = new DownloadModeDialog(activity, this, downloadBean);
                downloadModeDialog.show();
                break;
            case R.id.filemore_delete:
                files = (List<FileInfo>) view.getTag(R.id.obj);
                DeletePopup.showDeleteConfirm(activity, this, this.getView(), files);
                break;
            case R.id.filemore_rename:
                // Rename acts on the first entry of the tagged list.
                FileInfo fi = ((List<FileInfo>) view.getTag(R.id.obj)).get(0);
                FileRenameDialog fileRenameDialog = new FileRenameDialog(activity, this);
                fileRenameDialog.show(fi);
                break;
            case R.id.filemore_move:
                moveFiles(view);
                break;
            case R.id.filemore_share:
                files = (List<FileInfo>) view.getTag(R.id.obj);
                new ShareProgressDialog(activity,files);
                break;
            case R.id.popwindow_tv_delete:
                // Reached from the delete confirmation, whose view tag holds the files.
                deleteFiles((List<FileInfo>) view.getTag());
                break;
            case R.id.popup_share_space_ll_manager:
            case R.id.share_space_iv_more:
                Bundle bundle = new Bundle();
                bundle.putString("group_id", groupBean.group_id);
                bundle.putParcelable("GroupBean", groupBean);
                ActivityUtils.startActivity(activity, ShareSpaceDetailActivity.class, bundle, 1, false);
                break;
            case R.id.share_space_files_iv_upload:
                // The device lookup runs off the main thread. Its result comes back as message
                // 1376 with arg1 0 and opens UploadModeDialog.
                ExecutorPools.getPool2().execute(new Runnable() {
                    @Override
                    public void run() {
                        long meiid = SessionManager.getInstance().getUid();
                        List<YunbangEntity> list = BindYunbangManager.getInstance().queryByMasterMeiid(meiid);
                        Message.obtain(handler, 1376, list).sendToTarget();
                    }
                });
                break;
            case R.id.popup_tv_from_local:
            case R.id.popup_tv_from_device:
            case R.id.item_dialog_upload_mode_rl_root:
                // A device tag opens server-file selection from that device into the current
                // folder. An Integer tag holds a menu id that chooses local upload or a new
                // folder.
                Object obj = view.getTag(R.id.obj);
                Bundle bd = new Bundle();
                if (obj instanceof YunbangEntity) {
                    bd.putParcelable("GroupBean", groupBean);
                    bd.putString("FolderPath", folderPath);
                    bd.putParcelable("YunbangEntity", (YunbangEntity) obj);
                    ActivityUtils.startActivity(activity, SelectServerFilesActivity.class, bd, 1, false);
                } else if (obj instanceof Integer) {
                    switch ((int) obj) {
                        case R.id.local_upload:
                            ActivityUtils.startActivityForResult(activity, SelectLocalUploadModeActivity.class, 1, false);
                            break;
                        case R.id.create:
                            showCreateFolderDialog();
                            break;
                    }
                }
                break;
            case R.id.popup_tv_upload_file:
                YunbangEntity yb = BindYunbangManager.getInstance().queryBySn(SessionManager.getInstance().getUid(), groupBean.device_sn);
                ShareSpaceUploadPopup uploadPopup = new ShareSpaceUploadPopup(activity, rootView.findViewById(R.id.share_space_files_iv_upload), this, yb);
                uploadPopup.show();
                break;
            case R.id.item_file_disk_iv_more_1:
            case R.id.item_file_disk_iv_more_2:
                fi = (FileInfo) view.getTag();
                FileRenameDialog renameDialog = new FileRenameDialog(activity, this);
                renameDialog.show(fi);
                break;
            case R.id.item_file_iv_more:
                // The tag holds the row index into fileList.
                int position = (int) view.getTag();

                if (fileList == null) {
                    return;
                }
                FileInfo info = fileList.get(position);
                if (info == null) {
                    return;
                }
                List<FileInfo> infos = new ArrayList<FileInfo>();
                infos.add(info);
                new PopupFileMore(activity, infos, this, false, 3).show();
                break;
            case R.id.item_file_rl_root:
                position = (int) view.getTag(R.id.position);
                if (fileList == null) {
                    return;
                }
                fi = fileList.get(position);
                if (fi == null) {
                    return;
                }
                // Clears the row's red change dot at once; sendFileAction, called from
                // onFileClick, clears the stored flag.
                View viewRed = (View) view.getTag(R.id.dot_view);
                if (viewRed != null) {
                    viewRed.setVisibility(View.GONE);
                }
                fi.new_change = 0;
                onFileClick(fi);
                break;
        }
    }

    private void showCreateFolderDialog() {
        if (createFolderDialog == null) {
            createFolderDialog = new CreateFolderDialog(activity, this);
        }
        createFolderDialog.show();
    }

    /**
     * The files to move travel through the session soft cache under moveFileList, not in the
     * bundle. The picker opened here with ShowMode 1 reads that key in updateConfirmButton, and
     * onActivityResult reads it again for request code 257.
     */
    private void moveFiles(View view) {
        List<FileInfo> list = (List<FileInfo>) view.getTag(R.id.obj);
        SessionManager.getInstance().putSoftCache("moveFileList", list);
        Bundle bundle = new Bundle();
        bundle.putParcelable("GroupBean", groupBean);
        bundle.putInt("ShowMode", 1);
        bundle.putString("MoveFolderPath", folderPath);
        ActivityUtils.startActivity(activity,ShareSpaceActivity.class,bundle,257,false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Selected files come through the soft cache key SelectedList. When the first file's
        // yunbang_sn equals the group's device, they are added directly with
        // AddFilesProgressDialog. Otherwise FileUtils shows an upload confirmation from that
        // device, with offline state and path details.
        if (resultCode == 1284) {
            List<FileInfo> list = null;
            Object obj = SessionManager.getInstance().getSoftCache("SelectedList");
            if (obj instanceof ArrayList) {
                list = (ArrayList<FileInfo>) obj;
            }
            if (list == null || list.size() == 0) {
                return;
            }
            FileInfo fi = list.get(0);
            if (TextUtils.isEmpty(fi.yunbang_sn)) {
                return;
            }
            if (groupBean.device_sn.equals(fi.yunbang_sn)) {
                AddFilesProgressDialog dialog = new AddFilesProgressDialog(activity, groupBean.device_sn, groupBean.group_id, list, folderPath, handler);
            } else {
                FileUtils.showUploadConfirmDialog(deviceOffline, activity, list, fi.yunbang_sn, groupBean.device_sn, folderPath, groupBean.group_id, handler,
                        groupBean.group_name, getDisplayFolderPath());
            }
        } else if (resultCode == 1285) {
            // Files picked for transfer come through the same SelectedList cache key and go to
            // transferFiles.
            List<FileInfo> list = null;
            Object obj = SessionManager.getInstance().getSoftCache("SelectedList");
            if (obj instanceof ArrayList) {
                list = (ArrayList<FileInfo>) obj;
            }
            if (list == null || list.size() == 0) {
                return;
            }
            transferFiles(list);
        } else if (resultCode == 0x509) {
            String name = data.getStringExtra("name");
            if (TextUtils.isEmpty(name)) {
                return;
            }
            groupBean.group_name = name;
            updateTitle(name);
        } else if (requestCode == 257) {
            List<FileInfo> list = (List<FileInfo>) SessionManager.getInstance().getSoftCache("moveFileList");
            if (list == null || list.size() == 0) {
                return;
            }
            if (data == null) {
                return;
            }
            String toPath = data.getStringExtra("folderPath");
            if (TextUtils.isEmpty(toPath)) {
                return;
            }
            MoveFilesDialog moveFilesDialog = new MoveFilesDialog(activity, groupBean.device_sn, groupBean.group_id, list, folderPath, handler, toPath);
        } else if (resultCode == 0x511) {
            Logger.debug(logTag, "下载到贝壳云");
            if (data == null) {
                return;
            }
            // This local folderPath shadows the field: it is the destination chosen on the device,
            // not the current share folder.
            String folderPath = data.getStringExtra("folderPath");
            String deviceSn = data.getStringExtra("deviceSn");
            if (TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(deviceSn)) {
                Logger.debug(logTag, "目录路径以及设备SN为空");
                return;
            }
            DownloadToShellCloudBean downloadBean = (DownloadToShellCloudBean) SessionManager.getInstance().getSoftCache("DownloadToShellCloudBean");
            DownloadToDeviceDialog dialog = new DownloadToDeviceDialog(activity, deviceSn, folderPath, handler, downloadBean);
        }
    }

    /**
     * Joins the names of all stack entries except those whose fileid is "0", each prefixed with
     * "/". A stack [root, A, B] gives "/A/B", and the root alone gives "".
     */
    private String getDisplayFolderPath() {
        StringBuffer buffer = new StringBuffer();
        if (pathStack != null && pathStack.size() > 0) {
            for (int i = 0; i < pathStack.size(); i++) {
                FileInfo fileInfo = pathStack.get(i);
                if (fileInfo != null && !"0".equals(fileInfo.fileid)) {
                    buffer.append("/");
                    buffer.append(fileInfo.filename);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * While offline the upload starts only after the user confirms in ConfirmDialog; otherwise it
     * starts at once.
     */
    private void transferFiles(final List<FileInfo> files) {
        if (deviceOffline) {
            ConfirmDialog dialog = new ConfirmDialog(activity, 21, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.dialog_confirm_tv_confirm) {
                        ShareUploadDialog uploadDialog = new ShareUploadDialog(activity, groupBean.device_sn, files, folderPath, handler,
                                groupBean);
                    }
                }
            });
            dialog.show();
        } else {
            ShareUploadDialog uploadDialog = new ShareUploadDialog(activity, groupBean.device_sn, files, folderPath, handler,
                    groupBean);
        }
    }

    // 更新底部的文件夹和文件数量
    private void updateFileCount() {
        // The footer stays blank for an empty list and at the root. Otherwise folders (is_file 0)
        // and files are counted, e.g. 3 folders and 7 files fill folder_and_file_number with 3 and
        // 7.
        if (fileList == null || fileList.size() == 0) {
            footerInfoText.setText("");
            return;
        }
        if ("0".equals(folderPath)) {
            footerInfoText.setText("");
            return;
        }

        int folderCount = 0;
        int fileCount = 0;
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo info = fileList.get(i);
                if (info.is_file == 0) {
                    folderCount++;
                } else {
                    fileCount++;
                }
            }
        }
        String msg = String.format(getString(R.string.folder_and_file_number), folderCount, fileCount);
        footerInfoText.setText(msg);

    }

    /**
     * Used both when entering and when leaving check mode. It clears checkAll and every row's
     * isCheck so that no selection survives a switch, then syncs the activity and the adapter.
     */
    private void updateCheckMode() {
        checkAll = false;
        activity.setCheckMode(checkMode);
        activity.setCheckAll(checkAll);
        fileAdapter.setCheckModel(checkMode);
        if (fileList != null) {
            Iterator<FileInfo> iterator = fileList.iterator();
            while (iterator.hasNext()) {
                FileInfo fi = iterator.next();
                fi.isCheck = false;
            }
        }
        fileAdapter.notifyDataSetChanged();
        if (checkMode) {
            headerRoot.setVisibility(View.GONE);
        }
    }

    /**
     * With checkAll set, the whole list counts without reading the flags; otherwise only checked
     * rows count. A null list gives 0.
     */
    public void updateCheckCount() {
        int count = 0;
        if (checkAll) {
            count = fileList == null ? 0 : fileList.size();
        } else {
            if (fileList != null) {
                for (FileInfo fi : fileList) {
                    if (fi.isCheck) {
                        count++;
                    }
                }
            }
        }
        activity.setCheckCount(count);
    }

    private void openFolder(FileInfo fileInfo) {
        enterFolder(fileInfo.fileid, fileInfo.filename);
    }

    /**
     * Clears the stored new-change flag of the clicked entry off the main thread, keyed by user,
     * group, parentPath and fileid.
     */
    private void sendFileAction(final FileInfo fileInfo) {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                ChatDao.updateNewChange(activity, SessionManager.getInstance().getUid(), groupBean.group_id, fileInfo.parentPath, fileInfo.fileid, 0);
            }
        });
    }

    /**
     * In check mode a click only toggles the row: unchecking clears checkAll, and checking sets it
     * only if every row is now checked. Otherwise a folder is pushed on both stacks with the
     * current first visible position and opened. Files are ignored in pick mode, images and videos
     * open in the browser, and other files go to openOrDownloadFile.
     */
    private void onFileClick(FileInfo fileInfo) {
        if (checkMode) {
            fileInfo.isCheck = !fileInfo.isCheck;
            if (!fileInfo.isCheck) {
                checkAll = false;
                activity.setCheckAll(checkAll);
            } else {
                checkAll = true;
                if (fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        if (!fileList.get(i).isCheck) {
                            checkAll = false;
                            break;
                        }
                    }
                }
                activity.setCheckAll(checkAll);
            }
            fileAdapter.notifyDataSetChanged();
            updateCheckCount();
            return;
        }
        sendFileAction(fileInfo);
        //如果是文件夹
        if (fileInfo.is_file == 0) {
            int pos = listView.getFirstVisiblePosition();
            Logger.debug(logTag, "第一个可见的view为:" + pos);
            pathStack.add(fileInfo);
            scrollStack.add(pos);
            scrollToTop = true;
            openFolder(fileInfo);
        } else {
            //选文件模式下点击文件不做处理
            if (activity.isPickMode()) {
                return;
            }
            //可浏览的媒体文件进入浏览界面
            if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                // BrowseFileActivity reads this static list. It is refilled with the current
                // folder's images and videos, and position is the clicked entry's index among
                // them, found by identity. E.g. rows [folder, image, doc, video] with the video
                // clicked give [image, video] and position 1.
                List<FileInfo> fileList = BrowseFileActivity.browseFileList;
                fileList.clear();
                int position = 0;
                if (this.fileList != null) {
                    for (int i = 0; i < this.fileList.size(); i++) {
                        FileInfo fileInfo1 = this.fileList.get(i);
                        if (FileUtils.isImageOrVideoType(fileInfo1.mediatype)) {
                            fileList.add(fileInfo1);
                            if (fileInfo == fileInfo1) {
                                position = fileList.size() - 1;
                            }
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putString("fileName", fileInfo.filename);
                bundle.putInt("ShowMode", 3);
                bundle.putParcelable("GroupBean", groupBean);
                bundle.putString("FolderPath", folderPath);
                ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
                return;
            }
            FileUtils.openOrDownloadFile(activity, handler, fileInfo);
        }

    }

//显示空文件视图
    private void showEmptyFileView() {
        // Resets the empty view to the no-files look with a 125 dp icon; enterFolder calls it to
        // undo an earlier error look.
        emptyText.setText(R.string.no_file_o);
        emptyIcon.setImageResource(R.drawable.file_empty_icon);
        int iconSize = DensityUtils.dip2px(125);
        ViewGroup.LayoutParams layoutParams = emptyIcon.getLayoutParams();
        layoutParams.width = iconSize;
        layoutParams.height = iconSize;
        emptyIcon.setLayoutParams(layoutParams);
    }

//显示错误提示
    private void showEmptyError(String errorText) {
        // Swaps the text and a 46 dp error icon, and shows the empty view at once.
        // showEmptyFileView, by contrast, leaves visibility to its caller.
        emptyText.setText(errorText);
        emptyIcon.setImageResource(R.drawable.msg_send_error);
        int iconSize = DensityUtils.dip2px(46);
        ViewGroup.LayoutParams layoutParams = emptyIcon.getLayoutParams();
        layoutParams.width = iconSize;
        layoutParams.height = iconSize;
        emptyIcon.setLayoutParams(layoutParams);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the rows and the footer before loading, so the previous folder's entries do not show
     * under the new title. Callers push the stacks; this method does not.
     */
    private void enterFolder(String folderPath, String name) {

        fileList = null;
        fileAdapter.notifyDataSetChanged();
        footerInfoText.setText("");
        this.folderPath = folderPath;
        this.folderName = name;
        showEmptyFileView();
        emptyLayout.setVisibility(View.GONE);
        // Runs after folderPath changes, because it compares against the new folder.
        updateConfirmButton();
        updateTitle(folderName);
        activity.setSelectVisibility(View.VISIBLE);
        addFolderView.setVisibility(View.VISIBLE);
        if (checkMode) {
            headerRoot.setVisibility(View.GONE);
        }
        refreshList();
        requestFileList();
    }

    //根目录显示群组名称
    private void updateTitle(String title) {
        // At the root the group name always replaces the passed title, which may be null there
        // because folderName starts out null.
        if (folderPath.equals("0")) {
            activity.updateTitle(groupBean.group_name);
        } else {
            activity.updateTitle(title);
        }
    }

    @Override
    public void onRefresh() {
        requestFileList();
        requestDelList();
        refreshList();
    }

    //退出选择模式或返回上一级目录
    @Override
    public boolean isBackHandled() {
        // Leaving check mode takes priority, and at the root false is returned so that the host
        // handles back. Otherwise the current folder is popped from both stacks and the new top is
        // reopened with restoreScroll set, which brings its saved position back. If the stack
        // empties, a root entry named by R.string.file is recreated.
        if (checkMode) {
            checkMode = false;
            updateCheckMode();
            return true;
        }
        if (folderPath.equals("0")) {
            return false;
        }
        if (pathStack.size() > 0) {
            pathStack.remove(pathStack.size() - 1);
        }
        if (scrollStack.size() > 0) {
            savedScrollPos = scrollStack.get(scrollStack.size() - 1);
            scrollStack.remove(scrollStack.size() - 1);
        } else {
            savedScrollPos = 0;
        }
        FileInfo fileInfo;
        if (pathStack.size() > 0) {
            fileInfo = pathStack.get(pathStack.size() - 1);
        } else {
            fileInfo = new FileInfo();
            fileInfo.fileid = "0";
            fileInfo.filename = getString(R.string.file);
            pathStack.add(fileInfo);
            scrollStack.add(0);
        }
        // Leaving the folder a search jumped into brings the search screen back, only once.
        if (folderPath.equals(searchFolderPath)) {
            searchFolderPath = null;
            ActivityUtils.startActivityWithFlags(activity, FolderSearchActivity.class, 131072);
        }
        restoreScroll = true;
        openFolder(fileInfo);
        return true;
    }

    @Override
    public void onError(String folderName) {
        createFolder(folderName);
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String newName) {
        // Renames the given entry in the current folder.
        renameFile(fileInfo, newName);
    }

    //当前目录中没有同名文件时返回true
    @Override
    public boolean confirmFile(FileInfo fileInfo, String name) {
        // The name check ignores case and runs against every row, files and folders alike, without
        // looking at fileInfo. With no rows it returns true.
        if (fileList != null && fileList.size() != 0) {
            for (int i = 0; i < fileList.size(); i++) {
                if (name.equalsIgnoreCase(fileList.get(i).filename)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        if (activity == null) {
            return;
        }
        visible = true;
        updateTitle(folderName);
        activity.setCheckMode(checkMode);
        activity.setCheckAll(checkAll);
        updateCheckCount();
        refreshList();
        requestFileList();
        if (hasSkipFile) {
            hasSkipFile = false;
            openFileLocation(skipFileInfo, skipMode);
        }
    }

    //全选与是否点击一键选择
    public void toggleCheckAll() {
        // Flips checkAll and copies the new value to every row, then refreshes the count.
        checkAll = !checkAll;
        activity.setCheckAll(checkAll);

        List<FileInfo> list = fileList;
        if (list != null) {
            Iterator<FileInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                FileInfo fileInfo = iterator.next();
                fileInfo.isCheck = checkAll;
            }
        }
        fileAdapter.notifyDataSetChanged();
        updateCheckCount();
    }

//切换选择模式

    public void toggleCheckMode() {
        checkMode = !checkMode;
        updateCheckMode();
    }

    public void showMoreMenu() {
        List<FileInfo> list = getCheckedFiles();
        PopupFileMore popupFileMore = new PopupFileMore(activity, list, this, false, 3);
        popupFileMore.show();
    }

//获得选中的文件列表
    private List<FileInfo> getCheckedFiles() {
        // Returns a new list, empty when nothing is checked; PopupFileMore receives it as it is.
        List<FileInfo> list = new ArrayList<FileInfo>();
        // 添加选中的文件
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo fileInfo = fileList.get(i);
                if (fileInfo.isCheck) {
                    list.add(fileInfo);
                }
            }
        }
        return list;
    }

//文件点定位
    public void openFileLocation(FileInfo fileInfo, int showMode) {
        // Does nothing if the target's filepath is already the current folder. Mode 1 keeps the
        // stack and remembers the folder for isBackHandled; other modes start a fresh stack. The
        // target is pushed and opened at once, while a background walk fills in its ancestors.
        if (folderPath.equals(fileInfo.filepath)) {
            return;
        }
        if (checkMode) {
            toggleCheckMode();
        }
        if (showMode == 1) {
            searchFolderPath = fileInfo.filepath;
        } else {
            pathStack.clear();
            scrollStack.clear();
        }
        pathStack.add(fileInfo);
        scrollStack.add(0);
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                // Starting from the target's fileid, each stored folder record is posted with arg1
                // 1, and its parentPath becomes the next id. The walk ends at an empty parentPath
                // or at an id with no record. E.g. target C with parent B and grandparent A posts
                // C, B, A, and the handler turns stack [C] into [A, B, C]. Only a missing record
                // for the target itself posts arg1 2.
                String nextPath = fileInfo.fileid;
                FileInfo fi;
                long meiid;
                while (!TextUtils.isEmpty(nextPath)) {
                    meiid = SessionManager.getInstance().getUid();
                    fi = ChatDao.queryFolderByFileId(activity, meiid, groupBean.group_id, nextPath);
                    if (fi == null) {
                        if (fileInfo.fileid.equals(nextPath)) {
                            Message.obtain(handler, 1376, 2, 0).sendToTarget();
                        }
                        nextPath = null;
                    } else {
                        nextPath = fi.parentPath;
                        Message.obtain(handler, 1376, 1, 0, fi).sendToTarget();
                    }
                }
            }
        });
        // Opened immediately; the title may change again when the walk's message for the target
        // arrives.
        openFolder(fileInfo);
    }

    public void onHide() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_share_space_files;
    }
}
