/*
 * Shows the photos and videos of the current device in a list with sticky headers, and lets the
 * user select, open, rename, move, delete, collect, download and share them. Two loops fill the
 * shared fileList. The local loop runs refreshData, which sends message 1281 to
 * handleRefreshResult in growing batches. The server loop runs reloadData and requestFileList,
 * whose 3628 replies reach handleFileListResult, page through a saved offset and send server-side
 * deletions back as message 1424. Every network reply, task result and broadcast goes through the
 * one handler, which drops messages once the fragment is gone. The adapter, the count footer and
 * the selection logic all read fileList and its isCheck flags.
 */
package com.cydeza.meicloud.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.activity.group.SelectShareSpaceActivity;
import com.cydeza.meicloud.adapter.PhotoAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.base2.LazyLoadFragment;
import com.cydeza.meicloud.imgload.ImageLoader;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3628;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadMediaFileTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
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

public class PhotoFragment extends LazyLoadFragment implements View.OnLongClickListener, FileOperationListener {
    private String tag = "PhotoFragment";
    /**
     * Single entry point for every asynchronous result. The isAdded and destroyed check stops late
     * replies from touching views after the fragment has been detached or destroyed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(tag, "handlerMessage:" + msg.what);
            if (!isAdded() || destroyed)
                return;
            switch (msg.what) {
                case 1026:
                    // Message 1026 carries an entity whose request did not get a normal reply, so
                    // it goes to the retry and timeout path rather than to the response path.
                    IEntity entity2 = (IEntity) msg.obj;
                    if (entity2 == null)
                        return;
                    handleEntityResult(entity2);
                    break;
                case 1025:
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null)
                        return;
                    handleEntityResponse(entity);
                    break;
                case 1316:
                    // The payload is a list of file paths. It comes either from a successful
                    // delete in handleMoveResult or from a single-path DeleteReceiver broadcast.
                    List<String> faillist = (List<String>) msg.obj;
                    removeDeletedFiles(faillist);
                    updateCountText();
                    break;
                case 1288: // 发送下一条查询3628消息
                    // Dropping queued copies first means a burst of 1288 triggers produces one
                    // server request, not several.
                    removeMessages(msg.what);
                    reloadData();
                    break;
                case 1281:
                    handleRefreshResult(msg);
                    break;
                case 1424:
                    removeDeletedFromMessage(msg);
                    updateCountText();
                    break;
                case 1416:
                    // Defers the local reload by one second. The static helper keeps the posted
                    // lambda from capturing anything beyond the fragment passed in.
                    postDelayed(() -> refreshFragment(PhotoFragment.this), 1000L);
                    break;
                case 1425:
                    // Replaces the whole list with the delivered set and clears the Loading state
                    // first, so that the refreshData call below is not ignored.
                    loadState = LoadState.Complete;
                    List<FileInfo> freshFileList = (List<FileInfo>) msg.obj;
                    fileList.clear();
                    fileList.addAll(freshFileList);
                    Logger.debug("wensi", "返回了新的数据集:" + fileList.size());
                    refreshData();
                    updateCountText();
                    break;
            }
        }

        // Runs a local reload for the given fragment.
        private static void refreshFragment(PhotoFragment fragment) {
            fragment.refreshData();
        }

    };
    private boolean selectMode;
    private StickyListHeadersListView listView;
    private PhotoAdapter adapter;
    private View emptyView;
    private LazyExecutor requestQueue;
    private FileActivity fileActivity;
    private TextView infoText;
    private View headerView;
    private List<FileInfo> fileList = new ArrayList<>();
    private FileRenameDialog renameDialog;
    private boolean allChecked;
    private List<FileInfo> pendingMoveFiles;
    private DeleteReceiver deleteReceiver;
    private boolean initialized;
    /**
     * Number of entries asked of the server per 3628 page. handleFileListResult also uses it as
     * the step when the offset moves forward.
     */
    private int pageSize = 500;
    /**
     * Server paging position. It is saved per orderKind and queryType in AppPreferences, so paging
     * resumes where it stopped.
     */
    private int offset;
    /**
     * Batch size for the local LoadMediaFileTask. handleRefreshResult raises it by 500 up to 2000,
     * and a value of 0 makes refreshData load again from position 0.
     */
    private int queryCount = 100;
    private int orderKind = 1;
    private int queryType = 1;
    /**
     * Stays true until a successful 3628 reply arrives, so the empty view does not show before the
     * server has answered.
     */
    private boolean dataLoaded = true;
    /**
     * Only the Loading value blocks refreshData. Complete and End both allow the next load to
     * start.
     */
    private LoadState loadState = LoadState.Complete;
    /**
     * Once set, later ends of the local load no longer start a new server round. Nothing in this
     * class clears it.
     */
    private boolean endReached;
    /**
     * Kept so that onDestroy can stop the running load task.
     */
    private LoadMediaFileTask currentRequest;

    /**
     * Applies one local batch. If msg.arg2 is zero, the list is replaced; otherwise the batch is
     * appended. A batch whose size equals arg2 schedules another load, and queryCount grows each
     * time: 100, 600, 1100, 1600, then 2100 capped to 2000. After that, reloads come every 300 ms
     * at 2000 per batch.
     */
    private void handleRefreshResult(Message msg) {
        List<FileInfo> resultList = (List<FileInfo>) msg.obj;
        if (resultList == null || resultList.size() == 0) {//表明加载完成
            onLoadEnd();
        } else {//加载新的数据
            if (msg.arg2 == 0) {//重新刷新数据了
                replaceFileList(resultList);
            } else {//数据累加
                fileList.addAll(resultList);
            }
            adapter.notifyDataSetChanged(fileList);
            updateCountText();
            //对返回的数据集进行分析
            Logger.debug("wensi", "photoFragment:返回数据大小为：" + resultList.size());
            // A smaller batch means there is nothing more to fetch, so the load is treated as
            // finished below.
            if (resultList.size() == msg.arg2) {//可能需要再次加载
                if (queryCount < 2000) {
                    queryCount += 500;
                    if (queryCount > 2000) {
                        queryCount = 2000;
                    }
                    handler.postDelayed(() -> refreshData(), 1000L);
                } else {
                    // With more than 10000 entries, queryCount drops to 0. refreshData then passes
                    // position 0, so the next batch arrives with arg2 zero and replaces the list
                    // instead of growing it.
                    if (fileList.size() > 10000) {//需要重新刷新了
                        queryCount = 0;
                    }
                    handler.postDelayed(() -> refreshData(), 300L);
                }
                // Set after the delayed reload has been posted. This is safe because the posted
                // refreshData runs later on the same thread and needs this state to be anything
                // other than Loading.
                loadState = LoadState.Complete;
            } else {
                onLoadEnd();
            }
        }
        // The empty view needs both a server reply (dataLoaded false) and an empty list, so it
        // stays hidden while the first request is still pending.
        if (!dataLoaded && (fileList == null || fileList.size() == 0)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the local load as ended. The first time only, it resets queryCount and asks the server
     * to sync through message 1288.
     */
    private void onLoadEnd() {
        loadState = LoadState.End;
        if (endReached) return;
        queryCount = 0;
        endReached = true;
        handler.sendEmptyMessage(1288);
    }

    /**
     * In select mode, the checked items are gathered before the clear, because getCheckedFiles
     * reads fileList. Their checks are then carried over to the new entries that indexOf treats as
     * equal under FileInfo.equals. Outside select mode, the new entries keep whatever isCheck they
     * arrived with.
     */
    private void replaceFileList(List<FileInfo> freshFileList) {
        List<FileInfo> collections = null;
        if (selectMode) {
            collections = getCheckedFiles();
        }
        fileList.clear();
        if (freshFileList != null) {
            fileList.addAll(freshFileList);
        }
        if (collections != null && collections.size() > 0) {
            for (int i = 0; i < collections.size(); i++) {
                FileInfo info = collections.get(i);
                int index = fileList.indexOf(info);
                if (index >= 0) {
                    fileList.get(index).isCheck = true;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FileActivity, or this cast throws. Device serial numbers, the title
        // and the selection toolbar all come from that host.
        fileActivity = (FileActivity) context;
    }

    @Override
    public LayoutInflater getCustomInflater(LayoutInflater inflater) {
        // Inflates this fragment's layout with the photoTheme style laid over the activity theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.photoTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        return localInflater;
    }

    @Override
    public void initViews() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(tag, "onActivityCreated");
        // The guard makes view lookup, adapter setup and receiver registration run once per
        // instance, so header views and broadcast receivers are not added twice.
        if (initialized) {
            return;
        }
        findViews();
        setupAdapter();
        // Paired with the unregister call in onDestroy.
        registerDeleteReceiver();
        initialized = true;
    }

    private void registerDeleteReceiver() {
        deleteReceiver = new DeleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MbkConstants.ACTION_DELETE_FILE);
        activity.registerReceiver(deleteReceiver, filter);
    }

    private void findViews() {
        View rootView = getView();
        listView = (StickyListHeadersListView) rootView.findViewById(R.id.fragmentphoto_listview);
        emptyView = rootView.findViewById(R.id.fragmentphoto_ll_empty);
        // The header is the shared file-list header, with the add-folder and display-option
        // buttons hidden so that only search is left.
        headerView = View.inflate(activity, R.layout.include_fileall_head, null);
        headerView.findViewById(R.id.fileall_head_iv_addfolder).setVisibility(View.GONE);
        View displayView = headerView.findViewById(R.id.fileall_head_iv_display_option);
        View searchView = headerView.findViewById(R.id.fileall_head_ll_search);
        displayView.setVisibility(View.GONE);
        // Header and footer views are added here, before setupAdapter sets the adapter, the order
        // ListView-based lists expect.
        listView.addHeaderView(headerView);
        View footerView = View.inflate(activity, R.layout.include_fileall_footer, null);
        infoText = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
        footerView.findViewById(R.id.fileall_footer_view_line).setVisibility(View.VISIBLE);
        listView.addFooterView(footerView);
        // The search row goes to onClick, which opens the folder search screen.
        searchView.setOnClickListener(this);
        listView.setDivider(null);
    }


    private void setupAdapter() {
        if (requestQueue == null) {
            // Local load tasks run on the shared secondary pool, the same pool requestFileList
            // uses.
            requestQueue = ExecutorPools.getSecondaryPool();
        }
        adapter = new PhotoAdapter(activity, this, this);
        listView.setAdapter(adapter);
        listView.setAreHeadersSticky(true);
        listView.setSelector(R.color.transparent);
        // Loads the saved server offset before the first local load, so later 3628 paging goes on
        // from where the last session stopped.
        offset = AppPreferences.getInstance(activity).get3628Offset(orderKind, queryType);
        refreshData();
    }

    /**
     * Handles a normal server reply. The wait dialog opened by a request that asked for it is
     * closed here, then the reply is sent on by its entity class.
     */
    protected void handleEntityResponse(IEntity entity) {
        handler.removeMessages(1287);
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        Logger.debug(tag, "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());
        if (entity instanceof Entity3628)
            handleFileListResult((Entity3628) entity);
        else if (entity instanceof Entity3603)
            handleMoveResult((Entity3603) entity);
        else if (entity instanceof Entity3602)
            handleRenameResult((Entity3602) entity);
        else if (entity instanceof Entity3301)
            handleCollectResult((Entity3301) entity);
    }

    /**
     * Handles a reply that failed or timed out. With status 8, a rename is treated as done with
     * code 0, a 3628 list query is sent again and anything else shows a timeout tip. Without
     * status 8, everything except a move or delete (3603) is sent again, and moves and deletes
     * only show the tip.
     */
    protected void handleEntityResult(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (entity.containStatus(8)) {
            switch (entity.getSubfunction()) {
                case 3602://如果捕捉到请求3602后出现异常
                    Entity3602 entity2 = (Entity3602) entity;
                    entity2.code = 0;
                    handleRenameResult(entity2);
                    break;
                case 3628:
                    DownloadHelper.resendEntity(entity);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
            }
        } else {
            if (entity.getSubfunction() != 3603)
                DownloadHelper.resendEntity(entity);
            else {
                DownloadHelper.showTimeoutTip(activity, entity);
            }
        }

    }

    /**
     * Same error pattern as the other replies: a mapped message if one exists, otherwise
     * "code-message". On success, alreadyCollect is set on each FileInfo in the reply's list to
     * match operate_kind, 1 for collect and 0 for uncollect.
     */
    private void handleCollectResult(Entity3301 entity) {
        if (entity.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorMsg == null)
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            else
                ToastUtil.showText(activity, errorMsg);
            return;
        }
        if (entity.filelist != null) {
            for (FileInfo info3 : entity.filelist)
                info3.alreadyCollect = entity.operate_kind == 1;
        }
        if (entity.operate_kind == 0) {// 取消收藏的结果
            ToastUtil.showResId(activity, R.string.collection_showToast_cancel);
        } else if (entity.operate_kind == 1) {
            ToastUtil.showResId(activity, R.string.fmt_photo_collect_success);
        }
    }

    /**
     * Shows a blocking wait dialog and flags the entity, so that handleEntityResponse or
     * handleEntityResult closes it. The reply comes back through handler.
     */
    private void requestCollect(boolean shouldCollect, List<FileInfo> fileInfos) {
        if (fileInfos == null || fileInfos.size() == 0) {
            return;
        }
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3301 entity = new Entity3301();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.operate_kind = shouldCollect ? 1 : 0;
        entity.filelist = fileInfos;
        entity.setHandler(handler);
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void handleRenameResult(Entity3602 entity) {
        // renameDialog is created only by the rename menu action, so this method is only reached
        // after a rename has been requested through that dialog.
        renameDialog.dismiss();
        if (entity.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorMsg == null)
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            else
                ToastUtil.showText(activity, errorMsg);
            return;
        }
        if (selectMode) {
            toggleSelectMode();
        }
        // Builds the new path from the parent of the old path and the new name. For example,
        // /a/b/x.jpg renamed to y.jpg becomes /a/b/y.jpg. The FileInfo held by the list is changed
        // in place, so only a redraw is needed.
        if (entity.info != null && entity.filepath != null) {
            File file = new File(entity.filepath);
            file = new File(file.getParent(), entity.newname);
            entity.info.filepath = file.getAbsolutePath();
            entity.info.filename = entity.newname;
            adapter.notifyDataSetChanged();
        }
        ToastUtil.showResId(activity, R.string.folder_rename_success);
    }

    /**
     * action_kind 1 is a move: it leaves select mode, reports the first failed name (or the
     * whole-batch message when several failed), then reloads. action_kind 3 is a delete: the paths
     * that were sent are passed to message 1316 to be removed from the list.
     */
    private void handleMoveResult(Entity3603 entity) {
        if (entity.getCode() != 0) {
            String errorMsg = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorMsg == null)
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            else
                ToastUtil.showText(activity, errorMsg);
            return;
        }
        List<String> faillist = entity.faillist;
        switch (entity.action_kind) {
            case 1: // 移动文件
                if (selectMode) {
                    toggleSelectMode();
                }
                if (faillist != null && faillist.size() > 0) {
                    // Only the first failed path's file name appears in the toast, even when
                    // several failed.
                    String fileName = new File(faillist.get(0)).getName();
                    if (faillist.size() > 1) {
                        ToastUtil.showText(activity, String.format(getString(R.string.multy_move_fail), fileName));
                    } else {
                        ToastUtil.showText(activity, "\"" + fileName + "\"" + getString(R.string.move_fail));
                    }

                } else {// 移动成功
                    ToastUtil.showResId(activity, R.string.folder_move_success);
                }
                // 刷新数据
                refreshData();
                break;
            case 3: // 删除文件
                if (selectMode) {
                    toggleSelectMode();
                }
                List<String> deleteList = entity.filelist;
                if (deleteList.size() == 0) {
                    return;
                }
                Message msg = Message.obtain(handler, 1316, entity.filelist);
                msg.sendToTarget();
                ToastUtil.showResId(activity, R.string.delete_success);
                break;

        }
    }

    // 按文件id移除服务器返回的已删除文件
    private void removeDeletedFromMessage(Message msg) {
        // Each id is wrapped in a probe FileInfo that carries only fileid. indexOf therefore finds
        // an entry only if FileInfo.equals matches on that field. The adapter is told only when
        // something was removed.
        List<String> faillist = (List<String>) msg.obj;
        if (faillist == null || faillist.size() == 0 || fileList.size() == 0) {
            return;
        }
        int count = 0;
        for (int i = 0; i < faillist.size(); i++) {
            String fileId = faillist.get(i);
            FileInfo info = new FileInfo();
            info.fileid = fileId;
            int p = fileList.indexOf(info);
            if (p >= 0) {
                count++;
                fileList.remove(p);
            }
        }
        if (count > 0) {
            adapter.notifyDataSetChanged(fileList);
        }
    }

    /**
     * Matches by filepath. Each matched path is also removed from the passed list, so the outer
     * loop can stop early once every path has been used. Note that this empties the caller's list,
     * such as the entity's filelist.
     */
    private void removeDeletedFiles(List<String> faillist) {
        if (faillist == null || faillist.size() == 0 || fileList == null || fileList.size() == 0) {
            return;
        }
        Logger.debug(tag, "删除的文件id集合为:" + faillist);
        Iterator<FileInfo> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            FileInfo info = iterator.next();
            Iterator<String> iterator1 = faillist.iterator();
            while (iterator1.hasNext()) {
                String path = iterator1.next();
                if (path != null && path.equals(info.filepath)) {
                    Logger.debug(tag, "删除的文件路径为:" + path);
                    iterator.remove();
                    iterator1.remove();
                }
            }
            if (faillist.size() == 0)
                break;
        }
        adapter.notifyDataSetChanged(fileList);
    }

    /**
     * Counts entries with mediatype 1 as photos and mediatype 3 as videos; other types are not
     * counted. The format string depends on which counts are non-zero. For example, 4 photos and 0
     * videos uses only photo_count.
     */
    private void updateCountText() {
        if (fileList == null || fileList.size() == 0) {
            infoText.setText("");
            return;
        }
        String countText = "";
        int photoCount = 0;
        int videoCount = 0;
        for (FileInfo info : fileList) {
            if (info.mediatype == 1) {
                photoCount++;
            } else if (info.mediatype == 3)
                videoCount++;
        }
        if (photoCount > 0 && videoCount > 0) {
            countText = String.format(getString(R.string.media_file_count), photoCount, videoCount);
        } else if (photoCount > 0) {
            countText = String.format(getString(R.string.photo_count), photoCount);
        } else if (videoCount > 0) {
            countText = String.format(getString(R.string.video_count), videoCount);
        }
        infoText.setText(countText);
    }

    /**
     * Handles one page of the 3628 server sync. A reply for an offset other than the current one
     * is stale and is ignored, unless it reports changes at offset 0, which starts a local reload.
     * A reply with no lists at all ends the round: the offset resets to 0, is saved, and the next
     * round starts after five seconds.
     */
    private void handleFileListResult(Entity3628 entity) {
        if (entity.getCode() != 0) {
            return;
        }
        dataLoaded = false;
        // dataLoaded is cleared before this check, so a reply that arrives while the fragment is
        // hidden still allows the empty view later.
        if (!visible)
            return;
        int del_list_len = entity.dellist == null ? 0 : entity.dellist.size();
        int filelistLen = entity.filelist == null ? 0 : entity.filelist.size();
        int req_list_len = entity.reqFilelist == null ? 0 : entity.reqFilelist.size();
        if (offset != entity.offset) {
            if (entity.offset == 0 && (filelistLen != 0 || del_list_len != 0)) {
                refreshData();
            }
            return;
        }
        Logger.debug(tag, "3628返回offset:" + offset + "---reqCount:" + req_list_len + "---delCount:" + del_list_len + "---fileCount:" + filelistLen);
        if (del_list_len == 0 && filelistLen == 0 && req_list_len == 0) {// 循环完毕
            offset = 0;
            AppPreferences.getInstance(activity).set3628Offset(offset, orderKind, queryType);
            handler.sendEmptyMessageDelayed(1288, 5000L);
            return;
        } else if (del_list_len == 0) {
            offset += pageSize;
        }
        // A page with only request entries moves forward but waits three seconds before the next
        // query. A page with files or deletions asks again right away.
        if (del_list_len == 0 && filelistLen == 0) {
            handler.sendEmptyMessageDelayed(1288, 3000L);
            return;
        } else {
            handler.sendEmptyMessage(1288);// 发送下一条查询3628消息
        }

        if (del_list_len > 0) {
            Message msg = Message.obtain(handler, 1424, entity.dellist);
            msg.sendToTarget();
        }
        // New files are not merged from the reply. A local reload picks them up instead.
        if (filelistLen > 0) {
            refreshData();
        }

    }

    /**
     * Starts one local load task unless one is already running. The task gets a start position and
     * a count: with queryCount at 0 it starts from 0, otherwise from the current list size, so
     * batches go on from the end of the list.
     */
    private synchronized void refreshData() {
        if (loadState == LoadState.Loading) {//列表正在获取数据
            return;
        }
        loadState = LoadState.Loading;
        Logger.debug("wensi", "photoFragment:refreshData:" + fileList.size() + "--queryNum:" + queryCount);
        currentRequest = new LoadMediaFileTask(activity, handler, queryCount == 0 ? 0 : fileList.size(), queryCount, queryType, 1281, fileActivity.getDeviceSn());

        requestQueue.execute(currentRequest);
    }

    /**
     * Asks the server for the page at the current offset and saves that offset, so paging can
     * resume after a restart.
     */
    public void reloadData() {
        requestFileList(offset);
        AppPreferences.getInstance(activity).set3628Offset(offset, orderKind, queryType);
    }

    /**
     * 请求服务器上文件列表
     */
    public void requestFileList(int offset) {
        // Any pending 1288 trigger is cancelled, because this call already sends the query it
        // would have sent.
        handler.removeMessages(1288);
        Entity3628 entity = new Entity3628();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.offset = offset;
        entity.querynums = pageSize;
        entity.querytype = queryType;
        entity.order_kind = orderKind;
        entity.setHandler(handler);
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        // The request goes through a SendCompareProtocolTask on the secondary pool. The reply
        // reaches handleFileListResult by way of message 1025.
        ExecutorPools.getSecondaryPool().execute(task);
        Logger.debug(tag, "reqEntity3628():offset:" + (entity.offset) + "----mOffset为:" + this.offset);
    }

    /**
     * 重命名
     */
    private void requestRename(FileInfo info, String filename) {
        // The reply reaches handleRenameResult. Keeping info on the entity lets that method update
        // the same list entry in place.
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3602 entity = new Entity3602();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.filepath = info.filepath;
        entity.newname = filename;
        entity.is_file = info.is_file;
        entity.info = info;
        entity.setHandler(handler);
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(tag, "onDestroy");
        if (activity != null) {
            if (deleteReceiver != null) {
                activity.unregisterReceiver(deleteReceiver);
            }
        }
        // Tells the running local load task to stop, so it does not keep working after the
        // fragment is gone.
        if (currentRequest != null) {
            currentRequest.setRunning(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 257 is the folder picker started by the move action. The files saved in
        // pendingMoveFiles are moved to the chosen path.
        if (requestCode == 257) {
            if (data == null) {
                return;
            }
            String folder_path = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folder_path)) {// 用户未作选择
                return;
            }
            // 请求移动文件的协议
            Logger.debug(tag, "选择的文件夹为:" + folder_path);
            if (pendingMoveFiles == null || pendingMoveFiles.size() == 0) {
                return;
            }
            requestMove(folder_path, pendingMoveFiles, 1);
        } else if (requestCode == 261) {
            ImageLoader.getInstance().clearViewStates();
            adapter.notifyDataSetChanged();
        } else if (resultCode == 1282) {
            refreshData();
        }
    }

    @Override
    public boolean isBackHandled() {
        // In select mode, Back only leaves select mode and is consumed. Otherwise it is passed on.
        if (selectMode) {
            selectMode = false;
            exitSelectMode();
            return true;
        }
        handler.removeMessages(1287);
        return false;
    }

    @Override
    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }

    /**
     * Each time the fragment is shown, the host toolbar is reset to this fragment's selection
     * state and a local reload starts. Before setup has finished, a server query at offset 0 is
     * also sent.
     */
    @Override
    public void onVisible() {
        super.onVisible();
        Logger.debug(tag, "showing()");
        if (activity == null)
            return;
        visible = true;
        if (!initialized) {
            requestFileList(0);
        }
        fileActivity.setCheckMode(selectMode);
        fileActivity.setCheckAll(allChecked);
        fileActivity.setSelectVisibility(View.VISIBLE);
        fileActivity.showTitle(activity.getString(R.string.photo));
        updateCheckCount();
        refreshData();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.file_tv_select:
                toggleSelectMode();
                break;
            // Flips every entry's check together, and does not rebuild from the current checks.
            case R.id.file_tv_checkall: // 全选或取消全选
                allChecked = !allChecked;
                fileActivity.setCheckAll(allChecked);
                for (FileInfo info : fileList) {
                    info.isCheck = allChecked;
                }
                adapter.notifyDataSetChanged();
                updateCheckCount();
                break;
            case R.id.popwindow_tv_delete: // 删除选中文件
                List<FileInfo> checkList = (List<FileInfo>) v.getTag();
                // The delete popup puts the selected files on the view's tag. requestMove with
                // action_kind 3 sends them with no target folder.
                requestMove(null, checkList, 3);
                break;
            case R.id.file_option_iv_more:
                List<FileInfo> checkedFiles = getCheckedFiles();
                PopupFileMore filePopup = new PopupFileMore(activity, checkedFiles, this, false);
                filePopup.show();
                break;
            case R.id.view_photo_item_rl_root:
                FileInfo clickedFile = (FileInfo) v.getTag();
                // The adapter sets both the FileInfo tag and the position tag on each item view.
                int position = (int) v.getTag(R.id.position);
                if (clickedFile == null)
                    return;
                onItemClicked(clickedFile, position);
                break;
            case R.id.fileall_head_ll_search:
                ActivityUtils.startActivityWithFlags(activity, FolderSearchActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case R.id.item_photo_head_tv_select:
                // The group header's tag holds the id of the group it controls.
                int groupId = (int) v.getTag();
                toggleGroupCheck(groupId);
                break;
            case R.id.filemore_download:
                List<FileInfo> downloadList = (List<FileInfo>) v.getTag(R.id.obj);
                // Each file is queued for download. Select mode is left only when the list is not
                // empty.
                for (FileInfo info : downloadList) {
                    DownloadHelper.startDownload(info);
                }
                if (downloadList != null && downloadList.size() > 0) {
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    if (selectMode) {
                        selectMode = false;
                        exitSelectMode();
                    }
                }
                break;
            case R.id.filemore_share:
                List<FileInfo> shareList = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, shareList);
                break;
            case R.id.filemore_share_group:
                List<FileInfo> fileInfos = (List<FileInfo>) v.getTag(R.id.obj);
                // The list is handed to the share-space picker through the session soft cache, not
                // through the intent.
                SessionManager.getInstance().putSoftCache("file_list", fileInfos);
                ActivityUtils.startActivityForResult(activity, SelectShareSpaceActivity.class, 263, false);
                break;
            case R.id.filemore_collect:
                List<FileInfo> collectFiles = (List<FileInfo>) v.getTag(R.id.obj);
                // If every file is already collected, the action uncollects them; otherwise it
                // collects them all.
                boolean allCollected = FileUtils.allCollected(collectFiles);
                requestCollect(!allCollected, collectFiles);
                break;
            case R.id.filemore_detail:
                List<FileInfo> detailFiles = (List<FileInfo>) v.getTag(R.id.obj);
                // Details can show only one file, so any other selection size is ignored.
                if (detailFiles.size() != 1) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("fileinfo", detailFiles.get(0));
                ActivityUtils.startActivity(activity, FileDetailActivity.class, bundle, 1, false);
                break;
            case R.id.filemore_rename: // 重命名
                // The dialog is created once and reused. Saving it calls onFileSaved, which sends
                // the rename.
                if (renameDialog == null) {
                    renameDialog = new FileRenameDialog(activity, this);
                }
                List<FileInfo> singleFiles = (List<FileInfo>) v.getTag(R.id.obj);
                FileInfo renameInfo = singleFiles.get(0);
                renameDialog.show(renameInfo);
                break;
            case R.id.filemore_move:
                // Kept until the folder picker returns in onActivityResult with request code 257.
                pendingMoveFiles = (List<FileInfo>) v.getTag(R.id.obj);
                ActivityUtils.startActivity(activity, SelectFolderActivity.class, null, 257, false);
                break;
            case R.id.filemore_delete:
                List<FileInfo> delFiles = (List<FileInfo>) v.getTag(R.id.obj);
                DeletePopup.showDeleteConfirm(activity, this, getView(), delFiles);
                break;
        }
    }

    /**
     * Flips the group's check-all flag and copies it to each file in that group, then redraws and
     * recounts.
     */
    private void toggleGroupCheck(int groupId) {
        PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(groupId);
        groupBean.isCheckAll = !groupBean.isCheckAll;
        Iterator<FileInfo> iterator = groupBean.list.iterator();
        while (iterator.hasNext()) {
            FileInfo info = iterator.next();
            info.isCheck = groupBean.isCheckAll;
        }
        adapter.notifyDataSetChanged();
        updateCheckCount();
    }

    /**
     * Flips the mode. exitSelectMode is called both when entering and when leaving, so every check
     * is cleared either way.
     */
    public void toggleSelectMode() {
        selectMode = !selectMode;
        exitSelectMode();
    }

    /**
     * 请求移动或删除文件
     */
    public void requestMove(String target_folder_path, List<FileInfo> checkList, int action_kind) {
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3603 entity = new Entity3603();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.action_kind = action_kind;
        entity.target_folder_path = target_folder_path;
        List<String> filelist = new ArrayList<>();
        for (int i = 0; i < checkList.size(); i++) {
            FileInfo info = checkList.get(i);
            filelist.add(info.filepath);
        }
        entity.filelist = filelist;
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setHandler(handler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Returns a new list of the checked entries in list order. It is empty when nothing is
     * checked.
     */
    private List<FileInfo> getCheckedFiles() {
        List<FileInfo> checkList = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo info = fileList.get(i);
            if (info.isCheck) {
                checkList.add(info);
            }
        }
        return checkList;
    }

    /**
     * In select mode, the tap toggles the item. allChecked and the group flag are recomputed by
     * scanning, but only when the item became checked; an uncheck clears both at once. Outside
     * select mode, an image or video opens the browser and anything else is opened or downloaded.
     */
    private void onItemClicked(FileInfo info, int position) {
        if (selectMode) {
            info.isCheck = !info.isCheck;
            PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(position);
            if (info.isCheck) {
                allChecked = true;
                for (int i = 0; i < fileList.size(); i++) {
                    if (!fileList.get(i).isCheck) {
                        allChecked = false;
                        break;
                    }
                }
                fileActivity.setCheckAll(allChecked);
            } else {
                allChecked = false;
                fileActivity.setCheckAll(allChecked);
            }

            if (info.isCheck) {
                groupBean.isCheckAll = true;
                for (int i = 0; i < groupBean.list.size(); i++) {
                    if (!groupBean.list.get(i).isCheck) {
                        groupBean.isCheckAll = false;
                        break;
                    }
                }
            } else {
                groupBean.isCheckAll = false;
            }
            adapter.notifyDataSetChanged();
            updateCheckCount();
        } else {
            if (FileUtils.isImageOrVideoType(info.mediatype)) {
                // Fills the shared static browse list with only the image and video entries, and
                // finds the tapped one by reference. For example, from [image A, document B, image
                // C], tapping C gives [A, C] and index 1.
                List<FileInfo> list = BrowseFileActivity.browseFileList;
                list.clear();
                int selectedIndex = 0;
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo info3 = fileList.get(i);
                    if (FileUtils.isImageOrVideoType(info3.mediatype)) {
                        list.add(info3);
                        if (info == info3) {
                            selectedIndex = list.size() - 1;
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("position", selectedIndex);
                bundle.putString("fileName", info.filename);
                ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 261, false);
            } else {
                FileUtils.openOrDownloadFile(activity, handler, info);
            }
        }
    }

    /**
     * Pushes the current selectMode to the host and the adapter, hides check-all, and clears every
     * check. It runs whether the mode was just turned on or off.
     */
    private void exitSelectMode() {
        allChecked = false;
        fileActivity.setCheckMode(selectMode);
        fileActivity.setCheckAll(allChecked);
        fileActivity.setCheckAllVisibility(View.GONE);
        for (FileInfo info : fileList) {
            info.isCheck = false;
        }
        adapter.setCheckModel(selectMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * When allChecked is set, the whole list size is used without scanning.
     */
    public void updateCheckCount() {
        int count = 0;
        if (fileList != null) {
            if (allChecked) {
                count = fileList.size();
            } else {
                for (FileInfo info : fileList) {
                    if (info.isCheck) {
                        count++;
                    }
                }
            }
        }
        fileActivity.setCheckCount(count);
    }


    @Override
    public boolean confirmFile(FileInfo fileInfo, String filename) {
        return true;
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String filename) {
        this.requestRename(fileInfo, filename);
    }

    @Override
    public void onError(String error) {

    }


    @Override
    public boolean onLongClick(View v) {
        if (selectMode)
            return false;
        toggleSelectMode();
        FileInfo info = (FileInfo) v.getTag();
        int position = (int) v.getTag(R.id.position);
        onItemClicked(info, position);
        return true;
    }

    @Override
    public void onSelected(int position) {

    }

    @Override
    public void onDeselected(int position) {

    }


    private enum LoadState {
        Complete, Loading, Fail, End
    }


    /**
     * Turns a delete broadcast for a single path into a 1316 message, so the removal runs through
     * the handler and its isAdded check like the server deletes.
     */
    private class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MbkConstants.ACTION_DELETE_FILE.equals(action)) {
                String filepath = intent.getStringExtra("filepath");
                if (TextUtils.isEmpty(filepath)) {
                    return;
                }
                List<String> list = new ArrayList<>();
                list.add(filepath);
                Message msg = Message.obtain(handler, 1316, list);
                msg.sendToTarget();
            }
        }

    }
}
