/*
 * Lists the group members who have shared files in the group, and opens a member's file page when
 * a row is tapped. loadUsers reads the sharer ids from the local database on the worker pool,
 * takes their details from the local user table, and posts the result to messageHandler as message
 * 1283, where users is replaced. Ids without local details are fetched over HTTP with a
 * Cloud626Entity; the reply is saved to the database and loadUsers runs again. The share sync
 * through loadShares, querySharedFile and their reply handlers follows the same steps as
 * GroupFileFragment2, but reloads the user list instead of a file list.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.activity.group.GroupUserFilesActivity;
import com.cydeza.meicloud.adapter.GroupSharerAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3901;
import com.cydeza.meicloud.protocol.bmodel.Entity3903;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud626Entity;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.List;
import java.util.Map;

public class GroupSharerFragment extends BaseFragment implements View.OnClickListener, XListView.XListViewListener {
    private XListView listView;
    private GroupSharerAdapter adapter;

    /**
     * Worker pool for database work and protocol sends; it is set in initAdapter and stays null
     * until onActivityCreated has run.
     */
    private LazyExecutor taskQueue;
    // 空项
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;

    private GroupBean group;

    /**
     * Host cast in onAttach, so the fragment must live in a ChatActivity; onVisible uses it to
     * hide the chat panel.
     */
    private ChatActivity chatActivity;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        chatActivity = (ChatActivity) activity;
    }

    /**
     * The key must match the one read in onCreate, and group must be non-null because loadUsers,
     * loadShares and querySharedFile read its fields.
     */
    public static GroupSharerFragment newInstance(GroupBean group) {
        GroupSharerFragment fragment = new GroupSharerFragment();
        Bundle args = new Bundle();

        args.putParcelable("GroupBean", group);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            group = getArguments().getParcelable("GroupBean");
        }
    }

    /**
     * initViews runs first because initAdapter attaches the adapter to listView; the adapter
     * starts with users still null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        initAdapter();

        initListener();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group_sharer;
    }

    private void initViews() {
        listView = rootView.findViewById(R.id.chat_file_listview);

        // 空项
        emptyView = rootView.findViewById(R.id.file_include_empty);
        emptyText = rootView.findViewById(R.id.include_folderempty_tv);
        emptyImage = rootView.findViewById(R.id.include_folderempty_iv);
    }

    private void initAdapter() {
        adapter = new GroupSharerAdapter(activity, users, this);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);

        taskQueue = ExecutorPools.getPool2();
    }

    private void initListener() {
        listView.setXListViewListener(this);
    }

    /**
     * A row tap opens GroupUserFilesActivity with the group and the tapped member; that is the
     * activity GroupFileFragment2 requires as its host.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_user_rl_root:
                UserDetailBean user = (UserDetailBean) v.getTag(R.id.obj);
                if (user == null) {
                    return;
                }
                Bundle b = new Bundle();
                b.putParcelable("GroupBean", group);
                b.putParcelable("UserDetailBean", user);
                ActivityUtils.startActivity(activity, GroupUserFilesActivity.class, b, false);
                break;
        }
    }

    /**
     * The empty-state image is sized to a square of 125 dp converted to pixels.
     */
    private void showEmptyView() {
        String text = getString(R.string.empty_empty);
        emptyText.setText(text);
        emptyImage.setImageResource(R.drawable.file_empty_icon);

        int height = DensityUtils.dip2px(125.0F);
        ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
        params.width = height;
        params.height = height;
        emptyImage.setLayoutParams(params);
    }

    /**
     * Rows shown, replaced on the UI thread by message 1283; null until the first load.
     */
    private List<UserDetailBean> users;

    /**
     * Runs on the worker pool and posts users, which is null when the group has no stored sharer
     * ids, to messageHandler as message 1283.
     */
    private void loadUsers() {
        taskQueue.execute(new Runnable() {
            @Override
            public void run() {
                long uid = SessionManager.getInstance().getUid();
                List<Long> list = ChatDao.getGroupParentMeiIds(activity, uid, group.group_id);
                List<UserDetailBean> users = null;
                if (list != null && list.size() > 0) {
                    users = ChatDao.queryUserDetails(uid, list);

                    int size = users == null ? 0 : users.size();
                    // For example, ids 1, 2 and 3 with stored details only for 1 and 3 give size
                    // 2, so 1 and 3 are removed and a Cloud626 query is sent for 2. The partial
                    // list is still posted at once; the missing user appears after the reply is
                    // saved and loadUsers runs again.
                    if (list.size() != size) { // 有的用户信息不存在
                        for (int i = 0; i < size; i++) {
                            UserDetailBean user = users.get(i);
                            list.remove(user.meiid);
                        }

                        if (list.size() > 0) {
                            Cloud626Entity entity = new Cloud626Entity();
                            for (int i = 0; i < list.size(); i++) {
                                entity.addQueryUser(list.get(i));
                            }
                            queryUserList(entity);
                        }
                    }
                }

                Message.obtain(messageHandler, 1283, users).sendToTarget();
            }
        });
    }

    /**
     * Sets the viewer's uid on the entity, then posts its parameters to ServerUrl.defaultUrl
     * through the shared Volley queue; the parsed reply goes to createUserListListener and errors
     * go to the listener from FileUtils.getErrorListener.
     */
    protected void queryUserList(final Cloud626Entity entity) {
        RequestQueue queue = MyVolley.getRequestQueue();

        long uid = SessionManager.getInstance().getUid();
        entity.meiid = uid;

        GsonRequest<Cloud626Entity> request = new GsonRequest<Cloud626Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud626Entity.class, createUserListListener(), FileUtils.getErrorListener(activity, false), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return entity.getParams();
            }
        };
        queue.add(request);
    }

    private Response.Listener<Cloud626Entity> createUserListListener() {
        return new Response.Listener<Cloud626Entity>() {
            @Override
            public void onResponse(Cloud626Entity response) {
                handleUserList(response);
            }

            /**
             * 处理查询用户列表
             */
            public void handleUserList(final Cloud626Entity entity) {
                if (entity.userlist == null || entity.userlist.size() == 0) {
                    return;
                }

                taskQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        ChatDao.saveUsers(entity.userlist);

                        loadUsers();
                    }
                });

            }
        };
    }

    /**
     * Each time the page becomes visible, it shows the stored sharers, starts a server share sync
     * and hides the host's chat panel.
     */
    @Override
    public void onVisible() {
        super.onVisible();

        loadUsers();

        loadShares();

        chatActivity.setPanelVisibility(View.GONE);
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
    }

    public void onPageDestroy() {

    }

    @Override
    public void onRefresh() {
        loadShares();
    }

    /**
     * Receives protocol replies (1025, 1026) and the user list from loadUsers (1283); messages
     * after the base class sets destroyed are dropped so views are not touched once the fragment
     * is gone.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (destroyed) {
                return;
            }

            switch (msg.what) {
                case 1025: // 协议成功
                    IEntity s1 = (IEntity) msg.obj;
                    if (s1 == null) {
                        return;
                    }
                    handleEntity(s1);
                    break;

                case 1026: // 协议失败
                    IEntity s2 = (IEntity) msg.obj;
                    if (s2 == null) {
                        return;
                    }
                    handleError(s2);
                    break;

                case 1283: { // 用户列表
                    users = (List<UserDetailBean>) msg.obj;
                    adapter.notifyDataSetChanged(users);

                    if (users == null || users.size() == 0) {
                        showEmptyView();
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                    break;
                }
                default:

                    break;
            }
        }
    };

    /**
     * Maximum number of shares requested by one 3901 query.
     */
    private int pageSize = 300;

    public void loadShares() {
        Entity3901 entity = new Entity3901();
        long uid = SessionManager.getInstance().getUid();
        entity.meiid = uid;
        entity.querynums = pageSize;
        entity.group_id = group.group_id;

        entity.setHandler(messageHandler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        taskQueue.execute(task);
    }

    /**
     * Requests up to 50 files of one share; handleShareQuery uses the returned count to decide
     * whether to query the share again.
     */
    public void querySharedFile(String share_id) {
        long uid = SessionManager.getInstance().getUid();
        String group_id = group.group_id;

        Entity3903 entity = new Entity3903();
        entity.meiid = uid;
        entity.group_id = group_id;
        entity.share_id = share_id;


        entity.setDeviceSn(group.device_sn);
        entity.querynums = 50;
        entity.setHandler(messageHandler);
        entity.setResType(1032);

        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        taskQueue.execute(task);
    }

    /**
     * Every reply ends the refresh indicator; a non-zero code is otherwise ignored.
     */
    private void handleShareQuery(Entity3903 entity) {
        listView.stopRefreshAll();
        if (entity.getCode() != 0) {

            return;
        }

        int nums = entity.filelist == null ? 0 : entity.filelist.size();
        if (nums > 0) { // 有文件 则这个分享还存在 更新首页列表
            loadUsers();
        }

        // A reply of exactly 50 files repeats the query for the same share, while a shorter one,
        // such as 20, sets the share's status to 0 in the database.
        if (nums == entity.querynums) { //读取数量等于上限 继续读取
            querySharedFile(entity.share_id);
        } else { //读取到了全部文件 修改分享状态
            ChatDao.updateGroupParentMsgStatus(activity, entity.meiid, entity.group_id, entity.share_id, 0);
        }

    }

    /**
     * Routes successful replies by entity type; when the entity asked for a network-request
     * dialog, resetBus from the base class runs first.
     */
    protected void handleEntity(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }

        if (entity instanceof Entity3901) {
            handleShareList((Entity3901) entity);
        }  else if (entity instanceof Entity3903) {
            handleShareQuery((Entity3903) entity);
        }
    }

    /**
     * For a non-empty share list, it queries each share's files, reloads the users and requests
     * the share list again; an empty or failed reply ends the chain.
     */
    private void handleShareList(Entity3901 entity) {
        listView.stopRefreshAll();
        if (entity.getCode() != 0) {

            return;
        }

        if (entity.sharelist == null || entity.sharelist.size() == 0) {
            return;
        }

        for (int i = 0; i < entity.sharelist.size(); i++) {
            querySharedFile(entity.sharelist.get(i).share_id);
        }
        loadUsers();
        loadShares();
    }

    /**
     * 处理返回状态码不正常
     */
    protected void handleError(IEntity pro) {
        if (pro.isShowNetReqDialog()) {
            resetBus();
        }

        if (pro.getSubfunction() == 3901 || pro.getSubfunction() == 3903) { // 分享查询失败
            listView.stopRefreshAll();
        }

        // With status flag 0x08 set, only subfunction 0x0BB9 is resent and others show a timeout
        // tip; without the flag, every subfunction except 0x0E13 is resent.
        if (pro.containStatus(0x08)) {
            if (pro.getSubfunction() != 0x0BB9) {
                DownloadHelper.showTimeoutTip(activity, pro);
            } else {
                DownloadHelper.resendEntity(pro);
            }
        } else {
            if (pro.getSubfunction() != 0x0E13) {
                DownloadHelper.resendEntity(pro);
            } else {
                DownloadHelper.showTimeoutTip(activity, pro);
            }
        }


    }
}
