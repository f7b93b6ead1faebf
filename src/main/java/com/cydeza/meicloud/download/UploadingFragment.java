/*
 * Shows uploads still in progress for one priority value, and lets the user pause, resume,
 * prioritise, remove, retry or clear them. Lists are loaded by LoadUploadDataTask2 on the
 * activity's upload executor and delivered to the handler, which also receives single-row progress
 * updates. An UploadObserver is attached to UploadManager in onActivityCreated and detached in
 * onDestroy; it turns manager events into either a full reload or a one-row update. User actions
 * go to UploadManager, several of them through ConfirmDialog or UploadOptionDialog, whose clicks
 * come back to onClick. pendingItem remembers which item a later confirmation or a file viewer
 * result should act on.
 */
package com.cydeza.meicloud.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.adapter.UploadingAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.dialog.UploadOptionDialog;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.task.LoadUploadDataTask2;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class UploadingFragment extends BaseFragment implements
        View.OnLongClickListener{
    private TaskListActivity activity;
    private XListView listView;
    private UploadingAdapter adapter;
    private ThreadPoolExecutor executor;
    private View emptyView;

    private List<Entity3160> items;

    private LoadUploadDataTask2 uploadTask;
    private int priority;
    private boolean loaded;
    private UploadObserver observer;
    /**
     * Set by togglePause and openItem, and read by the position-6 confirm branch and by
     * onActivityResult. The pause/resume-all path sets it to null when it shows the confirm
     * dialog, so that confirm then restarts every item instead of one.
     */
    private Entity3160 pendingItem;//记录最近打开或开启的item
    /**
     * Bound to the Looper of the thread that constructs the fragment; messages that arrive after
     * destroyed is set are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed) return;
            switch (msg.what) {
                case 1281:
                    // While activity.touching is set, the fresh list is discarded and a reload is
                    // scheduled 2000 ms later, so rows do not change under the user's finger. The
                    // next result goes through the same check again.
                    if (activity.touching) {
                        sendEmptyMessageDelayed(UPLOADING_RELOAD, 2000);
                        return;
                    }
                    loaded = true;
                    items = (List<Entity3160>) msg.obj;
                    adapter.notifyDataSetChanged(items);
                    if ((items == null || items.size() == 0) && loaded)
                        listView.setEmptyView(emptyView);
                    updateTitle();
                    break;
                case 1303:
                    loadData();
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                case UPLOADING_RELOAD:
                    // Removing any queued reload first merges several pending reload requests into
                    // this one.
                    removeMessages(msg.what);
                    loadData();
                    break;
                // Message 1319 comes from UploadObserver with the row index in arg1 and the
                // updated entity in obj, so only that row is refreshed instead of the whole list
                // being reloaded.
                case 1319:
                    adapter.updateTransmitingItem(msg.arg1, (Entity3160) msg.obj);
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_uploading;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (TaskListActivity) context;
    }

    public static UploadingFragment newInstance(int priority) {
        UploadingFragment fragment = new UploadingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("UploadPrior", priority);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            priority = getArguments().getInt("UploadPrior");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupAdapter();
        registerObserver();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.uploading_listview);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        emptyView = rootView.findViewById(R.id.upload_ll_empty);
    }

    private void setupAdapter() {
        executor = activity.uploadExecutor;
        adapter = new UploadingAdapter(activity, items, this, this);
        listView.setAdapter(adapter);
    }

    /**
     * The mapping for in-progress lists differs from UploadedFragment: -1 gives -1, 1 gives 0, 5
     * gives 4, 0 gives 2. Other values return without loading. So newInstance(1) queries type 0
     * here but type 1 in the finished tab.
     */
    private void loadData() {
        if (executor == null) return;
        int type = 4;
        switch (priority) {
            case -1:
                type = -1;
                break;
            case 1:
                type = 0;
                break;
            case 5:
                type = 4;
                break;
            case 0:
                type = 2;
                break;
            default:
                return;
        }
        uploadTask = new LoadUploadDataTask2(activity, handler, type);
        executor.execute(uploadTask);
    }

    /**
     * Attaches at most one observer at a time; onDestroy detaches it and sets the field back to
     * null.
     */
    private void registerObserver() {
        if (observer == null) {
            observer = new UploadObserver();
            UploadManager.getInstance().mObservers.attach(observer);
        }
    }

    /**
     * Row changes are posted to the handler as message 1319 rather than applied to the adapter
     * here.
     */
    private class UploadObserver implements Observer {
        @Override
        public void update(Object obj) {
            if (obj instanceof Entity3160) {
                Entity3160 entity = (Entity3160) obj;
                if (entity.uploadStatus == 4) {//状态为4时重新加载列表
                    loadData();
                    return;
                }
                // A single-row update needs a loaded list, and it is skipped when the first item
                // has isSuccess set.
                if (items == null || items.size() == 0) return;
                Entity3160 zeroItem = items.get(0);
                if (zeroItem.isSuccess) return;
                // List.indexOf matches by Entity3160.equals; an entity with no match in the
                // current list is ignored until the next reload.
                final int index = items.indexOf(entity);//只刷新列表中已有的项
                if (index >= 0) {
                    Message.obtain(handler,
                            1319, index, 0, entity)
                            .sendToTarget();
                }
            } else {
                // Any notification that is not an Entity3160, including null, triggers a full
                // reload.
                loadData();
            }
        }
    }

    /**
     * Message code for the delayed reload, distinct from 1281, 1303 and 1319, which the same
     * switch handles.
     */
    private static final int UPLOADING_RELOAD = 1283;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // UploadManager is reached through a singleton getInstance and outlives this fragment;
        // without detaching, the observer would keep receiving events and starting reloads.
        if (observer != null) {
            UploadManager.getInstance().mObservers.detach(observer);
            observer = null;
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        Fragment parent = getParentFragment();
        if (parent instanceof BaseFragment && !((BaseFragment) parent).visible)
            return;
        loadData();
        // The activity's more button is made visible for this tab; UploadedFragment hides it.
        activity.setMoreVisibility(View.VISIBLE);

    }

    @Override
    public boolean onLongClick(View v) {
        new RemoveDialog(activity, this, v.getTag(R.id.obj)).show();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_uploading_rl_root:
                Entity3160 entity = (Entity3160) v.getTag(R.id.obj);
                openItem(entity);
                break;
            case R.id.item_uploading_progressbutton:
                Entity3160 item = (Entity3160) v.getTag(R.id.obj);
                togglePause(item);
                break;
            case R.id.task_iv_more:
                // isClearTab tells the option dialog whether this tab has priority 0 or 5.
                new UploadOptionDialog(activity, this, isClearTab()).show();
                break;
            case R.id.upload_tv_operate:
                if (items == null || items.size() == 0) return;
                // Tabs with priority 0 or 5 have no pause/resume-all action, and updateTitle also
                // leaves their title alone.
                if (isClearTab()) return;
                // isAllStop stays true only if every item is paused or has a non-zero code; a
                // single running item (not paused, code 0) turns this tap into pause-all. For
                // example, the set {paused, code -9007, paused} gives resume-all.
                boolean isAllStop = true;
                for (int i = 0; i < items.size(); i++) {
                    Entity3160 en = items.get(i);
                    if (!en.isPauseed && en.code == 0) {
                        isAllStop = false;
                        break;
                    }
                }
                // Each item's isPauseed flag is set locally before the manager is called, so the
                // list shows the new state at once.
                if (items != null && items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).isPauseed = !isAllStop;
                    }
                }
                if (isAllStop) {
                    // When the current device is reachable and the list is not empty, the
                    // position-6 dialog is shown and resuming waits for its confirm. pendingItem
                    // is cleared so that the confirm restarts all items rather than a single one.
                    boolean has4G = showConfirmIfNeeded();
                    if (has4G) {
                        pendingItem = null;
                        return;
                    }
                    // Passes -2 to restartAllUpload, whereas the position-6 confirm branch passes
                    // priority.
                    UploadManager.getInstance().restartAllUpload(-2);
                } else {
                    UploadManager.getInstance().pauseAllUpload();
                }
                break;
            case R.id.dialog_remove_tv:
                final Entity3160 item2 = (Entity3160) v.getTag(R.id.obj);
                if (item2 == null) return;
                UploadManager.getInstance().removeUpload(item2);
                break;
            case R.id.dialog_upload_option_tv_clear_all:
                new ConfirmDialog(activity, 2, this).show();
                break;
            case R.id.dialog_upload_option_tv_retry_error:
                UploadManager.getInstance().recryError();
                break;
            case R.id.dialog_upload_option_tv_clear_error:
                UploadManager.getInstance().clearAllError(priority);
                break;
            case R.id.dialog_confirm_tv_confirm:
                // position is the mode the ConfirmDialog was opened with: 2 from the clear-all
                // option, 6 from showConfirmIfNeeded; 0 is also handled.
                int position = (Integer) v.getTag(R.id.position);
                if (position == 0) {//  暂停所有上传
                    UploadManager.getInstance().pauseAllUpload();
                } else if (position == 2) {//  清空所有上传
                    UploadManager.getInstance().clearAllUpload(-2);
                } else if (position == 6) {//  继续所有上传
                    // A pending single item, set by togglePause, is started on its own with
                    // is4GTransmit set, and the all-items path is skipped.
                    if (pendingItem != null) {
                        pendingItem.is4GTransmit = true;
                        UploadManager.getInstance().startUpload(pendingItem);
                        return;
                    }
                    if (items == null || items.size() <= 0) return;
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {//开启
                            Entity3160 entity_ = items.get(i);
                            entity_.is4GTransmit = true;
                            // Items stopped with code -9007 are reset to 0, so they count as
                            // runnable when restarted.
                            if (entity_.code == -9007)
                                entity_.code = 0;
                        }
                        UploadManager.getInstance().restartAllUpload(priority);
                    }
                }
                break;

        }
    }

    private void togglePause(Entity3160 item) {
        if (item == null) return;
        // Paused or failed items are resumed; running items are moved forward when uploadStatus is
        // 0 and paused otherwise. The confirm dialog may intercept a resume, in which case the
        // position-6 branch of onClick starts pendingItem.
        if (item.isPauseed || item.code != 0) {//暂停或出错中,需要开启
            Logger.debug("UploadingFragment", "开启");
            pendingItem = item;
            boolean has4G = showConfirmIfNeeded();
            if (has4G) return;
            // Clearing the pause flag and the error code before startUpload keeps the row
            // consistent with the running-item test in updateTitle.
            item.isPauseed = false;
            item.code = 0;
            UploadManager.getInstance().startUpload(item);
        } else {
            if (item.uploadStatus == 0) {//实行优先上传
                Logger.debug("UploadingFragment", "实行优先上传");
                UploadManager.getInstance().priorityUpload(item);
            } else {
                Logger.debug("UploadingFragment", "暂停");
                item.isPauseed = true;
                item.code = 0;
                UploadManager.getInstance().pauseUpload(item);
            }
        }
    }

    /**
     * Returns true when it has shown the position-6 dialog, meaning the caller must not start
     * anything itself. Returns false when the device is unreachable or the list is empty.
     */
    private boolean showConfirmIfNeeded() {
        boolean connected = SessionManager.getInstance().isCurrentDeviceReachable();
        if (connected && items != null && items.size() != 0) {
            new ConfirmDialog(activity, 6, this).show();
            return true;
        }
        return false;
    }

    private void openItem(Entity3160 item) {
        if (item == null) return;
        if (item.mediaType == 1 || item.mediaType == 3) {
            // Remembered so that a result code from BrowseFileActivity can act on this item in
            // onActivityResult.
            pendingItem = item;
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            browseFileList.clear();
            browseFileList.add(toFileInfo(item));
            Bundle args = new Bundle();
            args.putInt("position", 0);
            args.putString("fileName", item.filename);
            // ShowMode 5 and the upload_to text differ from UploadedFragment, which passes 4 and
            // uploaded_to.
            args.putInt("ShowMode", 5);
            args.putSerializable("Entity3160", item);
            args.putString("showUploadPath", getString(R.string.upload_to, item.getShowUploadPath()));
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, args, 1, false);
        } else {
            // Other media types are opened or fetched by FileUtils, which reports back through
            // this fragment's handler.
            FileUtils.openOrDownloadFile(activity, handler, toFileInfo(item));
        }
    }

    public FileInfo toFileInfo(Entity3160 item) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileid = item.fileid;
        fileInfo.filepath = item.filepath;
        fileInfo.localpath = item.localpath;
        fileInfo.displayPath = item.display_path;
        fileInfo.filename = item.filename;
        fileInfo.transmitSize = item.uploadsize;
        fileInfo.mediatype = item.mediaType;
        fileInfo.filesize = item.filesize;
        return fileInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1298 moves pendingItem forward through priorityUpload, and 1299 removes it; other
        // result codes are ignored. Both need an item already set by openItem or togglePause.
        if (resultCode == 1298) {
            if (pendingItem == null) return;
            UploadManager.getInstance().priorityUpload(pendingItem);
        } else if (resultCode == 1299) {
            if (pendingItem == null) return;
            UploadManager.getInstance().removeUpload(pendingItem);
        }
    }

    public void updateTitle() {
        // Tabs with priority 0 or 5 keep whatever title the parent already shows.
        if (isClearTab()) return;
        Fragment parent = getParentFragment();
        UploadFragment fragment = null;
        if (parent instanceof UploadFragment)
            fragment = (UploadFragment) parent;
        if (fragment == null) return;
        if (items == null || items.size() == 0)
            fragment.setOperateTitle("");
        else {
            // Uses the same test as the pause/resume-all click: the label reads continue when no
            // item is running and pause all otherwise, so the title matches what a tap will do.
            boolean allStop = true;
            for (int i = 0; i < items.size(); i++) {
                Entity3160 entity1 = items.get(i);
                if (!entity1.isPauseed && entity1.code == 0) {
                    allStop = false;
                    break;
                }
            }
            fragment.setOperateTitle(getString(allStop ? R.string.continue_ : R.string.pause_all));
        }
    }

    /**
     * True for priority 0 and 5, the tabs where the operate button does nothing and the more
     * dialog is told it is a clear tab.
     */
    private boolean isClearTab() {
        return priority == 0 || priority == 5;
    }

}
