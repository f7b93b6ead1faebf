/*
 * Lists the files of one media kind (queryType: pictures, music, video or documents) for a device
 * and handles selecting, renaming, moving, deleting, collecting and downloading them. Refreshing
 * runs two paths: requestFileList sends a paged Entity3628 compare request, and requestList runs a
 * LoadMediaFileTask; both go through dataSourceFactory. Every task and network entity reports back
 * through the one handler, which drops messages once the fragment is detached or destroyed. A 3628
 * result decides whether to reload the local list and fetch the next page, and local results
 * replace fileList and feed the adapter. fileList, checkMode, checkAll and offset are shared by
 * the click, result and visibility callbacks, so each of them reads the current list rather than a
 * copy.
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
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.activity.group.SelectShareSpaceActivity;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.adapter.FileThumbAdapter;
import com.cydeza.meicloud.adapter.MbkBaseAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.CreateFolderDialog;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.base2.LazyLoadFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3601;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3628;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadMediaFileTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 按类型（图片、音乐、视频、文档）显示文件列表
 */
public class FileListFragment extends LazyLoadFragment implements
        FileOperationListener, XListView.XListViewListener {
    /**
     * Used only as the tag for Logger.debug output.
     */
    private String logTag = "FileMediaFragment";
    private FileActivity fileActivity;
    /**
     * Recreated by onSelected when the display mode changes; onDataResult hands it each new
     * fileList through notifyDataSetChanged(fileList).
     */
    private MbkBaseAdapter<FileInfo> adapter;
    /**
     * 最后移动的文件
     */
    private List<FileInfo> pendingMoveFiles;
    /**
     * Set in initData: the single pool for the documents page, the secondary pool for the other
     * kinds. Both the local load tasks and the 3628 compare requests are submitted to it.
     */
    private LazyExecutor dataSourceFactory;
    private CreateFolderDialog addFolderDialog;

    private XListView listView;
    private View headerView;
    private View footerView;
    private View documentHeadView;
    private View emptyView;
    private TextView footerInfoView;
    /**
     * Number of entries asked for per Entity3628 request (querynums); offset grows by this amount
     * after a page with no deletions.
     */
    private int pageSize = 300;
    /**
     * 首次加载的条数，加载后置0
     */
    private int pendingLoadCount = 500;
    /**
     * 当前请求偏移量
     */
    private int offset;
    /**
     * Created on the first rename click and reused after that; handleRenameResult dismisses it
     * whatever the result is.
     */
    private FileRenameDialog renameDialog;

    /**
     * Starts empty and is replaced as a whole by each local load result. Row tags, selection
     * counts, the footer count and the browse list all index into or iterate this list, so they
     * must be read after the latest replacement.
     */
    private List<FileInfo> fileList = new ArrayList<>();
    /**
     * true选择模式，false查看模式
     */
    private boolean checkMode;
    /**
     * 文件列表显示方式：0列表，1缩略图
     */
    private int viewMode;
    /**
     * 全选
     */
    private boolean checkAll;
    /**
     * Sort kind sent as order_kind in every 3628 request; onDeselected changes it.
     */
    private int orderKind = 3;
    /**
     * 1图片 2音乐 4视频 8文档
     */
    private int queryType = 8;
    /**
     * 文档类型过滤
     */
    private int typeFilter = 8;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * dispatches on msg.what. The code is the same whether the sender is a load task, a network
     * entity or a delayed self-message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(logTag, "handleMessage:" + msg.what);
            // isAdded and the base class's destroyed flag stop late results from touching views or
            // the activity after the fragment is gone.
            if (!isAdded()) return;
            if (destroyed) return;
            switch (msg.what) {
                // Plain reload result; onDataResult ignores it in check mode so the user's ticks
                // are not lost under them.
                case 1283:
                    // 本地列表结果
                    onDataResult(msg, false);
                    break;
                case 1289:
                    // 文档类型筛选后的列表结果
                    onDataResult(msg, true);
                    /* 新列表中的文件未勾选，取消全选 */
                    checkAll = false;
                    fileActivity.setCheckAll(checkAll);
                    /* 列表变化后重新计算勾选数 */
                    updateCheckCount();
                    break;
                // 1025 carries a successful entity and 1026 a failed one; a null obj is dropped
                // before any cast is used.
                case 1025:
                    IEntity data = (IEntity) msg.obj;
                    if (data == null) return;
                    handleResult(data);
                    break;
                case 1026:
                    IEntity abstractEntity = (IEntity) msg.obj;
                    if (abstractEntity == null) return;
                    handleFailure(abstractEntity);
                    break;
                // Pending 1287 messages are cancelled by handleResult and isBackHandled, so this
                // only runs if neither came first.
                case 1287:
                    releaseBus();
                    break;
                // Posted by handleFileListResult three seconds after a page that had only
                // requested entries; requestFileList also cancels any pending copy.
                case 1288:
                    requestFileList();
                    break;
                // One-time reload scheduled by the first requestList call.
                case 1315:
                    reloadList();
                    break;
            }
        }

        /**
         * @param isAppend 为true时选择模式下也更新列表
         */
        private void onDataResult(Message msg, boolean isAppend) {
            Logger.debug(logTag, "dataResult");
            // Only a filter result (isAppend true) is applied while in check mode; a 1283 result
            // is dropped then.
            if (!isAppend) {
                if (checkMode) return;
            }
            // msg.obj must be a non-null List<FileInfo>; the unchecked cast and the size() call
            // depend on it.
            fileList = (List<FileInfo>) msg.obj;
            if (fileList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged(fileList);
            updateCountText();
        }
    };

    /**
     * The argument is read back in onCreate into both queryType and typeFilter.
     */
    public static FileListFragment newInstance(int queryType) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putInt("queryType", queryType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both fields keep their default of 8, the documents page.
        if (getArguments() != null) {
            queryType = getArguments().getInt("queryType");
            typeFilter = queryType;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FileActivity; any other context fails this cast with
        // ClassCastException.
        fileActivity = (FileActivity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_file_all;
    }

    /**
     * Cancels a pending 1287, dismisses the wait dialog when the entity asked for one, then
     * dispatches on the entity's concrete class. Classes not listed are ignored after logging.
     */
    protected void handleResult(IEntity data) {
        handler.removeMessages(1287);
        if (data.isShowNetReqDialog()) {
            resetBus();
        }
        Logger.debug(logTag, "返回了功能号:" + data.getSubfunction() + "---返回码为:"
                + data.getCode());
        if (data instanceof Entity3628) {
            handleFileListResult((Entity3628) data);
        } else if (data instanceof Entity3601) {
            //添加文件夹
            handleCreateFolderResult((Entity3601) data);
        } else if (data instanceof Entity3602) {
            //重命名
            handleRenameResult((Entity3602) data);
        } else if (data instanceof Entity3603) {
            //移动或者删除文件
            handleBatchResult((Entity3603) data);
        } else if (data instanceof Entity3301) {
            //收藏文件
            handleCollectResult((Entity3301) data);
        }
    }

    /**
     * Chooses on containStatus(8) and then on the subfunction. With that status: 3628 is resent,
     * 3602 is completed as a successful rename, and anything else shows a tip. Without it: 3603
     * shows a tip and every other entity is resent through DownloadHelper.resendEntity.
     */
    private void handleFailure(IEntity data) {
        if (data.isShowNetReqDialog()) {
            resetBus();
        }

        if (data.containStatus(8)) {
            switch (data.getSubfunction()) {
                case 3628:
                    DownloadHelper.resendEntity(data);
                    break;
                case 3602:
                    /* 按重命名成功处理 */
                    Entity3602 e3602 = (Entity3602) data;
                    // Forcing code 0 sends handleRenameResult down its success branch: it
                    // dismisses the dialog, leaves check mode, reloads and shows a toast.
                    e3602.code = 0;
                    handleRenameResult(e3602);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, data);
                    break;

            }
        } else {
            switch (data.getSubfunction()) {
                case 3603:
                    DownloadHelper.showTimeoutTip(activity, data);
                    break;
                default:
                    DownloadHelper.resendEntity(data);
                    break;
            }
        }
    }

    /**
     * 处理3628文件列表比对结果
     */
    private void handleFileListResult(Entity3628 data) {
        // Stopped before any early return, so the pull-to-refresh indicator ends even for errors,
        // hidden pages or stale pages.
        listView.stopRefresh();
        if (data.getCode() != 0) return;
        if (!visible) return;
        // A reply whose offset differs from the current one belongs to an older request, for
        // example one sent before onRefresh reset offset to 0, and is ignored.
        if (offset != data.offset) return;
        int delCount = data.dellist == null ? 0 : data.dellist.size();
        int fileCount = data.filelist == null ? 0 : data.filelist.size();
        int reqCount = data.reqFilelist == null ? 0 : data.reqFilelist.size();
        Logger.debug(logTag, "3628返回offset:" + offset + "---reqCount:" + reqCount + "---delCount:" + delCount + "---fileCount:" + fileCount);
        // A page with nothing in any list means the end was reached; offset goes back to 0 for the
        // next round and no further request is sent.
        if (delCount == 0 && fileCount == 0 && reqCount == 0) {
            offset = 0;
            return;
        }
        // The offset only moves forward when nothing was deleted; after deletions the same offset
        // is requested again. Example: offset 0 with 5 changed files and no deletions gives offset
        // 300, a local reload and a request at 300. With 2 deletions the offset stays at 0.
        if (delCount == 0) {
            offset += pageSize;
        }

        // Only requested entries came back, so the local list is not reloaded; the next page is
        // asked for three seconds later through message 1288.
        if (delCount == 0 && fileCount == 0) {
            //3秒后请求下一页
            handler.sendEmptyMessageDelayed(1288, 3000);
            return;
        }
        // The reload picks up the changes, and the next request uses the offset just computed.
        reloadList();
        requestFileList();
    }

    @Override
    public void initViews() {
        // Starts the first load only for a visible page that has nothing loaded yet.
        if (visible) {
            if (fileList == null || fileList.size() == 0) {
                onRefresh();
            }
        }
    }

    /**
     * On a failure code the toast shows FileUtils.getErrorMessage, or "code-message" when that
     * returns null. On success the branch depends on action_kind, which is set in moveOrCopyFiles.
     */
    private void handleBatchResult(Entity3603 data) {
        if (data.getCode() != 0) {
            String c = FileUtils.getErrorMessage(activity, data.getCode());
            if (c == null) {
                ToastUtil.showText(activity, data.getCode() + "-" + data.message);
            } else {
                ToastUtil.showText(activity, c);
            }
            return;
        }
        List<String> faillist = data.faillist;
        switch (data.action_kind) {
            // Move: leave check mode, then toast either a success or the first failed file's name,
            // using the plural format when more than one path failed. A full refresh follows
            // because the moved files leave this type's paths.
            case 1:
                //移动
                if (checkMode) toggleSelectMode();
                if (faillist != null && faillist.size() > 0) {
                    String fileName = new File(faillist.get(0)).getName();
                    if (faillist.size() > 1) {
                        ToastUtil.showText(activity, String.format(getString(R.string.multy_move_fail), fileName));
                    } else {
                        ToastUtil.showText(activity, "\"" + fileName + "\"" + getString(R.string.move_fail));
                    }
                } else {
                    ToastUtil.showResId(activity, R.string.folder_move_success);
                }
                onRefresh();
                break;
            case 3:
                //删除
                /* 移除删除失败的文件 */
                if (faillist != null && faillist.size() > 0) {
                    for (String s : faillist) {
                        data.filelist.remove(s);
                    }
                }
                /* 移除列表中已删除的文件 */
                Iterator<FileInfo> iterator = fileList.iterator();
                while (iterator.hasNext()) {
                    FileInfo item = iterator.next();
                    if (data.filelist.contains(item.filepath)) {
                        iterator.remove();
                    }
                }
                // toggleSelectMode already notifies the adapter through toggleCheckMode, so a
                // separate notify is only needed outside check mode.
                if (checkMode) {
                    toggleSelectMode();
                } else {
                    adapter.notifyDataSetChanged();
                }
                // After the in-place removal, a local reload brings fileList back into line with
                // the stored data.
                reloadList();
                ToastUtil.showResId(activity, R.string.delete_success);
                break;
        }
    }

    /**
     * 重命名文件
     */
    private void handleRenameResult(Entity3602 data) {
        renameDialog.dismiss();
        if (data.getCode() != 0) {
            String c = FileUtils.getErrorMessage(activity, data.getCode());
            if (c == null) {
                ToastUtil.showText(activity, data.getCode() + "-" + data.message);
            } else {
                ToastUtil.showText(activity, c);
            }
            return;
        }
        // A successful rename leaves check mode before reloading, so the renamed entry comes back
        // unselected.
        if (checkMode) toggleSelectMode();
        reloadList();
        ToastUtil.showResId(activity, R.string.folder_rename_success);
    }

    /**
     * 添加文件夹
     */
    private void handleCreateFolderResult(Entity3601 data) {
        // Dismisses the dialog first whatever the result; on success it reloads and shows the new
        // folder name in a toast.
        addFolderDialog.dismiss();
        if (data.getCode() != 0) {
            String c = FileUtils.getErrorMessage(activity, data.getCode());
            if (c == null) {
                ToastUtil.showText(activity, data.getCode() + "-" + data.message);
            } else {
                ToastUtil.showText(activity, c);
            }
            return;
        }
        reloadList();
        //添加成功，弹出添加成功提示
        String string = String.format(getString(R.string.create_folder_success), data.folder_name);
        ToastUtil.showText(activity, string);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // findViews must run first because initData and initListener both use listView.
        super.onActivityCreated(savedInstanceState);
        findViews();
        initData();
        initListener();
    }

    private void findViews() {
        View view = getView();
        listView = (XListView) view.findViewById(R.id.file_listview);
        emptyView = view.findViewById(R.id.file_include_empty);

        // The add-folder button is inflated but hidden; its click listener is still set below.
        headerView = View.inflate(activity, R.layout.include_fileall_head, null);
        View addFolderView = headerView.findViewById(R.id.fileall_head_iv_addfolder);
        addFolderView.setVisibility(View.GONE);
        View itemOptionView = headerView.findViewById(R.id.fileall_head_iv_display_option);
        View searchView = headerView.findViewById(R.id.fileall_head_ll_search);
        // The main header is added before the document filter header, so the filter row sits under
        // it.
        listView.addHeaderView(headerView);

        // Only the documents page gets the type filter row, and documentHeadView stays null on the
        // other pages.
        if (queryType == 8) {
            //所有文档页面增加文件类型筛选框
            documentHeadView = View.inflate(activity, R.layout.include_document_head, null);
            RadioGroup radioGroup = (RadioGroup) documentHeadView.findViewById(R.id.document_head_radiogroup);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Starts from the current filter, so a checked id not listed here leaves
                    // typeFilter unchanged. Each radio button maps to the filter code that
                    // LoadMediaFileTask receives.
                    int checkedType = typeFilter;
                    switch (checkedId) {
                        case R.id.document_head_rb_all:
                            checkedType = 8;
                            break;
                        case R.id.document_head_rb_doc:
                            checkedType = 20;
                            break;
                        case R.id.document_head_rb_xls:
                            checkedType = 21;
                            break;
                        case R.id.document_head_rb_ppt:
                            checkedType = 22;
                            break;
                        case R.id.document_head_rb_pdf:
                            checkedType = 23;
                            break;
                    }
                    typeFilter = checkedType;
                    // Uses what 1289 so the filtered list is applied even in check mode and the
                    // check state is reset with it.
                    requestList(1289);
                }
            });
            listView.addHeaderView(documentHeadView);
        }

        footerView = View.inflate(activity, R.layout.include_fileall_footer, null);
        footerInfoView = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
        listView.addFooterView(footerView);

        // All three header views route their clicks to onClick.
        addFolderView.setOnClickListener(this);
        itemOptionView.setOnClickListener(this);
        searchView.setOnClickListener(this);
    }

    private void initData() {
        Logger.debug(logTag, "initData");
        if (queryType == 8) {
            dataSourceFactory = ExecutorPools.getSinglePool();
        } else {
            dataSourceFactory = ExecutorPools.getSecondaryPool();
        }
        // The fragment is passed as the adapter's listener, so row and more-button clicks reach
        // onClick with their tags.
        adapter = new FileListAdapter(activity, fileList, this);
        listView.setAdapter(adapter);
        initEmptyView();
    }

    private void initEmptyView() {
        TextView emptyText = (TextView) getView().findViewById(R.id.include_folderempty_tv);
        ImageView emptyIcon = (ImageView) getView().findViewById(R.id.include_folderempty_iv);
        // The empty-state icon is made a 125dp square, converted to pixels for this screen.
        int w = DensityUtils.dip2px(125.0F);
        ViewGroup.LayoutParams layoutParams = emptyIcon.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = w;
        emptyIcon.setLayoutParams(layoutParams);
        emptyIcon.setImageResource(R.drawable.file_empty_icon);
        emptyText.setText(R.string.no_file_o);
    }

    private void initListener() {
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
    }

    /**
     * @param w 结果消息的what值
     */
    private void requestList(int w) {
        // Hidden pages never start a local load. The task writes its list back to the handler
        // under what w.
        if (!visible) return;
        LoadMediaFileTask task = new LoadMediaFileTask(activity, handler, 0,
                pendingLoadCount, typeFilter, w, fileActivity.getDeviceSn());
        dataSourceFactory.execute(task);
        // Only the first call passes 500 as the load count. It then sets the count to 0 and
        // schedules message 1315, which repeats the load three seconds later with the count at 0.
        if (pendingLoadCount > 0) {
            pendingLoadCount = 0;
            handler.sendEmptyMessageDelayed(1315, 3000);
        }
    }

    /**
     * 刷新
     */
    private void reloadList() {
        requestList(1283);
    }

    /**
     * 网络请求刷新,工作在后台线程
     */
    public void requestFileList() {
        // Cancels a delayed next-page request so it cannot duplicate this one. The reply is
        // matched against offset, so offset must not change between here and the result.
        handler.removeMessages(1288);
        Entity3628 entity3628 = new Entity3628();
        entity3628.meiid = SessionManager.getInstance().getUid();
        entity3628.offset = offset;
        entity3628.querynums = pageSize;
        entity3628.querytype = queryType;
        entity3628.order_kind = orderKind;
        entity3628.setDeviceSn(fileActivity.getDeviceSn());
        entity3628.setHandler(handler);
        entity3628.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity3628);
        dataSourceFactory.execute(task);
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String newname) {
        releaseBus();
        sendRename(fileInfo, newname);
    }

    @Override
    public boolean confirmFile(FileInfo fileinfo, String newname) {
        if (fileList == null || fileList.size() == 0) return true;
        for (int i = 0; i < fileList.size(); i++) {
            if (newname.equalsIgnoreCase(fileList.get(i).filename)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onError(String errInfo) {
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * 收藏
     *
     * @param collect 收藏true，取消收藏false
     * @param files
     */
    private void collectFiles(boolean collect, List<FileInfo> files) {
        // Does nothing for a null or empty selection. operate_kind is 1 to collect and 0 to
        // cancel, and the result comes back through handleCollectResult.
        if (files == null || files.size() == 0) return;
        releaseBus();
        Entity3301 entity3301 = new Entity3301();
        entity3301.setShowNetReqDialog(true);
        entity3301.meiid = SessionManager.getInstance().getUid();
        entity3301.operate_kind = collect ? 1 : 0;
        entity3301.filelist = files;
        entity3301.setHandler(handler);
        entity3301.setDeviceSn(fileActivity.getDeviceSn());
        entity3301.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3301);
    }

    /**
     * On success it sets alreadyCollect on every entry in data.filelist to match the operation,
     * shows a toast for that operation and leaves check mode.
     */
    private void handleCollectResult(final Entity3301 data) {
        if (data.getCode() != 0) {
            String c = FileUtils.getErrorMessage(activity, data.getCode());
            if (c == null) {
                ToastUtil.showText(activity, data.getCode() + "-" + data.message);
            } else {
                ToastUtil.showText(activity, c);
            }
            return;
        }
        if (data.filelist != null) {
            Iterator<FileInfo> iterator = data.filelist.iterator();
            while (iterator.hasNext()) {
                iterator.next().alreadyCollect = data.operate_kind == 1;
            }
        }
        if (data.operate_kind == 0) {
            ToastUtil.showResId(activity, R.string.collection_showToast_cancel);
        } else if (data.operate_kind == 1) {
            ToastUtil.showResId(activity, R.string.fmt_photo_collect_success);
        }
        if (checkMode) {
            // Clearing checkMode before toggleCheckMode has the same effect as toggleSelectMode
            // when in check mode: ticks are cleared and the headers are restored.
            checkMode = false;
            toggleCheckMode();
        }
    }

    /**
     * The dialog flag makes handleResult or handleFailure dismiss the wait dialog when the reply
     * arrives.
     */
    private void sendRename(FileInfo fileInfo, String newname) {
        Entity3602 entity3602 = new Entity3602();
        entity3602.setShowNetReqDialog(true);
        entity3602.meiid = SessionManager.getInstance().getUid();
        entity3602.filepath = fileInfo.filepath;
        entity3602.newname = newname;
        entity3602.is_file = fileInfo.is_file;
        entity3602.setHandler(handler);
        entity3602.setDeviceSn(fileActivity.getDeviceSn());
        entity3602.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3602);
    }

    /**
     * 移动或删除，action_kind:1移动3删除
     */
    public void moveOrCopyFiles(String srcPath, List<FileInfo> files, int action_kind) {
        releaseBus();
        Entity3603 entity3603 = new Entity3603();
        entity3603.setShowNetReqDialog(true);
        entity3603.meiid = SessionManager.getInstance().getUid();
        entity3603.action_kind = action_kind;
        entity3603.target_folder_path = srcPath;
        List<String> mFilePaths = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            mFilePaths.add(files.get(i).filepath);
        }
        entity3603.setDeviceSn(fileActivity.getDeviceSn());
        entity3603.filelist = mFilePaths;
        entity3603.setHandler(handler);
        entity3603.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3603);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Single click handler for the header buttons, adapter rows and the more-popup items. Popup
     * items carry the selected files under tag R.id.obj; list rows carry their index under
     * R.id.position.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fileall_head_iv_addfolder:
                // 添加文件夹
                if (addFolderDialog == null) {
                    addFolderDialog = new CreateFolderDialog(activity, this);
                }
                addFolderDialog.show();
                break;
            case R.id.fileall_head_iv_display_option:
                // 更多筛选项
                fileActivity.showDisplayOption(v);
                break;
            case R.id.fileall_head_ll_search:
                // 查询
                ActivityUtils.startActivityWithFlags(activity, FolderSearchActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case R.id.item_file_iv_more:
                // 每个文件更多弹框
                int itemIndex = (int) v.getTag();
                FileInfo fileInfo = fileList.get(itemIndex);
                if (fileInfo == null) return;
                List<FileInfo> fileInfos1 = new ArrayList<FileInfo>();
                fileInfos1.add(fileInfo);
                PopupFileMore morePopupWindow = new PopupFileMore(activity, fileInfos1, this, true);
                morePopupWindow.show();
                break;
            case R.id.file_tv_select:
                // 选择和取消
                toggleSelectMode();
                break;
            case R.id.file_tv_checkall:
                // 全选和取消
                toggleCheckAll();
                break;
            case R.id.file_option_iv_more:
                // 勾选文件后的更多
                showMoreMenu();
                break;
            case R.id.popwindow_tv_delete:
                // 删除
                moveOrCopyFiles(null, (List<FileInfo>) v.getTag(), 3);
                break;
            case R.id.item_file_rl_root:
                int position = (int) v.getTag(R.id.position);
                FileInfo clickedFile = fileList.get(position);
                if (clickedFile == null) return;
                onFileClicked(clickedFile);
                break;
            // Thumbnail rows carry the FileInfo itself as the tag instead of an index.
            case R.id.view_thumb_fileitem_rl_root:
            case R.id.view_thumb_folderitem_rl_root:
                FileInfo tag = (FileInfo) v.getTag();
                if (tag == null) return;
                onFileClicked(tag);
                break;
            case R.id.filemore_rename:
                if (renameDialog == null) {
                    renameDialog = new FileRenameDialog(activity, this);
                }
                // Rename acts only on the first file of the selection.
                FileInfo finfo = ((List<FileInfo>) v.getTag(R.id.obj)).get(0);
                renameDialog.show(finfo);
                break;
            case R.id.filemore_move:
                // The files are kept until SelectFolderActivity returns under request 257 and
                // onActivityResult sends the move.
                pendingMoveFiles = (List<FileInfo>) v.getTag(R.id.obj);
                ActivityUtils.startActivity(activity, SelectFolderActivity.class, null,
                        257, false);
                break;
            case R.id.filemore_share:
                List<FileInfo> files = (List<FileInfo>) v.getTag(R.id.obj);
                ShareProgressDialog shareProgressDialog = new ShareProgressDialog(activity,
                        files);
                break;
            case R.id.filemore_share_group:
                List<FileInfo> fileInfoList = (List<FileInfo>) v.getTag(R.id.obj);
                // The files are handed to the next screen through the session soft cache under the
                // key "file_list".
                SessionManager.getInstance().putSoftCache("file_list",fileInfoList);
                ActivityUtils.startActivityForResult(activity, SelectShareSpaceActivity.class,
                        263, false);
                break;
            case R.id.filemore_detail:
                List<FileInfo> filesInfolist = (List<FileInfo>) v.getTag(R.id.obj);
                // Details are only shown for exactly one file.
                if (filesInfolist.size() != 1) return;
                Bundle b = new Bundle();
                b.putParcelable("fileinfo", filesInfolist.get(0));
                ActivityUtils.startActivity(activity, FileDetailActivity.class, b,
                        1, false);
                break;
            case R.id.filemore_delete:
                List<FileInfo> files1 = (List<FileInfo>) v.getTag(R.id.obj);
                DeletePopup.showDeleteConfirm(activity, this, getView(), files1);
                break;
            case R.id.filemore_collect:
                List<FileInfo> files2 = (List<FileInfo>) v.getTag(R.id.obj);
                /*  关联方法：handleCollectResult,
                 *  功能描述：收藏/取消收藏
                 *  执行结果：会在文件所在列表，重置收藏状态 */
                collectFiles(!FileUtils.allCollected(files2), files2);
                break;
            case R.id.filemore_download:
                List<FileInfo> files3 = (List<FileInfo>) v.getTag(R.id.obj);
                for (FileInfo info : files3) {
                    DownloadHelper.startDownload(info);
                }
                if (files3 != null && files3.size() > 0) {
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    if (checkMode) {
                        checkMode = false;
                        toggleCheckMode();
                    }
                }
                break;
            // Opens the parent folder of a single file. It builds a FileInfo whose path, display
            // path and name are taken from that parent.
            case R.id.filemore_skip:
                List<FileInfo> files45 = (List<FileInfo>) v.getTag(R.id.obj);
                if (files45.size() != 1) return;
                FileInfo firstFile = files45.get(0);
                FileInfo skipFile = new FileInfo();
                File parentFile = new File(firstFile.filepath).getParentFile();
                skipFile.filepath = parentFile.getPath();
                skipFile.displayPath = parentFile.getPath();
                skipFile.filename = parentFile.getName();
                FileUtils2.openFileActivity(activity, skipFile, false);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 257 is the move-target picker: nothing happens without a folder_path or without pending
        // files. Any other request that returns result code 1282 reloads the list.
        if (requestCode == 257) {
            //移动文件返回
            if (data == null) return;
            String path = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(path)) return;
            if (pendingMoveFiles == null || pendingMoveFiles.size() == 0) return;
            moveOrCopyFiles(path, pendingMoveFiles, 1);
        } else if (resultCode == 1282) {
            reloadList();
        }
    }

    /**
     * 更新底部文件个数
     */
    private void updateCountText() {
        // Counts only entries with is_file not 0. Below 10 the footer is blank. Example: 9 files
        // and 5 folders leave it empty, while 12 files show the formatted count 12.
        if (fileList == null || fileList.size() == 0) {
            footerInfoView.setText("");
            return;
        }
        int count = 0;
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).is_file != 0) {
                ++count;
            }
        }
        if (count < 10) {
            footerInfoView.setText("");
            return;
        }
        // An unlisted queryType leaves the footer text as it was.
        switch (queryType) {
            case 8:
                String documentText = String.format(getString(R.string.document_file_count), count);
                footerInfoView.setText(documentText);
                break;
            case 1:
                String pictureText = String.format(getString(R.string.picture_file_count), count);
                footerInfoView.setText(pictureText);
                break;
            case 2:
                String musicText = String.format(getString(R.string.music_file_count), count);
                footerInfoView.setText(musicText);
                break;
            case 4:
                String movieText = String.format(getString(R.string.video_file_count), count);
                footerInfoView.setText(movieText);
                break;
        }

    }

    /**
     * Applies checkMode to the title, the adapter and the rows, and always clears every tick and
     * checkAll. In check mode the main header is removed; on leaving it is added back, and the
     * document filter is removed and added again so it stays below the main header.
     */
    private void toggleCheckMode() {
        Logger.debug(logTag, "setCheckModel");
        checkAll = false;
        fileActivity.updateTitleForCheckMode(checkMode);
        fileActivity.setCheckAll(checkAll);
        adapter.setCheckModel(checkMode);
        Iterator<FileInfo> iterator = fileList.iterator();
        while (iterator.hasNext()) iterator.next().isCheck = false;
        adapter.notifyDataSetChanged();
        if (checkMode) {
            listView.removeHeaderView(headerView);
        } else {
            listView.addHeaderView(headerView);
            if (documentHeadView != null) {
                listView.removeHeaderView(documentHeadView);
                listView.addHeaderView(documentHeadView);
            }

        }
    }

    /**
     * With checkAll set the whole list counts as checked, without checking each entry's flag.
     */
    public void updateCheckCount() {
        int checkCount = 0;
        if (checkAll) {
            checkCount = fileList.size();
        } else {
            for (FileInfo fileInfo : fileList) {
                if (fileInfo.isCheck) {
                    checkCount++;
                }
            }
        }
        fileActivity.setCheckCount(checkCount);
    }

    /**
     * In check mode it toggles the file's tick; checkAll becomes true only when this tick made
     * every entry checked. Outside check mode, images and videos open the browser, and other files
     * are opened or downloaded.
     */
    private void onFileClicked(FileInfo fileInfo) {
        Logger.debug(logTag, "clickFileInfo");
        if (checkMode) {
            //选择模式下点击文件可以勾选或取消勾选文件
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
        } else {
            if(FileUtils.isImageOrVideoType(fileInfo.mediatype)){
                //可浏览的媒体文件进入浏览页
                List<FileInfo> browseFiles = BrowseFileActivity.browseFileList;
                browseFiles.clear();
                // Fills the shared static browse list with only the image and video entries and
                // finds the clicked one among them. Example: [doc, img1, vid, img2] with img2
                // clicked gives browseFiles [img1, vid, img2] and position 2.
                int position = 0;
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo item = fileList.get(i);
                    if (FileUtils.isImageOrVideoType(item.mediatype)) {
                        browseFiles.add(item);
                        // Compares by reference, so the clicked object must come from fileList
                        // itself.
                        if (fileInfo == item) {
                            position = browseFiles.size() - 1;
                        }
                    }
                }
                //设置附加属性
                Bundle b = new Bundle();
                b.putString("parentfolderId", fileInfo.parentfolderid);
                b.putInt("position", position);
                b.putString("fileName", fileInfo.filename);
                ActivityUtils.startActivity(activity, BrowseFileActivity.class, b, 1, false);
            }else{
                FileUtils.openOrDownloadFile(activity,handler, fileInfo);
            }
        }
    }

    private void setTitle(String title) {
        fileActivity.showTitle(title);
    }

    @Override
    public void onRefresh() {
        offset = 0;
        requestFileList();
        reloadList();
    }

    @Override
    public boolean isBackHandled() {
        if (checkMode) {
            checkMode = false;
            toggleCheckMode();
            return true;
        }
        handler.removeMessages(1287);
        return false;
    }

    @Override
    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }

    @Override
    public void onSelected(int selectView) {
        this.viewMode = selectView;
        switch (viewMode) {
            case 0:
                /*列表*/
                adapter = new FileListAdapter(activity, fileList, this);
                break;
            case 1:
                /*缩略图*/
                adapter = new FileThumbAdapter(activity, fileList, this);
                break;
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onDeselected(int orderKind) {
        offset = 0;
        this.orderKind = orderKind;
        if (visible) requestFileList();
        reloadList();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        if (activity == null) return;
        visible = true;
        requestFileList();
        String title = "";
        switch (queryType) {
            case 8:
                title = getString(R.string.document);
                break;
            case 1:
                title = getString(R.string.text_pic);
                break;
            case 2:
                title = getString(R.string.music);
                break;
            case 4:
                title = getString(R.string.subbar_info4);
                break;
        }
        setTitle(title);
        fileActivity.setSelectVisibility(0);
        fileActivity.updateTitleForCheckMode(checkMode);
        fileActivity.setCheckAll(this.checkAll);
        updateCheckCount();
        if (fileList == null || fileList.size() == 0) {
            reloadList();
        }
    }

    /**
     * 全选按钮实现方法
     **/
    public void toggleCheckAll() {
        Logger.debug(logTag, "clickCheckAll");
        checkAll = !checkAll;
        fileActivity.setCheckAll(checkAll);

        Iterator<FileInfo> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            iterator.next().isCheck = checkAll;
        }
        adapter.notifyDataSetChanged();
        updateCheckCount();
    }

    /**
     * 取消按钮实现方法
     */
    public void toggleSelectMode() {
        Logger.debug(logTag, "clickSelect()");
        checkMode = !checkMode;
        toggleCheckMode();
    }

    /**
     * 勾选文件后显示更多的弹框
     */
    public void showMoreMenu() {
        List<FileInfo> checkedFiles = getCheckedFiles();
        PopupFileMore morePopupWindow = new PopupFileMore(activity, checkedFiles, this, true);
        morePopupWindow.show();
    }

    /**
     * @return 获取勾选的文件集合
     */
    private List<FileInfo> getCheckedFiles() {
        List<FileInfo> checkedFiles = new ArrayList<FileInfo>();
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo fileInfo = fileList.get(i);
            if (fileInfo.isCheck) {
                checkedFiles.add(fileInfo);
            }
        }
        return checkedFiles;
    }

}
