/*
 * Lists finished offline download requests in a tab of TaskListActivity and lets the user open or
 * remove them. On becoming visible, it reloads the local list with LoadOfflineDownloadTask. For
 * each device bound to the current user, it also pages through that device's requests with
 * Entity3920 queries of 30 entries each, reloading the local list after each page that has data.
 * Protocol replies and errors come back to the Handler as messages 1025 and 1026. offsetMap
 * remembers the last offset requested for each device so that stale pages are dropped. Removal
 * sends an Entity3921 and reloads the list when the reply's code is 0.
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
import com.cydeza.meicloud.adapter.OfflineDownloadedAdapter;
import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3920;
import com.cydeza.meicloud.protocol.bmodel.Entity3921;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.task.LoadOfflineDownloadTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class OfflineDownloadedFragment extends BaseFragment implements View.OnLongClickListener {
    private XListView listView;
    private View emptyView;
    private OfflineDownloadedAdapter adapter;
    private List<DownloadRequestBean> downloadList;
    private ThreadPoolExecutor executor;
    private TaskListActivity taskListActivity;

    /**
     * The last page offset requested for each device serial; onListResult ignores replies whose
     * offset differs from it.
     */
    private Map<String, Integer> offsetMap = new HashMap<>();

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
        initViews();
        initAdapter();
        onEmptyInit();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.downloading_listview);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        emptyView = rootView.findViewById(R.id.download_ll_empty);
    }

    private void initAdapter() {
        executor = taskListActivity.uploadExecutor;
        adapter = new OfflineDownloadedAdapter(activity, downloadList, this, this);
        listView.setAdapter(adapter);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Replies can arrive after the fragment is detached or destroyed, and they are dropped
            // in that case.
            if(!isAdded() || destroyed){
                return;
            }
            switch (msg.what) {
                case 1281: {
                    // 列表数据加载完成
                    downloadList = (List<DownloadRequestBean>) msg.obj;
                    adapter.notifyDataSetChanged(downloadList);
                    // The empty view is shown or hidden on every load, so it goes away once items
                    // arrive.
                    emptyView.setVisibility(downloadList == null || downloadList.size() == 0 ? View.VISIBLE : View.GONE);
                    break;
                }
                case 1025:
                    // 协议返回结果
                    IEntity obj = (IEntity) msg.obj;
                    if (obj == null) return;
                    handleResponse(obj);
                    break;
                case 1026:
                    // 协议返回错误状态
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    dispatchResult(entity);
                    break;

            }
        }
    };

    @Override
    public boolean onLongClick(View v) {
        DownloadRequestBean bean = (DownloadRequestBean) v.getTag(R.id.obj);
        // The dialog_remove_tv branch of onClick reads the bean back from the view's R.id.obj tag.
        new RemoveDialog(activity, this, bean).show();
        return true;
    }

    public void requestPage(String masterSn, int offset) {
        // Recording the offset before sending makes this page the only one whose reply is accepted
        // for this device.
        offsetMap.put(masterSn, offset);
        Entity3920 entity = new Entity3920();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.querynums = 30;
        entity.offset = offset;
        //用户查看时只获取已完成的数据
        entity.is_completed = 1;
        entity.setHandler(handler);
        // Replies come back through the handler, using the same response type 1032 that
        // removeRequest uses.
        entity.setResType(1032);
        entity.setDeviceSn(masterSn);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        // Sending is queued on the executor; requestPage itself is called from onListResult and
        // from the executor task in loadDbDownloads.
        executor.execute(task);
    }

    private void dispatchResult(IEntity entity) {
        // resetBus is called first for requests flagged to show the network dialog, mirroring
        // releaseBus in removeRequest.
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        // With status 8, list queries (3920) are resent and other requests show a timeout tip. Any
        // other error status leads to a resend, except for subfunction 3603, which shows the tip.
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() == 3920) {
                DownloadHelper.resendEntity(entity);
            } else {
                DownloadHelper.showTimeoutTip(activity, entity);
            }
        } else if (entity.getSubfunction() != 3603) {
            DownloadHelper.resendEntity(entity);
        } else {
            DownloadHelper.showTimeoutTip(activity, entity);
        }
    }

    private void handleResponse(IEntity obj) {
        if (obj.isShowNetReqDialog()) {
            resetBus();
        }
        // Only list (3920) and remove (3921) replies are handled; any other subfunction is
        // ignored.
        switch (obj.getSubfunction()) {
            case 3920:
                onListResult((Entity3920) obj);
                break;
            case 3921:
                onRemoveResult((Entity3921) obj);
                break;
        }
    }

    private void onRemoveResult(Entity3921 entity) {
        if (entity.getCode() != 0) return;
        ToastUtil.showResId(activity, R.string.remove_success);
        refreshList();
    }

    private void onListResult(Entity3920 entity) {
        if (entity.getCode() != 0) {
            return;
        }
        //判断是否需要继续请求下一页
        int reqSize = entity.reqlist == null ? 0 : entity.reqlist.size();
        int delSize = entity.dellist == null ? 0 : entity.dellist.size();
        int downloadingSize = entity.downloadlist == null ? 0 : entity.downloadlist.size();

        int offset = getOffset(entity.getDeviceSn());
        // A reply for an older offset is discarded, for example a first-page reply that arrives
        // after offset 30 was requested.
        if (offset != entity.offset) {
            //网络数据错乱
            return;
        }


        //数据全部为空时不刷新列表
        if (reqSize == 0 && delSize == 0 && downloadingSize == 0) {
            return;
        }
        // The local list is reloaded for every accepted page that has any data.
        refreshList();

        // With no deletions, paging stops once reqlist and downloadlist together hold fewer than
        // querynums entries. Example: reqSize 10 and downloadingSize 25 give 35, so offset 30 is
        // requested next; 10 and 5 give 15, so paging stops. Any deletion always leads to a
        // request for the next page.
        if (delSize == 0) {
            if (reqSize == 0 && downloadingSize < entity.querynums) {
                //最后一页
                return;
            }
            if (downloadingSize == 0 && reqSize < entity.querynums) {
                return;
            }
            if ((reqSize + downloadingSize) < entity.querynums) {
                return;
            }
        }

        //继续请求下一页
        requestPage(entity.getDeviceSn(), offset + entity.querynums);

    }

    private void refreshList() {
        // Loads the local list off the main thread, and the handler receives the result.
        executor.execute(new LoadOfflineDownloadTask(handler, 0, 0, true));
    }

    @Override
    public void onVisible() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof BaseFragment) {
            // Skips the work while a parent BaseFragment is hidden.
            if (!((BaseFragment) parentFragment).visible) return;
        }
        super.onVisible();
        refreshList();
        loadDbDownloads();
        // This tab hides the activity's more button, which the downloading tab shows.
        taskListActivity.setMoreVisibility(View.GONE);
    }

    /**
     * 为数据库中绑定的每个设备请求第一页数据
     */
    private void loadDbDownloads() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The query for bound devices runs on the executor, off the main thread.
                List<YunbangEntity> list = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
                if (list == null || list.size() == 0) return;
                for (int i = 0; i < list.size(); i++) {
                    String masterSn = list.get(i).mainsn;
                    // Each device restarts at offset 0, which also resets its entry in offsetMap.
                    requestPage(masterSn, 0);
                }
            }
        });
    }

    private int getOffset(String deviceSn) {
        Integer offset = offsetMap.get(deviceSn);
        // A device with no request yet counts as offset 0.
        return offset == null ? 0 : offset;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_download_rl_root: {
                DownloadRequestBean bean = (DownloadRequestBean) v.getTag(R.id.obj);
                openItem(bean);
                break;
            }
            case R.id.dialog_remove_tv:
                Object tag = v.getTag(R.id.obj);
                removeRequest((DownloadRequestBean) tag);
                break;
        }
    }

    public void removeRequest(DownloadRequestBean bean) {
        if (bean == null) return;
        // The bus is released before sending; because showNetReqDialog is set, the reply goes
        // through resetBus in handleResponse or dispatchResult.
        releaseBus();
        Entity3921 entity = new Entity3921();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        // The request is identified by the server-side reqId and is addressed to the bean's
        // yunbangSn device.
        entity.server_req_id = bean.reqId;
        entity.setHandler(handler);
        entity.setDeviceSn(bean.yunbangSn);
        entity.setResType(1032);
        // Sent directly through ClientConnectFactory rather than queued on the executor, as the
        // list queries are.
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * 目录时打开文件列表
     * 非图片或视频文件跳转到本地所在目录
     * 图片或视频跳转到预览界面
     */
    private void openItem(DownloadRequestBean bean) {
        FileInfo info = bean.fileInfo;

        //文件列表
        if (bean.isFile == 0) {
            if (info != null) {
                FileUtils2.openFileActivity(activity, info, bean.yunbangSn);
            }
            return;
        }

        //文件内容
        //非图片 或视频跳转到本地
        int mediaType = bean.mediaType;
        // For media types other than 1 and 3, a FileInfo is built for the directory that contains
        // savePath and opened as a file list.
        if (mediaType != 1 && mediaType != 3) {
            info = new FileInfo();
            File file = new File(bean.savePath);
            File parentFile = file.getParentFile();
            info.filepath = parentFile.getPath();
            info.displayPath = parentFile.getPath();
            info.filename = parentFile.getName();
            FileUtils2.openFileActivity(activity, info, bean.yunbangSn);
            return;
        }

        // Media types 1 and 3 use the stored FileInfo, or one built from the bean when none is
        // stored.
        if (info == null) info = toFileInfo(bean);
        List<FileInfo> fileList = BrowseFileActivity.browseFileList;
        // BrowseFileActivity reads the shared static browseFileList, so the list is replaced with
        // this single item and position 0 points at it.
        fileList.clear();
        fileList.add(info);

        Bundle bundle = new Bundle();
        bundle.putInt("position", 0);
        bundle.putString("fileName", info.filename);
        bundle.putInt("ShowMode", 4);
        ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
    }

    /**
     * The local and display paths are left empty, and the device serial comes from deviceSn rather
     * than yunbangSn.
     */
    public FileInfo toFileInfo(DownloadRequestBean bean) {
        FileInfo info = new FileInfo();
        info.fileid = bean.fileId;
        info.filepath = bean.path;
        info.localpath = "";
        info.displayPath = "";
        info.filename = bean.displayName;
        info.mediatype = bean.mediaType;
        info.filesize = bean.size;
        info.yunbang_sn = bean.deviceSn;
        return info;
    }

    private void onEmptyInit() {

    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_offline_downloaded;
    }
}
