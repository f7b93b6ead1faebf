/*
 * Shows the device's photos and videos in a list with sticky group headers, and keeps the locally
 * stored copy in step with the device through paged 3628 requests. Becoming visible starts the
 * sync loop: requestList sends a page, and the reply comes back on the handler as message 1025.
 * handleListResult then moves the offset forward and calls refreshData, whose LoadMediaFileTask
 * posts message 1283 carrying the list that the adapter shows. Selection state lives in the
 * isCheck flags of the FileInfo objects in fileList and in the adapter's group beans. Popup
 * actions send rename, move/delete and collect requests whose replies come back through the same
 * handler, and deletions from replies or broadcasts reach removeDeletedFiles as message 1316.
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

public class PhotoFragment2 extends LazyLoadFragment implements View.OnLongClickListener, FileOperationListener {
    /**
     * Log tag only.
     */
    private String tag = "PhotoFragment";
    private FileActivity fileActivity;
    private View emptyView;
    private boolean checkAll;
    private boolean editMode;
    private StickyListHeadersListView listView;
    private PhotoAdapter adapter;
    /**
     * Number of entries asked for in each 3628 page, and the step by which offset advances after a
     * page with no deletions.
     */
    private int pageSize = 500;
    /**
     * Passed as the fourth LoadMediaFileTask argument. It is 500 on the first refreshData call and
     * 0 on every later call.
     */
    private int pendingFirstLoad = 500;
    /**
     * Offset of the 3628 page currently being synced. It is stored in AppPreferences under
     * orderKind and queryType, so a new instance resumes from it.
     */
    private int offset;
    /**
     * List shown by the adapter, replaced as a whole by each 1283 result. Selection reads and
     * writes the isCheck flag of its items.
     */
    private List<FileInfo> fileList;
    private int orderKind = 1;
    private int queryType = 4;
    private LazyExecutor requestManager;
    private View headView;
    private FileRenameDialog renameDialog;
    /**
     * Files chosen for a move, kept until the folder picker returns with request code 257.
     */
    private List<FileInfo> pendingMoveList;
    private DeleteFileReceiver deleteReceiver;
    private TextView countText;
    /**
     * Last local-load task started. refreshData checks whether it is still running so that two
     * loads never overlap.
     */
    private LoadMediaFileTask listLoader;
    /**
     * Every network reply, timer and local-load result is handled here in one place, so the list
     * and offset change only on this handler's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //已关闭了该界面或者回到了主界面
            Logger.debug(tag, "handlerMessage:" + msg.what);
            // Drops messages that arrive after the fragment has been detached or destroyed,
            // because the views and activity may no longer be usable.
            if (!isAdded() || destroyed) {
                return;
            }
            switch (msg.what) {
                // response entity received
                case 1025:
                    IEntity receiveEntity = (IEntity) msg.obj;
                    if (receiveEntity == null) {
                        return;
                    }
                    handleEntity(receiveEntity);
                    break;
                // error entity received
                case 1026:
                    IEntity errorEntity = (IEntity) msg.obj;
                    if (errorEntity == null) {
                        return;
                    }
                    handleEntityError(errorEntity);
                    break;
                // request the current 3628 page again
                case 1288:
                    // Removing queued copies first means several scheduled reloads collapse into
                    // one request.
                    removeMessages(msg.what);
                    reloadCurrentPage();
                    break;
                // local file list loaded
                case 1283:
                    // Ignored while selecting, since replacing fileList would throw away the
                    // isCheck flags the user has set.
                    if (editMode) {
                        return;
                    }
                    fileList = (List<FileInfo>) msg.obj;
                    adapter.notifyDataSetChanged(fileList);
                    // The empty view appears only after the first successful list reply clears
                    // isLoading, so it stays hidden during the first sync.
                    if (!isLoading && (fileList == null || fileList.size() == 0)) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    updateCountText();
                    break;
                // remove deleted paths from the list
                case 1316:
                    List<String> delFileList = (List<String>) msg.obj;
                    removeDeletedFiles(delFileList);
                    updateCountText();
                    break;
                case 1315:
                    // Removing pending copies turns repeated delayed refresh requests into a
                    // single local reload.
                    removeMessages(msg.what);
                    refreshData();
                    break;
                case 1303:
                    refreshData();
                    ToastUtil.showText(PhotoFragment2.this.activity, (String) msg.obj);
                    break;
            }
        }
    };
    /**
     * Stays true until a 3628 reply with code 0 arrives, and until then the empty view stays
     * hidden.
     */
    private boolean isLoading = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fileActivity = (FileActivity) context;
    }

    @Override
    public LayoutInflater getCustomInflater(LayoutInflater inflater) {
        // Inflates the fragment's views with the photoTheme style applied on top of the activity's
        // theme.
        LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.photoTheme));
        return customInflater;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: the views must exist before the adapter is attached, and initAdapter
        // already starts the first load.
        super.onActivityCreated(savedInstanceState);
        Logger.debug(tag, "onActivityCreated");
        findViews();
        initAdapter();
        initEmptyHook();
        registerDeleteReceiver();
    }

    private void registerDeleteReceiver() {
        deleteReceiver = new DeleteFileReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MbkConstants.ACTION_DELETE_FILE);
        // Paired with the unregisterReceiver call in onDestroy.
        activity.registerReceiver(deleteReceiver, filter);
    }

    private void findViews() {
        View view = getView();
        listView = (StickyListHeadersListView) view.findViewById(R.id.fragmentphoto_listview);
        emptyView = view.findViewById(R.id.fragmentphoto_ll_empty);
        // Reuses the shared file-list header. The add-folder and display-option buttons are
        // hidden, so only the search row is left active.
        headView = View.inflate(activity, R.layout.include_fileall_head, null);
        View quickAdd = headView.findViewById(R.id.fileall_head_iv_addfolder);
        quickAdd.setVisibility(View.GONE);
        View displayOption = headView.findViewById(R.id.fileall_head_iv_display_option);
        View headSearch = headView.findViewById(R.id.fileall_head_ll_search);
        displayOption.setVisibility(View.GONE);
        listView.addHeaderView(headView);
        // The footer's text view shows the photo and video counts written by updateCountText.
        View footerView = View.inflate(activity, R.layout.include_fileall_footer, null);
        countText = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
        View line = footerView.findViewById(R.id.fileall_footer_view_line);
        line.setVisibility(View.VISIBLE);
        listView.addFooterView(footerView);
        headSearch.setOnClickListener(this);
        listView.setDivider(null);
    }

    private void initEmptyHook() {

    }

    private void initAdapter() {
        requestManager = ExecutorPools.getPool2();
        // The fragment is passed twice as the adapter's listener argument.
        adapter = new PhotoAdapter(activity, this, this);
        listView.setAdapter(adapter);
        listView.setAreHeadersSticky(true);
        listView.setSelector(R.color.transparent);
        // Restores the saved page offset so that syncing continues where an earlier session
        // stopped, then starts the first local load.
        offset = AppPreferences.getInstance(activity).get3628Offset(orderKind, queryType);
        refreshData();
    }

    protected void handleEntity(IEntity entity) {
        // Any pending 1287 message is cancelled as soon as a reply arrives.
        handler.removeMessages(1287);
        // Replies to requests that opened the wait dialog close it here, whatever the result turns
        // out to be.
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        Logger.debug(tag, "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());
        if (entity instanceof Entity3628) {
            handleListResult((Entity3628) entity);
        } else if (entity instanceof Entity3603) {
            handleMoveResult((Entity3603) entity);
        } else if (entity instanceof Entity3602) {
            handleRenameResult((Entity3602) entity);
        } else if (entity instanceof Entity3301) {
            handleCollectResult((Entity3301) entity);
        }
    }

    protected void handleEntityError(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        // For entities carrying status 8, a rename is forced to code 0 and handled as a success, a
        // list request is sent again, and any other request shows the timeout tip. Without status
        // 8, only move/delete shows the tip and everything else is sent again.
        if (entity.containStatus(8)) {
            switch (entity.getSubfunction()) {
                case 3602://超时的重命名按成功处理
                    Entity3602 e3602 = (Entity3602) entity;
                    e3602.code = 0;
                    handleRenameResult(e3602);
                    break;
                case 3628:
                    DownloadHelper.resendEntity(entity);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
            }
        } else {
            if (entity.getSubfunction() == 3603) {
                DownloadHelper.showTimeoutTip(activity, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        }
    }

    private void handleCollectResult(Entity3301 entity) {
        // Nonzero codes show a localized message when FileUtils has one for that code, and
        // otherwise show "code-message".
        if (entity.getCode() != 0) {
            String errorText = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorText == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorText);
            }
            return;
        }
        if (entity.filelist != null) {
            // Updates the same FileInfo objects that were put into the request, so rows already in
            // the list show the new collected state without a reload.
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

    private void sendCollectRequest(boolean collect, List<FileInfo> fileInfos) {
        if (fileInfos == null || fileInfos.size() == 0) {
            return;
        }
        // The request is marked to show the wait dialog, and resetBus closes it when the reply or
        // error arrives.
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3301 entity = new Entity3301();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        // operate_kind 1 collects and 0 removes the collection. The reply handler uses the same
        // value to set alreadyCollect.
        entity.operate_kind = collect ? 1 : 0;
        entity.filelist = fileInfos;
        entity.setHandler(handler);
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void handleRenameResult(Entity3602 entity) {
        // The dialog is dismissed first, so it closes on failure as well.
        renameDialog.dismiss();
        if (entity.getCode() != 0) {
            String errorText = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorText == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorText);
            }
            return;
        }
        if (editMode) {
            toggleEditMode();
        }
        // Builds the new path from the old path's parent plus the new name, for example /a/b/x.jpg
        // renamed to y.jpg gives /a/b/y.jpg. The FileInfo handed to sendRenameRequest is updated
        // in place.
        if (entity.info != null && entity.filepath != null) {
            File oldFile = new File(entity.filepath);
            File parentFile = oldFile.getParentFile();
            File newFile = new File(parentFile, entity.newname);
            entity.info.filepath = newFile.getAbsolutePath();
            entity.info.filename = entity.newname;
            adapter.notifyDataSetChanged();
        }
        ToastUtil.showResId(activity, R.string.folder_rename_success);
    }

    private void handleMoveResult(Entity3603 entity) {
        if (entity.getCode() != 0) {
            String errorText = FileUtils.getErrorMessage(activity, entity.getCode());
            if (errorText == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, errorText);
            }
            return;
        }
        List<String> faillist = entity.faillist;
        switch (entity.action_kind) {
            case 1://移动文件
                if (editMode) {
                    toggleEditMode();
                }
                // Only the first failed file is named. With more than one failure the multi-file
                // format string is used, for example two failures starting with a.jpg show the
                // multy_move_fail text containing "a.jpg".
                if (faillist != null && faillist.size() > 0) {
                    String fail_file = new File(faillist.get(0)).getName();
                    if (faillist.size() > 1) {
                        ToastUtil.showText(activity, String.format(getString(R.string.multy_move_fail), fail_file));
                    } else {
                        ToastUtil.showText(activity, "\"" + fail_file + "\"" + getString(R.string.move_fail));
                    }
                } else {
                    ToastUtil.showResId(activity, R.string.folder_move_success);
                }
                refreshData();
                break;
            case 3://删除文件
                if (editMode) {
                    toggleEditMode();
                }
                if (entity.filelist.size() == 0) {
                    return;
                }
                // entity.filelist holds the paths that moveFiles sent. Posting them as 1316 makes
                // removeDeletedFiles run as a later handler message, after this reply has been
                // handled.
                Message.obtain(handler, 1316, entity.filelist).sendToTarget();
                ToastUtil.showResId(activity, R.string.delete_success);
                break;
        }
    }

    private void removeDeletedFiles(List<String> delFileList) {
        if (delFileList == null || delFileList.size() == 0) {
            return;
        }
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        Logger.debug(tag, "删除的文件id集合为:" + delFileList);
        // Each matched path is removed from both lists, so a path deletes at most one entry, and
        // the outer loop stops once no paths are left. For example, fileList [a,b,c] with paths
        // [b] removes b and then stops before c. Note that delFileList is emptied as a side
        // effect.
        Iterator<FileInfo> filesIterator = fileList.iterator();
        while (filesIterator.hasNext()) {
            FileInfo file = filesIterator.next();
            Iterator<String> delIdIterator = delFileList.iterator();
            while (delIdIterator.hasNext()) {
                String delPath = delIdIterator.next();
                if (delPath != null && delPath.equals(file.filepath)) {
                    Logger.debug(tag, "删除的文件路径为:" + delPath);
                    filesIterator.remove();
                    delIdIterator.remove();
                }
            }
            if (delFileList.size() == 0) {
                break;
            }
        }
        adapter.notifyDataSetChanged(fileList);
    }

    private void updateCountText() {
        // Only mediatype 1, counted as photos, and mediatype 3, counted as videos, are tallied.
        // Other types add nothing to either count.
        if (fileList == null || fileList.size() == 0) {
            countText.setText("");
            Logger.warn(tag, "本地数据库照片数量为0");
        } else {
            int photoCount = 0;
            int videoCount = 0;
            Logger.warn(tag, "本地数据库的照片数量为:" + fileList.size());
            for (FileInfo info : fileList) {
                if (info.mediatype == 1) {
                    photoCount++;
                } else if (info.mediatype == 3) {
                    videoCount++;
                }
            }
            String countStr = "";
            // The format is chosen by which counts are nonzero, for example 4 photos and 0 videos
            // uses photo_count. When neither count is nonzero the footer is left blank.
            if (photoCount > 0 && videoCount > 0) {
                countStr = String.format(getString(R.string.media_file_count), photoCount, videoCount);
            } else if (photoCount > 0) {
                countStr = String.format(getString(R.string.photo_count), photoCount);
            } else if (videoCount > 0) {
                countStr = String.format(getString(R.string.video_count), videoCount);
            }
            countText.setText(countStr);
        }
    }

    private void handleListResult(Entity3628 entity) {
        // Failed list replies change nothing. The error path handles resending.
        if (entity.getCode() != 0) {
            return;
        }
        isLoading = false;
        // While hidden, the loop stops here, because no follow-up request is scheduled. onVisible
        // starts it again.
        if (!visible) {
            return;
        }
        int delCount = entity.dellist == null ? 0 : entity.dellist.size();
        int fileCount = entity.filelist == null ? 0 : entity.filelist.size();
        int reqCount = entity.reqFilelist == null ? 0 : entity.reqFilelist.size();
        // A reply for some other offset is stale. It only triggers a local reload when it is for
        // page 0 and carries changes.
        if (offset != entity.offset) {
            if (entity.offset == 0 && (fileCount != 0 || delCount != 0)) {
                refreshData();
            }
            return;
        }
        Logger.debug(tag, "3628返回offset:" + this.offset + "---reqCount:" + reqCount + "---delCount:" + delCount + "---fileCount:" + fileCount);
        // An empty page means the sync has reached the end. The offset goes back to 0 and is
        // saved, and page 0 is asked for again after 5 s.
        if (delCount == 0 && fileCount == 0 && reqCount == 0) {
            offset = 0;
            AppPreferences.getInstance(activity).set3628Offset(offset, orderKind, queryType);
            handler.sendEmptyMessageDelayed(1288, 5000);
            return;
        }
        // Advance only when nothing was deleted; a page with deletions is requested again at the
        // same offset, presumably because the remaining entries shift. For example, offset 0 with
        // 500 files and no deletions moves to 500, while the same page with deletions stays at 0.
        if (delCount == 0) {
            this.offset = this.offset + pageSize;
        }
        // A page carrying only reqFilelist entries moves to the next page after 500 ms without
        // reloading the local list.
        if (delCount == 0 && fileCount == 0) {
            handler.sendEmptyMessageDelayed(1288, 500);
            return;
        }
        // Changes arrived: reload the local list and ask for the next (or same) page straight
        // away.
        refreshData();
        handler.sendEmptyMessage(1288);
    }

    private void refreshData() {
        Logger.debug(tag, "refreshData---isShowing:" + visible);
        // When a load is still running, another try is scheduled in 10 s instead of starting a
        // second task.
        if (listLoader != null && listLoader.getRunning()) {
            handler.sendEmptyMessageDelayed(1315, 10000);
            return;
        }
        listLoader = new LoadMediaFileTask(activity, handler, 0, pendingFirstLoad, queryType, 1283, fileActivity.getDeviceSn());
        requestManager.execute(listLoader);
        // Only the first call uses the 500 value. It also schedules a follow-up 1315 reload 3 s
        // later with the argument set to 0.
        if (pendingFirstLoad > 0) {
            pendingFirstLoad = 0;
            handler.sendEmptyMessageDelayed(1315, 3000);
        }
    }

    /**
     * 重新请求当前页面
     */
    public void reloadCurrentPage() {
        // Requests the page at the current offset and saves that offset, so a restart resumes from
        // this page.
        requestList(this.offset);
        AppPreferences.getInstance(activity).set3628Offset(offset, orderKind, queryType);
    }

    public void requestList(int offset) {
        // Cancels any scheduled 1288 so a delayed reload does not duplicate this request.
        handler.removeMessages(1288);
        Entity3628 entity = new Entity3628();
        entity.meiid = SessionManager.getInstance().getUid();
        // Uses the parameter, not the field. The field offset is only changed by handleListResult,
        // which compares the reply's offset against it.
        entity.offset = offset;
        entity.querynums = pageSize;
        entity.querytype = queryType;
        entity.order_kind = orderKind;
        entity.setHandler(handler);
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setResType(1032);
        // Sent through SendCompareProtocolTask on the shared pool instead of directly through
        // ClientConnectFactory, unlike the other requests here.
        SendCompareProtocolTask compareTask = new SendCompareProtocolTask(entity);
        requestManager.execute(compareTask);
        Logger.debug(tag, "reqEntity3628():offset:" + entity.offset + "----mOffset为:" + this.offset);
    }

    private void sendRenameRequest(FileInfo info, String newname) {
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3602 entity = new Entity3602();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.filepath = info.filepath;
        entity.newname = newname;
        entity.is_file = info.is_file;
        // Keeps the row object so handleRenameResult can update it in place.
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
        if (activity != null && deleteReceiver != null) {
            activity.unregisterReceiver(deleteReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 257 is the folder picker opened by the move action. The picked path plus pendingMoveList
        // become a move request with action 1.
        if (requestCode == 257) {
            if (data == null) {
                return;
            }
            String folderPath = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folderPath)) {
                return;
            }
            Logger.debug(tag, "选择的文件夹为:" + folderPath);
            if (pendingMoveList == null || pendingMoveList.size() == 0) {
                return;
            }
            moveFiles(folderPath, pendingMoveList, 1);
        } else if (requestCode == 261) {
            // 261 is the return from BrowseFileActivity. Image view states are cleared and the
            // rows redrawn.
            ImageLoader.getInstance().clearViewStates();
            adapter.notifyDataSetChanged();
        } else {
            // Any other request code whose result is 1282 reloads the local list. This includes
            // 263, which also reaches the share handling below.
            if (resultCode == 1282) {
                refreshData();
            }
        }
        if (requestCode == 263) {
            FileUtils.handleShareIntent(activity, handler, data);
        }
    }

    @Override
    public boolean isBackHandled() {
        // In edit mode, back leaves selection and is consumed. Otherwise it cancels pending 1287
        // messages and lets the activity handle it.
        if (editMode) {
            editMode = false;
            exitEditMode();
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
        Logger.debug(tag, "showing()");
        if (activity == null) {
            return;
        }
        // Marks the fragment visible so handleListResult continues the loop. It then requests page
        // 0 and, through 1288, the saved offset page.
        visible = true;
        requestList(0);
        handler.sendEmptyMessage(1288);//取数
        fileActivity.updateTitleForCheckMode(editMode);
        fileActivity.setCheckAll(checkAll);
        fileActivity.setSelectVisibility(View.VISIBLE);
        fileActivity.showTitle(activity.getString(R.string.video));
        updateCheckCount();
        refreshData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_tv_select:
                toggleEditMode();
                break;
            case R.id.file_tv_checkall:
                // Select-all flips the flag and applies it to every file in fileList, so the group
                // header flags are not updated here.
                checkAll = !checkAll;
                fileActivity.setCheckAll(checkAll);
                Iterator<FileInfo> iterator = fileList.iterator();
                while (iterator.hasNext()) {
                    FileInfo next = iterator.next();
                    next.isCheck = checkAll;
                }
                adapter.notifyDataSetChanged();
                updateCheckCount();
                break;
            case R.id.file_option_iv_more:
                List<FileInfo> list = getCheckedFiles();
                // The popup receives only the checked files, and its items come back here with
                // that list in the R.id.obj tag.
                new PopupFileMore(activity, list, this, false).show();
                break;
            case R.id.filemore_download:
                List<FileInfo> files = (List<FileInfo>) v.getTag(R.id.obj);
                for (FileInfo file : files) {
                    DownloadHelper.startDownload(file);
                }
                if (files != null && files.size() > 0) {
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    // Once downloads have started, selection mode is turned off.
                    if (editMode) {
                        editMode = false;
                        exitEditMode();
                    }
                }
                break;
            case R.id.filemore_rename:
                if (renameDialog == null) {
                    renameDialog = new FileRenameDialog(activity, this);
                }
                List<FileInfo> fileInfos = (List<FileInfo>) v.getTag(R.id.obj);
                // Rename acts on the first file of the list, and the dialog's onFileSaved callback
                // sends the request.
                FileInfo info = fileInfos.get(0);
                renameDialog.show(info);
                break;
            case R.id.filemore_move:
                List<FileInfo> fromList = (List<FileInfo>) v.getTag(R.id.obj);
                pendingMoveList = fromList;
                ActivityUtils.startActivity(activity, SelectFolderActivity.class, null,
                        257, false);
                break;
            case R.id.filemore_share:
                List<FileInfo> shareFileList = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, shareFileList);
                break;
            case R.id.filemore_share_group:
                List<FileInfo> groupShareList = (List<FileInfo>) v.getTag(R.id.obj);
                // The chosen files are passed through the session soft cache under "file_list",
                // and the share result returns with request code 263.
                SessionManager.getInstance().putSoftCache("file_list", groupShareList);
                ActivityUtils.startActivityForResult(activity, SelectShareSpaceActivity.class,
                        263, false);
                break;
            case R.id.filemore_detail:
                List<FileInfo> fileList = (List<FileInfo>) v.getTag(R.id.obj);
                // Details open only for exactly one file.
                if (fileList.size() != 1) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("fileinfo", fileList.get(0));
                ActivityUtils.startActivity(activity, FileDetailActivity.class, bundle,
                        1, false);
                break;
            case R.id.filemore_collect:
                List<FileInfo> collectList = (List<FileInfo>) v.getTag(R.id.obj);
                // When every file is already collected the request removes the collection, and
                // otherwise it collects them all.
                boolean alreadyCollect = FileUtils.allCollected(collectList);
                sendCollectRequest(!alreadyCollect, collectList);
                break;
            case R.id.filemore_delete:
                List<FileInfo> delList = (List<FileInfo>) v.getTag(R.id.obj);
                DeletePopup.showDeleteConfirm(activity, this, getView(), delList);
                break;
            case R.id.fileall_head_ll_search:
                ActivityUtils.startActivityWithFlags(activity, FolderSearchActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case R.id.item_photo_head_tv_select:
                int groupIndex = (int) v.getTag();
                toggleGroupCheck(groupIndex);
                break;
            case R.id.view_photo_item_rl_root:
                FileInfo fileInfo = (FileInfo) v.getTag();
                int position = (int) v.getTag(R.id.position);
                if (fileInfo == null) {
                    return;
                }
                onItemClick(fileInfo, position);
                break;
            case R.id.popwindow_tv_delete:
                // The confirmed delete uses the move request with action 3 and no target folder.
                moveFiles(null, (List<FileInfo>) v.getTag(), 3);
                break;
        }
    }

    private void toggleGroupCheck(int groupIndex) {
        PhotoAdapter.PhotoGroupBean group = adapter.getGroupBean(groupIndex);
        // Flips only this group's flag and its members' checks. The global checkAll flag is left
        // as it was.
        group.isCheckAll = !group.isCheckAll;
        Iterator<FileInfo> iterator = group.list.iterator();
        while (iterator.hasNext()) {
            FileInfo next = iterator.next();
            next.isCheck = group.isCheckAll;
        }
        adapter.notifyDataSetChanged();
        updateCheckCount();
    }

    public void toggleEditMode() {
        editMode = !editMode;
        // exitEditMode applies the new editMode value to the title and adapter and clears every
        // check, both when entering and when leaving.
        exitEditMode();
    }

    public void moveFiles(String target, List<FileInfo> infoList, int action) {
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3603 entity = new Entity3603();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.action_kind = action;
        entity.target_folder_path = target;
        List<String> fileidList = new ArrayList<>();
        // Files are identified by their filepath. The reply's filelist and faillist are matched
        // against these paths.
        for (int i = 0; i < infoList.size(); i++) {
            FileInfo info = infoList.get(i);
            fileidList.add(info.filepath);
        }
        entity.filelist = fileidList;
        entity.setHandler(handler);
        entity.setDeviceSn(fileActivity.getDeviceSn());
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private List<FileInfo> getCheckedFiles() {
        List<FileInfo> list = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo info = fileList.get(i);
            if (info.isCheck) {
                list.add(info);
            }
        }
        return list;
    }

    private void onItemClick(FileInfo info, int position) {
        // In edit mode a tap toggles the file. Checking it sets checkAll only if every file is now
        // checked, while unchecking clears checkAll straight away.
        if (editMode) {
            info.isCheck = !info.isCheck;
            // The group bean is looked up with the row's R.id.position tag, and its isCheckAll is
            // recomputed in the same way over the group's members.
            PhotoAdapter.PhotoGroupBean group = adapter.getGroupBean(position);
            if (info.isCheck) {
                checkAll = true;
                for (int j = 0; j < fileList.size(); j++) {
                    FileInfo info2 = fileList.get(j);
                    if (!info2.isCheck) {
                        checkAll = false;
                        break;
                    }
                }
                fileActivity.setCheckAll(checkAll);
            } else {
                checkAll = false;
                fileActivity.setCheckAll(checkAll);
            }
            if (info.isCheck) {
                group.isCheckAll = true;
                for (int j = 0; j < group.list.size(); j++) {
                    FileInfo info2 = group.list.get(j);
                    if (!info2.isCheck) {
                        group.isCheckAll = false;
                        break;
                    }
                }
            } else {
                group.isCheckAll = false;
            }
            adapter.notifyDataSetChanged();
            updateCheckCount();
            return;
        }
        if (FileUtils.isImageOrVideoType(info.mediatype)) {
            // Fills the shared static browse list with only image and video entries and works out
            // the tapped item's index in that filtered list. For example, [img, doc, vid] with vid
            // tapped gives [img, vid] and position 1.
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            int clickPosition = 0;
            browseFileList.clear();
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo fileInfo = fileList.get(i);
                if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                    browseFileList.add(fileInfo);
                    // Compares by reference, so the position points at the exact tapped instance
                    // even if two entries have the same path.
                    if (info == fileInfo) {
                        clickPosition = browseFileList.size() - 1;
                    }
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("position", clickPosition);
            bundle.putString("fileName", info.filename);
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle,
                    261, false);
        } else {
            // Other types are opened or downloaded by FileUtils.
            FileUtils.openOrDownloadFile(activity, handler, info);
        }
    }

    private void exitEditMode() {
        // Resets the selection as well as the title, select-all state and adapter check mode,
        // whatever the value of editMode.
        checkAll = false;
        fileActivity.updateTitleForCheckMode(editMode);
        fileActivity.setCheckAll(checkAll);
        fileActivity.setCheckAllVisibility(View.GONE);
        Iterator<FileInfo> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            FileInfo next = iterator.next();
            next.isCheck = false;
        }
        adapter.setCheckModel(editMode);
        adapter.notifyDataSetChanged();
    }

    public void updateCheckCount() {
        int count = 0;
        if (fileList != null) {
            // When checkAll is set the full size is reported without scanning the flags.
            if (checkAll) {
                count = fileList.size();
            } else {
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo info = fileList.get(i);
                    if (info.isCheck) {
                        count++;
                    }
                }
            }
        }
        fileActivity.setCheckCount(count);
    }

    @Override
    public void onFileSaved(FileInfo info, String newname) {
        sendRenameRequest(info, newname);
    }

    @Override
    public void onSelected(int position) {

    }

    @Override
    public void onDeselected(int position) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public boolean confirmFile(FileInfo info, String newname) {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // An earlier long press already entered edit mode, so in that mode the press is not
        // consumed. Otherwise edit mode starts and the pressed item becomes the first one checked.
        if (editMode) {
            return false;
        }
        toggleEditMode();
        onItemClick((FileInfo) v.getTag(), (int) v.getTag(R.id.position));

        return true;
    }

    /**
     * Receives deletions made elsewhere in the app. The single path is wrapped in a list and
     * posted as 1316, so the removal runs on the handler like a delete reply.
     */
    private class DeleteFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MbkConstants.ACTION_DELETE_FILE.equals(action)) {
                String path = intent.getStringExtra("filepath");
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                List<String> list = new ArrayList<>();
                list.add(path);
                Message.obtain(handler, 1316, list).sendToTarget();
            }
        }
    }
}
