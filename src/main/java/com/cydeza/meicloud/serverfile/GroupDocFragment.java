/*
 * Shows a group's shared documents as a list inside ChatActivity and runs file actions on them
 * against the group's device: move, delete, rename, collect, download, share, browse and detail.
 * Each request is sent as a protocol entity that carries this fragment's handler. Results,
 * failures and internal refresh signals all come back as handler messages on one thread, where
 * they are routed by message code. Listing takes two steps: a 3905 query, then a paged load task
 * that posts the list as message 1283, which replaces fileList. Selection state (checkMode,
 * allChecked and each FileInfo.isCheck) lives here and is mirrored to ChatActivity's select panel.
 */
package com.cydeza.meicloud.serverfile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.imgload.ImageLoader;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3905;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadPagedFilesTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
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

public class GroupDocFragment extends BaseFragment implements View.OnLongClickListener,
        FileOperationListener, XListView.XListViewListener {

    private static final String LOG_TAG = "GroupPhotoFragment";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Entities and tasks post here, so this switch is the single entry point for network results
     * and delayed retries.
     */
    private Handler handler = new Handler() { //消息的处理
        @Override
        public void handleMessage(android.os.Message msg) {
            Logger.debug(LOG_TAG, "handlerMessage:" + msg.what);
            // Late replies can arrive after the view is gone. This check keeps them from touching
            // the list, the adapter or toasts.
            if (!isAdded() || destroyed) { //界面未挂载或已销毁时不处理
                return;
            }
            switch (msg.what) {
                case 1025: //请求成功
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    dispatchResponse(entity);
                    break;
                case 1026: //请求失败
                    IEntity obj = (IEntity) msg.obj;
                    if (obj == null) {
                        return;
                    }
                    dispatchFailure(obj);
                    break;
                case 1288: //重新查询文件列表
                    // Drops any other queued 1288, so a burst of retries collapses into a single
                    // 3905 query.
                    removeMessages(msg.what);
                    requestGroupFiles();

                    break;
                case 1283: //分页文件加载结果
                    // While the user is selecting, a fresh page is ignored. Replacing fileList
                    // would discard the isCheck flags on the current objects.
                    if (checkMode) {
                        break;
                    }
                    // The task's list replaces fileList outright. Flags set on the previous
                    // FileInfo objects are not carried over.
                    fileList = (List<FileInfo>) msg.obj;
                    adapter.notifyDataSetChanged(fileList);
                    // initialLoad is only cleared by a successful 3905 reply. An empty list before
                    // that keeps the empty hint hidden rather than flashing it during the first
                    // load.
                    if (!initialLoad && (fileList == null || fileList.size() == 0)) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
                case 1303: //文件重命名结果
                    refreshData();//单独请求刷新:因为,那个重命名的文件可能不在当前页面,就不能查询到自己;
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                case 1315: //刷新全部文件
                    // refreshData schedules 1315 itself, so duplicates are removed before running
                    // it once.
                    removeMessages(msg.what);
                    refreshData();
                    break;
                case 1316: //移除已删除的文件
                    // The paths come from two places: onMoveResult after a delete, and
                    // DeleteFileReceiver for deletions broadcast elsewhere in the app.
                    List<String> filepaths = (List<String>) msg.obj;
                    removeDeletedFiles(filepaths);
                    break;
            }
        };
    };

    /**
     * Set by a cast in onAttach, so the host must be ChatActivity or attaching throws
     * ClassCastException.
     */
    private ChatActivity chatActivity;
    /**
     * Assigned in initAdapter from ExecutorPools.getPool2(). Both requestGroupFiles and
     * refreshData need it, so neither may run before onActivityCreated.
     */
    private LazyExecutor requestQueue; //请求队列
    private XListView listView;
    private FileListAdapter adapter;
    private GroupBean group;
    /**
     * Stays null until the first 1283 message, so the adapter is built with null and every reader
     * checks for it.
     */
    private List<FileInfo> fileList;

    private View emptyView;

    /**
     * Built lazily on the first rename menu click. onRenameResult dismisses it without a null
     * check, so a 3602 result is expected only after a rename started here.
     */
    private FileRenameDialog renameDialog; //重命名对话框
    private DeleteFileReceiver deleteReceiver;

    /**
     * The group travels in the arguments bundle under "GroupBean" so it survives fragment
     * re-creation. onCreate reads it back into group.
     */
    public static GroupDocFragment newInstance(GroupBean group) { //构造一个群组文档页
        GroupDocFragment fragment = new GroupDocFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("GroupBean", group);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        chatActivity = (ChatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, group stays null, and every request method below dereferences
            // group.
            group = getArguments().getParcelable("GroupBean");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group_doc;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { //当视图初始化完毕
        // Order matters: initAdapter needs the listView found by bindViews. Each of the three
        // guarded steps returns early if its work is already done.
        super.onActivityCreated(savedInstanceState);
        bindViews();
        initAdapter();
        setListListener();
        registerDeleteReceiver();
    }

    /**
     * 请求查询群组文件
     */
    public void requestGroupFiles() {
        // Cancels a pending 5-second retry so it cannot send a second query behind this one.
        handler.removeMessages(1288);

        long meiid = SessionManager.getInstance().getUid(); //设置美贝用户ID
        String group_id = group.group_id;
        Entity3905 entity = new Entity3905(); //构造3905功能的实体
        entity.meiid = meiid;
        entity.group_id = group_id;
        entity.querytype = queryType;

        //发送给服务器
        entity.setDeviceSn(group.device_sn);
        entity.setHandler(handler);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity); //构建一个task对象
        // The task runs on a pool thread. Its reply returns to the handler as 1025 or 1026 and
        // reaches onFileListResult or dispatchFailure.
        requestQueue.execute(task); //丢进线程池处理
    }

    private void registerDeleteReceiver() {
        // Prevents registering twice. onDestroy unregisters once.
        if (deleteReceiver != null) {
            return;
        }
        deleteReceiver = new DeleteFileReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MbkConstants.ACTION_DELETE_FILE);
        // Registered on the activity, so deletions are heard while the fragment lives, even when
        // it is not visible.
        activity.registerReceiver(deleteReceiver, filter);
    }

    private void bindViews() {
        if (listView != null) {
            return;
        }
        listView = (XListView) rootView.findViewById(R.id.group_doc_listview);
        emptyView = rootView.findViewById(R.id.group_doc_ll_empty);
    }

    private void initAdapter() {
        if (adapter != null) {
            return;
        }
        // fileList is null here on first creation. Row taps reach onClick, where the position tag
        // is resolved against fileList.
        adapter = new FileListAdapter(activity, fileList, this);
        listView.setAdapter(adapter);
        listView.setSelector(R.color.transparent);
        // Pull-up paging is off; loading goes through refreshData and its page size instead.
        listView.setPullLoadEnable(false); //不允许自动加载
        requestQueue = ExecutorPools.getPool2();
    }

    private void setListListener() {
        listView.setXListViewListener(this);
    }

    protected void dispatchResponse(IEntity entity) {
        handler.removeMessages(1287);
        // Rename, move/delete and collect set this flag when they open the wait dialog. Their
        // reply closes it, whichever way the request ended.
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }

        Logger.debug(LOG_TAG, "\u8fd4\u56de\u4e86\u529f\u80fd\u53f7:" + entity.getSubfunction() + "---\u8fd4\u56de\u7801\u4e3a:" + entity.getCode());
        // Routes by concrete entity type. Any other entity type is only logged.
        if (entity instanceof Entity3905) { //请求群组文件列表
            onFileListResult((Entity3905) entity);
        } else if (entity instanceof Entity3603) { //文件移动或删除
            onMoveResult((Entity3603) entity);
        } else if (entity instanceof Entity3602) {
            onRenameResult((Entity3602) entity);
        } else if (entity instanceof Entity3301) {
            onCollectResult((Entity3301) entity);
        }
    }

    protected void dispatchFailure(IEntity entity) { //请求失败
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (entity.getSubfunction() == 3905) { //请求文件列表失败
            // Stops the list footer's loading state for a failed list query, just as a successful
            // reply does.
            listView.stopLoadMore();
        }

        // On a timeout, rename is treated as success: code is forced to 0, so onRenameResult
        // closes the dialog and patches the row with the new name. 3628 is resent automatically,
        // and every other function shows DownloadHelper's timeout tip.
        if (entity.containStatus(8)) { //请求超时
            switch (entity.getSubfunction()) {
                case 3602: //文件重命名
                    //做个假处理
                    Entity3602 entity3602 = (Entity3602) entity;
                    entity3602.code = 0;
                    onRenameResult(entity3602);
                    break;
                case 3628:
                    DownloadHelper.resendEntity(entity);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
            }
        } else if (entity.getSubfunction() == 3603) { //需要用户来判断然后重新发送
            DownloadHelper.showTimeoutTip(activity, entity);
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    private void onCollectResult(Entity3301 entity) {
        // Error display shared with rename and move: FileUtils' localized text when it knows the
        // code, else "code-message", e.g. code 5 with message "busy" shows "5-busy".
        if (entity.getCode() != 0) { //请求过程有异常
            String errorFormat = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorFormat == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorFormat);
            }
            return;
        }

        //文件收藏操作成功
        if (entity.filelist != null) {
            // With operate_kind 1 every file is marked collected, and with 0 uncollected, so a
            // later allCollected check picks the opposite action from the menu.
            for (FileInfo info : entity.filelist) {
                info.alreadyCollect = (entity.operate_kind == 1);
            }
        }
        if (entity.operate_kind == 0) {//取消收藏
            ToastUtil.showResId(activity, R.string.collection_showToast_cancel);
        } else if (entity.operate_kind == 1) {
            ToastUtil.showResId(activity, R.string.fmt_photo_collect_success);
        }
    }

    private void sendCollectRequest(boolean isCollect, List<FileInfo> filelist) {
        // An empty or null selection sends nothing and opens no wait dialog.
        if (filelist == null || filelist.size() == 0) {
            return;
        }
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3301 entity = new Entity3301();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        // 1 collects and 0 cancels, matching the two toasts in onCollectResult.
        entity.operate_kind = isCollect ? 1 : 0;
        entity.filelist = filelist;

        entity.setHandler(handler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void onRenameResult(Entity3602 entity) {
        // Dismissed first so the dialog closes on both failure and success.
        renameDialog.dismiss();

        if (entity.getCode() != 0) { //请求过程有异常
            String errorFormat = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorFormat == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorFormat);
            }
            return;
        }

        // resetCheckState clears every check but leaves checkMode as it is.
        if (checkMode) {
            resetCheckState();
        }

        //文件重命名成功
        if (entity.info != null && entity.filepath != null) { //判断实体中是否包含此次操作的文件
            // The new path keeps the old parent directory: "/a/b/old.txt" renamed to "new.txt"
            // gives "/a/b/new.txt".
            File parent = new File(entity.filepath);
            parent = parent.getParentFile();

            File dest = new File(parent, entity.newname);
            String destFilePath = dest.getAbsolutePath();
            // 重命名成功后手动更新
            entity.info.filepath = destFilePath;
            entity.info.filename = entity.newname;
            // Only the in-memory FileInfo (the one stored in entity.info by sendRenameRequest) is
            // patched; no list reload is started here.
            adapter.notifyDataSetChanged();
        }

        ToastUtil.showResId(activity, R.string.folder_rename_success);
    }

    //处理文件移动和删除的结果
    private void onMoveResult(Entity3603 entity) {

        if (entity.getCode() != 0) { //请求过程有异常
           String errorFormat = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorFormat == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorFormat);
            }
            return;
        }

        List<String> faillist = entity.faillist;
        // Only action kinds 1 (move) and 3 (delete) are handled; other kinds end without a toast.
        switch (entity.action_kind) {
            case 1: //移动文件
                if (checkMode) {
                    resetCheckState();
                }
                if (faillist != null && faillist.size() > 0) { //有文件移动失败
                    // Only the first failed file is named. For ["/d/a.doc","/d/b.doc"] the
                    // multy_move_fail format gets "a.doc"; a single failure shows "\"a.doc\""
                    // followed by move_fail.
                    String filepath = faillist.get(0);
                    File file = new File(filepath);
                    String fileName = file.getName();
                    if (faillist.size() > 1) {
                        String format = getString(R.string.multy_move_fail);
                        String msg = String.format(format, fileName);
                        ToastUtil.showText(activity, msg);
                    } else {
                        ToastUtil.showText(activity, "\"" + fileName + "\"" + getString(R.string.move_fail));
                    }
                } else {
                    ToastUtil.showResId(activity, R.string.folder_move_success);
                }
                // Reloads after every move, including a partly failed one, because moved files
                // leave this group's list.
                refreshData();
                break;
            case 3: //删除文件
                if (checkMode) {
                    resetCheckState();
                }

                // entity.filelist holds the path strings built in moveFiles. An empty list removes
                // nothing and shows no toast.
                if (entity.filelist.size() == 0) {
                    return;
                }
                // Posted as 1316 so removal follows the same path as the broadcast receiver.
                Message.obtain(handler, 1316, entity.filelist).sendToTarget();

                ToastUtil.showResId(activity, R.string.delete_success);
                break;
        }
    }

    /**
     * Walks fileList and, for each item, the remaining paths; every match is removed from both
     * lists, so filepaths is consumed. Example: fileList [a,b,c] and paths [b,c] leave [a], and
     * the scan stops once paths is empty.
     */
    private void removeDeletedFiles(List<String> filepaths) {
        if (filepaths == null || filepaths.size() == 0) {
            return;
        }
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        Logger.debug(LOG_TAG, "\u5220\u9664\u7684\u6587\u4ef6id\u96c6\u5408\u4e3a:" + filepaths);
        Iterator<FileInfo> fileIt = fileList.iterator(); //准备一个文件集合的迭代器
        while (fileIt.hasNext()) {
            FileInfo finfo = fileIt.next();
            Iterator<String> pathIt = filepaths.iterator();
            String filepath;
            while (pathIt.hasNext()) {
                filepath = pathIt.next(); //取到了filepath
                // Null paths are skipped instead of compared.
                if (filepath == null) {
                    continue;
                }
                if (filepath.equals(finfo.filepath)) { //是同一个文件,需要删除
                    Logger.debug(LOG_TAG, "\u5220\u9664\u7684\u6587\u4ef6\u8def\u5f84\u4e3a:" + filepath);
                    fileIt.remove(); //通过迭代器删除了fileList的当前元素
                    pathIt.remove();
                }
            }
            // Once every path has matched, the rest of fileList need not be scanned.
            if (filepaths.size() == 0) {
                break;
            }
        }
        adapter.notifyDataSetChanged(fileList);
    }

    /**
     * The same query type goes to both the 3905 query and the paged load task.
     */
    private int queryType = 26;
    private int defaultPageSize = 500;

    /**
     * Starts at defaultPageSize for the first load; refreshData sets it to 0 once that load is
     * sent.
     */
    private int pageSize = defaultPageSize;
    /**
     * Kept so refreshData can tell whether the previous load is still running.
     */
    private LoadPagedFilesTask fileListRequest;

    private void onFileListResult(Entity3905 entity) { //当端口3905返回
        listView.stopLoadMore();
        // A failed query leaves initialLoad true, so the empty hint stays hidden.
        if (entity.getCode() != 0) {
            return;
        }
        initialLoad = false;

        // A hidden fragment stops polling here; onVisible starts it again.
        if (!visible) {
            return;
        }
        int size = entity.filelist != null ? entity.filelist.size() : 0;
        // An empty reply schedules the next query through 1288, which requestGroupFiles cancels if
        // it is called sooner.
        if (size == 0) { //列表为空,5秒后重新查询
            handler.sendEmptyMessageDelayed(1288, 5000);
            return;
        }

        refreshData();

        // Posting 1288 at once sends the next 3905 query. While the fragment is visible and files
        // come back, querying and refreshData keep following each other.
        handler.sendEmptyMessage(1288);
    }

    private void refreshData() {
        //刷新文件列表
        Logger.debug(LOG_TAG, "refreshData---isShowing:" + visible);
        // If a load is still running, the refresh is retried through 1315 in 10 seconds instead of
        // starting a second task.
        if (fileListRequest != null && fileListRequest.isRunning()) { //判断上次的任务是否执行完毕
            handler.sendEmptyMessageDelayed(1315, 10000);
            return;
        }

        // The loaded list returns to the handler as message 1283, for this group only.
        fileListRequest = new LoadPagedFilesTask(activity, handler, SessionManager.getInstance().getUid(), 0, pageSize, queryType,
                1283, group.group_id);
        requestQueue.execute(fileListRequest);

        // First call: the task gets 500, then pageSize becomes 0 and a 1315 refresh 3 seconds
        // later sends a task with 0. Later calls pass 0 and schedule nothing.
        if (pageSize > 0) { //pageSize 如果此时大于0的话,在3秒后重新请求
            pageSize = 0;
            handler.sendEmptyMessageDelayed(1315, 3000);
        }
    }

    private void sendRenameRequest(FileInfo info, String newName) {
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3602 entity = new Entity3602();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.filepath = info.filepath;
        entity.newname = newName;
        entity.is_file = info.is_file;
        // The on-screen FileInfo travels with the entity so onRenameResult can patch its name and
        // path.
        entity.info = info;

        entity.setHandler(handler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only what registerDeleteReceiver registered, and only if the fragment was
        // attached.
        if (activity != null && deleteReceiver != null) {
            activity.unregisterReceiver(deleteReceiver);
        }
    }

    /**
     * 增加一个返回请求码的处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The folder picker returns "folder_path". The files moved are selectedFiles, set by the
        // last "more" menu, sent with action 1.
        if (requestCode == 257) { //选择了目标文件夹
            if (data == null) {
                return;
            }
            String selectDirectory = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(selectDirectory)) {
                return;
            }
            Logger.debug(LOG_TAG, "\u9009\u62e9\u7684\u6587\u4ef6\u5939\u4e3a:" + selectDirectory);
            if (selectedFiles == null || selectedFiles.size() == 0) {
                return;
            }
            moveFiles(selectDirectory, selectedFiles, 1);
        } else if (requestCode == 261) { //浏览文件返回
            // Returning from the browser clears the image loader's cached view states and redraws
            // thumbnails.
            ImageLoader.getInstance().clearViewStates();
            //更新图片视图
            adapter.notifyDataSetChanged();
        } else if (resultCode == 1282) {
            refreshData();
        }
    }

    @Override
    public boolean isBackHandled() {
        // In select mode, back leaves it and consumes the event instead of closing the page.
        if (checkMode) { //当前是在选择模式
            checkMode = false;
            resetCheckState();
            return true;
        }
        handler.removeMessages(1287);
        return false;
    }

    // 关闭网络请求等待框
    @Override
    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }

    private int currentPage = 1;
    private boolean initialLoad = true;

    @Override
    public void onVisible() { //可见时刷新视图
        super.onVisible();
        Logger.debug(LOG_TAG, "onVisible");
        // The direct call and the posted 1288 each send a 3905 query, since requestGroupFiles only
        // cancels 1288 messages already queued.
        requestGroupFiles(); //请求列表结果变化
        handler.sendEmptyMessage(1288);
        //选中模式变化,刷新视图
        chatActivity.setSelectMode(checkMode);
        chatActivity.setCheckAll(allChecked);

        chatActivity.setPanelVisibility(View.VISIBLE);
        //选中项目数更新
        updateCheckCount();
        refreshData(); //刷新数据
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
        Logger.debug(LOG_TAG, "onInvisible");
    }

    public void onResumeVisible() {
        onVisible();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_tv_select:
                toggleCheckMode();
                break;
            case R.id.chat_tv_checkall:
                // Select-all applies the new state to every loaded file, then redraws and
                // recounts.
                allChecked = !allChecked;
                chatActivity.setCheckAll(allChecked);
                if (fileList != null) {
                    for (FileInfo info : fileList) {
                        info.isCheck = allChecked;
                    }
                }
                adapter.notifyDataSetChanged();
                updateCheckCount();
                break;
            case R.id.popwindow_tv_delete: //点击了下面弹出菜单中的 删除 选项
                List<FileInfo> removeFiles = (List<FileInfo>) v.getTag();
                // Action 3 with a null target folder is the delete form of the move request.
                moveFiles(null, removeFiles, 3); //目标路径为null,执行删除
                break;
            case R.id.item_file_rl_root:
                // The row's position tag indexes fileList directly, so it must match the list the
                // adapter is showing.
                int position1 = (Integer) v.getTag(R.id.position);
                FileInfo info = fileList.get(position1);
                if (info == null) {
                    return;
                }
                onItemClick(info);
                break;
            case R.id.item_file_iv_more:
                int position2 = (Integer) v.getTag();
                FileInfo fileInfo = fileList.get(position2);
                if (fileInfo == null) {
                    return;
                }
                // A single-file menu replaces selectedFiles, so a following folder pick moves only
                // this file.
                selectedFiles = new ArrayList<FileInfo>();
                selectedFiles.add(fileInfo);
                new PopupFileMore(activity, selectedFiles, this, false, 1).show();
                break;
            case R.id.include_option_iv_more:
                // getCheckedFiles returns null when nothing is loaded, and the popup receives that
                // as is.
                selectedFiles = getCheckedFiles();
                new PopupFileMore(activity, selectedFiles, this, false, 1).show();
                break;
            case R.id.filemore_download:
                List<FileInfo> infoList = (List<FileInfo>) v.getTag(R.id.obj);
                // Starts one download per file. The toast and leaving select mode happen only when
                // the list had files.
                for (FileInfo fileInfo1 : infoList) { //将下载任务交给下载管理器去管理
                    DownloadHelper.startDownload(fileInfo1);
                }
                if (infoList != null && infoList.size() > 0) { //有选中的项目
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    if (checkMode) {
                        checkMode = false;
                        resetCheckState();
                    }
                }
                break;
            case R.id.filemore_delete: //删除
                List<FileInfo> deleteFiles = (List<FileInfo>) v.getTag(R.id.obj);
                DeletePopup.showDeleteConfirm(activity, this, getView(), deleteFiles);
                break;
            case R.id.filemore_share:
                List<FileInfo> shareFiles = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, shareFiles);
                break;
            case R.id.filemore_rename:
                if (renameDialog == null) { //实例化对话框
                    renameDialog = new FileRenameDialog(activity, this);
                }
                List<FileInfo> files = (List<FileInfo>) v.getTag(R.id.obj);
                // Only the first file of the selection is renamed.
                FileInfo finfo = files.get(0);
                renameDialog.show(finfo); //通过对话框
                break;
            case R.id.filemore_detail:
                List<FileInfo> fileInfos = (List<FileInfo>) v.getTag(R.id.obj);
                // Details open only for exactly one file. Request code 1 lets the 1282 result
                // reload the list.
                if (fileInfos.size() != 1) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("fileinfo", fileInfos.get(0));
                ActivityUtils.startActivity(activity, FileDetailActivity.class, bundle, 1, false);
                break;
            case R.id.filemore_collect:
                //请求收藏操作
                List<FileInfo> list = (List<FileInfo>) v.getTag(R.id.obj);
                // If every file is already collected the request cancels; otherwise it collects,
                // e.g. 2 of 3 collected gives collect = true.
                boolean collect = !FileUtils.allCollected(list);
                sendCollectRequest(collect, list);
                break;
            default:
                break;
        }
    }

    private void toggleCheckMode() {
        checkMode = !checkMode;
        // Entering or leaving select mode both start with every check cleared.
        resetCheckState();
    }

    /**
     * 文件移动或删除请求
     */
    public void moveFiles(String targetDir, List<FileInfo> list, int operatorType) {
        // The wait dialog stays open until the 3603 reply or failure reaches resetBus.
        SessionManager.getInstance().showWaitDialog(activity); //显示网络请求dialog

        Entity3603 entity = new Entity3603(); //构造一个实体
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.action_kind = operatorType; //文件操作类型
        entity.target_folder_path = targetDir; //目标文件夹路径
        // Paths are sent in list order; the target is a folder path for move (1) and null for
        // delete (3).
        List<String> string_list = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            String filepath = list.get(i).filepath; //文件路径
            string_list.add(filepath);
        }
        entity.filelist = string_list;

        entity.setHandler(handler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity); //发送数据帧
    }

    /**
     * allChecked mirrors ChatActivity's select-all box; updateCheckCount trusts it instead of
     * scanning.
     */
    private boolean checkMode;
    private boolean allChecked;

    private List<FileInfo> getCheckedFiles() { //判断哪些文件选中了
        if (fileList == null || fileList.size() == 0) {
            // Returns null, not an empty list, when nothing is loaded; with files loaded but none
            // checked it returns an empty list.
            return null;
        }
        List<FileInfo> list = new ArrayList<>();
        FileInfo fileInfo;
        for (int i = 0; i < fileList.size(); i++) {
            fileInfo = fileList.get(i);
            if (fileInfo.isCheck) { //文件被选中
                list.add(fileInfo); //添加当前选中的项目
            }
        }
        return list;
    }

    private void onItemClick(FileInfo info) {
        if (checkMode) { //点击事件~~如果当前是在选择模式,那么改变当前项目的选中状态,并更新UI
            info.isCheck = !info.isCheck; //改变选中状态
            if (!info.isCheck) { //当前要取消选中
                allChecked = false; //取消全选框
                chatActivity.setCheckAll(allChecked);
            } else { //遍历当前数据集合,全部选中那么allChecked变成true, 有一个没有选中,那么allChecked就不能为true
                // Recomputed by scanning: checking the last unchecked file of three makes
                // allChecked true, and any unchecked one makes it false.
                allChecked = true; //默认先是全部选中的
                if (fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        if (!fileList.get(i).isCheck) {
                            allChecked = false;
                            break;
                        }
                    }
                }
                chatActivity.setCheckAll(allChecked);
            }
            adapter.notifyDataSetChanged();
            updateCheckCount();
            return;
        }
        if (FileUtils.isImageOrVideoType(info.mediatype)) { //文件浏览
            // The browser reads this static list, so it is cleared and refilled with only the
            // image and video files. flag is the clicked file's index among them: [doc, img1, vid,
            // img2] clicking img2 gives position 2.
            List<FileInfo> browseFiles = BrowseFileActivity.browseFileList; // 浏览的文件集合
            browseFiles.clear(); //清空缓存数据--List<FileInfo>
            int flag = 0; //点击的文件在浏览集合中的位置
            FileInfo file;
            if (fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    file = fileList.get(i);
                    if (FileUtils.isImageOrVideoType(file.mediatype)) {
                        browseFiles.add(file);
                        // Matched by identity, so two entries with equal fields still resolve to
                        // the clicked one.
                        if (info == file) { //判断当前的文件项目跟点击的文件是否一致
                            flag = browseFiles.size() - 1; //对应放入当前文件的位置
                        }
                    }
                }
            }
            Bundle bundle = new Bundle(); //启动浏览页面
            bundle.putInt("position", flag);
            bundle.putString("fileName", info.filename);
            bundle.putInt("ShowMode", 1);
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 261, false);
        } else {
            // Other types go to FileUtils, which is given the handler for its results.
            FileUtils.openOrDownloadFile(activity, handler, info); //打开指定的文件
        }
    }

    /**
     * 按当前选择模式重置选中状态和界面
     */
    private void resetCheckState() {
        // checkMode is not changed here; callers set it first.
        allChecked = false;
        //直接控制ChatActivity中选择布局的状态和按钮
        chatActivity.setSelectMode(checkMode);
        chatActivity.setCheckAll(allChecked);

        //更新项目列表的选中状态
        if (fileList != null) {
            for (FileInfo info : fileList) {
                info.isCheck = false;
            }
        }
        adapter.setCheckModel(checkMode);
        adapter.notifyDataSetChanged();
    }

    public void updateCheckCount() { //更新选中的文件数
        int checkCount = 0;
        if (fileList != null) {
            // With select-all on, the count is the list size without scanning the flags.
            if (allChecked) { //全选的时候把全部的文件项目数目传进去
                checkCount = fileList.size();
            } else {
                for (FileInfo info : fileList) {
                    if (info.isCheck) {
                        checkCount++;
                    }
                }
            }
        }
        chatActivity.setCheckCount(checkCount);
    }

    /**
     * Set by the "more" menu handlers and read when the folder picker returns.
     */
    private List<FileInfo> selectedFiles; //选中的文件

    @Override
    public void onFileSaved(FileInfo info, String newName) {
        // Called by the rename dialog with the name the user entered; sends the 3602 request.
        sendRenameRequest(info, newName);
    }

    @Override
    public boolean confirmFile(FileInfo info, String newName) {
        // Any name is accepted here without a local check.
        return true;
    }

    @Override
    public void onError(String errorInfo) {
    }

    @Override
    public boolean onLongClick(View v) { //长按时---开启选择模式
        if (checkMode) {
            // Already in select mode: the long click is not consumed, so normal click handling
            // applies.
            return false;
        }
        // Enters select mode, then checks the pressed item through onItemClick. The view's tag
        // must be its FileInfo.
        toggleCheckMode();
        FileInfo info = (FileInfo) v.getTag();
        onItemClick(info);
        return true;
    }

    @Override
    public void onRefresh() {  //文件列表刷新---未实现

    }

    /**
     * Turns app-wide deletion broadcasts into 1316 messages, so a file deleted elsewhere also
     * leaves this list.
     */
    private class DeleteFileReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MbkConstants.ACTION_DELETE_FILE.equals(action)) {
                String filepath = intent.getStringExtra("filepath");
                // A broadcast without a path is ignored.
                if (TextUtils.isEmpty(filepath)) {
                    return;
                }
                List<String> datas = new ArrayList<>();
                datas.add(filepath);
                // Posted rather than handled inline so removal runs in the handler with the
                // isAdded/destroyed guard.
                Message.obtain(handler, 1316, datas).sendToTarget();
            }
        }
    }

}
