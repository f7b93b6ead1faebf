/*
 * Shows one group's photos and videos in a list with sticky headers, and lets the user select,
 * move, delete, rename, collect, download, share and preview them. Remote work goes out as
 * protocol entities that carry this fragment's handler. Loading the list goes through a
 * LoadPagedFilesTask on a shared executor. Every result comes back to the handler as a message
 * code, and each code leads to a reload, a toast or an in-place change of `fileList`. Edit mode is
 * kept in the `isCheck` flags on the `FileInfo` objects, which the adapter and the host
 * ChatActivity's select panel also read. The host activity, the group argument and
 * `onActivityCreated` setup must all be in place before `onVisible` sends requests.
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
import com.cydeza.meicloud.base2.BaseFragment;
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
 * Registers itself as long-click listener and as FileOperationListener, so the adapter and the
 * rename dialog report back to this fragment.
 */
public class GroupPhotoFragment extends BaseFragment implements View.OnLongClickListener, FileOperationListener {
    private static final String TAG = "GroupPhotoFragment";
    /**
     * Request code for the folder picker; `onActivityResult` answers it by moving the checked
     * files into the chosen folder.
     */
    protected static final int REQUEST_CODE_CHOICE_DIR = 257;
    /**
     * Request code for the preview screen; on return, cached image view states are cleared and the
     * list is redrawn.
     */
    protected static final int REQUEST_CODE_VIEW_PICS = 261;


    private StickyListHeadersListView listView;
    private TextView infoText;
    private PhotoAdapter adapter;
    private View emptyView;
    private List<FileInfo> fileList;
    private GroupBean group;
    private DeleteFileReceiver receiver;
    private FileRenameDialog renameDialog;
    /**
     * The Handler constructor with no arguments binds to the Looper of the thread that creates the
     * fragment. Every network reply, load result, delayed refresh and delete notice is handled
     * here in order. Messages are dropped once the fragment is no longer added or the inherited
     * destroyed flag is set.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "handlerMessage:" + msg.what);
            if (!isAdded() || destroyed) return;
            switch (msg.what) {
                // Protocol replies for entities sent with this handler.
                case 1025:
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    handleResponse(entity);
                    break;
                // Replies whose status needs timeout or resend handling.
                case 1026:
                    IEntity obj = (IEntity) msg.obj;
                    if (obj == null) return;
                    handleOperationResult(obj);
                    break;
                // A page loaded by LoadPagedFilesTask, which `refreshData` sets up to report with
                // this code.
                case 1283:
                    // Replacing `fileList` during selection would drop the check flags the user
                    // has set, so the load is ignored.
                    if (editMode) {
                        //如果在编辑状态 直接返回
                        return;
                    }
                    fileList = (List<FileInfo>) msg.obj;
                    adapter.notifyDataSetChanged(fileList);
                    // While `firstLoad` is still true (no successful query reply yet), the empty
                    // view stays hidden even when the list is empty.
                    if (firstLoad || (fileList != null && fileList.size() != 0)) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    updateCountText();
                    break;
                // Delayed refresh; removing queued copies first merges several scheduled refreshes
                // into one.
                case 1315:
                    removeMessages(msg.what);
                    refreshData();
                    break;
                // Polling retry scheduled by `handleQueryResult` when the device returned no
                // files.
                case 1288:
                    removeMessages(msg.what);
                    requestGroupPhotos();
                    break;
                // Reloads and shows the text carried in `obj`.
                case 1303:
                    refreshData();
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                // Paths removed on the device, posted by a delete reply or by DeleteFileReceiver.
                case 1316:
                    List<String> pathList = (List<String>) msg.obj;
                    removeDeletedFiles(pathList);
                    updateCountText();
                    break;
            }
        }
    };

    /**
     * Cleared by the first successful 3905 reply; until then an empty list does not show the empty
     * view.
     */
    private boolean firstLoad = true;
    private ChatActivity chatActivity;
    private boolean editMode;
    private boolean checkAll;
    private LoadPagedFilesTask loadTask;
    private LazyExecutor dataManager;
    /**
     * Sent both in the 3905 query and to the paged load task, so both use the same query type.
     */
    private int queryType = 1;
    /**
     * Checked files captured at the moment a move target folder is chosen.
     */
    private List<FileInfo> pendingFiles;
    /**
     * The first load asks for 500 entries. `refreshData` then sets this to 0, so later loads pass
     * 0; what 0 means is up to LoadPagedFilesTask.
     */
    private int pageSize = 500;
    private int pageNo = 1;

    public GroupPhotoFragment() {
    }

    /**
     * Stores the group under the key "GroupBean", which `onCreate` reads back.
     */
    public static GroupPhotoFragment newInstance(GroupBean group) {
        GroupPhotoFragment fragment = new GroupPhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable("GroupBean", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ChatActivity; any other host fails this cast with a
        // ClassCastException.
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
        // Order matters: `initAdapter` attaches to the list view built here and creates the
        // executor that later requests use.
        initListView();
        initAdapter();
        initExtra();
        registerDeleteReceiver();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group_photo;
    }

    /**
     * Cancels any pending 1288 poll, then sends an Entity3905 query on the executor. The reply
     * arrives through the handler and reaches `handleQueryResult`.
     */
    public void requestGroupPhotos() {
        handler.removeMessages(1288);
        long meiid = SessionManager.getInstance().getUid();
        String group_id = group.group_id;
        Entity3905 entity = new Entity3905();
        entity.meiid = meiid;
        entity.group_id = group_id;
        entity.querytype = queryType;
        entity.setDeviceSn(group.device_sn);
        entity.setHandler(handler);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        dataManager.execute(task);
    }

    private void registerDeleteReceiver() {
        // The guard stops a second registration if the activity is recreated; `onDestroy`
        // unregisters.
        if (receiver != null) return;
        receiver = new DeleteFileReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MbkConstants.ACTION_DELETE_FILE);
        activity.registerReceiver(receiver, filter);
    }

    private void initExtra() {
    }


    private void initListView() {
        // Returns early when the views already exist, so the footer is never added twice.
        if (listView != null) return;
        listView = (StickyListHeadersListView) rootView.findViewById(R.id.group_photo_listview);
        emptyView = rootView.findViewById(R.id.group_photo_ll_empty);
        //生成底部view 用于显示照片和视频数量
        View footView = View.inflate(activity, R.layout.include_fileall_footer, null);
        infoText = (TextView) footView.findViewById(R.id.fileall_footer_tv_info);
        footView.findViewById(R.id.fileall_footer_view_line).setVisibility(View.VISIBLE);
        // The footer is added before `initAdapter` sets the adapter, which plain ListView requires
        // on older platform versions.
        listView.addFooterView(footView);
        listView.setDivider(null);
    }

    private void initAdapter() {
        if (adapter != null) return;
        adapter = new PhotoAdapter(activity, this, this);
        listView.setAdapter(adapter);
        listView.setAreHeadersSticky(true);
        listView.setSelector(R.color.transparent);
        // `requestGroupPhotos` and `refreshData` both run on this executor, so they need it
        // assigned here first.
        dataManager = ExecutorPools.getPool2();
    }

    /**
     * Dispatches a reply by its concrete entity type and ignores other types. The wait dialog is
     * dismissed only for entities that asked for it with `setShowNetReqDialog(true)`.
     */
    protected void handleResponse(IEntity entity) {

        // Cancels any pending 1287 message.
        handler.removeMessages(1287);
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }

        Logger.debug(TAG, "\u8fd4\u56de\u4e86\u529f\u80fd\u53f7:" + entity.getSubfunction() +
                "---\u8fd4\u56de\u7801\u4e3a:" + entity.getCode());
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

    /**
     * With status 8, a rename (3602) is handled as if it succeeded by forcing code 0, a 3628
     * entity is resent, and anything else shows a timeout tip. Without status 8, a move or delete
     * (3603) shows the tip and other entities are resent. For example, a 3603 with status 8 also
     * gets the tip, through the default branch.
     */
    protected void handleOperationResult(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (entity.containStatus(8)) {
            int subfunction = entity.getSubfunction();
            switch (subfunction) {
                case 3602:
                    //重命名按成功处理
                    final Entity3602 entity1 = (Entity3602) entity;
                    entity1.code = 0;
                    handleRenameResult(entity1);
                    break;
                case 3628:
                    DownloadHelper.resendEntity(entity);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
            }
        } else {
            int subfunction = entity.getSubfunction();
            switch (subfunction) {
                case 3603:
                    //移动 删除
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
                default:
                    DownloadHelper.resendEntity(entity);
                    break;
            }

        }
    }

    /**
     * A nonzero code shows the localized error, or "code-message" when there is none. On success,
     * each returned file's `alreadyCollect` becomes true exactly when `operate_kind` is 1.
     */
    private void handleCollectResult(Entity3301 entity) {
        int code = entity.getCode();
        if (code != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorMsg == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorMsg);
            }
            return;
        }
        if (entity.filelist != null) {
            for (FileInfo fileInfo : entity.filelist) {
                fileInfo.alreadyCollect = entity.operate_kind == 1;

            }
        }
        if (entity.operate_kind == 0) {
            ToastUtil.showResId(activity, R.string.collection_showToast_cancel);
        } else if (entity.operate_kind == 1) {
            ToastUtil.showResId(activity, R.string.fmt_photo_collect_success);
        }
    }

    /**
     * Does nothing for a null or empty selection. The wait dialog shown here is dismissed by
     * `resetBus` when the reply arrives, because the entity requests it.
     */
    private void sendCollect(boolean isCollect, List<FileInfo> infos) {
        if (infos == null || infos.size() == 0) return;
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3301 entity = new Entity3301();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.operate_kind = isCollect ? 1 : 0;
        entity.filelist = infos;
        entity.setHandler(handler);

        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * `renameDialog` is created in `onClick` before any rename is sent, so it exists when this
     * runs. On success the same `FileInfo` the list holds is changed in place: "/a/b/x.jpg"
     * renamed to "y.jpg" becomes "/a/b/y.jpg".
     */
    private void handleRenameResult(Entity3602 entity) {
        renameDialog.dismiss();
        if (entity.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorMsg == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorMsg);
            }
            return;
        }
        if (editMode) {
            toggleEditMode();
        }
        if (entity.info != null && entity.filepath != null) {
            File file = new File(entity.filepath);
            String parent = file.getParent();
            String newfilePath = new File(parent, entity.newname).getAbsolutePath();
            entity.info.filepath = newfilePath;
            entity.info.filename = entity.newname;
            adapter.notifyDataSetChanged();
        }
        ToastUtil.showResId(activity, R.string.folder_rename_success);
    }

    /**
     * `action_kind` 1 is a move and 3 is a delete, matching the values passed to
     * `sendFileOperation`. Errors show the localized message or "code-message".
     */
    private void handleMoveResult(Entity3603 entity) {
        if (entity.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorMsg == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorMsg);
            }
            return;
        }
        List<String> fails = entity.faillist;
        switch (entity.action_kind) {
            case 1:
                if (editMode) {
                    toggleEditMode();
                }
                //移动成功
                if (fails != null && fails.size() > 0) {
                    String name1 = new File(fails.get(0)).getName();
                    if (fails.size() > 1) {
                        ToastUtil.showText(activity, String.format(getString(R.string.multy_move_fail), name1));
                    } else {
                        ToastUtil.showText(activity, "\"" + name1 + "\"" + getString(R.string.move_fail));
                    }
                } else {
                    ToastUtil.showResId(activity, R.string.folder_move_success);
                }
                // A move changes what the group contains, so the whole list is reloaded.
                refreshData();
                break;
            case 3:
                if (editMode) {
                    toggleEditMode();
                }
                //删除操作成功的返回
                if (entity.filelist.size() == 0)
                    return;
                Message msg3 = Message.obtain(handler, 1316, entity.filelist);
                msg3.sendToTarget();
                ToastUtil.showResId(activity, R.string.delete_success);
                break;
        }
    }

    /**
     * Removes each loaded file whose `filepath` equals a given path. Matched paths are removed
     * from the passed list, so the caller's list is changed, and the scan stops once every path is
     * used up. For example, files [a,b,c] with paths [b] removes b, the paths list becomes empty,
     * and the loop stops after b.
     */
    private void removeDeletedFiles(List<String> fileList) {
        if (fileList == null || fileList.size() == 0) return;
        if (this.fileList == null || this.fileList.size() == 0) return;
        Logger.debug(TAG, "\u5220\u9664\u7684\u6587\u4ef6id\u96c6\u5408\u4e3a:" + fileList);
        List<FileInfo> list = this.fileList;
        Iterator<FileInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            FileInfo fileInfo = iterator.next();
            Iterator<String> iterator1 = fileList.iterator();
            while (iterator1.hasNext()) {
                String index = iterator1.next();
                if (index == null || !index.equals(fileInfo.filepath)) continue;
                Logger.debug(TAG, "\u5220\u9664\u7684\u6587\u4ef6\u8def\u5f84\u4e3a:" + index);
                iterator.remove();
                iterator1.remove();
            }
            if (fileList.size() == 0) {
                break;
            }
        }
        adapter.notifyDataSetChanged(this.fileList);
    }

    /**
     * Counts `mediatype` 1 as photos and 3 as videos; other types are not counted. For example, 4
     * photos and 0 videos use the photo-only template, and 0 of both gives empty text.
     */
    private void updateCountText() {
        if (fileList == null || fileList.size() == 0) {
            infoText.setText("");
            Logger.warn(TAG, "\u672c\u5730\u6570\u636e\u5e93\u7167\u7247\u6570\u91cf\u4e3a0");
            return;
        }
        int photoCount = 0;
        int videoCount = 0;
        for (FileInfo info : fileList) {
            if (info.mediatype == 1) {
                photoCount++;
            } else if (info.mediatype == 3) {
                videoCount++;
            }
        }
        String templet;
        if (photoCount > 0 && videoCount > 0) {
            templet = String.format(getString(R.string.media_file_count), photoCount, videoCount);
        } else if (photoCount > 0) {
            templet = String.format(getString(R.string.photo_count), photoCount);
        } else if (videoCount > 0) {
            templet = String.format(getString(R.string.video_count), videoCount);
        } else {
            templet = "";
        }
        infoText.setText(templet);


    }

    /**
     * A failed reply is ignored and leaves `firstLoad` set. A hidden fragment stops here. An empty
     * remote list schedules another query in 5 seconds through 1288; otherwise local data is
     * reloaded.
     */
    private void handleQueryResult(Entity3905 protocol3903) {
        if (protocol3903.getCode() != 0) {
            return;
        }
        firstLoad = false;
        if (!visible) {
            return;
        }
        int size = protocol3903.filelist == null ? 0 : protocol3903.filelist.size();
        if (size == 0) {
            handler.sendEmptyMessageDelayed(1288, 5000);
            return;
        }
        refreshData();
    }

    /**
     * Only one load task runs at a time; while one runs, another try is scheduled 10 seconds
     * later. The first call loads with `pageSize` 500, sets it to 0 and schedules a 1315 refresh 3
     * seconds later, which then loads with 0. Results come back as 1283.
     */
    private void refreshData() {
        Logger.debug(TAG, "refreshData---isShowing:" + visible);
        if (loadTask != null && loadTask.isRunning()) {
            //如果正在请求 延时后再刷新
            handler.sendEmptyMessageDelayed(1315, 10000);
            return;
        }
        loadTask = new LoadPagedFilesTask(activity, handler,
                SessionManager.getInstance().getUid(),
                0,
                pageSize,
                queryType,
                1283, group.group_id);
        dataManager.execute(loadTask);
        if (pageSize > 0) {
            pageSize = 0;
            handler.sendEmptyMessageDelayed(1315, 3000);
        }
    }


    /**
     * `entity.info` keeps a reference to the listed file so that `handleRenameResult` can update
     * it in place.
     */
    private void sendRename(FileInfo info, String newName) {
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3602 entity = new Entity3602();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.filepath = info.filepath;
        entity.newname = newName;
        entity.is_file = info.is_file;
        entity.info = info;
        entity.setHandler(handler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activity != null && receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择文件夹后的回调
        if (requestCode == REQUEST_CODE_CHOICE_DIR) {
            if (data == null) return;
            String folderPath = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folderPath)) return;
            Logger.debug(TAG, "\u9009\u62e9\u7684\u6587\u4ef6\u5939\u4e3a:" + folderPath);
            pendingFiles = getCheckedFiles();
            if (pendingFiles == null || pendingFiles.size() == 0) return;
            sendFileOperation(folderPath, pendingFiles, 1);
        } else if (requestCode == REQUEST_CODE_VIEW_PICS) {
            ImageLoader.getInstance().clearViewStates();
            adapter.notifyDataSetChanged();
        } else if (resultCode == 1282) {
            refreshData();
        }
    }


    @Override
    public void onError(String s) {

    }

    @Override
    public boolean isBackHandled() {
        if (editMode) {
            editMode = false;
            refreshEditState();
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
    public void onVisible() {
        super.onVisible();
        Logger.debug(TAG, "onVisible");
        requestGroupPhotos();
        handler.sendEmptyMessage(1288);
        chatActivity.setSelectMode(editMode);
        chatActivity.setCheckAll(checkAll);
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
            case R.id.fileall_head_ll_search:
                //跳转到搜索界面
                ActivityUtils.startActivityWithFlags(activity, FolderSearchActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;

            //chatActivity平台上的按钮
            case R.id.chat_tv_select:
                toggleEditMode();
                break;
            case R.id.chat_tv_checkall:
                //全选
                checkAll = !checkAll;
                chatActivity.setCheckAll(checkAll);
                if (fileList != null) {
                    for (FileInfo info : fileList) {
                        info.isCheck = checkAll;
                    }
                }
                adapter.notifyDataSetChanged();
                updateCheckCount();
                break;

            //Adapter中的按钮
            case R.id.item_photo_head_tv_select:
                // The tag holds the group position the adapter put on the header view.
                toggleGroupCheck(((Integer) v.getTag()).intValue());
                break;

            case R.id.include_option_iv_more:
                //底部的更多
                List<FileInfo> checkList = getCheckedFiles();
                // The popup receives this fragment as its listener; its buttons come back to the
                // `filemore_` cases below with the list in the `R.id.obj` tag.
                new PopupFileMore(activity, checkList, this, false, 1).show();
                break;

            case R.id.view_photo_item_rl_root:
                FileInfo info = (FileInfo) v.getTag();
                int position = (int) v.getTag(R.id.position);
                if (info == null) return;
                onItemClick(info, position);
                break;
            case R.id.popwindow_tv_delete:
                // Delete confirmed from the popup: action 3 with no target folder.
                sendFileOperation(null, (List<FileInfo>) v.getTag(), 3);
                break;
            case R.id.filemore_detail:
                List<FileInfo> detailList = (List<FileInfo>) v.getTag(R.id.obj);
                // Details open only when exactly one file is chosen.
                if (detailList.size() != 1) return;
                //跳转到mediaDetail
                Bundle detailBundle = new Bundle();
                detailBundle.putParcelable("fileinfo", detailList.get(0));
                ActivityUtils.startActivity(activity, FileDetailActivity.class, detailBundle, 1, false);
                break;
            case R.id.filemore_collect:
                List<FileInfo> collect = (List<FileInfo>) v.getTag(R.id.obj);
                // If all chosen files are already collected, they are uncollected; otherwise all
                // are collected. For example, [collected, not collected] gives `true`.
                boolean targetIsCollect = !FileUtils.allCollected(collect);
                sendCollect(targetIsCollect, collect);
                break;
            case R.id.filemore_rename:
                // The dialog is created once and reused; only the first chosen file is renamed.
                // Saving calls `onFileSaved`, which calls `sendRename`.
                if (renameDialog == null) renameDialog = new FileRenameDialog(activity, this);
                List<FileInfo> renameList = (List<FileInfo>) v.getTag(R.id.obj);
                FileInfo rename = renameList.get(0);
                renameDialog.show(rename);
                break;
            case R.id.filemore_delete:
                List<FileInfo> deleteList = (List<FileInfo>) v.getTag(R.id.obj);
                // Confirmation is left to DeletePopup, with this fragment as its listener.
                DeletePopup.showDeleteConfirm(activity, this, getView(), deleteList);
                break;
            case R.id.filemore_download:
                List<FileInfo> downloadList = (List<FileInfo>) v.getTag(R.id.obj);
                for (FileInfo fileInfo1 : downloadList) {
                    DownloadHelper.startDownload(fileInfo1);
                }
                // The prompt and leaving edit mode happen only when at least one file was queued.
                if (downloadList != null && downloadList.size() > 0) {
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    if (editMode) {
                        editMode = false;
                        refreshEditState();
                    }
                }
                break;
            case R.id.filemore_share:
                List<FileInfo> shareList = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, shareList);
                break;
        }
    }



    /**
     * Flips the group's flag and copies it to every item in the group. Unchecking clears the
     * global check-all. Checking a group never sets check-all, even when every file is now
     * checked.
     */
    private void toggleGroupCheck(int groupPosition) {
        PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(groupPosition);
        groupBean.isCheckAll = !groupBean.isCheckAll;
        for (FileInfo fileInfo : groupBean.list) {
            fileInfo.isCheck = groupBean.isCheckAll;
        }
        if (!groupBean.isCheckAll) {
            checkAll = false;
            chatActivity.setCheckAll(checkAll);
        }
        adapter.notifyDataSetChanged();
        updateCheckCount();
    }

    /**
     * `refreshEditState` clears every check both on entering and on leaving edit mode.
     */
    private void toggleEditMode() {
        editMode = !editMode;
        refreshEditState();
    }

    @Override
    public boolean onLongClick(View v) {
        if (editMode) return false;
        toggleEditMode();
        onItemClick((FileInfo) v.getTag(), (int) v.getTag(R.id.position));
        return true;
    }

    /**
     * Turns the files into their paths. Move uses action 1 with a folder, delete uses action 3
     * with null. The reply reaches `handleMoveResult`.
     */
    public void sendFileOperation(String target_folder_path, List<FileInfo> fileList, int action_kind) {
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3603 entity = new Entity3603();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.action_kind = action_kind;
        entity.target_folder_path = target_folder_path;
        List<String> filelist = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            filelist.add(fileList.get(i).filepath);
        }
        entity.filelist = filelist;
        entity.setHandler(handler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Returns null before any list has loaded and an empty list when nothing is checked; callers
     * test for both.
     */
    private List<FileInfo> getCheckedFiles() {
        if (fileList == null) return null;
        List<FileInfo> list = new ArrayList<FileInfo>();
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo baseModel = fileList.get(i);
            if (baseModel.isCheck) {
                list.add(baseModel);
            }
        }
        return list;
    }

    /**
     * In edit mode a tap flips the item's check. Check-all is set true only if a scan finds every
     * loaded file checked, and the adapter's group for `position` gets the same check within its
     * own items.
     */
    private void onItemClick(FileInfo info, int position) {
        if (editMode) {
            info.isCheck = !info.isCheck;
            PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(position);
            if (!info.isCheck) {
                checkAll = false;
                chatActivity.setCheckAll(checkAll);
            } else {
                checkAll = true;
                if (fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        if (fileList.get(i).isCheck == false) {
                            checkAll = false;
                            break;
                        }
                    }
                }
                chatActivity.setCheckAll(checkAll);
            }
            if (info.isCheck) {
                groupBean.isCheckAll = true;
                for (int i = 0; i < groupBean.list.size(); i++) {
                    if (groupBean.list.get(i).isCheck == false) {
                        groupBean.isCheckAll = false;
                        break;
                    }
                }
            } else {
                groupBean.isCheckAll = false;
            }
            adapter.notifyDataSetChanged();
            updateCheckCount();
            return;
        }

        // Fills the static list that BrowseFileActivity reads with only the image and video items.
        // `globalPosition` is the tapped item's index in that filtered list, found by identity.
        // For example, [image A, document B, image C] with C tapped gives [A, C] and position 1.
        if (FileUtils.isImageOrVideoType(info.mediatype)) {
            //跳转到预览界面
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            browseFileList.clear();
            int globalPosition = 0;
            if (fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo baseModel = fileList.get(i);
                    if (FileUtils.isImageOrVideoType(baseModel.mediatype)) {
                        browseFileList.add(baseModel);
                        if (info == baseModel) {
                            globalPosition = browseFileList.size() - 1;
                        }
                    }
                }
            }

            Bundle bundle = new Bundle();
            bundle.putInt("position", globalPosition);
            bundle.putString("fileName", info.filename);
            bundle.putInt("ShowMode", 1);
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, REQUEST_CODE_VIEW_PICS, false);
        } else {
            // Other types are opened or downloaded, with replies going to this handler.
            FileUtils.openOrDownloadFile(activity, handler, info);
        }
    }

    /**
     * Resets check-all and every file's check whatever the new mode is, and switches the adapter's
     * check display.
     */
    private void refreshEditState() {
        checkAll = false;
        chatActivity.setSelectMode(editMode);
        chatActivity.setCheckAll(checkAll);
        if (fileList != null) {
            for (FileInfo info : fileList) {
                info.isCheck = false;
            }
        }
        adapter.setCheckModel(editMode);
        adapter.notifyDataSetChanged();
    }


    /**
     * With check-all set, the loaded count is used directly; otherwise checked flags are counted.
     * The total goes to the ChatActivity panel.
     */
    public void updateCheckCount() {
        int count = 0;
        if (fileList != null) {
            if (checkAll) {
                count = fileList.size();
            } else {
                if (fileList != null) {
                    for (FileInfo info : fileList) {
                        if (info.isCheck)
                            count++;
                    }
                }
            }
        }
        chatActivity.setCheckCount(count);
    }

    @Override
    public boolean confirmFile(FileInfo file, String newfileName) {
        return true;
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String newName) {
        sendRename(fileInfo, newName);
    }

    /**
     * Turns an ACTION_DELETE_FILE broadcast with a non-empty "filepath" extra into a 1316 message.
     * The list removal then runs on the handler, the same way as for delete replies.
     */
    private class DeleteFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MbkConstants.ACTION_DELETE_FILE.equals(action)) {
                String filepath = intent.getStringExtra("filepath");
                if (TextUtils.isEmpty(filepath)) return;
                List<String> deletedList = new ArrayList<>();
                deletedList.add(filepath);
                Message msg = Message.obtain(handler, 1316, deletedList);
                msg.sendToTarget();
            }
        }
    }
}
