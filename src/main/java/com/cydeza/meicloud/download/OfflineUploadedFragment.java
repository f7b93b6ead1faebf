/*
 * Lists completed offline uploads and lets the user delete a record or open it. When the tab is
 * visible, it reloads the local list through LoadOfflineUploadTask and pages Entity3925 requests
 * per bound device. One Handler receives success (1025), failure (1026) and local-list (1281)
 * messages. Tapping a row opens media types 1 and 3 in BrowseFileActivity, or opens the group
 * share space for uploadKind 40. A long press opens a RemoveDialog whose confirmation sends an
 * Entity3924 delete.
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
import com.cydeza.meicloud.adapter.OfflineUploadedAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.bmodel.Entity3924;
import com.cydeza.meicloud.protocol.bmodel.Entity3925;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.task.LoadOfflineUploadTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.util.TextUtils;

/**
 * 离线上传已完成列表
 */
public class OfflineUploadedFragment extends BaseFragment implements
        View.OnLongClickListener {
    /**
     * Set in onAttach by cast; it provides the executor and the "more" button visibility.
     */
    private TaskListActivity taskListActivity;
    private XListView listView;
    private List<UploadRequestBean> uploadList;
    private OfflineUploadedAdapter adapter;
    private ThreadPoolExecutor executor;
    private View emptyView;

    /** 处理通信过程中的数据 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies may arrive after the fragment is gone; they are dropped.
            if (!isAdded() || destroyed) {
                return;
            }
            switch (msg.what) {
            case 1026:
                IEntity commonBean = (IEntity) msg.obj;
                if (commonBean == null) {
                    return;
                }
                handleCommonResult(commonBean);
                break;

            case 1025:
                IEntity successBean = (IEntity) msg.obj;
                if (successBean == null) {
                    return;
                }
                dispatchEntity(successBean);
                break;

            case 1281: // 列表数据加载完成，刷新界面
                // A null or empty list shows the empty view.
                uploadList = (List<UploadRequestBean>) msg.obj;
                adapter.notifyDataSetChanged(uploadList);
                emptyView.setVisibility(uploadList == null
                        || uploadList.size() == 0 ? View.VISIBLE : View.GONE);
                break;
            }
        }
    };

    /** key：云邦序列号，value：当前页码下标 */
    private Map<String, Integer> offsetMap = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        taskListActivity = (TaskListActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initAdapter();
        bindListeners();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.downloading_listview);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        emptyView = rootView.findViewById(R.id.download_ll_empty);
    }

    private void initAdapter() {
        // This is the same activity executor the downloading tab uses, so its tasks share one
        // queue.
        executor = taskListActivity.uploadExecutor;
        // uploadList is still null here; rows arrive with the first 1281 message.
        adapter = new OfflineUploadedAdapter(activity, uploadList, this, this);
        listView.setAdapter(adapter);
    }

    private void bindListeners() {

    }

    @Override
    public boolean onLongClick(View v) {
        // The tag is passed to the dialog without a null check; onClick later receives the bean
        // back from the dialog's remove view.
        Object object = v.getTag(R.id.obj);
        new RemoveDialog(activity, this, (UploadRequestBean) object).show();
        return false;
    }

    /**
     * 请求已上传任务列表数据
     */
    public void loadPage(String deviceSn, int offset) {
        // The recorded offset lets handleListResult recognise replies for the page last requested.
        offsetMap.put(deviceSn, offset);
        Entity3925 entity = new Entity3925();
        entity.meiid = SessionManager.getInstance().getUid();
        // Pages of 3 entries, so a long list needs many round trips.
        entity.querynums = 3;
        entity.offset = offset;
        entity.is_completed = 1;
        entity.setHandler(handler);
        entity.setResType(1032);
        entity.setDeviceSn(deviceSn);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        executor.execute(task);
    }

    /**
     * 处理通用结果（主要是失败的情况）
     */
    private void handleCommonResult(IEntity commonBean) {
        // Dialog-flagged entities call resetBus before any other handling.
        if (commonBean.isShowNetReqDialog()) {
            resetBus();
        }
        // With status 8, only the list request is resent and every other subfunction shows a
        // timeout tip. Without status 8, everything except 3603 is resent.
        if (commonBean.containStatus(8)) {
            switch (commonBean.getSubfunction()) {
            // The case label 3925 is the uploaded list subfunction; list replies here carry 3925,
            // so with status 8 they are resent.
            case 3925: // 列表请求，继续请求数据
                DownloadHelper.resendEntity(commonBean);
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
        // As in the failure path, dialog-flagged replies reset first.
        if (bean.isShowNetReqDialog()) {
            resetBus();
        }
        switch (bean.getSubfunction()) {
        case 3924: // 删除
            handleRemoveResult((Entity3924) bean);
            break;

        case 3925: // 已上传任务列表
            handleListResult((Entity3925) bean);
            break;
        }
    }

    /**
     * 处理删除结果
     */
    private void handleRemoveResult(Entity3924 bean) {
        // A failed delete is ignored without any message to the user.
        if (bean.getCode() != 0) {
            return;
        }
        ToastUtil.showResId(activity, R.string.remove_success);
        requestStatusRefresh();
    }

    /**
     * 处理列表结果
     */
    private void handleListResult(Entity3925 bean) {
        if (bean.getCode() != 0) {
            return;
        }
        int count = bean.reqlist == null ? 0 : bean.reqlist.size();
        int delCount = bean.dellist == null ? 0 : bean.dellist.size();
        int uplodedCount = bean.uploadlist == null ? 0 : bean.uploadlist.size();
        int currOffset = getOffset(bean.getDeviceSn());
        // Here the stale-page check comes before the empty check and the refresh, so outdated
        // replies change nothing. The offset is not reset, so it keeps the last requested value
        // until the next loadPage.
        if (currOffset != bean.offset) { // 这是上一页请求的结果
            return;
        }
        // An empty reply ends paging without a local refresh.
        if (count == 0 && delCount == 0 && uplodedCount == 0) {
            return;
        }
        requestStatusRefresh();
        // With no deletions, paging stops when reqlist plus uploadlist is under querynums. For
        // example, 2 + 1 = 3 asks for offset 3, while 1 + 1 = 2 stops. A nonempty dellist always
        // continues.
        if (delCount == 0) {
            if (count == 0 && uplodedCount < bean.querynums) {
                return;
            }
            if (uplodedCount == 0 && count < bean.querynums) {
                return;
            }
            if (count + uplodedCount < bean.querynums) {
                return;
            }
        }
        loadPage(bean.getDeviceSn(), currOffset + bean.querynums);
    }

    /**
     * 刷新已上传列表
     */
    private void requestStatusRefresh() {
        // Handler is passed so that the loaded list returns as message 1281.
        executor.execute(new LoadOfflineUploadTask(handler, 0, 0, true));
    }

    @Override
    public void onVisible() {
        Fragment fragment = getParentFragment();
        // While the parent pager fragment is hidden, nothing is loaded.
        if (fragment instanceof BaseFragment
                && !((BaseFragment) fragment).visible) { // 所在的父类fragment不可见
            return;
        }
        super.onVisible();
        requestStatusRefresh();
        // 遍历所有的云邦设备，请求已上传完成的任务
        loadUploadingDevices();

        taskListActivity.setMoreVisibility(View.GONE);
    }

    /**
     * 遍历所有的云邦设备，请求已上传的任务
     */
    private void loadUploadingDevices() {
        // The device query runs on the executor, so loadPage is called from that thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<YunbangEntity> yunbangEntities = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
                if (yunbangEntities == null || yunbangEntities.size() == 0) {
                    return;
                }
                for (int i = 0; i < yunbangEntities.size(); i++) {
                    YunbangEntity yunbangEntity = yunbangEntities.get(i);
                    String sn = yunbangEntity.mainsn;
                    // 请求已上传列表
                    loadPage(sn, 0);
                }
            }
        });
    }

    /**
     * Devices without a recorded offset count as offset 0.
     */
    private int getOffset(String sn) {
        Integer offset = offsetMap.get(sn);
        if (offset == null) {
            return 0;
        }
        return offset;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The remove view comes from the RemoveDialog and the root from a list row; both carry the
        // bean under R.id.obj.
        case R.id.dialog_remove_tv:
            cancelUpload((UploadRequestBean) v.getTag(R.id.obj));
            break;

        case R.id.item_download_rl_root:
            openUploadedFile((UploadRequestBean) v.getTag(R.id.obj));
            break;
        }
    }

    /**
     * 删除上传记录
     */
    public void cancelUpload(UploadRequestBean bean) {
        // A null bean sends nothing.
        if (bean == null) {
            return;
        }
        // releaseBus runs before a request that has the dialog flag set, so its reply will call
        // resetBus.
        releaseBus();
        Entity3924 entity = new Entity3924();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        // The record's reqId is sent in req_id, marked by is_server_req_id 1.
        entity.req_id = bean.reqId;
        entity.is_completed = 1;
        entity.is_server_req_id = 1;
        entity.setHandler(handler);
        entity.setDeviceSn(bean.yunbangSn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void openUploadedFile(UploadRequestBean uploadInfo) {
        // Records may lack a FileInfo; one is built from the record only when it is needed for
        // browsing.
        FileInfo fileInfo = uploadInfo.fileInfo;
        // For a folder, only uploadKind 40 does anything; other folders are ignored on tap.
        if (uploadInfo.isFile == 0) { // 文件夹
            if (uploadInfo.uploadKind == 40) {
                shareToGroup(uploadInfo.groupId, uploadInfo.uploadPath);
            }
            return;
        }
        // Media types 1 and 3 open in the browser; any other type acts only when uploadKind is 40.
        if (uploadInfo.mediaType == 1
                || uploadInfo.mediaType == 3) {
            if (fileInfo == null) {
                fileInfo = buildFileInfo(uploadInfo);
            }
            // The browser reads this static list, so it is cleared and filled with just this file,
            // opened at position 0.
            List<FileInfo> listFiles = BrowseFileActivity.browseFileList;
            listFiles.clear();
            listFiles.add(fileInfo);
            Bundle bundle = new Bundle();
            bundle.putInt("position", 0);
            bundle.putString("fileName", fileInfo.filename);
            bundle.putInt("ShowMode", 4);
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
        } else {
            if (uploadInfo.uploadKind == 40) {
                shareToGroup(uploadInfo.groupId, uploadInfo.uploadPath);
            }
        }
    }

    private void shareToGroup(final String groupId, final String fileId) {
        // The group lookup reads the database on a pool thread, and the activity is started from
        // that same thread.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                FileInfo fileInfo = new FileInfo();
                // An empty file id falls back to "0".
                if (TextUtils.isEmpty(fileId)) {
                    fileInfo.fileid = "0";
                } else {
                    fileInfo.fileid = fileId;
                }
                GroupBean groupBean = ChatDao.getGroup(activity, SessionManager.getInstance().getUid(), groupId);
                Bundle bundle = new Bundle();
                bundle.putParcelable("SkipFileInfo", fileInfo);
                bundle.putParcelable("GroupBean", groupBean);
                ActivityUtils.startActivity(taskListActivity, ShareSpaceActivity.class, bundle, false);
            }
        });
    }

    /** 封装一个FileInfo */
    public FileInfo buildFileInfo(UploadRequestBean uploadInfo) {
        // Copies only the fields the upload record carries; localpath and displayPath are cleared.
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileid = uploadInfo.fileId;
        fileInfo.filepath = uploadInfo.localPath;
        fileInfo.localpath = "";
        fileInfo.displayPath = "";
        fileInfo.filename = uploadInfo.displayName;
        fileInfo.mediatype = uploadInfo.mediaType;
        fileInfo.filesize = uploadInfo.size;

        fileInfo.yunbang_sn = uploadInfo.yunbangSn;

        return fileInfo;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_offline_uploaded;
    }

}
