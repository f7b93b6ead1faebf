/*
 * Shows the list of finished uploads for one priority value given at creation, and lets the user
 * open, remove or clear its entries. Each time the fragment becomes visible, loadData maps the
 * priority to a query type and runs a LoadUploadDataTask2 on the activity's upload executor. The
 * task reports back through the handler, which stores the new list, updates the adapter and
 * refreshes the parent's action title. Removal and clear-all go through dialogs whose clicks come
 * back to onClick, which deletes from DeviceCache on a worker thread and then reloads.
 */
package com.cydeza.meicloud.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.adapter.UploadedAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.task.LoadUploadDataTask2;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class UploadedFragment extends BaseFragment implements
        View.OnLongClickListener{
    /**
     * Set in onAttach, so the host must be a TaskListActivity or the cast throws
     * ClassCastException.
     */
    private TaskListActivity activity;
    private XListView listView;
    private UploadedAdapter adapter;
    private ThreadPoolExecutor executor;
    private View emptyView;

    /**
     * Holds the last list delivered by the load task; the adapter is built from whatever this
     * holds in setupAdapter, and each later list reaches it through notifyDataSetChanged.
     */
    private List<Entity3160> items;

    private LoadUploadDataTask2 uploadTask;
    private int priority;
    private boolean loaded;
    /**
     * Bound to the Looper of the thread that constructs the fragment; messages that arrive after
     * destroyed is set are dropped, so no view is touched after teardown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed) return;
            switch (msg.what) {
                case 1281:
                    // The empty view is attached only after a result has arrived, so the list does
                    // not show the empty state before the first load finishes.
                    loaded = true;
                    items = (List<Entity3160>) msg.obj;
                    adapter.notifyDataSetChanged(items);
                    if ((items == null || items.size() == 0) && loaded)
                        listView.setEmptyView(emptyView);
                    updateTitle();
                    break;
                case 1303:
                    // Message 1303 carries a String in obj; the list is reloaded and that text is
                    // shown as a toast.
                    loadData();
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_uploaded;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (TaskListActivity) context;
    }

    /**
     * Priority travels in the arguments bundle under the key UploadPrior, so it is kept when
     * Android re-creates the fragment; onCreate reads it back.
     */
    public static UploadedFragment newInstance(int priority) {
        UploadedFragment fragment = new UploadedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("UploadPrior", priority);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments priority stays 0, which loadData maps to type 3.
        if (getArguments() != null)
            priority = getArguments().getInt("UploadPrior");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupAdapter();
        initListeners();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.uploaded_listview);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        emptyView = rootView.findViewById(R.id.upload_ll_empty);
    }

    private void initListeners() {
    }

    private void setupAdapter() {
        // The executor is shared with the host activity; while it is null, loadData does nothing.
        executor = activity.uploadExecutor;
        adapter = new UploadedAdapter(activity, items, this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Maps priority to the type that LoadUploadDataTask2 queries: -1 gives -2, 1 gives 1, 5 gives
     * 5, 0 gives 3. Any other priority returns without starting a load and leaves the current list
     * in place. For example, newInstance(0) loads type 3.
     */
    private void loadData() {
        if (executor == null) return;
        int type = 5;
        switch (priority) {
            case -1:
                type = -2;
                break;
            case 1:
                type = 1;
                break;
            case 5:
                type = 5;
                break;
            case 0:
                type = 3;
                break;
            default:
                return;
        }
        // Each call starts a new task; the field keeps only the most recent one.
        uploadTask = new LoadUploadDataTask2(activity, handler, type);
        executor.execute(uploadTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // When nested in a parent BaseFragment that is not visible, loading is skipped, so a
        // hidden tab starts no query.
        Fragment parent = getParentFragment();
        if (parent instanceof BaseFragment && !((BaseFragment) parent).visible)
            return;
        loadData();
        // The activity's more button is hidden while this tab is shown; UploadingFragment makes it
        // visible instead.
        activity.setMoreVisibility(View.GONE);
    }

    @Override
    public boolean onLongClick(View v) {
        // The R.id.obj tag holds the row's entity; the dialog_remove_tv branch of onClick reads
        // the same tag to find the item to delete.
        new RemoveDialog(activity, this, v.getTag(R.id.obj)).show();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_tv_operate:
                // Clear-all is offered only when the list has entries; ConfirmDialog is opened
                // with position 1, which the dialog_confirm_tv_confirm branch checks.
                if (items == null || items.size() == 0) return;
                new ConfirmDialog(activity, 1, this).show();
                break;
            case R.id.dialog_confirm_tv_confirm:
                int position = (Integer) v.getTag(R.id.position);
                if (position == 1) {
                    // Deletion runs on a worker pool rather than the UI thread; loadData called
                    // from there only queues a new task, and the result still arrives through the
                    // handler.
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override
                        public void run() {
                            DeviceCache.getInstance().deleteByPriority(priority);
                            // ChatDao.clearGroupUploadHit is also called, but only for priority 1
                            // or -1.
                            if (priority == 1 || priority == -1)
                                ChatDao.clearGroupUploadHit();
                            loadData();
                        }
                    });
                }
                break;
            case R.id.item_uploaded_rl_root:
                Entity3160 entity = (Entity3160) v.getTag(R.id.obj);
                openItem(entity);
                break;
            case R.id.dialog_remove_tv:
                final Entity3160 item = (Entity3160) v.getTag(R.id.obj);
                if (item == null) return;
                // Row deletion runs on the activity's upload executor, keyed by the item's meiid,
                // localpath and yunbang_sn, and reloads the list afterwards.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceCache.getInstance().deleteUploadByPath(item.meiid, item.localpath, item.yunbang_sn);
                        loadData();
                    }
                });
                break;
        }
    }

    private void openItem(Entity3160 item) {
        if (item == null) return;
        // Media types 1 and 3 open in BrowseFileActivity. Its browseFileList is a shared static
        // list, so it is cleared and refilled with this one file to match position 0 in the
        // arguments. ShowMode is 4 here, while UploadingFragment passes 5.
        if (item.mediaType == 1 || item.mediaType == 3) {
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            browseFileList.clear();
            browseFileList.add(toFileInfo(item));
            Bundle args = new Bundle();
            args.putInt("position", 0);
            args.putString("fileName", item.filename);
            args.putInt("ShowMode", 4);
            args.putSerializable("Entity3160", item);
            args.putString("showUploadPath", getString(R.string.uploaded_to, item.getShowUploadPath()));
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, args, 1, false);
        } else {
            // All other media types go to FileUtils.openOrDownloadFile, and any result comes back through
            // this fragment's handler.
            FileUtils.openOrDownloadFile(activity, handler, toFileInfo(item));
        }
    }

    /**
     * Copies the fields the viewer and opener read; transmitSize is taken from uploadsize.
     */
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

    /**
     * Sets the parent UploadFragment's action text: empty when there is nothing to clear, the
     * clear-all label otherwise. Does nothing when the parent is not an UploadFragment.
     */
    public void updateTitle() {
        Fragment parent = getParentFragment();
        UploadFragment fragment = null;
        if (parent instanceof UploadFragment)
            fragment = (UploadFragment) parent;
        if (fragment == null) return;
        if (items == null || items.size() == 0)
            fragment.setOperateTitle("");
        else
            fragment.setOperateTitle(getString(R.string.clear_all));
    }

}
