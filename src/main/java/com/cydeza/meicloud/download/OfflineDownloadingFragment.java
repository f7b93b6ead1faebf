/*
 * Shows the offline download tasks still running on each bound device and keeps them current by
 * talking to the devices. When the tab becomes visible, it reloads the local task list on the
 * shared executor. For each device serial it then requests list pages (Entity3920) and progress
 * (Entity3918). One Handler receives every reply: success entities (1025) and failures (1026) are
 * routed by subfunction, and locally loaded lists (1281) go to the adapter. A progress reply arms
 * a 20-second watchdog (1328) that resends every stored progress request until the fragment is
 * destroyed.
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
import com.cydeza.meicloud.adapter.OfflineDownloadingAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.protocol.bmodel.Entity3918;
import com.cydeza.meicloud.protocol.bmodel.Entity3919;
import com.cydeza.meicloud.protocol.bmodel.Entity3920;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.task.LoadOfflineDownloadTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 离线下载
 */
public class OfflineDownloadingFragment extends BaseFragment implements
        View.OnLongClickListener {
    /**
     * Set in onAttach by casting the host, so the host must be a TaskListActivity; it supplies the
     * executor and the "more" button visibility.
     */
    private TaskListActivity taskListActivity;
    private XListView listView;
    /**
     * Null until the first 1281 message. It is replaced wholesale by each local reload, and
     * progress handling looks rows up by index in it.
     */
    private List<DownloadRequestBean> downloadList;
    private OfflineDownloadingAdapter adapter;
    /**
     * Borrowed from the activity in initAdapter, so it is null until onActivityCreated has run;
     * loadPage and requestStatusRefresh depend on it.
     */
    private ThreadPoolExecutor executor;
    private View emptyView;

    /** 处理通信过程中的数据 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies and delayed messages can arrive after the fragment is detached or destroyed;
            // dropping them keeps the handlers away from views and an activity that are gone.
            if (!isAdded() || destroyed) {
                return;
            }
            switch (msg.what) {
            // An entity whose exchange did not succeed; handleCommonResult decides between
            // resending and showing a tip.
            case 1026:
                IEntity commonBean = (IEntity) msg.obj;
                if (commonBean == null) {
                    return;
                }
                handleCommonResult(commonBean);
                break;

            // A successful reply, routed by its subfunction in dispatchEntity.
            case 1025:
                IEntity successBean = (IEntity) msg.obj;
                if (successBean == null) {
                    return;
                }
                dispatchEntity(successBean);
                break;

            case 1281: // 列表数据加载完成，刷新界面
                // If the loaded list is null or empty, the empty view is shown instead of the
                // list.
                downloadList = (List<DownloadRequestBean>) msg.obj;
                adapter.notifyDataSetChanged(downloadList);
                emptyView.setVisibility(downloadList == null
                        || downloadList.size() == 0 ? View.VISIBLE : View.GONE);
                break;

            case 1328: // 20秒内没有收到进度，重新发送进度请求
                try {
                    // Resends the latest progress request stored for each device serial by
                    // requestDownloadInfo.
                    for (Map.Entry<String, Entity3918> entry : sentRequests.entrySet()) {
                        Entity3918 bean = entry.getValue();
                        ClientConnectFactory.getInstance().sendEntity(bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Clearing any pending 1328 before rescheduling keeps a single watchdog pending,
                // so resends repeat every 20 seconds until onDestroy clears the handler.
                removeMessages(msg.what);
                sendEmptyMessageDelayed(1328, 20 * 1000);
                break;
            }
        }
    };

    /** key：云邦序列号，value：当前页码下标 */
    private Map<String, Integer> offsetMap = new HashMap<>();
    /** key：云邦序列号，value：进度请求 */
    private Map<String, Entity3918> sentRequests = new HashMap<>();
    /** key：服务器请求id，value：最近的进度响应 */
    private Map<String, Entity3918> finishedRequests = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        taskListActivity = (TaskListActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views come first because the adapter is attached to listView. The progress handler is
        // registered last, so progress messages find the adapter ready.
        super.onActivityCreated(savedInstanceState);
        initViews();
        initAdapter();
        registerProgressHandler();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.downloading_listview);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        emptyView = rootView.findViewById(R.id.download_ll_empty);
    }

    private void initAdapter() {
        executor = taskListActivity.uploadExecutor;
        // downloadList is still null here; rows appear on the first 1281 message. The map passed
        // is the same instance that handleDownloadProgress fills.
        adapter = new OfflineDownloadingAdapter(activity, downloadList, this,
                this, finishedRequests);
        listView.setAdapter(adapter);
    }

    private void registerProgressHandler() {
        // Registered under the key "0", the same key that onDestroy removes.
        ProtocolManager.getInstance().addProgressHandler("0", handler);
    }

    @Override
    public boolean onLongClick(View v) {
        // The long-pressed view must carry its task bean under R.id.obj; without it no dialog
        // opens. Returning false leaves the long click unconsumed.
        Object object = v.getTag(R.id.obj);
        if (object == null) {
            return false;
        }
        // This fragment is passed as the dialog's listener; onClick expects the dialog's remove
        // view to carry the same bean under R.id.obj.
        new RemoveDialog(activity, this, (DownloadRequestBean) object).show();
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_remove_tv:
            cancelDownload((DownloadRequestBean) v.getTag(R.id.obj));
            break;
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownload(DownloadRequestBean bean) {
        // The reply comes back as subfunction 3919 and goes to handleRemoveResult. The bean's
        // reqId is sent as the server request id.
        Entity3919 entity = new Entity3919();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.server_req_id = bean.reqId;
        entity.setHandler(handler);
        entity.setDeviceSn(bean.yunbangSn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * 请求下载任务列表数据
     */
    public void loadPage(String deviceSn, int offset) {
        // Recording the offset before sending lets handleListResult discard replies for any other
        // offset of the same device.
        offsetMap.put(deviceSn, offset);
        Entity3920 entity = new Entity3920();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.querynums = 30;
        entity.offset = offset;
        entity.is_completed = 0;
        entity.setHandler(handler);
        entity.setResType(1032);
        entity.setDeviceSn(deviceSn);
        // List requests go through SendCompareProtocolTask on the executor, while cancel and
        // progress requests are sent directly.
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        executor.execute(task);
    }

    /**
     * 处理通用结果（主要是失败的情况）
     */
    private void handleCommonResult(IEntity commonBean) {
        // Entities sent with the request dialog flag call resetBus first, both here and in
        // dispatchEntity.
        if (commonBean.isShowNetReqDialog()) {
            resetBus();
        }
        // With status 8, a list request is resent, a failed cancel is dropped silently, and
        // anything else shows a timeout tip. Without status 8, every subfunction except 3603 is
        // resent; for example, a failed 3918 progress request is sent again.
        if (commonBean.containStatus(8)) {
            switch (commonBean.getSubfunction()) {
            case 3920: // 列表请求，继续请求数据
                DownloadHelper.resendEntity(commonBean);
                break;

            case 3919: // 取消下载

                break;

            default:
                DownloadHelper.showTimeoutTip(activity, commonBean);
                break;
            }
        } else {
            if (commonBean.getSubfunction() != 3603) {
                DownloadHelper.resendEntity(commonBean);
            } else {
                DownloadHelper.showTimeoutTip(activity, commonBean);
            }
        }
    }

    /**
     * 分发数据
     */
    private void dispatchEntity(IEntity bean) {
        if (bean.isShowNetReqDialog()) {
            resetBus();
        }
        switch (bean.getSubfunction()) {
        case 3919: // 取消下载
            handleRemoveResult((Entity3919) bean);
            break;

        case 3918: // 离线下载进度
            handleDownloadProgress((Entity3918) bean);
            break;

        case 3920: // 下载任务列表
            handleListResult((Entity3920) bean);
            break;
        }
    }

    /**
     * 处理取消下载结果
     */
    private void handleRemoveResult(Entity3919 bean) {
        // A nonzero code is turned into text by FileUtils.getErrorMessage; on success the local
        // list is reloaded.
        if (bean.code != 0) {
            ToastUtil.showText(activity, FileUtils.getErrorMessage(activity, bean.code));
            return;
        }
        ToastUtil.showResId(activity, R.string.remove_success);
        requestStatusRefresh();
    }

    /**
     * 处理下载进度响应
     */
    private void handleDownloadProgress(Entity3918 bean) {
        // Failed progress replies neither update the map nor rearm the watchdog.
        if (bean.code != 0) {
            return;
        }

        // Replaces any earlier reply for the same server request id, so the map holds only the
        // latest progress for each task.
        if (!TextUtils.isEmpty(bean.server_req_id)) {
            finishedRequests.put(bean.server_req_id, bean);
        }
        // 20秒内没有进度消息则重新发送进度请求
        handler.removeMessages(1328);
        handler.sendEmptyMessageDelayed(1328, 20 * 1000);

        // The delete and the refresh run in order inside one executor task. Page 0 for the device
        // is also requested again.
        if (bean.end == 1) {
            // 下载结束，从数据库删除记录并刷新列表
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ChatDao.deleteDownloadRequest(activity, bean.getMeiid(), bean.req_id, false);
                    requestStatusRefresh();
                }
            });
            loadPage(bean.getDeviceSn(), 0);
            return;
        }

        if (downloadList == null || downloadList.size() == 0) {
            return;
        }
        // On the first progress for a row not yet in status 4, the row is marked and page 0 is
        // reloaded. Later replies only update that row through updateTransmitingItem.
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadRequestBean downloadRequestBean = downloadList.get(i);
            if (downloadRequestBean.reqId.equals(bean.server_req_id)) {
                if (downloadRequestBean.status != 4) { // 状态不是正在下载
                    downloadRequestBean.status = 4; // 设置状态为正在下载
                    loadPage(bean.getDeviceSn(), 0);
                }
                adapter.updateTransmitingItem(i, downloadRequestBean);
                break;
            }
        }
    }

    /**
     * 处理列表结果
     */
    private void handleListResult(Entity3920 bean) {
        if (bean.getCode() != 0) {
            return;
        }
        // A missing list counts as zero entries.
        int count = bean.reqlist == null ? 0 : bean.reqlist.size();
        int delCount = bean.dellist == null ? 0 : bean.dellist.size();
        int downloadCount = bean.downloadlist == null ? 0 : bean.downloadlist.size();
        int currOffset = getOffset(bean.getDeviceSn());
        // An empty reply ends paging without a local refresh.
        if (count == 0 && delCount == 0 && downloadCount == 0) {
            return;
        }
        // The refresh runs before the stale check, so even a reply for an outdated page reloads
        // the local list.
        requestStatusRefresh();
        if (currOffset != bean.offset) { // 这是上一页请求的结果
            return;
        }
        // Reset to 0 here, but loadPage immediately records the next offset if paging continues;
        // otherwise the device stays at 0.
        offsetMap.put(bean.getDeviceSn(), 0);
        // When nothing was deleted, paging stops once reqlist plus downloadlist is below
        // querynums. For example, 20 + 10 = 30 with querynums 30 requests offset 30, while 20 + 5
        // = 25 stops. Any nonempty dellist always moves on to the next page.
        if (delCount == 0) {
            if (count == 0 && downloadCount < bean.querynums) {
                return;
            }
            if (downloadCount == 0 && count < bean.querynums) {
                return;
            }
            if (count + downloadCount < bean.querynums) {
                return;
            }
        }
        loadPage(bean.getDeviceSn(), currOffset + bean.querynums);
    }

    /**
     * 刷新离线下载列表
     */
    private void requestStatusRefresh() {
        // Handler is passed so that the loaded list can come back as message 1281.
        executor.execute(new LoadOfflineDownloadTask(handler, 0, 0, false));
    }

    @Override
    public void onVisible() {
        Fragment fragment = getParentFragment();
        // The pager's parent forwards onVisible to this child; while the parent is hidden, nothing
        // is loaded or sent.
        if (fragment instanceof BaseFragment
                && !((BaseFragment) fragment).visible) { // 所在的父类fragment不可见
            return;
        }
        super.onVisible();
        // 加载正在下载任务内容
        requestStatusRefresh();
        // 遍历所有的云邦设备，请求正在下载的任务
        loadDownloadingDevices();

        taskListActivity.setMoreVisibility(View.GONE);
    }

    /**
     * 遍历所有的云邦设备，请求正在下载的任务
     */
    private void loadDownloadingDevices() {
        // The device query runs off the main thread, so loadPage and requestDownloadInfo are
        // called from the executor thread here.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<YunbangEntity> yunbangEntities = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
                if (yunbangEntities == null || yunbangEntities.size() == 0) {
                    return;
                }
                for (int i = 0; i < yunbangEntities.size(); i++) {
                    YunbangEntity yunbangEntity = yunbangEntities.get(i);
                    // The device's mainsn is the serial used as the key in offsetMap and
                    // sentRequests.
                    String sn = yunbangEntity.mainsn;

                    // 先请求下载列表，再请求进度
                    loadPage(sn, 0);

                    requestDownloadInfo(sn);
                }
            }
        });
    }

    /**
     * A device with no recorded offset is treated as being on the first page.
     */
    private int getOffset(String sn) {
        Integer offset = offsetMap.get(sn);
        if (offset == null) {
            return 0;
        }
        return offset;
    }

    /**
     * 请求下载进度等消息
     */
    public void requestDownloadInfo(String sn) {
        // An empty serial sends nothing and never becomes a key in sentRequests.
        if (TextUtils.isEmpty(sn)) {
            return;
        }
        Entity3918 entity = new Entity3918();
        // The dialog flag makes the reply path call resetBus.
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.req_id = "0";
        entity.setHandler(handler);
        entity.setDeviceSn(sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);

        // Replaces any earlier request for the same serial; this stored entity is what the 1328
        // watchdog resends.
        sentRequests.put(sn, entity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the watchdog and any replies still queued.
        handler.removeCallbacksAndMessages(null);

        try {
            // Detaching the handler from every stored progress request and unregistering the
            // progress handler cut off late replies. The try block keeps a failure here from
            // interrupting destroy.
            for (Map.Entry<String, Entity3918> entry : sentRequests.entrySet()) {
                Entity3918 bean = entry.getValue();
                // 切断针对响应的处理
                bean.setHandler(null);
            }
            ProtocolManager.getInstance().removeProgressHandler("0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_offline_downloading;
    }

}
