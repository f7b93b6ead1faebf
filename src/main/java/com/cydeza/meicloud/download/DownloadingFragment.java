/*
 * Shows the active downloads in a child tab of TaskListActivity and lets the user pause, resume,
 * remove or clear them. Lists load on the activity's uploadExecutor through LoadUploadDataTask and
 * return to the fragment's Handler, which replaces downloadList and refreshes the adapter.
 * DownloadObserver, attached to DownloadManager's observers, either starts a full reload or posts
 * a single-row update through the same Handler. Clicks from rows and from the option, remove and
 * confirm dialogs all come back to onClick, which dispatches on the view id. selectedBean records
 * which item a mobile-network confirmation applies to: one bean, or null for all of them.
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
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.adapter.DownloadingAdapter;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.DownloadOptionDialog;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.task.LoadUploadDataTask;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadingFragment extends BaseFragment implements View.OnLongClickListener {
    private String logTag = "DownloadingFragment";
    private XListView listView;
    private DownloadingAdapter adapter;
    /**
     * Null until the first load, then replaced as a whole by the list carried in each 1281 message
     * and handed to the adapter through notifyDataSetChanged(list).
     */
    private List<DownloadBean> downloadList;
    private DownloadObserver observer;
    private ThreadPoolExecutor executor;
    private TaskListActivity taskListActivity;
    private View emptyView;

    /**
     * The item that a pending mobile-network confirmation will start; null means the confirmation
     * restarts every download.
     */
    private DownloadBean selectedBean;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be TaskListActivity; any other host throws
        // ClassCastException here.
        taskListActivity = (TaskListActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must exist before initAdapter attaches the adapter to listView.
        initViews();
        initAdapter();
        registerObserver();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.downloading_listview);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        emptyView = rootView.findViewById(R.id.download_ll_empty);
    }

    private void initAdapter() {
        // Background work runs on the activity's uploadExecutor rather than on a pool of this
        // fragment's own.
        executor = taskListActivity.uploadExecutor;
        // downloadList is still null at this point; the real list arrives later through
        // notifyDataSetChanged(list). The fragment is passed as both the click listener and the
        // long-click listener.
        adapter = new DownloadingAdapter(activity, downloadList, this, this);
        listView.setAdapter(adapter);
    }

    private void registerObserver() {
        // The null check keeps the observer attached at most once; onDestroy detaches it.
        if (observer == null) {
            observer = new DownloadObserver();
            DownloadManager.getInstance().mObservers.attach(observer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (observer != null)
            DownloadManager.getInstance().mObservers.detach(observer);
    }

    @Override
    public void onVisible() {
        Fragment parentFragment = getParentFragment();
        // Skips the reload while a parent BaseFragment is hidden, so a tab inside an invisible
        // parent does no work.
        if (parentFragment instanceof BaseFragment) {
            if (!((BaseFragment) parentFragment).visible) return;
        }
        super.onVisible();
        refreshList();
        taskListActivity.setMoreVisibility(View.VISIBLE);
    }

    private void refreshList() {
        // The list is read off the main thread, and the handler is passed so the task can report
        // back on it.
        executor.execute(new LoadUploadDataTask(activity, handler, 0));
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after destruction are dropped so they don't touch released
            // views.
            if (destroyed) return;
            switch (msg.what) {
                case 1319: {
                    // 更新传输中条目的状态
                    DownloadBean object = (DownloadBean) msg.obj;
                    // arg1 is the row index that DownloadObserver found, and obj is the bean
                    // carrying the new state.
                    adapter.updateTransmitingItem(msg.arg1, object);
                    break;
                }
                case 1303:
                    // 刷新列表并提示
                    refreshList();
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                case 1281:
                    // 列表数据加载完成
                    downloadList = (List<DownloadBean>) msg.obj;
                    adapter.notifyDataSetChanged(downloadList);
                    // The empty view is attached only when the loaded list is null or empty.
                    if (downloadList == null || downloadList.size() == 0) {
                        listView.setEmptyView(emptyView);
                    }
                    updateActionText();
                    break;
                case 1304: {
                    // 移除列表首项中已完成的任务
                    String fileid = (String) msg.obj;
                    if (TextUtils.isEmpty(fileid)) return;
                    Logger.debug(logTag, "已上传完成的fileid;" + fileid);
                    if (downloadList == null || downloadList.size() == 0) return;
                    // Only the first row is compared, so a finished id that is not at the head of
                    // the list leaves the list unchanged until the next reload.
                    if (fileid.equals(downloadList.get(0).file_id)) {
                        Logger.debug(logTag, "匹配到列表中的数据");
                        downloadList.remove(0);
                        adapter.notifyDataSetChanged();
                    }

                    break;
                }
            }
        }
    };

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag(R.id.obj);
        new RemoveDialog(activity, this, tag).show();
        // Returning true consumes the long click so the row's click does not also fire.
        return true;
    }

    @Override
    public void onClick(View v) {
        int position;
        switch (v.getId()) {
            case R.id.dialog_download_option_tv_clear_error:
                //清除所有错误的任务
                DownloadManager.getInstance().exeCmd(1335);
                break;
            case R.id.dialog_download_option_tv_retry_error:
                //重试所有失败任务
                DownloadManager.getInstance().exeCmd(1336);
                break;
            case R.id.dialog_download_option_tv_clear_all:
                //清除所有任务
                new ConfirmDialog(activity, 4, this).show();
                break;
            case R.id.dialog_remove_tv:
                DownloadBean bean = (DownloadBean) v.getTag(R.id.obj);
                if (bean == null) {
                    return;
                }
                DownloadManager.getInstance().removeDownload(bean);
                break;
            case R.id.task_iv_more:
                new DownloadOptionDialog(activity, this).show();
                break;
            case R.id.dialog_confirm_tv_confirm:
                // The confirm dialog's code is read from the view's R.id.position tag; a missing
                // tag would throw when it is unboxed to int.
                position = (int) v.getTag(R.id.position);
                switch (position) {
                    case 3:
                        // 删除已下载记录
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                DownloadDao.getInstance().deleteDownloadedForUser();
                                Message.obtain(handler, 1303, getString(R.string.operates_success)).sendToTarget();
                            }
                        });
                        break;
                    case 4:
                        // 清除所有下载任务
                        clearAll();
                        break;
                    case 6:
                        // 确认使用移动网络继续下载
                        if(selectedBean != null){
                            selectedBean.is4GTransmit = true;
                            DownloadManager.getInstance().startDownload(selectedBean);
                        }else if(downloadList != null && downloadList.size() > 0){
                            for(int i = 0; i<downloadList.size(); i++){
                                downloadList.get(i).is4GTransmit = true;
                            }
                            DownloadManager.getInstance().restartAllDownload();
                        }

                        break;
                }
                break;
            case R.id.download_tv_operate: {
                if (downloadList == null || downloadList.size() == 0) return;
                // allPausable ends up true when no item is running, meaning each item is paused or
                // has a nonzero code. Example: with items {paused} and {not paused, code 0}, it is
                // false and the button pauses all.
                boolean allPausable = true;
                for (int i = 0; i < downloadList.size(); i++) {
                    DownloadBean downloadBean = downloadList.get(i);
                    if (!downloadBean.isPauseed && downloadBean.code == 0) {
                        allPausable = false;
                        break;
                    }
                }
                if (allPausable) {
                    // Clearing selectedBean makes a later confirmation restart every download
                    // rather than one.
                    selectedBean = null;
                    // When the confirm dialog opens, the restart waits for the dialog's case 6.
                    if(needsNetworkConfirm()){
                        return;
                    }
                    DownloadManager.getInstance().restartAllDownload();
                } else {
                    DownloadManager.getInstance().pauseAllDownload();
                }
                break;
            }
            case R.id.downloading_progressbutton:
            case R.id.downloading_rl_root: {
                DownloadBean bean1 = (DownloadBean) v.getTag(R.id.obj);
                toggleDownload(bean1);
                break;
            }
        }
    }

    public void clearAll() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unfinished records are deleted from the database before DownloadManager drops
                // its tasks, and both steps run off the main thread.
                DownloadDao.getInstance().deleteUnfinishedForUser();
                DownloadManager.getInstance().clearAllDownload();
                Message.obtain(handler, 1303, getString(R.string.operates_success)).sendToTarget();
            }
        });
    }

    /** 切换下载开关 */
    private void toggleDownload(DownloadBean bean) {
        // A running item is one that is not paused and has code 0. A running item is paused; any
        // other item is resumed. code is reset to 0 in both branches.
        if(!bean.isPauseed && bean.code == 0){
            bean.isPauseed = true;
            bean.code = 0;
            DownloadManager.getInstance().pauseDownload(bean);
        }else{
            //继续下载
            selectedBean = bean;
            if(needsNetworkConfirm()){
                return;
            }
            bean.isPauseed = false;
            bean.code = 0;
            DownloadManager.getInstance().startDownload(bean);
        }
    }

    /**
     * 如果正在使用 4G网络，给出确认提示
     */
    private boolean needsNetworkConfirm(){
        SessionManager sessionManager = SessionManager.getInstance();
        // A dialog opens only when the session reports the current device reachable and the list
        // has items. Returning true tells the caller to stop and wait for the dialog.
        if(sessionManager.isCurrentDeviceReachable()){
            if(downloadList != null && downloadList.size() != 0){
                ConfirmDialog dialog = new ConfirmDialog(activity, 6, this);
                dialog.show();
                return true;
            }
        }
        return false;
    }

    public void updateActionText() {
        DownloadTabFragment parent = null;
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DownloadTabFragment) {
            parent = (DownloadTabFragment) parentFragment;
        }
        // The action text lives on DownloadTabFragment, so under any other parent nothing is
        // updated.
        if (parent == null) return;
        if (downloadList == null || downloadList.size() == 0) {
            parent.setOperateText("");
            return;
        }
        boolean allPausable = true;
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadBean downloadBean = downloadList.get(i);
            if (!downloadBean.isPauseed && downloadBean.code == 0) {
                allPausable = false;
                break;
            }
        }
        // With no running item the button offers to continue; otherwise it offers to pause all,
        // matching the download_tv_operate branch.
        parent.setOperateText(allPausable ? getString(R.string.continue_) : getString(R.string.pause_all));
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_downloading;
    }

    /**
     * Turns DownloadManager notifications into list work. Beans with status 4 and any non-bean
     * message trigger a full reload; other beans update their own row through message 1319.
     */
    public class DownloadObserver implements Observer {
        @Override
        public void update(Object message) {
            //通知刷新列表
            if (message instanceof DownloadBean) {
                DownloadBean object = (DownloadBean) message;
                if (object.download_status == 4) {
                    Logger.debug(logTag, "下载完成");
                    refreshList();
                    return;
                }

                if (downloadList == null || downloadList.size() == 0) return;
                // indexOf relies on DownloadBean's equals, and beans that are not in the current
                // list are ignored.
                int index = downloadList.indexOf(object);
                if (index == -1) return;
                // The row update is posted to the handler with the index in arg1.
                Message.obtain(handler, 1319, index, 0, object).sendToTarget();
            } else {
                Logger.debug(logTag, "更新列表");
                refreshList();
            }
        }
    }
}
