/*
 * Shows the uploads for one upload priority as a pinned-header expandable list with up to two
 * groups, above an album row and a wx row that show backup progress. Loading and clearing run on
 * two bounded executors and report back to the main handler by message code: 1281 delivers a
 * loaded list, 1376 backup counts, 1319 one changed row, and 1303 a reload with a toast. The
 * groups list is shared with the adapter and rebuilt in place on each load. Clicks go to
 * UploadManager, often through a ConfirmDialog whose type picks the action when its confirm button
 * comes back to onClick. An observer attached to UploadManager triggers reloads or single-row
 * updates.
 */
package com.cydeza.meicloud.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.TransmitListActivity;
import com.cydeza.meicloud.adapter.UploadExpandableAdapter;
import com.cydeza.meicloud.bean.AutoBackupBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.task.LoadUploadDataTask2;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.expandablelistview.PinnedHeaderExpandableListView;
import com.cydeza.meicloud.widget.popup.MoreMenuPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * onClick receives clicks from the header rows, list rows, popup menu and dialogs, because each of
 * them is given this fragment as its listener; long clicks on rows open the remove dialog.
 */
@SuppressWarnings("unchecked")
public class OldUploadFragment extends BaseFragment implements PinnedHeaderExpandableListView.OnHeaderUpdateListener,
        View.OnLongClickListener {
    private String tag = "OldUploadFragment";
    /**
     * Read from the "UploadPrior" argument; loadData handles 0, 1 and 5, and any other value loads
     * nothing.
     */
    private int uploadPrior;
    private PinnedHeaderExpandableListView listView;
    private RelativeLayout albumLayout;
    private TextView albumInfoView;
    private ProgressBar albumProgressBar;
    private RelativeLayout wxLayout;
    private TextView wxInfoView;
    private ProgressBar wxProgressBar;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled rather than
     * replaced. It holds uploadList and then backupList, each only when non-empty, so index 0 is
     * whichever non-empty list comes first.
     */
    private List<List<Entity3160>> groups;
    private List<Entity3160> uploadList;
    private List<Entity3160> backupList;
    private UploadObserver observer;
    private UploadExpandableAdapter uploadAdapter;
    private ConfirmDialog dialog;
    private View emptyView;
    /**
     * Row picked by a long click or by a click on a paused or failed row; null means the type 6
     * confirm applies to the whole first group.
     */
    private Entity3160 selectedEntity;
    private ExecutorService ioExecutor;
    private ExecutorService dataExecutor;
    /**
     * Set when a list for the first or second group arrives; the empty view waits for both.
     */
    private boolean firstLoaded;
    private boolean secondLoaded;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * worker threads post results here instead of touching views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped, because the cases
            // below use views, the adapter and getString.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 1025: {
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    handleResponse(entity);
                }
                break;
                case 1026: {
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    handleEntity(entity);
                }
                break;
                case 1281: {
                    int fileCount = 0;
                    int priority = msg.arg1;
                    List<Entity3160> list = (List<Entity3160>) msg.obj;
                    // The reported value chooses the group: 0, 2 and 4 fill uploadList, while 1, 3
                    // and 5 fill backupList. These are the values loadData hands to its two load
                    // tasks.
                    switch (priority) {
                        case 0:
                        case 2:
                        case 4:
                            firstLoaded = true;
                            uploadList = list;
                            // The pause-all state comes only from the first list; an empty list
                            // counts as not paused.
                            uploadAdapter.setPauseAll(isAllPaused(uploadList));
                            break;
                        case 1:
                        case 3:
                        case 5:
                            secondLoaded = true;
                            backupList = list;
                            break;
                    }
                    // Rebuilt from both stored lists, so a later load of one list keeps the other
                    // list's rows.
                    groups.clear();
                    if (uploadList != null && uploadList.size() > 0) {
                        groups.add(uploadList);
                    }
                    if (backupList != null && backupList.size() > 0) {
                        groups.add(backupList);
                    }
                    uploadAdapter.notifyDataSetChanged(groups);
                    // Every group is expanded again after the data changes.
                    for (int i = 0; i < uploadAdapter.getGroupCount(); i++) {
                        listView.expandGroup(i);
                    }
                    if (groups.size() == 0) {
                        // With no rows, the empty view appears only after both loads have
                        // reported, so one early empty result does not show the empty state.
                        if (secondLoaded && firstLoaded) {
                            listView.setEmptyView(emptyView);
                        }
                    } else {
                        fileCount = groups.get(0).size();
                        Logger.debug(tag, "刷新数据个数为:" + fileCount);
                    }
                }
                break;
                case 1303:
                    // Sent after a clear finishes on the io executor: reload both lists, then show
                    // the text carried in obj.
                    loadData();
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                case 1319: {
                    // arg1 is the row position within group 0, as worked out by UploadObserver.
                    uploadAdapter.updateTransmitingItem(msg.arg1, (Entity3160) msg.obj);
                }
                break;
                case 1376: {
                    //图库加载
                    int prior = msg.arg1;
                    AutoBackupBean backupInfo = (AutoBackupBean) msg.obj;
                    if (backupInfo == null)
                        return;
                    // Prior 0 updates the album row and prior 5 the wx row; any other prior
                    // changes nothing.
                    switch (prior) {
                        case 0:
                            updateBackupInfo(backupInfo, albumLayout, albumInfoView, albumProgressBar);
                            break;
                        case 5:
                            updateBackupInfo(backupInfo, wxLayout, wxInfoView, wxProgressBar);
                            break;
                    }
                }
                break;
            }
        }

        // A total of 0 hides the row. If everything is uploaded it shows the completed text with
        // the count, e.g. total 10 gives "(10)". Otherwise it shows uploading or paused text plus
        // progress, e.g. 4 of 10 gives "...4/10", and the spinner shows only while uploading.
        private void updateBackupInfo(AutoBackupBean backupInfo, View layout, TextView tvInfo, ProgressBar progressBar) {
            if (backupInfo.totalCount == 0) {
                layout.setVisibility(View.GONE);
            } else {
                StringBuffer info = new StringBuffer();
                layout.setVisibility(View.VISIBLE);
                if (backupInfo.totalCount == backupInfo.uploadedCount) {
                    //备份文件已经完成
                    info.append(getString(R.string.backup_complted));
                    info.append("(");
                    info.append(backupInfo.totalCount);
                    info.append(")");
                    progressBar.setVisibility(View.GONE);
                } else {
                    //还在备份中
                    if (backupInfo.isUploading) {
                        progressBar.setVisibility(View.VISIBLE);
                        info.append(getString(R.string.backup_ing));
                    } else {
                        progressBar.setVisibility(View.GONE);
                        info.append(getString(R.string.pauseed));
                    }
                    info.append("...");
                    info.append(backupInfo.uploadedCount);
                    info.append("/");
                    info.append(backupInfo.totalCount);
                }
                FileUtils.setTextSafe(tvInfo, info.toString());
            }
        }

        // Returns true only when the list is non-empty and no item is unpaused; null or empty
        // gives false.
        private boolean isAllPaused(List<Entity3160> uploadList) {
            if (uploadList == null || uploadList.size() == 0)
                return false;
            for (int i = 0; i < uploadList.size(); i++) {
                try {
                    if (!uploadList.get(i).isPauseed) {
                        return false;
                    }
                } catch (Exception e) {
                    // An item that throws is skipped, so it does not count as unpaused.
                    e.printStackTrace();
                }
            }
            return true;
        }
    };
    public boolean active = true;
    /**
     * Returning true consumes the group click, so the list does not toggle that group.
     */
    private ExpandableListView.OnGroupClickListener mClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
            return true;
        }
    };

    /**
     * Stores the priority in arguments under "UploadPrior", the key onCreate reads back.
     */
    public static OldUploadFragment newInstance(int uploadPrior) {
        OldUploadFragment fragment = new OldUploadFragment();
        Bundle args = new Bundle();
        args.putInt("UploadPrior", uploadPrior);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_old_upload;
    }

    public OldUploadFragment() {
        // Created here so the adapter and handler share one list from the start.
        groups = new ArrayList<List<Entity3160>>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uploadPrior = getArguments().getInt("UploadPrior");
        }
        active = true;
    }

    protected void handleEntity(IEntity entity) {
        resetBus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(tag, "onActivityCreated");
        // Order matters: views must exist before the adapter is attached, and listeners need the
        // list and header rows.
        initViews();
        initAdapter();
        initListeners();
    }


    private void initViews() {
        View view = getView();
        emptyView = view.findViewById(R.id.upload_ll_empty);
        listView = (PinnedHeaderExpandableListView) view.findViewById(R.id.upload_listview);
        albumLayout = (RelativeLayout) rootView.findViewById(R.id.head_transmit_rl_album);
        wxLayout = (RelativeLayout) rootView.findViewById(R.id.head_transmit_rl_wx);
        albumInfoView = (TextView) rootView.findViewById(R.id.head_transmit_album_tv_info);
        albumProgressBar = (ProgressBar) rootView.findViewById(R.id.head_transmit_album_progressbar);
        wxInfoView = (TextView) rootView.findViewById(R.id.head_transmit_wx_tv_info);
        wxProgressBar = (ProgressBar) rootView.findViewById(R.id.head_transmit_wx_progressbar);
    }

    private void initAdapter() {
        // Executors are created before loadData, which submits to both of them.
        ioExecutor = ExecutorPools.createBoundedPool();
        dataExecutor = ExecutorPools.createBoundedPool();
        uploadAdapter = new UploadExpandableAdapter(getActivity(), groups, this, this);
        listView.setAdapter(uploadAdapter);
        loadData();
        // Asks UploadManager to start pending work once the list is showing.
        UploadManager.getInstance().triggerUpload();
    }

    private void initListeners() {
        // Attached only once per instance and detached in onDestroy.
        if (observer == null) {
            observer = new UploadObserver();
            UploadManager.getInstance().mObservers.attach(observer);
        }
        albumLayout.setOnClickListener(this);
        wxLayout.setOnClickListener(this);
        listView.setOnHeaderUpdateListener(this);
        listView.setGroupClickListener(mClickListener,false);
    }

    protected void handleResponse(IEntity entity) {
        // Drops any queued message 1287 before closing the wait dialog.
        handler.removeMessages(1287);
        resetBus();
        Logger.debug(tag, "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());

    }

    private void loadData() {
        Logger.debug(tag, "开始获取数据:");
        int statusType = 5;
        int priority;
        // Maps the fragment priority to the two values passed to the loaders. For example,
        // uploadPrior 0 loads 2 into the first group and 3 into the second; 1 loads 0 and 1 and
        // also refreshes the backup rows; 5 loads 4 and the default 5.
        switch (uploadPrior) {
            case 0:
                priority = 2;
                statusType = 3;
                break;
            case 1:
                priority = 0;
                statusType = 1;
                loadBackupCounts();
                break;
            case 5:
                priority = 4;
                break;
            default:
                return;
        }
        // 两组记录分别交给两个线程池加载
        dataExecutor.execute(new LoadUploadDataTask2(activity, handler, priority));
        ioExecutor.execute(new LoadUploadDataTask2(activity, handler, statusType));
    }

    private void loadBackupCounts() {
        // Runs on the io executor and posts one 1376 message per prior, 0 for the album row and 5
        // for the wx row.
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadBackupForPrior(0);
                loadBackupForPrior(5);
            }

            private void loadBackupForPrior(int prior) {
                try {
                    List<Entity3160> uploads = UploadManager.getInstance().getUploadList();
                    // Narrows the returned upload list in place to entries of this prior, so the
                    // uploading check below sees only them.
                    filterByPrior(uploads, prior);
                    //获取备份图片个数
                    AutoBackupBean backupInfo = new AutoBackupBean();
                    SQLiteDatabase db = DatabaseManager.getOldDatabase();
                    try {
                        int uploadedCount = 0;
                        int uploadingCount = 0;
                        // Both counts are read inside one transaction on the old database, which
                        // is ended in finally even when counting throws.
                        db.beginTransaction();
                        uploadedCount = DeviceCache.getInstance().countUploadedByPriority(prior);
                        uploadingCount = UploadListDBManager.getInstance().countByPriority(prior);
                        // Total is done plus pending, e.g. 6 uploaded and 4 queued gives 10, which
                        // updateBackupInfo shows as "...6/10".
                        backupInfo.totalCount = uploadedCount + uploadingCount;
                        backupInfo.uploadingCount = uploadingCount;
                        backupInfo.uploadedCount = uploadedCount;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                    // The row counts as uploading when at least one entry of this prior has code 0
                    // and is not paused.
                    if (uploads != null && uploads.size() > 0) {
                        for (int i = 0; i < uploads.size(); i++) {
                            Entity3160 entity = uploads.get(i);
                            if (entity.code == 0 && !entity.isPauseed) {
                                backupInfo.isUploading = true;
                                break;
                            }
                        }
                    }
                    // arg1 carries the prior so the handler can pick the matching row.
                    Message.obtain(handler, 1376, prior, 0, backupInfo)
                            .sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });

    }

    /**
     * Removes, in place, each entry whose upload_prior differs from prior; e.g. priors [0, 5, 0]
     * with prior 0 leave the two 0 entries.
     */
    private void filterByPrior(List<Entity3160> list, int prior) {
        if (list == null || list.size() == 0)
            return;
        Iterator<Entity3160> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().upload_prior != prior) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        // Stops UploadManager from calling back into this fragment once it is destroyed.
        UploadManager.getInstance().mObservers.detach(observer);
    }

    @Override
    public View getHeaderView() {
        // Builds the view the pinned list floats at the top, laid out full width.
        View v = View.inflate(activity, R.layout.item_group_transmitlist, null);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        Logger.debug(tag, "返回的view为:" + v);
        return v;
    }

    @Override
    public void onHeaderUpdate(View v, int position) {
        // Any position outside groups, or an empty group, leaves the header as it was.
        if (groups == null || groups.size() == 0 || position < 0 || position >= groups.size())
            return;
        List<Entity3160> group = groups.get(position);
        if (group == null || group.size() == 0)
            return;
        // The first entity of a group stands for the whole group when the adapter fills the
        // header.
        Entity3160 header = group.get(0);
        if (header == null)
            return;
        ImageView ivArrow = (ImageView) v.findViewById(R.id.group_transmitlist_iv_arrow);
        TextView info = (TextView) v.findViewById(R.id.group_transmitlist_tv_info);
        TextView operates = (TextView) v.findViewById(R.id.group_transmitlist_tv_operates);
        boolean isExpand = listView.isGroupExpanded(position);
        uploadAdapter.setGroupInfo(position, isExpand, ivArrow, info, operates, header);
        info.setText(info.getText());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_transmitlist_rl_clear_all:
                // The confirm dialog opens 200 ms after the click.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog = new ConfirmDialog(activity, 2, OldUploadFragment.this);
                        dialog.show();
                    }
                }, 200);
                break;
            case R.id.popup_transmitlist_rl_clear_all_error:
                // Only errors of this fragment's priority are cleared.
                UploadManager.getInstance()
                        .clearAllError(uploadPrior);
                break;
            case R.id.popup_transmitlist_rl_retry_error:
                UploadManager.getInstance()
                        .recryError();
                break;
            case R.id.transmitlist_iv_more:
                MoreMenuPopup popup = new MoreMenuPopup(activity, v, true, this);
                popup.show();
                // Error actions are enabled only when the first group has an item with an error
                // code.
                popup.setErrorButtonsEnabled(hasErrorItems());
                break;
            //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< HeaderView Click Listener <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
            case R.id.head_transmit_rl_album:
                Bundle backupBundle = new Bundle();
                // Opens the transfer list for the album backups, priority 0, under the same key
                // that newInstance uses.
                backupBundle.putInt("UploadPrior", 0);
                ActivityUtils.startActivity(activity, TransmitListActivity.class, backupBundle, false);
                break;
            case R.id.head_transmit_rl_wx:
                backupBundle = new Bundle();
                backupBundle.putInt("UploadPrior", 5);
                ActivityUtils.startActivity(activity, TransmitListActivity.class, backupBundle, false);
                break;

            //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  Group/Item Click Listener <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
            case R.id.group_transmitlist_tv_operates:
                // The header's tag holds a group entity; a finished group asks before clearing
                // (type 1), an unfinished one toggles pause-all.
                if (((Entity3160) v.getTag()).isSuccess) {
                    dialog = new ConfirmDialog(activity, 1, this);
                    dialog.show();
                } else {
                    if (uploadAdapter.isPauseAll()) {//开始所有上传
                        // Cleared so a type 6 confirm restarts the whole group rather than one
                        // row.
                        selectedEntity = null;
                        // When the retry dialog opens, the restart waits for its confirm.
                        if (showRetryDialogIfNeeded()) return;
                        UploadManager.getInstance().restartAllUpload(uploadPrior);
                    } else {//暂停所有上传
                        UploadManager.getInstance().pauseAllUpload();
                    }
                }
                break;
            case R.id.dialog_confirm_tv_confirm: {
                if (dialog == null) {
                    return;
                }
                // The dialog type says what was confirmed: 2 clears all uploads, 0 pauses all, 1
                // clears the finished uploads, and 6 allows transfer over mobile data for the
                // selected item or for the whole first group.
                int type = dialog.getType();
                switch (type) {
                    case 2:
                        clearAllUploads();
                        break;
                    case 0:
                        UploadManager.getInstance()
                                .pauseAllUpload();
                        break;
                    case 1:
                        final String successText = getString(R.string.operates_success);
                        ioExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the finished records for this priority on the io
                                // executor; 1303 then reloads and shows the success text.
                                DeviceCache.getInstance().deleteByPriority(uploadPrior);
                                // Priority 1 also clears the chat group upload hint.
                                if (uploadPrior == 1)
                                    ChatDao.clearGroupUploadHit();
                                Message.obtain(handler, 1303, successText).sendToTarget();
                            }
                        });
                        break;
                    case 6:
                        if (selectedEntity != null) {
                            selectedEntity.is4GTransmit = true;
                            UploadManager.getInstance().startUpload(selectedEntity);
                        } else if (groups != null && groups.size() > 0) {
                            List<Entity3160> groupHeader = groups.get(0);
                            // The whole group restarts only when group 0 holds unfinished uploads;
                            // a finished first group makes type 6 do nothing.
                            if (groupHeader != null && groupHeader.size() > 0 && !groupHeader.get(0).isSuccess) {
                                for (int i = 0; i < groupHeader.size(); i++) {
                                    groupHeader.get(i).is4GTransmit = true;
                                }
                                UploadManager.getInstance().restartAllUpload(uploadPrior);
                            }
                        }
                        break;
                }
                // Cleared after any confirm, so a second click without a new dialog returns early.
                dialog = null;
            }
            break;
            case R.id.dialog_confirm_tv_cancel: {//取消按钮 需要做的业务
                if (dialog == null) {
                    return;
                }
                dialog.getType();
                // A cancel just forgets the dialog; no action runs.
                dialog = null;
                return;
            }
            case R.id.dialog_remove_tv:
                if (selectedEntity != null)
                    UploadManager.getInstance().removeUpload(selectedEntity);
                break;
            case R.id.child_transmitlist_rl_root:
                // Row roots keep their entity under R.id.obj, while the progress button keeps it
                // in the plain tag.
                onItemClick((Entity3160) v.getTag(R.id.obj));
                break;
            case R.id.child_transmitlist_progressbutton://暂停/开始上传
                onItemClick((Entity3160) v.getTag());
                break;
        }
    }

    /**
     * True when the first group has an item whose code is neither 0 nor -9007.
     */
    private boolean hasErrorItems() {
        if (groups == null || groups.size() == 0)
            return false;
        List<Entity3160> header = groups.get(0);
        if (header == null || header.size() == 0)
            return false;
        for (int i = 0; i < header.size(); i++) {
            Entity3160 item = header.get(i);
            if (item.code != 0 && item.code != -9007) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }

    /**
     * A finished row opens its local file in the viewer; an unfinished row toggles between pause
     * and start. The result is always false.
     */
    private boolean onItemClick(Entity3160 item) {
        if (item.isSuccess) {
            //跳转图片浏览界面
            if (TextUtils.isEmpty(item.localpath) || !new File(item.localpath).exists()) {
                ToastUtil.showResId(activity, R.string.file_nonentity_or_deleted);
                return false;
            }
            List<FileInfo> list = BrowseFileActivity.browseFileList;
            // The viewer's shared static list is replaced with just this file, shown at position
            // 0.
            list.clear();
            list.add(toFileInfo(item));
            Bundle bundle = new Bundle();
            bundle.putInt("position", 0);
            bundle.putString("fileName", item.filename);
            bundle.putBoolean("isSingleBrowse", true);
            bundle.putBoolean("isFullscreen", true);
            // Request code 1; onActivityResult only passes the result to the base class.
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
        } else {//未成功 需要继续上传 暂停上传
            // An uploading row has code 0 and is not paused; anything else (paused or a non-zero
            // error code) is restarted with its state reset.
            if (!item.isPauseed && item.code == 0) {//上传中
                item.isPauseed = true;
                item.code = 0;
                UploadManager.getInstance().pauseUpload(item);
            } else {//已暂停或出错 重新开始上传
                selectedEntity = item;
                // Returns before changing the item; the type 6 confirm then starts selectedEntity.
                if (showRetryDialogIfNeeded()) return false;
                item.isPauseed = false;
                item.code = 0;
                UploadManager.getInstance().startUpload(item);
            }
        }
        return false;
    }

    /**
     * Copies the fields the file viewer needs from the upload record.
     */
    public FileInfo toFileInfo(Entity3160 item) {
        FileInfo info = new FileInfo();
        info.fileid = item.fileid;
        info.filepath = item.filepath;
        info.localpath = item.localpath;
        info.displayPath = item.display_path;
        info.filename = item.filename;
        info.transmitSize = item.uploadsize;
        info.mediatype = item.mediaType;
        info.filesize = item.filesize;
        return info;
    }

    public void clearAllUploads() {
        final String successText = getString(R.string.operates_success);
        // Clears the upload list table and UploadManager's uploads for this priority off the main
        // thread, then posts 1303 to reload.
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UploadListDBManager.getInstance().clearAll();
                UploadManager.getInstance()
                        .clearAllUpload(uploadPrior);
                Message.obtain(handler, 1303, successText).sendToTarget();
            }
        });
    }

    /**
     * Shows the type 6 dialog and returns true only when the current device is reachable and group
     * 0 has unfinished uploads; callers stop when it returns true and let the confirm start the
     * upload.
     */
    private boolean showRetryDialogIfNeeded() {
        if (!SessionManager.getInstance().isCurrentDeviceReachable()) return false;
        if (groups == null || groups.size() == 0)
            return false;
        List<Entity3160> group = groups.get(0);
        if (group == null || group.size() == 0)
            return false;
        if (group.get(0).isSuccess)
            return false;
        dialog = new ConfirmDialog(activity, 6, this);
        dialog.show();
        return true;
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Remembers the row so the remove dialog's button can act on it.
        selectedEntity = (Entity3160) v.getTag(R.id.obj);
        new RemoveDialog(activity, this).show();
        return true;
    }

    /**
     * Receives UploadManager notifications and turns each into a full reload or a single-row
     * update.
     */
    private class UploadObserver implements Observer {
        @Override
        public void update(Object observable) {
            if (observable instanceof Entity3160) {
                Entity3160 item = (Entity3160) observable;
                // Status 4 reloads both lists, so the finished item moves out of the active group.
                if (item.uploadStatus == 4) {// 上传成功，刷新列表
                    Logger.debug(tag, "上传完成");
                    loadData();
                    return;
                }
                if (groups == null || groups.size() == 0)
                    return;
                List<Entity3160> group = groups.get(0);
                if (group == null || group.size() == 0)
                    return;
                // No row updates while group 0 holds finished uploads, because positions are only
                // looked up in an unfinished first group.
                if (group.get(0).isSuccess)
                    return;
                // The position is found with indexOf, so a notified item not in group 0 is
                // ignored.
                int position = group.indexOf(item);
                if (position >= 0) {
                    Message.obtain(handler, 1319, position, 0, item).sendToTarget();
                }
            } else {
                // Any notification that is not an upload entity reloads both lists.
                loadData();
            }
        }
    }
}
