/*
 * Shows the user's share spaces (groups of type 1) as a list split into groups the user owns and
 * groups the user joined. Server data reaches the list through the local ChatDao store. syncGroups
 * posts a Cloud618 request carrying the last saved sync time, and its listener saves groups, syncs
 * members, deletes unavailable groups and advances the saved time. loadGroups then reads the store
 * on a worker pool, sorts and sections the rows, and posts them as message 1281 to the handler
 * that rebinds the adapter. Message 1346 repeats the server sync every two minutes once the
 * adapter exists.
 */
package com.cydeza.meicloud.fragment.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.NoDeviceActivity;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.activity.group.CreateShareSpaceActivity;
import com.cydeza.meicloud.activity.group.GroupHelpActivity;
import com.cydeza.meicloud.activity.group.ShareSpaceActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.adapter.ShareSpaceAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.DownloadToShellCloudBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.NotifyBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.NotifyObserver;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.TransmitObserver;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.DownloadModeDialog;
import com.cydeza.meicloud.dialog.DownloadToDeviceDialog;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.dialog.RenameDialog2;
import com.cydeza.meicloud.dialog.ShareDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.bmodel.Entity1118;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud615Entity;
import com.cydeza.meicloud.protocol.model.Cloud618Entity;
import com.cydeza.meicloud.protocol.model.Cloud624Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupShareSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ShareSpaceFragment extends BaseFragment implements View.OnClickListener, RenameDialog2.RenameCallback {
    private XListView listView;
    private ShareSpaceAdapter adapter;
    private View headView;
    private Button createButton;
    /**
     * Host activity, set in onAttach by a plain cast, so attaching this fragment to anything but a
     * HomeActivity throws ClassCastException.
     */
    private HomeActivity homeActivity;
    /**
     * Rows shown by the adapter: section title strings, OccupiedBean spacers and GroupBean items.
     * Each 1281 message replaces the whole list, and it is null until the first load posts.
     */
    private List<Object> groups;

    private View redDotView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles an entity delivered as message 1026. It first dismisses the wait dialog if this
     * entity showed one. With status flag 8 set, subfunction 3224 is resent and every other
     * subfunction gets a timeout tip. Without that flag, subfunction 1118 (the remove request
     * built in removeGroup) only gets a request-timeout toast, and any other entity is resent.
     */
    protected void handleEntity(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            SessionManager.getInstance().dismissWaitDialog();
        }
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() == 3224) {
                DownloadHelper.resendEntity(entity);
            } else {
                DownloadHelper.showTimeoutTip(homeActivity, entity);
            }
        } else {
            if (entity.getSubfunction() == 1118) {
                ToastUtil.showResId(homeActivity, R.string.request_timeout);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initAdapter needs listView and calls handler for the first sync, and
        // bindListeners needs headView and createButton from initViews.
        initViews();
        initAdapter();
        bindListeners();
    }

    private void initViews() {
        // Pushes the title view below the status bar, since the bar is made immersive in
        // initImmersionBar.
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
        listView = rootView.findViewById(R.id.fragment_share_space_listview);
        headView = View.inflate(homeActivity, R.layout.include_share_space_head, null);
        createButton = (Button) headView.findViewById(R.id.include_share_space_head_btn_create);
        redDotView = rootView.findViewById(R.id.view_red_dot);
        // The header carries the help icon and the create button. Pull refresh and load-more are
        // disabled because rows come only from loadGroups, not from list gestures.
        listView.addHeaderView(headView, null, false);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
    }

    private void initAdapter() {
        // groups is usually still null here, and the adapter is refreshed later through
        // notifyDataSetChanged in the 1281 case.
        adapter = new ShareSpaceAdapter(homeActivity, groups, this);
        listView.setAdapter(adapter);
        // Starts the periodic server sync; the 1346 case reschedules itself, so this single send
        // keeps it running.
        handler.sendEmptyMessage(1346);  //同步数据
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the fragment.
     * Worker threads in loadGroups, the listeners and the sync path post here to touch views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after the fragment is destroyed are dropped, so late results
            // never touch released views.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1281: // 通知适配器数据变更
                    groups = (List<Object>) msg.obj;
                    adapter.notifyDataSetChanged(groups);
                    // loadGroups posts null both when the store has no groups and when loading
                    // throws, so in either case the create button is shown.
                    if (groups == null || groups.size() == 0) {
                        createButton.setVisibility(View.VISIBLE);
                    } else {
                        createButton.setVisibility(View.GONE);
                    }
                    break;
                case 1313:// 事件变更
                    // Refreshes the transfer count; sent from onVisible and on every transmit
                    // observer event.
                    SessionManager.getInstance().getTransferCount();
                    boolean running = ViewAnimUtils.running;
                    break;
                case 1025:
                    IEntity entity = (IEntity) msg.obj;
                    if (null == entity) {
                        return;
                    }
                    onEntityResult(entity);
                    break;
                case 1346:
                    // Clears any pending 1346 before rescheduling, so only one delayed sync is
                    // queued even if 1346 is sent again. An example is initAdapter running a
                    // second time after the view is recreated.
                    removeMessages(msg.what);
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override
                        public void run() {
                            long uid = SessionManager.getInstance().getUid();
                            // Reads the last sync time saved under the protocol 618 / type 1 key
                            // on a worker thread, because it is a database read. The listener in
                            // createGroupsListener advances this value.
                            long time = ChatDao.getProtocolTime(uid, MbkConstants.getKeyProtocolCompareTime(618, 1 + ""));
                            syncGroups(time);
                        }
                    });
                    // Next sync in 2 * 60 * 1000 = 120000 ms, that is, two minutes.
                    this.sendEmptyMessageDelayed(msg.what, 2 * 60 * 1000);
                    break;
                case 1026:
                    IEntity en = (IEntity) msg.obj;
                    if (null == en) {
                        return;
                    }
                    handleEntity(en);
                    break;
            }
        }
    };

    private void loadGroups() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                // Stays null if the query is empty or an exception is thrown, and the finally
                // block still posts it, which clears the list.
                List<Object> dataSet = null;
                List<GroupBean> groupBeenList = null;

                boolean isNewChange = false;
                try {
                    groupBeenList = ChatDao.queryGroups(homeActivity, 1);
                    if (null == groupBeenList || groupBeenList.size() == 0) {
                        return;
                    }
                    long uid = SessionManager.getInstance().getUid();
                    // Sort key for the comparator below: groups owned by the current uid come
                    // first. Within each part, newer create_time comes first. Example with uid 5:
                    // A owned (create 100), B owned (200) and C joined (300) sort as B, A, C.
                    // MIN_VALUE and MAX_VALUE serve only as "before" and "after".
                    Collections.sort(groupBeenList, new Comparator() {
                        @Override
                        public int compare(Object object1, Object object2) {
                            return compareGroups((GroupBean) object1, (GroupBean) object2);
                        }

                        // own groups first, each part newest first
                        public int compareGroups(GroupBean bean1, GroupBean bean2) {
                            if (bean1.master_meiid == uid) {
                                if (bean2.master_meiid == uid) {
                                    return Long.compare(bean2.create_time, bean1.create_time);
                                }
                                return Integer.MIN_VALUE;
                            }
                            if (bean2.master_meiid == uid) {
                                return Integer.MAX_VALUE;
                            }
                            return Long.compare(bean2.create_time, bean1.create_time);
                        }
                    });
                    dataSet = new ArrayList<>();
                    // place tracks the current section: 0 means none yet, 1 means own groups, 2
                    // means joined groups. A title row is added when the first section starts, and
                    // a 10 dp spacer plus a title on each switch. Example: B, A, C gives [created
                    // title, B, A, spacer, joined title, C].
                    int place = 0;
                    for (int index = 0; index < groupBeenList.size(); ++index) {
                        GroupBean bean = groupBeenList.get(index);
                        // A single group with new_change 1 is enough to turn the share-space red
                        // dot on.
                        if (bean.new_change == 1) {
                            isNewChange = true;
                        }
                        if (place == 0) {
                            if (bean.master_meiid == uid) {
                                place = 1;
                                dataSet.add(getString(R.string.i_create_of_share_space));
                            } else {
                                place = 2;
                                dataSet.add(getString(R.string.i_join_of_share_space));
                            }
                        } else if (place == 1) {
                            if (bean.master_meiid != uid) {
                                place = 2;
                                dataSet.add(new OccupiedBean(DensityUtils.dp2px(10.0F)));
                                dataSet.add(getString(R.string.i_join_of_share_space));
                            }
                        } else if (place == 2) {
                            if (bean.master_meiid == uid) {
                                place = 1;
                                dataSet.add(new OccupiedBean(DensityUtils.dp2px(10.0F)));
                                dataSet.add(getString(R.string.i_create_of_share_space));
                            }
                        }
                        dataSet.add(bean);
                    }

                    // Broadcasts show or hide for the red dot. It is skipped when the store is
                    // empty, because of the early return above.
                    FileUtils.notifyObservers(isNewChange ? MbkConstants.NOTIFY_TYPE_SHOW_SHARE_SPACE_DOT : MbkConstants.NOTIFY_TYPE_HIDE_SHARE_SPACE_DOT, null);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after the early return and after exceptions as well, so the UI always
                    // receives a 1281 message, possibly carrying null.
                    Message.obtain(handler, 1281, dataSet)
                            .sendToTarget();
                }
            }
        });
    }

    @Override
    public boolean isBackHandled() {
        // When nested in ShareFragment, back switches the parent to tab 0 and consumes the key.
        // Otherwise the caller handles back.
        Fragment fragment = getParentFragment();
        if (fragment instanceof ShareFragment) {
            ShareFragment homeFragment = (ShareFragment) fragment;
            homeFragment.selectTab(0);
            return true;
        }
        return false;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Each time the fragment becomes visible it refreshes the transfer count and reloads rows
        // from the local store. This does not contact the server; that happens through 1346.
        handler.sendEmptyMessage(1313);
        loadGroups();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_share_space;
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    private void bindListeners() {
        rootView.findViewById(R.id.fragment_share_space_iv_more).setOnClickListener(this);
        headView.findViewById(R.id.include_share_space_head_iv).setOnClickListener(this);
        rootView.findViewById(R.id.share_space_rl_task).setOnClickListener(this);
        createButton.setOnClickListener(this);
        // Attached on each onActivityCreated and detached only in onDestroy. Both observers post
        // into handler, which ignores messages once destroyed.
        NotifyObserver.getInstance().attach(notifyObserver);
        TransmitObserver.getInstance().attach(transmitObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotifyObserver.getInstance().detach(notifyObserver);
        TransmitObserver.getInstance().detach(transmitObserver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_space_rl_task: //传输列表
                Bundle bundle = new Bundle();
                // The task list opens with UploadPrior set to -1.
                bundle.putInt("UploadPrior", -1);
                ActivityUtils.startActivityWithExtras(homeActivity, TaskListActivity.class, bundle, false);
                break;
            case R.id.fragment_share_space_iv_more: // 右上角更多
                new PopupShareSpace(homeActivity, v, this).show();
                break;
            // The popup's create entry and the header button share this path. A cached pool runs
            // the bound-device count, a database query. When the user owns no bound device,
            // NoDeviceActivity opens instead of CreateShareSpaceActivity.
            case R.id.popup_share_space_ll_create:
            case R.id.include_share_space_head_btn_create: // 创建共享空间
                ExecutorPools.getCachedPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        long uid = SessionManager.getInstance().getUid();
                        if (BindYunbangManager.getInstance().countByMasterMeiid(uid) <= 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", getString(R.string.create_share_space));
                            ActivityUtils.startActivity(homeActivity, NoDeviceActivity.class, false);
                        } else {
                            ActivityUtils.startActivity(homeActivity, CreateShareSpaceActivity.class, false);
                        }
                    }
                });
                break;
            case R.id.include_share_space_head_iv:  // 查看共享空间帮助
                ActivityUtils.startActivity(homeActivity, GroupHelpActivity.class, false);
                break;
            case R.id.popup_share_space_operate_ll_share: // 分享
                // Popup and item views carry their GroupBean under the R.id.obj tag. A click with
                // no tag is ignored, the same as in the cases below.
                GroupBean share = (GroupBean) v.getTag(R.id.obj);
                if (null == share) {
                    return;
                }
                new ShareDialog(homeActivity, share).showDialog();
                break;
            case R.id.popup_share_space_operate_ll_rename: // 重命名
                GroupBean rename = (GroupBean) v.getTag(R.id.obj);
                if (null == rename) {
                    return;
                }
                RenameDialog2 renameDialog2 = new RenameDialog2(homeActivity, this);
                // The bean travels on the dialog's tag and comes back in onConfirm, which passes
                // it to renameGroup.
                renameDialog2.tag = rename;
                renameDialog2.show(rename.group_name);
                break;
            case R.id.popup_share_space_operate_ll_remove: // 删除/退出
                GroupBean remove = (GroupBean) v.getTag(R.id.obj);
                if (null == remove) {
                    return;
                }
                removeGroup(remove);
                break;
            case R.id.item_share_space_iv_more: // 更多
                GroupBean choose = (GroupBean) v.getTag(R.id.obj);
                if (null == choose) {
                    return;
                }
                homeActivity.showGroupDialog(this, choose);
                break;
            case R.id.item_share_space_rl_root:
                final GroupBean group = (GroupBean) v.getTag(R.id.obj);
                if (null == group) {
                    return;
                }
                // Opens the group first, then clears its new_change flag in the database on pool2.
                // The red dot and row state update only on the next loadGroups.
                Bundle bundle1 = new Bundle();
                bundle1.putParcelable("GroupBean", group);
                ActivityUtils.startActivityWithExtras(homeActivity, ShareSpaceActivity.class,
                        bundle1, false);
                ExecutorPools.getPool2().execute(new Runnable() {
                    @Override
                    public void run() {
                        SessionManager sessionManager = SessionManager.getInstance();
                        long uid = sessionManager.getUid();
                        ChatDao.updateGroupNewChange(uid, group.group_id, 0);
                    }
                });
                break;
            case R.id.popup_share_space_operate_ll_download: // 下载
                GroupBean download = (GroupBean) v.getTag(R.id.obj);
                if (null == download) {
                    return;
                }
                // Builds one FileInfo for the whole group: fixed file id and path "0", parent
                // "-1", and the group's device. The name falls back to the generic share-space
                // string when group_name is empty.
                List<FileInfo> fileInfos = new ArrayList<>();
                FileInfo fileInfo = new FileInfo();
                fileInfo.mediatype = 0;
                fileInfo.filepath = "0";
                fileInfo.parentPath = "-1";
                fileInfo.filename = TextUtils.isEmpty(download.group_name) ? getString(R.string.share_space) : download.group_name;
                fileInfo.fileid = "0";
                fileInfo.yunbang_sn = download.device_sn;
                fileInfos.add(fileInfo);

                DownloadToShellCloudBean shellCloudBean = new DownloadToShellCloudBean();
                // queryType 1 with groupId and device_sn describes the download for
                // DownloadModeDialog, which receives this fragment as well.
                shellCloudBean.queryType = 1;
                shellCloudBean.groupId = download.group_id;
                shellCloudBean.fileList = fileInfos;
                shellCloudBean.device_sn = download.device_sn;
                new DownloadModeDialog(homeActivity, this, shellCloudBean).show();
                break;
        }
    }

    /**
     * 移除群组请求
     */

    public void removeGroup(GroupBean bean) {
        // releaseBus here is paired with resetBus in onEntityResult. That pairing holds because
        // setShowNetReqDialog(true) makes isShowNetReqDialog true on the returned entity.
        releaseBus();
        Entity1118 entity = new Entity1118();
        entity.setShowNetReqDialog(true);
        entity.group_id = bean.group_id;
        entity.meiid = SessionManager.getInstance().getUid();
        entity.password = SessionManager.getInstance().getPassword();
        // The result comes back through handler, as message 1025 for a result and 1026 for the
        // cases handleEntity covers.
        entity.setHandler(handler);
        entity.setDeviceSn(bean.device_sn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void onEntityResult(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }

        // Only remove results are handled; any other entity type on 1025 only resets the bus.
        if (entity instanceof Entity1118) {  //退出群组
            onRemoveGroupResult((Entity1118) entity);
        }


    }

    public void onRemoveGroupResult(Entity1118 entity) {
        // Code 0 shows the success toast and reloads from the local store. Any other code shows
        // the error text built from the code and the server message.
        if (entity.getCode() == 0) {
            ToastUtil.showResId(homeActivity, R.string.cancel_share_success);
            loadGroups();
        } else {
            ToastUtil.showText(homeActivity, FileUtils.getErrorMessageWithDetail(homeActivity, entity.getCode(), entity.message));
        }
    }

    /**
     * 重命名群组请求
     */
    private void renameGroup(final String group_name, final GroupBean bean) {
        // Sends a Cloud615 POST to ServerUrl.defaultUrl with uid, group id and the new name. Both
        // success and error paths call resetBus to balance releaseBus.
        releaseBus();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final long uid = SessionManager.getInstance().getUid();
        final Cloud615Entity requestEntity = new Cloud615Entity();
        requestEntity.meiid = uid;
        requestEntity.group_id = bean.group_id;
        requestEntity.group_name = group_name;
        GsonRequest<Cloud615Entity> gsonRequest = new GsonRequest<Cloud615Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud615Entity.class, new Response.Listener<Cloud615Entity>() {
            @Override
            public void onResponse(Cloud615Entity entity) {
                resetBus();
                if (entity.code == 0) {
                    ToastUtil.showResId(homeActivity, R.string.personal_edit_success);
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Writes the id and name returned in the response, not the request
                            // values, then reloads rows on the same worker thread.
                            ChatDao.updateGroupName(homeActivity, uid, entity.group_id, entity.group_name);
                            loadGroups();
                        }
                    });
                } else {
                    ToastUtil.showText(homeActivity, FileUtils.getErrorMessageWithDetail(homeActivity, entity.code, entity.message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                resetBus();
                FileUtils.showVolleyError(homeActivity, error);
            }
        }, requestEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return requestEntity.getParams();
            }
        };
        requestQueue.add(gsonRequest);
    }

    /**
     * 同步群组
     */
    protected void syncGroups(long time) {
        // Called from the 1346 worker and again from createGroupsListener when a page comes back
        // full. The form fields come from requestEntity.getParams().
        releaseBus();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        Cloud618Entity requestEntity = new Cloud618Entity();
        // Type 1 matches ChatDao.queryGroups(…, 1) in loadGroups and the "1" suffix of the
        // saved-time key.
        requestEntity.group_type = 1;
        requestEntity.time = time;
        requestEntity.meiid = SessionManager.getInstance().getUid();
        GsonRequest<Cloud618Entity> gsonRequest = new GsonRequest<Cloud618Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud618Entity.class, createGroupsListener(),
                FileUtils.getErrorListener(homeActivity, false), requestEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return requestEntity.getParams();
            }
        };
        requestQueue.add(gsonRequest);
    }

    private Response.Listener<Cloud618Entity> createGroupsListener() {
        return new Response.Listener<Cloud618Entity>() {
            @Override
            public void onResponse(final Cloud618Entity response) {
                ExecutorPools.getPool2().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on pool2 so the database writes stay off the main thread. A
                        // non-zero code ends processing silently.
                        if (response.getCode() != 0) {
                            return;
                        }
                        ChatDao.saveGroups(response.meiid, response.group_list);
                        if (null != response.group_list
                                && response.group_list.size() != 0) {
                            GroupBean bean;
                            // maxTime starts at the requested time and grows to the latest
                            // update_time seen in this page.
                            long maxTime = response.time;
                            List<String> deleteList = null;
                            for (int i = 0; i < response.group_list.size(); ++i) {
                                bean = response.group_list.get(i);
                                if (maxTime < bean.update_time) {
                                    maxTime = bean.update_time;
                                }
                                // is_available 1 saves the group as a chat target and syncs its
                                // members. A value of 0 deletes the group locally, and its name is
                                // kept for the notice only if a row was actually removed and the
                                // name is non-empty.
                                if (bean.is_available == 1) {
                                    ChatDao.saveChatTarget(ChatTargetType.GROUP, response.meiid,
                                            bean.group_id, bean.faceurl, "", bean.update_time);
                                    syncGroupMembers(response.meiid, bean);
                                } else if (bean.is_available == 0) {
                                    if (ChatDao.deleteGroup(response.meiid, bean.group_id) > 0) {
                                        if (deleteList == null) {
                                            deleteList = new ArrayList<>();
                                        }
                                        if (!TextUtils.isEmpty(bean.group_name)) {
                                            deleteList.add(bean.group_name);
                                        }
                                    }
                                }
                            }

                            // The saved time moves forward only when some group is newer. A full
                            // page means more may follow. Example: querynumber 20, 20 groups
                            // returned, latest update 500: save 500 and request again from 500.
                            // Had 12 come back, paging stops after saving.
                            if (maxTime != response.time) {
                                ChatDao.saveProtocolTime(response.meiid, MbkConstants.getKeyProtocolCompareTime(618, 1 + ""), maxTime);
                                if (response.group_list.size() == response.querynumber) {
                                    syncGroups(maxTime);
                                }
                            }
                            // Reloads after each non-empty page, including pages that trigger
                            // another syncGroups.
                            loadGroups();
                            if (null != deleteList && deleteList.size() > 0) {
                                // Builds the notice as the title line followed by one deleted
                                // group name per line, then shows it on the handler's thread
                                // because a dialog must be created there.
                                final StringBuffer buffer = new StringBuffer();
                                buffer.append(getString(R.string.share_space_delete_info_list));
                                buffer.append("\n");
                                for (int i = 0; i < deleteList.size(); ++i) {
                                    if (i > 0) {
                                        buffer.append("\n");
                                    }
                                    buffer.append(deleteList.get(i));
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new InfoDialog2(homeActivity, false).showMessage(buffer.toString());
                                    }
                                });
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Fetches one group's member list (Cloud624) and mirrors it locally: members are saved, and
     * stored members missing from the server list are deleted. Matching relies on GroupMemberBean
     * equality through List.contains. Example: stored {1, 2, 3}, server {1, 3}: member 2 is
     * deleted.
     */
    public void syncGroupMembers(final long meiid, final GroupBean bean) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud624Entity requestEntity = new Cloud624Entity();
        requestEntity.meiid = meiid;
        requestEntity.group_id = bean.group_id;
        GsonRequest<Cloud624Entity> gsonRequest = new GsonRequest<Cloud624Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud624Entity.class, new Response.Listener<Cloud624Entity>() {
            @Override
            public void onResponse(final Cloud624Entity entity) {
                if (entity.code == 0) {
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ChatDao.saveMembers(entity.userlist);
                                ChatDao.saveGroupMembers(entity.meiid, entity.group_id, entity.userlist, bean.master_meiid);
                                // An empty server list stops before the stale-member pass, yet the
                                // finally block still reloads.
                                if (entity.userlist == null || entity.userlist.size() == 0) {
                                    return;
                                }
                                List<GroupMemberBean> mbList = ChatDao.queryGroupMembers(meiid, bean.group_id, 0, 0);
                                if (null != mbList) {
                                    List<GroupMemberBean> deleteList = null;
                                    for (int i = 0; i < mbList.size(); ++i) {
                                        GroupMemberBean deleteBean = mbList.get(i);
                                        if (!entity.userlist.contains(deleteBean)) {
                                            if (deleteList == null) {
                                                deleteList = new ArrayList<>();
                                            }
                                            deleteList.add(deleteBean);
                                        }
                                    }
                                    if (deleteList != null) {
                                        ChatDao.deleteGroupMembers(meiid, bean.group_id, deleteList);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Each member sync reloads the list, so a page with n available
                                // groups can cause up to n extra reloads.
                                loadGroups();
                            }
                        }
                    });
                }
            }
        }, FileUtils.getErrorListener(homeActivity, false), requestEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return requestEntity.getParams();
            }
        };
        requestQueue.add(gsonRequest);
    }

    @Override
    public void onConfirm(final String text, Object tag) {
        renameGroup(text, (GroupBean) tag);
    }

    private Observer notifyObserver = new Observer() { //通知消息
        @Override
        public void update(Object response) {
            NotifyBean notifyBean = (NotifyBean) response;
            if (null == notifyBean) {
                return;
            }
            // Only share-space change notifications reload the list; other notification types are
            // ignored.
            if (notifyBean.type == MbkConstants.NOTIFY_TYPE_SHARE_SPACE_CHANGE) {
                loadGroups();
            }
        }
    };

    private Observer transmitObserver = new Observer() {
        @Override
        public void update(Object response) {
            // Any transfer event only asks the handler to refresh the transfer count.
            handler.sendEmptyMessage(1313);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 下载到云盘
        if (resultCode == 1297) {
            Logger.info("ShareSpaceFragment", "下载到贝壳云");
            if (null == data) {
                return;
            }
            String folderPath = data.getStringExtra("folderPath");
            String deviceSn = data.getStringExtra("deviceSn");
            if (TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(deviceSn)) {
                Logger.info("ShareSpaceFragment", "目录路径以及设备SN为空");
                return;
            }
            DownloadToShellCloudBean shellCloudBean = (DownloadToShellCloudBean)
                    SessionManager.getInstance().getSoftCache("DownloadToShellCloudBean");
            new DownloadToDeviceDialog(homeActivity, deviceSn, folderPath, handler, shellCloudBean);
        }
    }
}
