/*
 * Shows the group chat list and a transfer-count badge, keeping both in step with local storage
 * and the server. Chats are read from ChatDao on a background executor and handed to the handler
 * as message 1281, which refreshes the adapter and shows or hides the group-space dot; message
 * 1313 redraws the badge from SessionManager's transfer count. Observers attached in
 * onActivityCreated and detached in onDestroy trigger these paths on new messages and transmit
 * events. Until a ChatDao flag is set, creation also fetches the group list (request 618), saves
 * groups and chats, then fetches each available group's members (request 624), each reply ending
 * in a chat reload.
 */
package com.cydeza.meicloud.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.NoDeviceActivity;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.activity.group.CreateGroupActivity;
import com.cydeza.meicloud.activity.group.GroupHelpActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.adapter.ChatListAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.NotifyBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.NotifyObserver;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.TransmitObserver;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.Cloud618Entity;
import com.cydeza.meicloud.protocol.model.Cloud624Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupFragment extends BaseFragment implements View.OnClickListener {

    private HomeActivity activity;

    private ImageView taskIcon = null;

    private TextView taskCountView = null;

    private ListView listView = null;

    private ChatListAdapter adapter = null;

    /**
     * Latest list read from ChatDao; it stays null until the first 1281 message, and the adapter
     * is built with that initial value.
     */
    private List<ChatBean> chats = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; background tasks post here
     * so the adapter and the badge views are updated on that thread rather than on the executor.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 1281:
                    chats = (List<ChatBean>) msg.obj;
                    adapter.notifyDataSetChanged(chats);
                    // Runs after the adapter update so the dot reflects the same list the user now
                    // sees.
                    updateTaskBadge();
                    break;
                case 1313:
                    // Nothing is drawn while the icon is hidden or mid-animation; a later 1313
                    // message, from the transmit observer or onVisible, redraws it.
                    if (taskIcon.getVisibility() == View.GONE) {
                        return;
                    }
                    if (taskIcon.getAnimation() != null) {
                        return;
                    }
                    int taskCount = SessionManager.getInstance().getTransferCount();
                    // While ViewAnimUtils reports an animation running, the count is treated as 0
                    // so the badge is hidden.
                    if (ViewAnimUtils.running) {
                        taskCount = 0;
                    }
                    if (taskCount == 0) {
                        taskCountView.setVisibility(View.GONE);
                    } else {
                        taskCountView.setVisibility(View.VISIBLE);
                        // Caps the text at three digits: 42 shows as "42", 1000 as "999+".
                        String countText = taskCount > 999 ? "999+" : taskCount + "";
                        taskCountView.setText(countText);
                    }
                    break;
            }
        }

        // Posts SHOW_GROUP_SPACE_DOT when any chat has newest_count above 0, else HIDE; for counts
        // [0, 3] the dot is shown. A null or empty list returns early and leaves the dot as it
        // was.
        private void updateTaskBadge() {
            if (chats == null || chats.size() == 0) {
                return;
            }
            boolean hasUnreadMessage = false;
            for (int i = 0; i < chats.size(); i++) {
                if (chats.get(i).newest_count > 0) {
                    hasUnreadMessage = true;
                    break;
                }
            }
            FileUtils.notifyObservers(hasUnreadMessage ? MbkConstants.NOTIFY_TYPE_SHOW_GROUP_SPACE_DOT : MbkConstants.NOTIFY_TYPE_HIDE_GROUP_SPACE_DOT, null);
        }
    };

    /**
     * Reacts only to NOTIFY_TYPE_NEW_MSG by rereading chats; null data and other types are
     * ignored.
     */
    private Observer notifyObserver = new Observer() {

        @Override
        public void update(Object data) {
            NotifyBean bean = (NotifyBean) data;
            if (bean == null) {
                return;
            }
            if (bean.type == MbkConstants.NOTIFY_TYPE_NEW_MSG) {
                loadChats();
            }
        }
    };

    /**
     * Any transmit event, whatever its data, just asks the handler to redraw the badge.
     */
    private Observer transmitObserver = new Observer() {

        @Override
        public void update(Object data) {
            handler.sendEmptyMessage(1313);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group;
    }

    @Override
    public boolean isBackHandled() {
        // Back on this tab switches the parent ShareFragment to tab 0. If the parent is anything
        // else, back is not handled here.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ShareFragment) {
            ((ShareFragment) parentFragment).selectTab(0);
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity, or the cast fails; this reference is the Context for
        // the header view, the adapter and every activity launch.
        this.activity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initTitleBar must run first: it looks up listView, taskIcon and taskCountView, which
        // initAdapter and registerListeners dereference.
        initTitleBar();
        initAdapter();
        registerListeners();
    }

    private void initTitleBar() {
        Logger.debug("GroupFragment", "initView");
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
        taskIcon = (ImageView) rootView.findViewById(R.id.fragment_group_iv_task);
        taskCountView = (TextView) rootView.findViewById(R.id.fragment_group_tv_taskcount);
        listView = (ListView) rootView.findViewById(R.id.fragment_group_list_view);
        View headView = View.inflate(this.activity, R.layout.include_group_head, null);
        headView.findViewById(R.id.group_head_iv_help).setOnClickListener(this);
        // The help header is added before setAdapter, the order older ListView versions require;
        // false makes the header itself non-selectable, so its clicks arrive through the help
        // icon's listener.
        listView.addHeaderView(headView, null, false);
    }

    private void initAdapter() {
        // The adapter starts with the current chats value, null on first creation, and gets this
        // fragment as click listener so chat rows reach onClick.
        adapter = new ChatListAdapter(this.activity, chats, this);
        listView.setAdapter(adapter);

        ExecutorPools.getPool2().execute(new Runnable() {

            @Override
            public void run() {
                long meiid = SessionManager.getInstance().getUid();
                // Fetches the group list only while the per-user flag is 0; handleGroupResponse
                // sets it to 1 once the server returns fewer groups than querynumber, so until
                // then each creation of the fragment repeats the fetch from the last stored
                // compare time.
                if (ChatDao.getConfigInt(meiid, "key_have_group_list") == 0) {
                    long time = ChatDao.getConfigLong(meiid, MbkConstants.getKeyProtocolCompareTime(618, "0"));
                    requestGroupList(time);
                }
            }
        });
    }

    private void registerListeners() {
        taskIcon.setOnClickListener(this);
        taskCountView.setOnClickListener(this);
        rootView.findViewById(R.id.fragment_friend_iv_add).setOnClickListener(this);

        // Attached here and detached in onDestroy; the two calls must stay paired or the
        // singletons keep calling into this fragment after it is destroyed.
        TransmitObserver.getInstance().attach(transmitObserver);
        NotifyObserver.getInstance().attach(notifyObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TransmitObserver.getInstance().detach(transmitObserver);
        NotifyObserver.getInstance().detach(notifyObserver);
    }

    /**
     * 加载群聊列表及其他设备聊天
     */
    private void loadChats() {
        ExecutorPools.getPool2().execute(new Runnable() {

            public void run() {
                try {
                    // Runs on the executor and delivers the result as message 1281. On any
                    // exception the trace is printed and no message is sent, so the shown list
                    // stays as it was.
                    List<ChatBean> list = ChatDao.getChatList(
                            activity, SessionManager.getInstance().getUid());
                    Message msg = Message.obtain(handler,
                            1281, list);
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Redraws the badge and rereads chats each time the tab becomes visible.
        this.handler.sendEmptyMessage(1313);
        loadChats();
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_head_iv_help:
                ActivityUtils.startActivity(this.activity, GroupHelpActivity.class, false);
                break;
            case R.id.item_chat_list_rl_root:
                // The clicked row's ChatBean is read from its R.id.obj tag; without one the click
                // is ignored, otherwise it is passed to ChatActivity under the key "ChatBean".
                ChatBean bean = (ChatBean) v.getTag(R.id.obj);
                if (bean == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("ChatBean", bean);
                ActivityUtils.startActivity(this.activity, ChatActivity.class, bundle, false);
                break;
            case R.id.fragment_friend_iv_add:
                ExecutorPools.getCachedPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        long meiid = SessionManager.getInstance().getUid();
                        // Counts the user's bound devices on a background executor: with none the
                        // user is sent to NoDeviceActivity, otherwise to CreateGroupActivity.
                        int count = BindYunbangManager.getInstance().countByMasterMeiid(meiid);
                        if (count <= 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", getString(R.string.create_share_group));
                            ActivityUtils.startActivity(activity, NoDeviceActivity.class, false);
                        } else {
                            ActivityUtils.startActivity(activity, CreateGroupActivity.class, false);
                        }
                    }
                });
                break;
        }
    }

    /**
     * 请求群信息
     */
    protected void requestGroupList(long currentTime) {
        releaseBus();
        RequestQueue mQueue = MyVolley.getRequestQueue();
        // The request carries the compare time and the current uid; getParams below turns the
        // entity into the POST form fields, and failures go to FileUtils' error listener with
        // nothing further done here.
        final Cloud618Entity mRequestEntity = new Cloud618Entity();
        mRequestEntity.time = currentTime;
        mRequestEntity.meiid = SessionManager.getInstance().getUid();

        Request<Cloud618Entity> request = new GsonRequest<Cloud618Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud618Entity.class,
                createGroupListListener(), FileUtils.getErrorListener(activity, false),
                mRequestEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mRequestEntity.getParams();
            }
        };
        mQueue.add(request);
    }

    private Response.Listener<Cloud618Entity> createGroupListListener() {
        return new Response.Listener<Cloud618Entity>() {
            @Override
            public void onResponse(Cloud618Entity entity) {
                handleGroupResponse(entity);
            }

            /**
             * 处理群响应
             */
            public void handleGroupResponse(final Cloud618Entity entity) {
                // The reply is stored on a background executor; a non-zero code skips everything,
                // leaving the flag and compare time unchanged so the next creation fetches again.
                ExecutorPools.getPool2().execute(new Runnable() {

                    public void run() {
                        GroupBean friend = null;
                        if (entity.getCode() == 0) {
                            // A null list or one shorter than querynumber is taken as the end of
                            // the list and sets the flag that stops later fetches; for example
                            // querynumber 20 with 7 groups sets it.
                            if (entity.group_list == null || entity.group_list.size() < entity.querynumber) {
                                ChatDao.saveConfigInt(entity.meiid, "key_have_group_list", 1);
                            }
                            ChatDao.saveGroupList(entity.meiid, entity.group_list);
                            if (entity.group_list != null && entity.group_list.size() > 0) {
                                // Tracks the newest update_time, starting from entity.time: with
                                // time 100 and groups updated at 150 and 120, 150 is stored as the
                                // next compare time; if none exceeds 100, nothing is written.
                                long time = entity.time;
                                for (int i = 0; i < entity.group_list.size(); i++) {
                                    friend = entity.group_list.get(i);
                                    if (time < friend.update_time) {
                                        time = friend.update_time;
                                    }
                                    // Only groups with is_available 1 get a chat row and a member
                                    // fetch; the others are still saved by saveGroupList above.
                                    if (friend.is_available == 1) {
                                        ChatDao.saveChat(ChatTargetType.GROUP, entity.meiid, friend.group_id, friend.faceurl, "", friend.update_time);
                                        //请求群组成员信息
                                        requestGroupMembers(entity.meiid, friend);
                                    }
                                }
                                if (time != entity.time) {
                                    ChatDao.saveConfigLong(entity.meiid, MbkConstants.getKeyProtocolCompareTime(618, "0"), time);
                                }
                            }
                        }
                    }
                });
            }

        };
    }

    /**
     * 请求群组成员信息
     */
    public void requestGroupMembers(long meiid, final GroupBean bean) {
        RequestQueue mQueue = MyVolley.getRequestQueue();
        final Cloud624Entity mRequestEntity = new Cloud624Entity();
        mRequestEntity.meiid = meiid;
        mRequestEntity.group_id = bean.group_id;

        mQueue.add(new GsonRequest<Cloud624Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud624Entity.class,
                new Response.Listener<Cloud624Entity>() {
                    @Override
                    public void onResponse(Cloud624Entity entity) {
                        handleMembersResponse(entity);
                    }

                    /**
                     * 处理群组成员响应
                     */
                    public void handleMembersResponse(final Cloud624Entity entity) {
                        // A non-zero code returns before any storage work and before the chat
                        // reload in the finally below.
                        if (entity.code != 0) {
                            return;
                        }
                        ExecutorPools.getPool2().execute(new Runnable() {

                            public void run() {
                                try {
                                    ChatDao.saveUsers(entity.userlist);
                                    ChatDao.saveGroupMembers(entity.meiid, entity.group_id, entity.userlist,
                                            bean.master_meiid);
                                    // Users and members are saved first; an empty or null userlist
                                    // then returns, skipping the stale-member pass, though the
                                    // finally still reloads chats.
                                    if (entity.userlist == null || entity.userlist.size() == 0) {
                                        return;
                                    }
                                    List<GroupMemberBean> list = ChatDao.getGroupMembers(meiid, bean.group_id, 0, 0);
                                    if (list == null) {
                                        return;
                                    }
                                    // Collects stored members not found in the fresh userlist,
                                    // matched through contains and so through GroupMemberBean's
                                    // equals, and deletes them; the list is created lazily, so
                                    // when every member matches nothing is deleted.
                                    List<GroupMemberBean> deletedMembers = null;
                                    for (int j = 0; j < list.size(); j++) {
                                        GroupMemberBean m = list.get(j);
                                        if (!entity.userlist.contains(m)) {
                                            if (deletedMembers == null) {
                                                deletedMembers = new ArrayList<>();
                                            }
                                            deletedMembers.add(m);
                                        }
                                    }
                                    if (deletedMembers == null) {
                                        return;
                                    }
                                    ChatDao.deleteGroupMembers(meiid, bean.group_id, deletedMembers);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Every path that enters the try, including the early returns
                                    // and exceptions, ends here, so chats are reread once per
                                    // member reply with code 0.
                                    loadChats();
                                }
                            }
                        });
                    }
                }, FileUtils.getErrorListener(activity, false),
                mRequestEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mRequestEntity.getParams();
            }
        });
    }

}
