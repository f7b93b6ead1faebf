/*
 * Shows the signed-in user's friend list with an alphabet side bar, a header row with a new-friend
 * red dot, and entry points for adding friends by search or by QR scan. Each time onVisible runs,
 * a 612 request asks the server for friend changes since the stored sync time. The response is
 * applied through ChatDao on the background executor, and refreshBadges then reads the friends and
 * the unread-new-friend count back from the database and posts them to handler, which updates the
 * adapter and the dot on the main thread. A scanned contact QR code is looked up in the local
 * database first and falls back to a 626 user query.
 */
package com.cydeza.meicloud.fragment.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.bigkoo.quicksidebar.QuickSideBarTipsView;
import com.bigkoo.quicksidebar.QuickSideBarView;
import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.CommonQrActivity;
import com.cydeza.meicloud.activity.friend.AddFriendActivity;
import com.cydeza.meicloud.activity.friend.NewFriendActivity;
import com.cydeza.meicloud.activity.friend.UserActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.adapter.UserAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FriendBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.NotifyBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.NotifyObserver;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.model.Cloud612Entity;
import com.cydeza.meicloud.protocol.model.Cloud626Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendFragment extends BaseFragment implements View.OnClickListener,
        com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener {

    /**
     * Host activity captured in onAttach and used as the Context for views, preferences, toasts
     * and activity launches; the cast in onAttach throws ClassCastException if the host is not a
     * HomeActivity.
     */
    private HomeActivity homeActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ListView listView;
    private QuickSideBarView sideBar;
    private QuickSideBarTipsView tipsView;
    private List<String> letters;
    private UserAdapter adapter;
    private View newFriendDot;
    /**
     * Background executor from ExecutorPools.getPool2(); every ChatDao call in this class runs
     * inside a runnable on a pool2 executor, never on the main thread.
     */
    private LazyExecutor executor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: initHeader finds the views, initData needs sideBar and listView to attach
        // the letters and the adapter, and bindListeners needs both the side bar and
        // friendObserver in place.
        super.onActivityCreated(savedInstanceState);
        initHeader();
        initData();
        bindListeners();
    }

    private void initHeader() {
        listView = (ListView) rootView.findViewById(R.id.fragment_friend_list_view);
        sideBar = (QuickSideBarView) rootView.findViewById(R.id.fragment_friend_quick_view);
        tipsView = (QuickSideBarTipsView) rootView.findViewById(R.id.fragment_friend_quick_tip_view);

        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));

        // The header is inflated without a parent and added as a ListView header, so it scrolls
        // with the list and sits above the first friend row.
        View view = View.inflate(homeActivity, R.layout.header_friend, null);
        view.findViewById(R.id.header_friend_rl_new_friend).setOnClickListener(this);
        view.findViewById(R.id.header_friend_rl_share_space).setOnClickListener(this);
        newFriendDot = view.findViewById(R.id.header_friend_view_new_friend_dot);
        listView.addHeaderView(view);
    }

    private void initData() {
        Logger.debug("FriendFragment", "initData");
        executor = ExecutorPools.getPool2();
        // Side bar letters come from a string-array resource; onLetterChanged later receives one
        // of these letters.
        letters = Arrays.asList(homeActivity.getResources().getStringArray(R.array.custom_quickSideBarLetters));
        sideBar.setLetters(letters);
        // The adapter starts with no data, and rows arrive only when handler receives message 1281
        // from refreshBadges. The fragment is passed as click listener, so row clicks reach
        // onClick as item_user_rl_root.
        adapter = new UserAdapter(homeActivity, null, this);
        listView.setAdapter(adapter);
    }

    private void bindListeners() {
        sideBar.setOnQuickSideBarTouchListener(this);
        rootView.findViewById(R.id.fragment_friend_iv_add).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_friend_iv_qr).setOnClickListener(this);
        // friendObserver stays attached until onDestroy, so notifications keep arriving while the
        // fragment is hidden.
        NotifyObserver.getInstance().attach(friendObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotifyObserver.getInstance().detach(friendObserver);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        Logger.debug("FriendFragment", "onVisible");
        // The fetch starts first but finishes asynchronously. refreshBadges below shows what is
        // already in the database, and the 612 response triggers a second refreshBadges once the
        // new rows are saved.
        fetchFriendList();  // 612请求
        refreshBadges();  //  初始化各种加载
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    /**
     * QuickSideBarView listener
     */
    @Override
    public void onLetterChanged(String letter, int position, float y) {
        // The tip bubble is drawn 15dp below the touch point.
        tipsView.setText(letter, position, y + DensityUtils.dpToPx(15.0F));

        int selectPosition = adapter.getLetterPosition(letter);
        // -1 means the adapter has no friend under this letter, so the list stays where it is.
        if (selectPosition == -1) {
            return;
        }
        listView.setSelection(selectPosition);
    }

    @Override
    public void onLetterTouching(boolean visible) {
        tipsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 612好友更新列表
     */
    private void fetchFriendList() {
        RequestQueue queue = MyVolley.getRequestQueue();
        Cloud612Entity request = new Cloud612Entity();
        // getParams is overridden so the uid and the sync time are read when Volley builds the
        // request body, not when the request is queued.
        queue.add(new GsonRequest<Cloud612Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud612Entity.class, createFriendListListener(),
                FileUtils.getErrorListener(homeActivity, false), request) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                request.meiid = SessionManager.getInstance().getUid();
                // The last sync time is stored per user under the prefix key plus the uid. When
                // nothing is stored it is 0, which asks for all changes since time 0.
                request.time = AppPreferences.getInstance(homeActivity)
                        .getLong(homeActivity.getString(R.string.KEY_QUERY_FRIEND_TIME_PREFIX_) + request.meiid, 0L);
                return request.getParams();
            }
        });
    }

    private Response.Listener<Cloud612Entity> createFriendListListener() {
        return new Response.Listener<Cloud612Entity>() {
            @Override
            public void onResponse(final Cloud612Entity response) {
                // A response with a non-zero code is dropped without touching the database or the
                // stored sync time.
                if (response.getCode() != 0) {
                    return;
                }

                // Database work runs off the main thread; response is final so the runnable can
                // read it.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        long uid = SessionManager.getInstance().getUid();
                        // time ends as the largest update_time in the response. Example: entries
                        // (update 100, available 1) and (update 250, available 0) give time 250,
                        // list holding the first bean and deletes holding the second friend_meiid.
                        // An entry whose is_available is neither 0 nor 1 only counts toward time.
                        long time = 0L;
                        // Both lists stay null when the response has no matching entries, and they
                        // are passed to ChatDao as they are.
                        List<FriendBean> list = null;
                        List<Long> deletes = null;
                        if (response.friend_list != null) {
                            for (int i = 0; i < response.friend_list.size(); i++) {
                                FriendBean bean = response.friend_list.get(i);
                                if (bean.update_time > time) {
                                    time = bean.update_time;
                                }
                                if (bean.is_available == 0) {
                                    if (deletes == null) {
                                        deletes = new ArrayList<>();
                                    }
                                    deletes.add(bean.friend_meiid);
                                } else if (bean.is_available == 1) {
                                    if (list == null) {
                                        list = new ArrayList<>();
                                    }
                                    list.add(bean);
                                }
                            }
                        }

                        // Deletions are applied before saves.
                        ChatDao.deleteFriends(uid, deletes);
                        ChatDao.saveFriends(uid, list);

                        Logger.debug("FriendFragment", "612返回刷新");
                        // Runs after the saves, so the list and the dot reflect the new rows.
                        refreshBadges();

                        // Saving only a non-zero time keeps the previous sync point when the
                        // response has no entries, so the next 612 request asks from the same
                        // time.
                        if (time != 0) {
                            AppPreferences.getInstance(homeActivity).putLong(
                                    homeActivity.getString(R.string.KEY_QUERY_FRIEND_TIME_PREFIX_) + uid, time);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //   扫二维码添加好友
            case R.id.fragment_friend_iv_qr: {
                ActivityUtils.startActivityForResult(homeActivity, CommonQrActivity.class, 262, false);
            }
            break;
            case R.id.fragment_friend_iv_add: {
                ActivityUtils.startActivity(homeActivity, AddFriendActivity.class, false);
            }
            break;
            case R.id.item_user_rl_root: {
                // Each row view carries its UserDetailBean as a tag under R.id.obj.
                UserDetailBean bean = (UserDetailBean) v.getTag(R.id.obj);
                openUserDetail(bean);
            }
            break;
            case R.id.header_friend_rl_new_friend: {
                ActivityUtils.startActivity(homeActivity, NewFriendActivity.class, false);
                // Marking read runs in the background. Message 1376 with false then hides the
                // header dot, and HIDE_FRIEND_DOT tells other observers to hide theirs.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ChatDao.markNewFriendsRead(SessionManager.getInstance().getUid());
                        Message.obtain(handler, 1376, 1, 0, false).sendToTarget();
                        FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_HIDE_FRIEND_DOT, null);
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is tested: 1283 with a non-empty "qr" string extra is treated as a scan
        // result.
        if (resultCode == 1283) {
            if (data == null) {
                return;
            }
            String content = data.getStringExtra("qr");
            if (TextUtils.isEmpty(content)) {
                return;
            }
            // parseMeiid returns 0 for any content that is not JSON with a numeric meiid, and that
            // case is shown as a QR error.
            final long friendMeiid = parseMeiid(content);
            if (friendMeiid == 0) {
                ToastUtil.showResId(homeActivity, R.string.qr_code_error);
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    long uid = SessionManager.getInstance().getUid();
                    // A known friend opens directly from local data. An unknown id goes through a
                    // 626 query, whose listener saves the user and then opens the detail page.
                    UserDetailBean bean = ChatDao.queryFriendDetail(uid, friendMeiid);
                    if (bean == null) {
                        List<Long> list = new ArrayList<>();
                        list.add(friendMeiid);
                        queryUsers(list);
                    } else {
                        openUserDetail(bean);
                    }
                }
            });
        }
    }

    /**
     * 联系人二维码
     * {"meiid": ...}
     */
    public long parseMeiid(String content) {
        try {
            // Example: {"meiid": 1001} returns 1001. Plain text, or a JSON object without meiid,
            // throws JSONException and yields 0.
            JSONObject object = new JSONObject(content);
            return object.getLong("meiid");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 626 用户信息查询
     */
    protected void queryUsers(List<Long> list) {
        RequestQueue queue = MyVolley.getRequestQueue();
        Cloud626Entity request = new Cloud626Entity();
        // One 626 request can carry several ids; each one is added to the query before sending.
        for (int i = 0; i < list.size(); i++) {
            request.addQueryUser(list.get(i));
        }
        queue.add(new GsonRequest<Cloud626Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud626Entity.class, createUserListListener(),
                FileUtils.getErrorListener(homeActivity, true), request) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                request.meiid = SessionManager.getInstance().getUid();
                return request.getParams();
            }
        });
    }

    private Response.Listener<Cloud626Entity> createUserListListener() {
        return new Response.Listener<Cloud626Entity>() {
            @Override
            public void onResponse(final Cloud626Entity response) {
                // A missing or empty user list is ignored, so an unknown QR id opens nothing.
                if (response.userlist == null || response.userlist.size() == 0) {
                    return;
                }

                ExecutorPools.getPool2().execute(new Runnable() {
                    @Override
                    public void run() {
                        ChatDao.saveUsers(response.userlist);
                        // Only the first returned user is opened; onActivityResult calls
                        // queryUsers with a single id.
                        UserDetailBean bean = response.userlist.get(0);
                        openUserDetail(bean);
                    }
                });
            }
        };
    }

    /**
     * 打开用户详情
     */
    private void openUserDetail(UserDetailBean bean) {
        Bundle bundle = new Bundle();
        // UserActivity receives the bean as a Parcelable under the "user" key.
        bundle.putParcelable("user", bean);
        ActivityUtils.startActivity(homeActivity, UserActivity.class, bundle, false);
    }

    private void refreshBadges() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long uid = SessionManager.getInstance().getUid();
                // The result goes two ways: to handler for this fragment's header dot, and through
                // FileUtils.notifyObservers so other observers can show or hide their own dot.
                boolean flag = ChatDao.countUnreadNewFriends(uid) > 0;
                Message.obtain(handler, 1376, 1, 0, flag).sendToTarget();
                // 好友新请求
                if (flag) {
                    Logger.debug("FriendFragment", "通知通讯录小红点");
                    // friendObserver is attached as well, so this SHOW notification makes it
                    // recount and post message 1376 a second time.
                    FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_SHOW_FRIEND_DOT, null);
                } else {
                    FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_HIDE_FRIEND_DOT, null);
                }
                // Friends are read after the count in the same runnable and then handed to the
                // main thread as message 1281.
                List<UserDetailBean> list = ChatDao.getFriends(uid);
                Message.obtain(handler, 1281, list).sendToTarget();   //   子线程发送到主线程去
            }
        });
    }

    private Observer friendObserver = new Observer() {
        @Override
        public void update(Object event) {
            NotifyBean notifyBean = (NotifyBean) event;
            if (notifyBean == null) {
                return;
            }
            // Only NOTIFY_TYPE_SHOW_FRIEND_DOT is handled; hide events and other types are ignored
            // here.
            switch (notifyBean.type) {
                case MbkConstants.NOTIFY_TYPE_SHOW_FRIEND_DOT: {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Recounts from the database instead of trusting the event, then
                            // updates the header dot through message 1376.
                            boolean flag = ChatDao.countUnreadNewFriends(SessionManager.getInstance().getUid()) > 0;
                            Message.obtain(handler, 1376, 1, 0, flag).sendToTarget();
                        }
                    });
                }
                break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_friend;
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    /**
     * Main-thread receiver for background results: 1281 carries the friend list for the adapter,
     * and 1376 carries a Boolean for the new-friend dot with arg1 set to 1.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 刷新 好友列表
                case 1281: {
                    List<UserDetailBean> list = (List<UserDetailBean>) msg.obj;
                    adapter.notifyDataSetChanged(list);
                }
                break;
                // 新朋友，红点
                case 1376: {
                    // Every sender of 1376 in this class sets arg1 to 1; any other arg1 leaves the
                    // dot unchanged.
                    if (msg.arg1 == 1) {
                        Boolean isUnread = (Boolean) msg.obj;
                        if (isUnread == null) {
                            return;
                        }
                        newFriendDot.setVisibility(isUnread ? View.VISIBLE : View.GONE);
                    }
                }
                break;
            }
        }
    };
}
