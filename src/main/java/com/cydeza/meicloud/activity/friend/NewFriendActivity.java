/*
 * Shows the new-friend list and the same search layer as the add-friend screen. Each onResume
 * reloads the list from ChatDao on a pool thread and hands it to the main thread through handler
 * under code 1281, so the list is fresh when the user returns from UserActivity. searchFragment is
 * non-null only while the search fragment is attached, and showSearchFragment, hideSearchFragment
 * and onBackPressed all rely on that. Tapping a row opens UserActivity. Tapping its operate view
 * sends a Cloud610 add-friend request and, on success, marks the matching row and saves the friend
 * link in the database.
 */
package com.cydeza.meicloud.activity.friend;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.NewFriendAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.NewFriendBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.fragment.AddFriendFragment;
import com.cydeza.meicloud.protocol.model.Cloud610Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.List;
import java.util.Map;

/**
 * 新的朋友
 *
 */
public class NewFriendActivity extends BaseTitleAct implements View.OnClickListener
{
    /**
     * Activity reference kept so anonymous listeners and runnables can pass it as a Context.
     */
    private Context context = this;

    private View content;
    private AnimatorSet animatorSet;
    private FrameLayout container;
    /**
     * Non-null exactly while showSearchFragment's fragment is attached; hideSearchFragment resets
     * it to null.
     */
    private AddFriendFragment searchFragment; //搜索界面
    private ListView listView;

    private NewFriendAdapter adapter;
    /**
     * Null until the first 1281 message; each reload replaces it with the list read by
     * loadNewFriends.
     */
    private List<NewFriendBean> friends;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // isRunning is inherited from BaseTitleAct; a message that arrives while it is false
            // leaves friends and the adapter unchanged.
            if (!isRunning)
            {
                return;
            }
            switch (msg.what)
            {
                case 1281:
                    // msg.obj is the list from ChatDao.getNewFriends and is stored as it is,
                    // without a null check.
                    friends = (List<NewFriendBean>) msg.obj;
                    adapter.notifyDataSetChanged(friends);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView()
    {
        setContentView(R.layout.activity_new_friend);
        initStatusBarDarkFont();
        container = findViewById(R.id.new_friend_container);
        content = findViewById(R.id.new_friend_content);
        listView = findViewById(R.id.new_friend_listview);
    }


    @Override
    public void initData()
    {
        // The adapter starts with a null list, and the activity is its third argument; rows arrive
        // after onResume's first load.
        adapter = new NewFriendAdapter(this, friends, this);
        listView.setAdapter(adapter);
    }

    private void bindClickListeners()
    {
        findViewById(R.id.activity_iv_back).setOnClickListener(this);
        findViewById(R.id.new_friend_ll_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.activity_iv_back:
                finish();
                break;
            // This id is not among those bound in bindClickListeners; when a click with it reaches
            // this listener, it closes the search layer.
            case R.id.fragment_tadd_friend_iv_back:
                hideSearchFragment();
                break;
            case R.id.new_friend_ll_search:
                showSearchFragment();
                break;
            case R.id.item_new_friend_rl_root:
                // The row's tag under R.id.obj is read as a UserDetailBean and passed to
                // UserActivity under the key "user".
                UserDetailBean user = (UserDetailBean) v.getTag(R.id.obj);
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                ActivityUtils.startActivity(this, UserActivity.class, bundle, false);
                break;
            case R.id.item_new_friend_tv_operates:
                UserDetailBean bean = (UserDetailBean) v.getTag(R.id.obj);
                // The tagged bean's meiid is the friend id sent to the server.
                addFriend(bean.meiid);
                break;
        }
    }

    public void showSearchFragment()
    {
        // Guard against adding the same fragment again under the tag "search" when the search row
        // is tapped twice.
        if (searchFragment != null)
        {
            return;
        }

        if (searchFragment == null)
        {
            searchFragment = new AddFriendFragment();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The fragment is added on top of the container's existing children; commit only schedules
        // the transaction.
        fragmentTransaction.add(R.id.new_friend_container, searchFragment, "search");
        fragmentTransaction.commit();

        // Two fades of content start here, the helper's 300 ms one and a 250 ms accelerating one;
        // both end at alpha 0.
        ViewAnimUtils.fadeAlpha(content, 1.0f, 0.0f, 300);
        startAlphaAnimaAndHideView(content);
    }


    public void hideSearchFragment()
    {
        if (searchFragment == null)
        {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.remove(searchFragment);
        fragmentTransaction.commit();
        searchFragment = null;
        // Cancel stops the latest fade at its current alpha, and content alpha is then forced back
        // to 1 so the list is visible again.
        if (animatorSet != null)
        {
            animatorSet.cancel();
        }
        content.setAlpha(1.0f);
    }

    /**
     * 属性动画，透明动画执行，并且隐藏view
     */
    public void startAlphaAnimaAndHideView(View view)
    {
        if (view == null)
        {
            return;
        }
        // A new set replaces the field each call, so hideSearchFragment can cancel only the
        // latest; the view's visibility is not changed.
        animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.f));
        animatorSet.setDuration(250);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the search layer first; the activity finishes only when the layer is already
        // closed.
        if (searchFragment != null)
        {
            hideSearchFragment();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to the screen, including the first start, so the list always
        // reflects the database.
        loadNewFriends();
    }

    public void loadNewFriends()
    {
        ExecutorPools.getPool2().execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<NewFriendBean> list = ChatDao.getNewFriends(context, SessionManager.getInstance().getUid());
                // The result goes back to the main thread through handler under code 1281.
                Message.obtain(handler, 1281, list).sendToTarget();
            }
        });

    }

    /**
     * 添加朋友
     */
    protected void addFriend(long friendMeiid)
    {
        showNetReqDialog();
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud610Entity body = new Cloud610Entity();
        Request request = new GsonRequest<Cloud610Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud610Entity.class, addFriendListener(), addFriendErrorListener(), body)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Fields are filled only when getParams runs, so the uid is read from the session
                // at that moment.
                body.meiid = SessionManager.getInstance().getUid();
                body.friend_meiid = friendMeiid;
                return body.getParams();
            }
        };
        queue.add(request);
    }

    private Response.Listener<Cloud610Entity> addFriendListener()
    {
        return new Response.Listener<Cloud610Entity>()
        {
            @Override
            @SuppressLint("StringFormatMatches")
            public void onResponse(final Cloud610Entity entity)
            {
                hideNetReqDialog();
                // Code 0 means success; any other code shows a toast made from the code and the
                // server message.
                if (entity.getCode() == 0)
                {
                    ToastUtil.showText(context, getString(R.string.add_success));
                    // friends is filled by the 1281 handler. Only the first entry with the
                    // returned friend_meiid is marked with is_friend = 1 and redrawn.
                    for (int i = 0; i < friends.size(); i++)
                    {
                        NewFriendBean bean = friends.get(i);
                        if (bean.meiid == entity.friend_meiid)
                        {
                            bean.is_friend = 1;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    ExecutorPools.getPool2().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The friend link is saved on a pool thread; the next onResume reload
                            // reads it back.
                            ChatDao.saveFriend(entity.meiid, entity.friend_meiid);// 添加朋友到数据库
                        }
                    });
                }
                else
                {
                    ToastUtil.showText(context,
                            getString(R.string.error_code_msg, entity.getCode(), entity.getMessage()));
                }
            }
        };
    }

    public Response.ErrorListener addFriendErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On a network error the dialog is hidden and the Volley error is shown; no row
                // changes.
                hideNetReqDialog();
                FileUtils.showVolleyError(context, error);
            }
        };
    }
}
