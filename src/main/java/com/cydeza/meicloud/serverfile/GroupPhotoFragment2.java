/*
 * Shows a group's photo and video files in a sticky-header list and lets the user select them and
 * move, delete, rename, collect, share or download them. requestGroupFiles sends an Entity3905
 * query on a pooled executor. messageHandler routes message 1025 to handleResponse and 1026 to
 * handleError, and a successful query triggers refreshData. refreshData runs LoadPagedFilesTask,
 * whose list arrives as message 1283 and replaces fileList and the adapter data. fileList is
 * shared by selection, counting, browsing and pruning, with each FileInfo's isCheck flag holding
 * the selection and editMode and allChecked copied to the host ChatActivity's panel. Delete
 * broadcasts and delete responses both post message 1316, which removes those paths from fileList.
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
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.adapter.PhotoAdapter;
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
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 群组照片列表
 */
public class GroupPhotoFragment2 extends BaseFragment implements View.OnLongClickListener, FileOperationListener {
    private static final String TAG = "GroupPhotoFragment";
    private StickyListHeadersListView stickyListView;
    private TextView infoText;// "共有几张照片"
    private View emptyView;    //空数据

    /**
     * Taken from ExecutorPools.getPool2 in initAdapter, so requestGroupFiles and refreshData must
     * not run before onActivityCreated.
     */
    private LazyExecutor netTaskManager;
    /**
     * The same value goes into the Entity3905 query and into LoadPagedFilesTask, so the server
     * query and the list load agree.
     */
    private int queryType = 4;
    /**
     * While true, item clicks toggle isCheck instead of opening the file, and message 1283 is
     * dropped so a reload cannot overwrite the current selection.
     */
    private boolean editMode;
    /**
     * Copied to ChatActivity's check-all control; updateCheckCount takes it as a shortcut and
     * counts the whole list when it is set.
     */
    private boolean allChecked;
    /**
     * Passed to the first LoadPagedFilesTask only: refreshData sets it to 0 after that first run
     * and queues a single follow-up refresh 3 seconds later.
     */
    private int refreshDelay = 500;
    private int defaultMode = 1;
    private ChatActivity chatActivity;

    /**
     * Read from the arguments written by newInstance; every request reads group_id or device_sn
     * from it, so creating the fragment without those arguments leaves it null.
     */
    private GroupBean group;
    /**
     * Replaced wholesale by each message 1283; null until the first load arrives.
     */
    private List<FileInfo> fileList;
    private PhotoAdapter photoAdapter;
    private FileRenameDialog renameHelper;
    /**
     * The checked files captured when the folder picker returns, which are then sent as a move.
     */
    private List<FileInfo> copyFileList;
    /**
     * Kept so refreshData can see whether the previous load is still running and start at most one
     * new load per call.
     */
    private LoadPagedFilesTask refreshTask;
    /**
     * Starts true and is cleared by the first successful query result; while it is true, the 1283
     * branch keeps the empty view hidden even for an empty list.
     */
    private boolean hasLoaded = true;

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment; every request result, reload and retry goes through it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "handlerMessage:" + msg.what);
            // Messages that arrive after the fragment is detached or flagged destroyed are
            // dropped, because every branch touches views or the activity.
            if (!isAdded() || destroyed) return;
            switch (msg.what) {
                case 1025: {
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    handleResponse(entity);
                    break;
                }
                case 1026: {
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    handleError(entity);
                    break;
                }
                case 1283: {
                    if (editMode) return;
                    //当为编辑模式下不更新数据
                    fileList = (List<FileInfo>) msg.obj;
                    photoAdapter.notifyDataSetChanged(fileList);
                    // Example: before the first query result, hasLoaded is true, so an empty list
                    // still hides the empty view. After that result, hasLoaded is false and an
                    // empty list shows it.
                    if (hasLoaded || (fileList != null && fileList.size() != 0)) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    updateCountText();
                    break;
                }
                case 1288: {
                    // Any other queued 1288 is removed first, so several triggers collapse into
                    // one query.
                    removeMessages(msg.what);
                    requestGroupFiles();
                    break;
                }
                case 1315: {
                    // Repeated 1315 triggers are collapsed the same way, so the delayed retries
                    // from refreshData cause only one reload.
                    removeMessages(msg.what);
                    refreshData();
                    break;
                }
                case 1303: {
                    refreshData();
                    // msg.obj must be a String here, because it is shown directly as the toast
                    // text.
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                }
                case 1316: {
                    // msg.obj is a list of file paths, posted either by DeleteFileReceiver or by a
                    // successful delete result.
                    List<String> faillist = (List<String>) msg.obj;
                    removeDeletedFiles(faillist);
                    updateCountText();
                    break;
                }
            }
        }
    };

    /**
     * Stores the group under the key "GroupBean", the same key onCreate reads back.
     */
    public static GroupPhotoFragment2 newInstance(GroupBean groupBean) {
        GroupPhotoFragment2 groupMediaFragment = new GroupPhotoFragment2();
        Bundle bundle = new Bundle();
        bundle.putParcelable("GroupBean", groupBean);
        groupMediaFragment.setArguments(bundle);
        return groupMediaFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ChatActivity or this cast throws; every panel update (select mode,
        // check-all, check count) goes through this reference.
        this.chatActivity = (ChatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            group = getArguments().getParcelable("GroupBean");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initListView needs rootView, and initAdapter needs the list view it
        // finds. Both return early when already set, so calling them again adds no second footer
        // or adapter.
        initListView();
        initAdapter();
        initEmptyState();
        registerDeleteReceiver();
    }

    /**
     * Drops a pending 1288 before sending, so a scheduled poll cannot duplicate this query. The
     * entity carries the user id, group id, queryType and device sn, and returns to
     * messageHandler; handleQueryResult then schedules the next 1288, which keeps polling while
     * the fragment is visible.
     */
    public void requestGroupFiles() {
        messageHandler.removeMessages(1288);
        long meiId = SessionManager.getInstance().getUid();
        String group_id = group.group_id;
        Entity3905 entity = new Entity3905();
        entity.meiid = meiId;
        entity.group_id = group_id;
        entity.querytype = queryType;
        entity.setDeviceSn(group.device_sn);
        entity.setHandler(messageHandler);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        netTaskManager.execute(task);
    }

    private void initEmptyState() {

    }

    /**
     * Turns an ACTION_DELETE_FILE broadcast into a one-element path list posted as 1316, reusing
     * the same pruning path as a delete response.
     */
    private class DeleteFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MbkConstants.ACTION_DELETE_FILE.equals(action)) {
                String filepath = intent.getStringExtra("filepath");
                // A missing or empty "filepath" extra is ignored, so nothing is posted.
                if (TextUtils.isEmpty(filepath)) return;
                List<String> faillist = new ArrayList<>();
                faillist.add(filepath);
                Message msg = Message.obtain(messageHandler, 1316, faillist);
                msg.sendToTarget();
            }
        }
    }

    private DeleteFileReceiver deleteReceiver;

    private void registerDeleteReceiver() {
        // Registers only once; onDestroy unregisters it from the same activity.
        if (deleteReceiver != null) return;
        deleteReceiver = new DeleteFileReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MbkConstants.ACTION_DELETE_FILE);
        activity.registerReceiver(deleteReceiver, filter);
    }

    private void initListView() {
        if (stickyListView != null) return;
        stickyListView = (StickyListHeadersListView) rootView.findViewById(R.id.group_video_listview);
        emptyView = rootView.findViewById(R.id.group_video_ll_empty);
        // The footer holds infoText, which updateCountText fills with the photo and video counts.
        View footView = View.inflate(activity, R.layout.include_fileall_footer, null);
        infoText = (TextView) footView.findViewById(R.id.fileall_footer_tv_info);
        View viewLine = footView.findViewById(R.id.fileall_footer_view_line);
        viewLine.setVisibility(View.VISIBLE);
        stickyListView.addFooterView(footView);
        stickyListView.setDivider(null);
    }

    private void initAdapter() {
        if (photoAdapter != null) return;
        photoAdapter = new PhotoAdapter(activity, this, this);
        stickyListView.setAdapter(photoAdapter);
        stickyListView.setAreHeadersSticky(true);
        stickyListView.setSelector(R.color.transparent);
        // Assigned here rather than in a field initializer, which is why requests depend on
        // onActivityCreated having run.
        netTaskManager = ExecutorPools.getPool2();
    }

    protected void handleResponse(IEntity entity) {
        messageHandler.removeMessages(1287);
        // Requests built with setShowNetReqDialog(true) are the ones whose wait dialog is
        // dismissed here.
        if (entity.isShowNetReqDialog())
            resetBus();
        Logger.debug(TAG, "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());
        // Only these four entity types are handled; a response of any other type is ignored after
        // the dialog reset and the log line.
        if (entity instanceof Entity3905) {

            handleQueryResult((Entity3905) entity);

        } else if (entity instanceof Entity3603) {

            handleMoveResult((Entity3603) entity);

        } else if (entity instanceof Entity3602) {

            handleRenameResult((Entity3602) entity);

        } else if (entity instanceof Entity3301) {

            handleCollectResult((Entity3301) entity);

        }
    }

    protected void handleError(IEntity entity) {
        if (entity.isShowNetReqDialog())
            resetBus();
        // 状态8：请求超时
        if (entity.containStatus(8)) {
            switch (entity.getSubfunction()) {
                case 3628:
                    DownloadHelper.resendEntity(entity);
                    break;
                case 3602:
                    Entity3602 rename = (Entity3602) entity;
                    rename.code = 0;
                    handleRenameResult(rename);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
            }
        } else {
            // For failures other than a timeout, a 3603 move or delete shows the tip; every other
            // type is resent.
            switch (entity.getSubfunction()) {
                case 3603:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
                default:
                    DownloadHelper.resendEntity(entity);
                    break;
            }
        }
    }

    private void sendCollect(boolean collect, List<FileInfo> filelist) {
        // A null or empty list sends nothing. Any wait dialog still showing is dismissed before
        // the new request asks for its own.
        if (filelist == null || filelist.size() == 0) return;
        SessionManager.getInstance().dismissWaitDialog();
        Entity3301 entity = new Entity3301();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        // operate_kind is 1 to collect and 0 to cancel, and the result handler reads the same
        // values back.
        entity.operate_kind = collect ? 1 : 0;
        entity.filelist = filelist;
        entity.setHandler(messageHandler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        // Sent straight through ClientConnectFactory rather than the executor; the reply still
        // returns to messageHandler through setHandler.
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void handleCollectResult(Entity3301 entity) {
        // The error toast uses FileUtils' message for the code when there is one; otherwise it
        // shows "code-message", for example code 5 with message "x" gives "5-x".
        if (entity.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorMsg == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorMsg);
            }
            return;
        }

        if (entity.filelist != null) {
            for (FileInfo file : entity.filelist) {
                // Sets alreadyCollect on every file in the response list to match operate_kind, so
                // a later collect click sees whether all of them are collected.
                file.alreadyCollect = entity.operate_kind == 1;
            }
        }

        if (entity.operate_kind == 0) {
            ToastUtil.showResId(activity, R.string.collection_showToast_cancel);
        } else if (entity.operate_kind == 1) {
            ToastUtil.showResId(activity, R.string.fmt_photo_collect_success);
        }
    }

    private void sendRename(FileInfo fileInfo, String newname) {
        SessionManager.getInstance().dismissWaitDialog();
        Entity3602 rename = new Entity3602();
        rename.setShowNetReqDialog(true);
        rename.meiid = SessionManager.getInstance().getUid();
        rename.filepath = fileInfo.filepath;
        rename.newname = newname;
        rename.is_file = fileInfo.is_file;
        // The FileInfo is carried along so handleRenameResult can update the same list entry in
        // place.
        rename.info = fileInfo;
        rename.setHandler(messageHandler);
        rename.setDeviceSn(group.device_sn);
        rename.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(rename);
    }

    private void handleRenameResult(Entity3602 response) {
        // The rename dialog is closed before the code is checked, so it closes on failure too.
        renameHelper.dismiss();
        if (response.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, response.getCode());
            if (errorMsg == null) {
                ToastUtil.showText(activity, response.getCode() + "-" + response.message);
            } else {
                ToastUtil.showText(activity, errorMsg);
            }
        } else {
            // On success, an active edit mode is toggled off first, which also clears every
            // selection.
            if (editMode) toggleEditMode();
            if (response.info != null && response.filepath != null) {
                File file = new File(response.filepath);
                // The new path keeps the old parent directory: filepath "/a/b/old.jpg" with
                // newname "new.jpg" gives "/a/b/new.jpg", stored with the new filename.
                File fillPath = new File(file.getParent(), response.newname);
                String destFolderPath = fillPath.getAbsolutePath();
                response.info.filepath = destFolderPath;
                response.info.filename = response.newname;
                photoAdapter.notifyDataSetChanged();
            }
            ToastUtil.showResId(activity, R.string.folder_rename_success);
        }
    }

    private void handleMoveResult(Entity3603 response) {
        if (response.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, response.getCode());
            if (errorMsg == null) {
                ToastUtil.showText(activity, response.getCode() + "-" + response.message);
            } else {
                ToastUtil.showText(activity, errorMsg);
            }
        } else {
            List<String> fileFailPathList = response.faillist;
            switch (response.action_kind) {

                case 1:// 移动
                    if (editMode) toggleEditMode();
                    // Only the first failed path's name appears in the toast. With more than one
                    // failure, multy_move_fail is formatted with that name; with exactly one, the
                    // name in quotes is followed by move_fail, for example "\"a.jpg\"" plus that
                    // text.
                    if (fileFailPathList != null && fileFailPathList.size() > 0) {
                        File failFile = new File(fileFailPathList.get(0));
                        String filename = failFile.getName();
                        if (fileFailPathList.size() > 1) {
                            ToastUtil.showText(activity, String.format(getString(R.string.multy_move_fail), filename));
                        } else {
                            StringBuilder sb = new StringBuilder("\"").append(filename).append("\"")
                                    .append(getString(R.string.move_fail));
                            ToastUtil.showText(activity, sb.toString());
                        }
                    } else {
                        ToastUtil.showResId(activity, R.string.folder_move_success);
                    }
                    // Reloads the list after every successful move response, with or without
                    // failures, because moved files leave this listing.
                    refreshData();
                    break;
                case 3:// 删除
                    if (editMode) toggleEditMode();
                    // The paths sent by moveFiles come back in response.filelist and are posted as
                    // 1316 to be removed from fileList. An empty list returns before the success
                    // toast.
                    if (response.filelist.size() == 0) return;
                    Message msg = Message.obtain(messageHandler, 1316, response.filelist);
                    msg.sendToTarget();
                    ToastUtil.showResId(activity, R.string.delete_success);
                    break;
            }
        }
    }

    /**
     * 清理已经删除的文件 即更新数据
     */
    private void removeDeletedFiles(List<String> faillist) {
        // Each match removes the file from fileList and also removes its path from the passed
        // list, so the caller's list is consumed. The scan stops once no paths are left: with
        // fileList [A, B, C] and paths [B], C is never visited.
        if (faillist == null || faillist.size() == 0 || fileList == null || fileList.size() == 0) return;
        Logger.debug(TAG, "删除的文件id集合为:" + faillist);
        Iterator<FileInfo> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            FileInfo image = iterator.next();
            Iterator<String> iterator2 = faillist.iterator();
            while (iterator2.hasNext()) {
                String filepath = iterator2.next();
                if (filepath != null && filepath.equals(image.filepath)) {
                    Logger.debug(TAG, "删除的文件路径为:" + filepath);
                    iterator.remove();
                    iterator2.remove();
                }
            }
            if (faillist.size() == 0) break;
        }
        photoAdapter.notifyDataSetChanged(fileList);
    }

    private void updateCountText() {
        if (fileList == null || fileList.size() == 0) {
            infoText.setText("");
            Logger.warn(TAG, "本地数据库照片数量为0");
            return;
        }
        // Files with mediatype 1 are counted as pictures and mediatype 3 as videos; any other type
        // is left out of both counts.
        int pictures = 0;
        int videos = 0;
        for (FileInfo file : fileList) {
            if (file.mediatype == 1) {
                pictures++;
            } else if (file.mediatype == 3) {
                videos++;
            }
        }
        String content = "";
        // Example: 4 of type 1 and 2 of type 3 give media_file_count formatted with 4 and 2. A
        // list holding only other types leaves the text empty.
        if (pictures > 0 && videos > 0) {
            content = String.format(getString(R.string.media_file_count), pictures, videos);
        } else if (pictures > 0) {
            content = String.format(getString(R.string.photo_count), pictures);
        } else if (videos > 0) {
            content = String.format(getString(R.string.video_count), videos);
        }
        infoText.setText(content);
    }

    private void handleQueryResult(Entity3905 response) {
        // A non-zero code returns without scheduling another 1288, which ends the polling loop
        // until onVisible restarts it.
        if (response.getCode() != 0) {
            return;
        }
        // Cleared even when the fragment is hidden, so later empty loads can show the empty view.
        hasLoaded = false;
        // While hidden, no further query is scheduled, so polling pauses.
        if (!visible) return;
        int len = response.filelist != null ? response.filelist.size() : 0;
        // An empty result re-queries after 5 seconds. A non-empty one reloads the list and posts
        // 1288 at once, so the next query follows immediately.
        if (len == 0) {
            messageHandler.sendEmptyMessageDelayed(1288, 5000);
        } else {
            refreshData();
            messageHandler.sendEmptyMessage(1288);
        }
    }

    private void refreshData() {
        Logger.debug(TAG, "refreshData---isShowing:" + visible);
        // While the previous load is still running, the reload is retried through 1315 after 10
        // seconds instead of starting a second task.
        if (refreshTask != null && refreshTask.isRunning()) {
            messageHandler.sendEmptyMessageDelayed(1315, 10000);
            return;
        }
        // The task reports its list as message 1283 on messageHandler, and it waits refreshDelay,
        // which is non-zero only on the first call.
        refreshTask = new LoadPagedFilesTask(activity, messageHandler, SessionManager.getInstance().getUid(),
                0, refreshDelay, queryType, 1283, group.group_id);
        netTaskManager.execute(refreshTask);
        if (refreshDelay > 0) {
            refreshDelay = 0;
            messageHandler.sendEmptyMessageDelayed(1315, 3000);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group_video;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerDeleteReceiver, and unregisters only when a receiver was registered.
        if (activity != null && deleteReceiver != null) {
            activity.unregisterReceiver(deleteReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 257 is the folder-picker result: its "folder_path" becomes the target for moving the
        // checked files with action 1. A missing path or an empty selection does nothing.
        if (requestCode == 257) {
            if (data == null) return;
            String searchFilePath = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(searchFilePath)) {
                return;
            }
            Logger.debug(TAG, "选择的文件夹为:" + searchFilePath);
            copyFileList = getCheckedFiles();
            if (copyFileList == null || copyFileList.size() == 0) return;
            moveFiles(searchFilePath, copyFileList, 1);
        } else if (requestCode == 261) {
            // 261 is the request code onItemClick uses for BrowseFileActivity; on return, only the
            // image view states are cleared and the list redrawn, with no new request.
            ImageLoader.getInstance().clearViewStates();
            photoAdapter.notifyDataSetChanged();
        } else if (resultCode == 1282) {
            refreshData();
        }
    }

    @Override
    public boolean isBackHandled() {
        // In edit mode, Back is consumed by leaving edit mode and clearing selections; otherwise
        // 1287 is cleared and Back goes on to the host.
        if (editMode) {
            editMode = false;
            exitEditMode();
            return true;
        }
        messageHandler.removeMessages(1287);
        return false;
    }

    @Override
    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        Logger.debug(TAG, "onVisible");
        // Queries now and also posts 1288, so the handler sends a second query that starts the
        // polling cycle.
        requestGroupFiles();
        messageHandler.sendEmptyMessage(1288);
        // Restores the activity's select panel from this fragment's own editMode and allChecked
        // before showing it.
        chatActivity.setSelectMode(editMode);
        chatActivity.setCheckAll(allChecked);
        chatActivity.setPanelVisibility(View.VISIBLE);
        updateCheckCount();
        refreshData();
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
        Logger.debug(TAG, "onInvisible");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_tv_checkall: {
                // Toggles every file's isCheck to the new allChecked value and copies that value
                // to the panel.
                allChecked = !allChecked;
                chatActivity.setCheckAll(allChecked);
                if (fileList != null) {
                    for (FileInfo file : fileList) {
                        file.isCheck = allChecked;
                    }
                }
                photoAdapter.notifyDataSetChanged();
                updateCheckCount();
                break;
            }
            case R.id.chat_tv_select: {
                toggleEditMode();
                break;
            }
            //底部删除、分享等操作弹出窗口
            case R.id.include_option_iv_more: {
                List<FileInfo> fileInfoList = getCheckedFiles();
                PopupFileMore fileMore = new PopupFileMore(activity, fileInfoList, this, false, defaultMode);
                fileMore.show();
                break;
            }
            case R.id.fileall_head_ll_search:
                ActivityUtils.startActivityWithFlags(activity, FolderSearchActivity.class,
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case R.id.item_photo_head_tv_select: {
                // Header select buttons carry their section position as the tag.
                int position = (Integer) v.getTag();
                toggleGroupCheck(position);
                break;
            }
            case R.id.filemore_delete: {
                // The popup's action views carry the chosen files under the R.id.obj tag.
                List<FileInfo> data = (List<FileInfo>) v.getTag(R.id.obj);
                DeletePopup.showDeleteConfirm(activity, this, getView(), data);
                break;
            }
            case R.id.filemore_rename: {
                if (renameHelper == null) {
                    renameHelper = new FileRenameDialog(activity, this);
                }
                List<FileInfo> renamePop = (List<FileInfo>) v.getTag(R.id.obj);
                FileInfo file = renamePop.get(0);
                renameHelper.show(file);
                break;
            }
            case R.id.filemore_detail: {
                List<FileInfo> first = (List<FileInfo>) v.getTag(R.id.obj);
                // Details open only when exactly one file is chosen.
                if (first.size() != 1) return;
                Bundle bundle = new Bundle();
                bundle.putParcelable("fileinfo", first.get(0));
                ActivityUtils.startActivity(activity, FileDetailActivity.class, bundle,
                        1, false);
                break;
            }
            case R.id.filemore_collect: {
                List<FileInfo> data = (List<FileInfo>) v.getTag(R.id.obj);
                // If every chosen file is already collected, a cancel (operate_kind 0) is sent;
                // otherwise a collect.
                boolean isCancel = FileUtils.allCollected(data);
                sendCollect(!isCancel, data);
                break;
            }
            case R.id.filemore_share:
                List<FileInfo> shares = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, shares);
                break;
            case R.id.filemore_download:
                List<FileInfo> downloads = (List<FileInfo>) v.getTag(R.id.obj);
                for (FileInfo file : downloads) {
                    DownloadHelper.startDownload(file);
                }
                // The toast and leaving edit mode happen only for a non-empty list.
                if (downloads != null && downloads.size() > 0) {
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    if (editMode) {
                        editMode = false;
                        exitEditMode();
                    }
                }
                break;
            case R.id.popwindow_tv_delete:
                // Confirmed deletes arrive as the plain tag and are sent as action 3 with no
                // target folder.
                List<FileInfo> data = (List<FileInfo>) v.getTag();
                moveFiles(null, data, 3);
                break;
            //item点击事件
            case R.id.view_photo_item_rl_root: {
                FileInfo fileInfo = (FileInfo) v.getTag();
                // Items carry their FileInfo as the plain tag and their section position under
                // R.id.position; an untagged item is ignored.
                int position = (int) v.getTag(R.id.position);
                if (fileInfo == null) return;
                onItemClick(fileInfo, position);
                break;
            }
        }
    }


    private void toggleGroupCheck(int groupPosition) {
        // Flips the section's isCheckAll and sets every file in that section to match; allChecked
        // is left as it was.
        PhotoAdapter.PhotoGroupBean photoGroupBean = photoAdapter.getGroupBean(groupPosition);
        photoGroupBean.isCheckAll = !photoGroupBean.isCheckAll;
        Iterator<FileInfo> iterator = photoGroupBean.list.iterator();
        while (iterator.hasNext()) {
            FileInfo next = iterator.next();
            next.isCheck = photoGroupBean.isCheckAll;
        }

        photoAdapter.notifyDataSetChanged();
        updateCheckCount();
    }

    @Override
    public boolean onLongClick(View v) {
        // In edit mode the long click is not consumed. Otherwise it enters edit mode and selects
        // the pressed item through the same path as a click.
        if (editMode) return false;
        toggleEditMode();
        FileInfo fileInfo = (FileInfo) v.getTag();
        int position = (int) v.getTag(R.id.position);
        onItemClick(fileInfo, position);
        return true;
    }

    private void toggleEditMode() {
        // exitEditMode runs on every flip, so both entering and leaving edit mode clear all
        // selections.
        editMode = !editMode;
        exitEditMode();
    }

    /**
     * 3603删除文件、剪切文件
     */
    public void moveFiles(String targetFolderPath, List<FileInfo> filelist, int operation) {
        // Files are sent as their paths in list order; the delete path passes a null
        // targetFolderPath.
        SessionManager.getInstance().dismissWaitDialog();
        Entity3603 request = new Entity3603();
        request.setShowNetReqDialog(true);
        request.meiid = SessionManager.getInstance().getUid();
        request.action_kind = operation;
        request.target_folder_path = targetFolderPath;
        List<String> idList = new ArrayList<>();
        for (int i = 0; i < filelist.size(); i++) {
            FileInfo fileInfo = filelist.get(i);
            idList.add(fileInfo.filepath);
        }
        request.filelist = idList;
        request.setHandler(messageHandler);
        request.setDeviceSn(group.device_sn);
        request.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(request);
    }

    private List<FileInfo> getCheckedFiles() {
        // Returns null when there is no list, and an empty list when nothing is checked; callers
        // test both.
        if (fileList == null || fileList.size() == 0) return null;
        List<FileInfo> checkedFiles = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo fileInfo = fileList.get(i);
            if (fileInfo.isCheck) {
                checkedFiles.add(fileInfo);
            }
        }
        return checkedFiles;
    }

    private void onItemClick(FileInfo mediaFile, int headPosition) {
        if (editMode) {
            // Unchecking any item clears allChecked. Checking one sets allChecked only if every
            // file in fileList is now checked.
            mediaFile.isCheck = !mediaFile.isCheck;
            PhotoAdapter.PhotoGroupBean photoGroupBean = photoAdapter.getGroupBean(headPosition);
            // 若此item为未选中，取消全选
            if (!mediaFile.isCheck) {
                allChecked = false;
                chatActivity.setCheckAll(allChecked);
            } else {    // 若此item为选中，看是否全都是选中的，是则全选
                allChecked = true;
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
            // 板块全选
            if (mediaFile.isCheck) {
                photoGroupBean.isCheckAll = true;
                for (int i = 0; i < photoGroupBean.list.size(); i++) {
                    if (!photoGroupBean.list.get(i).isCheck) {
                        photoGroupBean.isCheckAll = false;
                        break;
                    }
                }
            } else {
                photoGroupBean.isCheckAll = false;
            }
            photoAdapter.notifyDataSetChanged();
            updateCheckCount();
        } else {
            // 打开图片集与视频文件
            if (FileUtils.isImageOrVideoType(mediaFile.mediatype)) {
                // The static list shared with BrowseFileActivity is cleared and refilled with only
                // the image and video files, in list order. The clicked file is found by
                // reference: with [img1, doc, img2] and img2 clicked, the browse list is [img1,
                // img2] and the position is 1.
                List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
                browseFileList.clear();
                int seekPosition = 0;
                if (fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        FileInfo fileInfo2 = fileList.get(i);
                        if (FileUtils.isImageOrVideoType(fileInfo2.mediatype)) {
                            browseFileList.add(fileInfo2);
                            if (mediaFile == fileInfo2) {
                                seekPosition = browseFileList.size() - 1;
                            }
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("position", seekPosition);
                bundle.putString("fileName", mediaFile.filename);
                bundle.putInt("ShowMode", 1);
                // 查看大图，返回时刷新列表，但是不重新请求
                ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 261, false);
            } else {// 打开其他文件
                // Files that are not images or videos go to FileUtils with messageHandler, so any
                // message it posts back arrives here.
                FileUtils.openOrDownloadFile(activity, messageHandler, mediaFile);
            }
        }
    }

    /**
     * 按当前编辑模式刷新界面并清除所有选中状态
     */
    private void exitEditMode() {
        // Runs on entering as well as leaving edit mode: it clears allChecked and every isCheck,
        // and passes the current editMode to the adapter and the panel.
        allChecked = false;
        chatActivity.setSelectMode(editMode);
        chatActivity.setCheckAll(allChecked);
        if (fileList != null) {
            for (FileInfo file : fileList) {
                file.isCheck = false;
            }
        }
        photoAdapter.setCheckModel(editMode);
        photoAdapter.notifyDataSetChanged();
    }

    public void updateCheckCount() {
        // When allChecked is set, the count is the list size without scanning; otherwise the
        // checked flags are counted. A null list gives 0.
        int count = 0;
        if (fileList != null) {
            if (allChecked) {
                count = fileList.size();
            } else if (fileList != null) {
                for (FileInfo file : fileList) {
                    if (file.isCheck) {
                        count++;
                    }
                }
            }
        }
        chatActivity.setCheckCount(count);
    }

    @Override
    public boolean confirmFile(FileInfo fileInfo, String shortName) {
        // Accepts every name the rename dialog offers.
        return true;
    }

    @Override
    public void onFileSaved(FileInfo file, String newname) {
        // The rename dialog's save callback; the request it sends is answered in
        // handleRenameResult or, on a timeout, in handleError.
        sendRename(file, newname);
    }

    @Override
    public void onError(String errorMessage) {

    }
}
