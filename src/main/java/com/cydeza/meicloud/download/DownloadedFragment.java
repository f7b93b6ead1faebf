/*
 * Lists finished downloads on the task screen, lets the user open one, remove one or clear them
 * all, and reports back to the parent tab fragment. Loading is asynchronous: loadDownloaded queues
 * a LoadUploadDataTask on the activity's executor, and the list arrives in a 1281 message. That
 * handler swaps the list into the adapter, shows the empty view when there is nothing, and updates
 * the parent's operate label. Deletes also run on that executor and end by reloading, either
 * directly or through a 1303 message that also shows a toast. The host must be a TaskListActivity,
 * whose executor and more control this fragment uses.
 */
package com.cydeza.meicloud.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.adapter.DownloadedAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.task.LoadUploadDataTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadedFragment extends BaseFragment implements View.OnLongClickListener {
    private String tag = "DownloadedFragment";
    /**
     * Set in onAttach by casting the context, so any other host activity causes a
     * ClassCastException.
     */
    private TaskListActivity taskActivity;
    /**
     * Null until the first 1281 message; every check below treats null and empty alike.
     */
    private List<DownloadBean> downloadList;
    private XListView listView;
    private DownloadedAdapter adapter;
    /**
     * Taken from the host activity in initAdapter, which has to run before any load is queued.
     */
    private ThreadPoolExecutor executor;
    private View emptyView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        taskActivity = (TaskListActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListView();
        initAdapter();
        initPlaceholder();
    }

    private void initListView() {
        listView = (XListView) rootView.findViewById(R.id.downloadied_listview);
        // Pull refresh and load-more are both off; reloads come only from onVisible and the delete
        // paths.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        emptyView = rootView.findViewById(R.id.download_ll_empty);
    }

    private void initAdapter() {
        executor = taskActivity.uploadExecutor;
        // The adapter starts with the list still null and gets later lists through
        // notifyDataSetChanged(list); this fragment serves as both click and long-click listener
        // for rows.
        adapter = new DownloadedAdapter(activity, downloadList, this, this);
        listView.setAdapter(adapter);
    }

    private void initPlaceholder() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // A page inside a hidden parent is not treated as shown: when the parent is a BaseFragment
        // whose visible flag is false, nothing loads. With no parent, or a parent of another type,
        // loading goes ahead.
        Fragment parent = getParentFragment();
        boolean visible = true;
        if (parent != null && parent instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) parent;
            visible = baseFragment.visible;
        }
        if (!visible) return;

        loadDownloaded();
        // Hides the activity's more control while this page is showing.
        taskActivity.setMoreVisibility(View.GONE);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed) return;
            switch (msg.what) {
                case 1281: {
                    // Replaces the whole list; the unchecked cast relies on the sender putting a
                    // List<DownloadBean> in obj.
                    downloadList = (List<DownloadBean>) msg.obj;
                    adapter.notifyDataSetChanged(downloadList);

                    if (downloadList == null || downloadList.size() == 0) {
                        // The empty view is set only when the list is null or has no items.
                        listView.setEmptyView(emptyView);
                    }
                    refreshParentTitle();
                    break;
                }

                case 1303: {
                    // Reloads first so the list reflects the deletion, then shows the text carried
                    // in obj.
                    loadDownloaded();
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                }
            }

        }
    };

    private void loadDownloaded() {
        // Queues one task with this fragment's handler and the value 1; the list is applied only
        // when the handler receives 1281.
        executor.execute(new LoadUploadDataTask(activity, handler, 1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_tv_operate: {
                // With nothing to clear, no confirmation dialog opens; the parent forwards this
                // click here.
                if (downloadList == null || downloadList.size() == 0)
                    return;
                // The value 3 given to the dialog is what the confirm branch below reads back from
                // the R.id.position tag, tying this dialog to clear-all.
                ConfirmDialog dialog = new ConfirmDialog(activity, 3, this);
                dialog.show();
                break;
            }

            case R.id.dialog_confirm_tv_confirm: {
                // Only code 3 does anything; any other tagged value falls through without effect.
                int code = (int) v.getTag(R.id.position);
                switch (code) {
                    case 3:
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the main thread; the success text is resolved here and
                                // travels in obj to the 1303 case, which reloads and shows it.
                                DownloadDao.getInstance().deleteDownloadedForUser();
                                Message.obtain(handler, 1303, getString(R.string.operates_success)).sendToTarget();
                            }
                        });
                        break;
                }
                break;
            }

            case R.id.downloading_rl_root: {
                // Each row carries its DownloadBean in the R.id.obj tag.
                DownloadBean bean = (DownloadBean) v.getTag(R.id.obj);
                openFile(bean);
                break;
            }

            case R.id.dialog_remove_tv: {
                final DownloadBean bean = (DownloadBean) v.getTag(R.id.obj);
                // A missing tag ends the click with no action.
                if (bean == null) return;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DownloadDao.getInstance().deleteDownload(bean);
                        // Called on the executor thread, where it only queues another load, so the
                        // refreshed list still arrives through the handler.
                        loadDownloaded();
                    }
                });
                break;
            }
        }
    }

    private void openFile(DownloadBean bean) {
        // An empty save path and a file missing from disk both show the same not-found toast.
        if (TextUtils.isEmpty(bean.savepath)) {
            ToastUtil.showResId(activity, R.string.file_nonentity_or_deleted);
            return;
        }

        File file = new File(bean.savepath);
        if (!file.exists()) {
            ToastUtil.showResId(activity, R.string.file_nonentity_or_deleted);
            return;
        }

        // media types 1 and 3 open in the built-in browser, others externally
        if (bean.mediatype == 1 || bean.mediatype == 3) {
            // The browser reads from a static list, so it is cleared and given just this file,
            // which position 0 then points at.
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            browseFileList.clear();
            FileInfo fileInfo = toFileInfo(bean);
            browseFileList.add(fileInfo);

            Bundle bundle = new Bundle();
            bundle.putInt("position", 0);
            bundle.putString("fileName", bean.filename);
            bundle.putInt("ShowMode", 4);
            bundle.putBoolean("isFullscreen", true);
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
        } else {
            // Every other media type is passed to FileUtils.openFile.
            FileUtils.openFile(activity, file);
        }
    }

    /**
     * Copies the fields the browser needs from a download record; displayPath is left empty.
     */
    public FileInfo toFileInfo(DownloadBean bean) {
        FileInfo f = new FileInfo();
        f.fileid = bean.file_id;
        f.filepath = bean.filepath;
        f.localpath = bean.savepath;
        f.displayPath = "";
        f.filename = bean.filename;
        f.transmitSize = bean.downloadedSize;
        f.mediatype = bean.mediatype;
        f.filesize = bean.filesize;
        return f;
    }

    /**
     * Sets the parent's operate label to clear-all when there are downloads and to an empty string
     * otherwise, matching the empty check in the operate click. Does nothing when the parent is
     * not a DownloadTabFragment.
     */
    public void refreshParentTitle() {
        DownloadTabFragment tabFragment = null;
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof DownloadTabFragment)
            tabFragment = (DownloadTabFragment) parent;
        if (tabFragment == null) return;

        if (this.downloadList == null || this.downloadList.size() == 0)
            tabFragment.setOperateText("");
        else
            tabFragment.setOperateText(getString(R.string.clear_all));
    }

    @Override
    public boolean onLongClick(View v) {
        // The dialog gets this fragment as listener plus the row's tagged bean; the
        // dialog_remove_tv branch of onClick reads a bean from the R.id.obj tag.
        RemoveDialog removeDialog = new RemoveDialog(activity, this, v.getTag(R.id.obj));
        removeDialog.show();
        // Returning true consumes the long press so a normal click does not also fire.
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_downloaded;
    }
}
