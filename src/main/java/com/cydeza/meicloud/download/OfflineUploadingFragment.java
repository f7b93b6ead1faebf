/*
 * Lists the user's offline upload requests for their bound boxes and keeps them current through
 * replies that arrive on one Handler. Each time the tab becomes visible, it reloads the stored
 * list (delivered as message 1281) and, for every bound box, requests the first 3925 page and a
 * 3923 progress entity. Replies come back as message 1025 and are routed by subfunction to the
 * progress, remove and page handlers, while 1026 results go to handleEntityResult. The per-device
 * maps hold paging offsets and progress requests, and message 1328 resends those requests every 20
 * seconds.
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
import com.cydeza.meicloud.activity.group.ShareSpaceActivity;
import com.cydeza.meicloud.adapter.OfflineUploadingAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3923;
import com.cydeza.meicloud.protocol.bmodel.Entity3924;
import com.cydeza.meicloud.protocol.bmodel.Entity3925;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.task.LoadOfflineUploadTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.util.TextUtils;

/**
 * 离线上传Fragment
 */
public class OfflineUploadingFragment extends BaseFragment implements View.OnLongClickListener {
    /**
     * Set in onAttach by casting the host, so attaching to any other activity throws
     * ClassCastException.
     */
    private TaskListActivity taskActivity;
    private View emptyView;
    /**
     * Borrowed from the host's uploadExecutor in initAdapter; it runs page requests, list reloads
     * and record deletes off the handler's thread.
     */
    private ThreadPoolExecutor executor;
    private XListView listView;
    private OfflineUploadingAdapter adapter;

    /**
     * 上传请求集合
     */
    private List<UploadRequestBean> uploadRequests;
    /**
     * 各云邦盒子的分页下标
     */
    private Map<String, Integer> offsets = new HashMap<>();
    /**
     * 各云邦盒子的上传进度请求
     */
    private Map<String, Entity3923> pendingRequests = new HashMap<>();
    /**
     * 服务器的服务请求id对应的实体
     */
    private Map<String, Entity3923> serverReqEntities = new HashMap<>();

    /**
     * Built without a Looper, so it runs on the thread that creates the fragment. It is registered
     * with ProtocolManager and set on every outgoing entity, so replies, list reloads and the poll
     * timer all arrive here. It drops messages once the fragment is detached or destroyed.
     */
    private Handler messageHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (!isAdded() || destroyed) return;
            switch (msg.what) {
                case 1026:
                    IEntity msgResult = (IEntity) msg.obj;
                    if (msgResult == null) return;
                    handleEntityResult(msgResult);
                    break;
                case 1025:
                    IEntity msgEntity = (IEntity) msg.obj;
                    if (msgEntity == null) return;
                    dispatchEntity(msgEntity);
                    break;
                case 1281:
                    // The field is replaced with the loader's list and handed to the adapter,
                    // which was built while the field was still null.
                    uploadRequests = (List<UploadRequestBean>) msg.obj;
                    adapter.notifyDataSetChanged(uploadRequests);
                    emptyView.setVisibility(uploadRequests == null || uploadRequests.size() == 0 ? View.VISIBLE : View .GONE);
                    break;
                //请求进度
                case 1328:
                    try {
                        // Resends each device's stored progress request. An exception skips the
                        // remaining devices for this round but still reaches the rescheduling
                        // below.
                        for (Map.Entry<String, Entity3923> entry : pendingRequests.entrySet()) {
                            Entity3923 value = entry.getValue();
                            ClientConnectFactory.getInstance().sendEntity(value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Removing before re-posting keeps at most one pending 1328, so extra triggers
                    // do not multiply the polling.
                    removeMessages(msg.what);//移除该方法所有未触发
                    sendEmptyMessageDelayed(1328, 20000);
                    break;
            }
        }
    };

    @Override public int getLayoutId() {
        return R.layout.fragment_offline_uploading;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        taskActivity = (TaskListActivity) context;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must exist before the adapter is set on listView, and the handler is
        // registered last.
        initViews();
        initAdapter();
        registerProgressHandler();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.downloading_listview);
        listView.setPullLoadEnable(false);//不启用加载更多
        listView.setPullRefreshEnable(false);//不启用下拉刷新
        emptyView = rootView.findViewById(R.id.download_ll_empty);
    }

    private void initAdapter() {
        executor = taskActivity.uploadExecutor;
        // The fragment acts as both click and long-click listener for rows. serverReqEntities is
        // passed so the adapter can read the latest progress entity for each server request id.
        adapter = new OfflineUploadingAdapter(activity, uploadRequests, this, this, serverReqEntities);
        listView.setAdapter(adapter);
    }

    /**
     * 注册获取上传进度的Handler
     */
    private void registerProgressHandler() {
        // Uses the same "-1" key that removeProgressHandler clears in onDestroy.
        ProtocolManager.getInstance().addProgressHandler("-1", messageHandler);
    }

    @Override public boolean onLongClick(View v) {
        // Rows carry their bean under the R.id.obj tag. A missing bean returns false, so the press
        // is not consumed.
        UploadRequestBean requestBean = (UploadRequestBean) v.getTag(R.id.obj);
        if (requestBean == null) return false;
        // The dialog gets this fragment as its click listener, so its remove button comes back
        // through onClick as dialog_remove_tv.
        new RemoveDialog(activity, this, requestBean).show();
        // Returning true consumes the press so the click listener does not fire as well.
        return true;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_uploading_rl_root:
                UploadRequestBean requestBean = (UploadRequestBean) v.getTag(R.id.obj);
                openUploadItem(requestBean);
                break;
            case R.id.dialog_remove_tv:
                UploadRequestBean uploading = (UploadRequestBean) v.getTag(R.id.obj);
                removeUpload(uploading);
                break;
        }
    }

    /**
     * 打开一个上传请求条目
     */
    private void openUploadItem(UploadRequestBean requestBean) {
        FileInfo fileInfo = requestBean.fileInfo;
        // A folder (isFile 0) opens the share space only when uploadKind is 40, and does nothing
        // otherwise.
        if (requestBean.isFile == 0) {
            if (requestBean.uploadKind == 40) {
                openShareSpace(requestBean.groupId, requestBean.uploadPath);
            }
            return;
        }
        switch (requestBean.mediaType) {
            case 1:
            case 3:
                // Falls back to a FileInfo built from the request fields when the bean carries
                // none.
                if (fileInfo == null) {
                    fileInfo = toFileInfo(requestBean);
                }
                // Static list shared with BrowseFileActivity; it is cleared and filled with this
                // single file so "position" 0 points at it.
                List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
                browseFileList.clear();
                browseFileList.add(fileInfo);
                Bundle data = new Bundle();
                data.putInt("position", 0);
                data.putString("fileName", fileInfo.filename);
                data.putInt("ShowMode", 4);
                ActivityUtils.startActivity(activity, BrowseFileActivity.class, data, 1, false);
                break;
            default:
                if (requestBean.uploadKind == 40) {//转入共享空间页
                    openShareSpace(requestBean.groupId, requestBean.uploadPath);
                }
                break;
        }
    }

    /**
     * 转入共享空间页
     */
    private void openShareSpace(final String groupId, final String fileId) {
        // Runs on a pool thread because ChatDao.getGroup reads the database, and the activity is
        // started from that thread.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override public void run() {
                FileInfo curFileInfo = new FileInfo();
                // A null or empty id becomes "0".
                if (TextUtils.isEmpty(fileId)) {
                    curFileInfo.fileid = "0";
                } else {
                    curFileInfo.fileid = fileId;
                }
                GroupBean groupBean = ChatDao.getGroup(activity, SessionManager.getInstance().getUid(), groupId);
                Bundle data = new Bundle();
                data.putParcelable("SkipFileInfo", curFileInfo);
                data.putParcelable("GroupBean", groupBean);
                ActivityUtils.startActivity(taskActivity, ShareSpaceActivity.class, data, false);
            }
        });
    }

    /**
     * UploadRequestBean转换为FileInfo
     */
    public FileInfo toFileInfo(UploadRequestBean uploading) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileid = uploading.fileId;
        fileInfo.filepath = uploading.localPath;
        // Only the request's own fields carry over; the local and display paths are left blank.
        fileInfo.localpath = "";
        fileInfo.displayPath = "";
        fileInfo.filename = uploading.displayName;
        fileInfo.mediatype = uploading.mediaType;
        fileInfo.filesize = uploading.size;
        fileInfo.yunbang_sn = uploading.yunbangSn;
        return fileInfo;
    }

    /**
     * 移除一个上传
     */
    public void removeUpload(UploadRequestBean removeRequest) {
        // Identifies the task by the bean's reqId, with is_server_req_id set to 1. The reply comes
        // back on messageHandler as subfunction 3924 and is handled by handleRemoveResult.
        Entity3924 removeEntity = new Entity3924();
        removeEntity.meiid = SessionManager.getInstance().getUid();
        removeEntity.req_id = removeRequest.reqId;
        removeEntity.is_server_req_id = 1;
        removeEntity.setHandler(messageHandler);
        removeEntity.setDeviceSn(removeRequest.yunbangSn);
        removeEntity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(removeEntity);
    }

    /**
     * 请求一页离线上传信息
     */
    public void requestPage(String deviceSn, int offset) {
        // The offset is recorded before sending, so onQueryResult can ignore a reply for any page
        // other than the one last requested for this device.
        offsets.put(deviceSn, offset);//保存分页下标
        Entity3925 message = new Entity3925();
        message.meiid = SessionManager.getInstance().getUid();
        // With 30 per page, successive requests for a device use offsets 0, 30, 60 and so on.
        message.querynums = 30;//每页数量
        message.offset = offset;//偏移量
        message.is_completed = 0;
        message.setHandler(messageHandler);
        message.setResType(1032);
        message.setDeviceSn(deviceSn);
        SendCompareProtocolTask offlineTask = new SendCompareProtocolTask(message);
        executor.execute(offlineTask);
    }

    private void handleEntityResult(IEntity msgResult) {
        // Either result path first calls resetBus when the entity asked for the network request
        // dialog.
        if (msgResult.isShowNetReqDialog()) {
            resetBus();
        }
        // Status 8 appears to be a timeout. A 3925 list reply is resent, a failed remove (3924) stays
        // silent, and everything else shows a timeout tip.
        if (msgResult.containStatus(8)) {
            int subfunction = msgResult.getSubfunction();
            switch (subfunction) {
                case 3925:
                    DownloadHelper.resendEntity(msgResult);
                    break;
                case 3924:
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, msgResult);
                    break;
            }
        } else {
            // Non-timeout results are resent, except subfunction 3603, which only shows the tip.
            if (msgResult.getSubfunction() != 3603) {
                DownloadHelper.resendEntity(msgResult);
            } else {
                DownloadHelper.showTimeoutTip(activity, msgResult);
            }
        }
    }

    private void dispatchEntity(IEntity msgEntity) {
        if (msgEntity.isShowNetReqDialog()) {
            resetBus();
        }
        // Replies with any other subfunction are ignored.
        switch (msgEntity.getSubfunction()) {
            case 3923:
                onUploadProgress((Entity3923) msgEntity);
                break;
            case 3924:
                handleRemoveResult((Entity3924) msgEntity);
                break;
            case 3925:
                onQueryResult((Entity3925) msgEntity);
                break;
        }
    }

    private void handleRemoveResult(final Entity3924 entity) {
        // A failure shows the mapped error text. On success the whole list is reloaded rather than
        // removing the row locally.
        if (entity.code != 0) {
            ToastUtil.showText(activity, FileUtils.getErrorMessage(activity, entity.code));
        } else {
            ToastUtil.showResId(activity, R.string.remove_success);
            refreshTaskList();
        }
    }

    /**
     * 收到上传进度
     */
    private void onUploadProgress(final Entity3923 entity) {
        Logger.debug("OfflineUploadingFragment", "返回3923，速度为:" + entity.speed + "---已上传为：" +
                entity.uploaded_size + "---serverReqId:" + entity.server_req_id);
        // A failed reply neither updates a row nor pushes back the next poll.
        if (entity.code != 0) {
            return;
        }
        // Keeps the latest entity per server request id, so the adapter can show its speed and
        // uploaded size.
        if (!android.text.TextUtils.isEmpty(entity.server_req_id)) {
            serverReqEntities.put(entity.server_req_id, entity);
        }
        // Every successful reply pushes the next poll 20 seconds out.
        messageHandler.removeMessages(1328);
        messageHandler.sendEmptyMessageDelayed(1328, 20 * 1000);
        // When end is 1, the local record is deleted on the executor and the list is reloaded
        // after the delete.
        if (entity.end == 1) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    ChatDao.deleteUploadRequest(activity, entity.getMeiid(), entity.req_id, false);
                    refreshTaskList();
                }
            });
        } else {
            if (uploadRequests == null || uploadRequests.size() == 0) return;
            for (int i = 0; i < uploadRequests.size(); i++) {
                UploadRequestBean bean = uploadRequests.get(i);
                // Rows are matched by comparing reqId with server_req_id. Only the first match is
                // marked status 4 and redrawn through updateTransmitingItem.
                if (!bean.reqId.equals(entity.server_req_id)) {
                    continue;
                }
                if (bean.status != 4) {
                    bean.status = 4;
                }
                adapter.updateTransmitingItem(i, bean);
                return;
            }
        }
    }

    /**
     * 收到获取分页的请求信息
     */
    private void onQueryResult(final Entity3925 entity) {
        if (entity.getCode() != 0) return;
        int reqCount = entity.reqlist == null ? 0 : entity.reqlist.size();
        int deleteCount = entity.dellist == null ? 0 : entity.dellist.size();
        int uploadCount = entity.uploadlist == null ? 0 : entity.uploadlist.size();
        // This is the offset last requested for this device, or 0 if none has been recorded.
        int offset = getOffset(entity.getDeviceSn());//获取云邦盒子目前的分页下标
        // When all three lists are empty, paging stops and the stored offset stays as it was.
        if (reqCount == 0 && deleteCount == 0 && uploadCount == 0) {
            return;
        }
        // Any non-empty reply reloads the list, even when it is for a stale page.
        refreshTaskList();
        if (offset != entity.offset) return;//获取的数据不是当前页面
        // The offset is reset before the next-page check; requestPage below then stores the new
        // offset.
        offsets.put(entity.getDeviceSn(), 0);//归零
        // Example with querynums 30 and no dellist: reqCount 10 plus uploadCount 15 gives 25,
        // which is below 30, so paging stops. If dellist has any item, the next page is always
        // requested.
        if (deleteCount == 0) {//dellist为空时,才判断是否停止加载更多
            if (reqCount == 0 && uploadCount < entity.querynums) return;
            if (uploadCount == 0 && reqCount < entity.querynums) return;
            if (reqCount + uploadCount < entity.querynums) return;//不足一页时终止加载更多
        }
        // Offset 0 with querynums 30 requests offset 30 next.
        requestPage(entity.getDeviceSn(), offset + entity.querynums);//加载下一页
    }

    private void refreshTaskList() {
        // The loader posts its list back as message 1281.
        executor.execute(new LoadOfflineUploadTask(messageHandler, 0, 0, false));
    }

    @Override public void onVisible() {
        Fragment parentFragment = getParentFragment();
        // When the parent fragment is hidden, this tab's visibility is ignored, so no reloads or
        // requests are sent.
        if (parentFragment instanceof BaseFragment && !((BaseFragment) parentFragment).visible) {
            return;
        }
        super.onVisible();
        refreshTaskList();
        queryAllDevices();//查询云邦盒子并请求第一页离线上传信息
        taskActivity.setMoreVisibility(View.GONE);
    }

    /**
     * 查询云邦盒子并请求第一页离线上传信息
     */
    private void queryAllDevices() {
        executor.execute(new Runnable() {
            @Override public void run() {
                // Runs on the executor because it queries the bound boxes from the database; each
                // box is addressed by its mainsn.
                List<YunbangEntity> yunbangEntities = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
                if (yunbangEntities == null || yunbangEntities.size() == 0) return;
                for (int i = 0; i < yunbangEntities.size(); i++) {
                    YunbangEntity entity = yunbangEntities.get(i);
                    String deviceSn = entity.mainsn;
                    requestPage(deviceSn, 0);
                    requestProgress(deviceSn);//请求上传进度
                }
            }
        });
    }

    /**
     * 获取指定云邦盒子的分页下标
     */
    private int getOffset(String deviceSn) {
        Integer offset = offsets.get(deviceSn);
        // A device with no recorded offset reads as 0.
        return offset == null ? 0 : offset;
    }

    /**
     * 请求上传进度
     */
    public void requestProgress(String deviceSn) {
        // An empty serial sends nothing, so no entry is added to pendingRequests.
        if (android.text.TextUtils.isEmpty(deviceSn)) return;
        Entity3923 entity = new Entity3923();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.req_id = "-1";
        entity.setHandler(messageHandler);
        entity.setDeviceSn(deviceSn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
        // Replaces any earlier request for the device, and the 1328 poll resends whatever this map
        // holds.
        pendingRequests.put(deviceSn, entity);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Drops any pending 1328 so polling stops with the fragment.
        messageHandler.removeCallbacksAndMessages(null);
        try {
            for (Map.Entry<String, Entity3923> entry : pendingRequests.entrySet()) {
                Entity3923 value = entry.getValue();
                // Clears the handler on each stored request before the "-1" progress handler is
                // unregistered.
                value.setHandler(null);
            }
            ProtocolManager.getInstance().removeProgressHandler("-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
