/*
 * Lists the phone's contacts who have an account on the server and lets the user add them as
 * friends. The list is always drawn from the local database: loadCachedContacts reads ChatDao on
 * the background executor and posts message 1281 to handler, which swaps the list into the
 * adapter. Once contacts permission is held, loadPhoneContacts reads the phone book off the main
 * thread and uploadContacts sends every mobile number in a Cloud621 request. queryUsersListener
 * matches the returned users against a fresh read of the phone book, saves the matches, and
 * reloads the cache. A tap on a row's operate view sends a Cloud610 add-friend request, which
 * marks the row as a friend on success.
 */
package com.cydeza.meicloud.activity.friend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ContactsAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ContactsBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.InfoDialog3;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.model.Cloud610Entity;
import com.cydeza.meicloud.protocol.model.Cloud621Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通讯录，获取本地手机联系人列表
 *
 */
public class ContactsActivity extends BaseTitleAct
        implements View.OnClickListener
{

    /**
     * Activity reference kept so anonymous listeners and runnables can pass it as a Context.
     */
    private Context context = this;
    private ListView listView;
    private View emptyView;

    private ContactsAdapter adapter;
    /**
     * Starts null; set only by the 1281 handler branch, which may store null or an empty list.
     */
    private List<ContactsBean> contacts;
    /**
     * Pool used for the phone-book read, the cache read and the matching step after the server
     * reply.
     */
    private LazyExecutor executor;

    private String[] permissions;
    private InfoDialog3 permissionDialog;
    /**
     * Toggled on each tap of the permission dialog's button, so taps alternate between asking for
     * the permission and opening the app settings.
     */
    private boolean settingsOpened;// 是否去打开了设置界面


    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // isRunning is inherited from BaseTitleAct; a message that arrives while it is false
            // is dropped, so a late database read does not touch the views.
            if (!isRunning)
            {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Sent by loadCachedContacts with the list from ChatDao as msg.obj.
                case 1281:
                    List<ContactsBean> list = null;
                    if (msg.obj != null)
                    {
                        list = (List<ContactsBean>) msg.obj;
                    }
                    contacts = list;
                    adapter.notifyDataSetChanged(contacts);
                    // A null or empty list shows the empty view; any other list hides it.
                    emptyView.setVisibility
                            (contacts == null || contacts.size() == 0 ? View.VISIBLE : View.GONE);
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
        setContentView(R.layout.activity_contacts);
        initStatusBarDarkFont();
        listView = findViewById(R.id.contacts_listview);
        // The permission names come from a string-array resource and are used by every check and
        // request in this class.
        permissions = getResources().getStringArray(R.array.contacts_permissions_list);
        emptyView = findViewById(R.id.contacts_tv_empty);
    }


    @Override
    public void initData()
    {
        executor = ExecutorPools.getPool2();
        //初始化联系人列表
        adapter = new ContactsAdapter(context, contacts, this);
        adapter.isShowOperate = true;
        listView.setAdapter(adapter);
        // The cached list is loaded before permission is checked, so earlier results show even
        // when permission is denied.
        loadCachedContacts();
        // When permission is already held this starts a phone-book load, and onResume starts
        // another one after it.
        checkAndRequestPermissions(permissions, 66);//获取联系人权限
    }

    private void bindClickListeners()
    {
        findViewById(R.id.activity_iv_back).setOnClickListener(this);
    }

    public void checkAndRequestPermissions(String[] permissions, int requestCode)
    {
        if (hasPermissions(permissions))
        {
            onPermissionResult(requestCode, true);
        }
        else
        {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    private boolean hasPermissions(String[] permissions)
    {
        // Below API 23 there are no runtime permissions, so every permission counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        for (String permission : permissions)
        {
            // A permission whose rationale flag is set counts as not held, even if the check
            // reports it as granted. An empty array returns true.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Granted only if every entry is PERMISSION_GRANTED, so one denial of two requested
        // permissions gives false. An empty grantResults array leaves it true.
        boolean granted = true;
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                granted = false;
            }
        }
        // onPermissionResult returns false on every path, so the result is always passed on to the
        // superclass too.
        boolean handler = onPermissionResult(requestCode, granted);
        if (!handler)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 权限申请结果
     *
     * @param requestCode 申请权限的请求码
     * @param granted     权限申请结果，是否授权
     * @return 是否处理 true表示处理，false表示要调用父类方法
     */
    public boolean onPermissionResult(int requestCode, boolean granted)
    {
        // requestCode is not read; the same handling applies to any code.
        if (granted)
        {
            loadPhoneContacts(); //获取联系人列表
        }
        else
        {
            // The dialog is built and shown only once. Later denials while the field is set show
            // no new dialog, and the field is never cleared.
            if (permissionDialog == null)
            {
                String msg = getString(R.string.contacts_permission_apply_info);
                String btnText = getString( R.string.a_key_to_open);
                permissionDialog = new InfoDialog3(context);
                permissionDialog.setListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // settingsOpened starts false, so the first tap asks for the permission
                        // again, the second tap opens the app settings, the third asks again, and
                        // so on.
                        if (settingsOpened)
                        {
                            FileUtils.openAppSettings(ContactsActivity.this);
                        }
                        else
                        {
                            checkAndRequestPermissions(permissions, 66);//获取联系人权限
                        }
                        settingsOpened = !settingsOpened;
                    }
                });
                permissionDialog.show(msg, btnText);
            }
        }
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Catches a permission granted in the settings screen: when the user returns, the dialog
        // is dismissed and the phone book is loaded.
        if (hasPermissions(permissions))
        {
            if (permissionDialog != null)
            {
                permissionDialog.dismiss();
            }
            loadPhoneContacts();//获取联系人列表
        }
    }

    /**
     * 加载手机本地联系人数据，上传服务器与服务器联系人交集好友数据显示到列表上
     */
    public void loadPhoneContacts()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on executor, so the phone-book read stays off the main thread. An empty
                // book only logs, and the list keeps its cached rows.
                List<ContactsBean> phoneContacts = FileUtils.getPhoneContacts(context);
                if (phoneContacts == null || phoneContacts.size() == 0)
                {
                    Logger.debug("ContactsActivity", "获取到的本机手机联系人为空");
                }
                else
                {
                    //上传到服务器，获取本机联系人对应的数据库用户信息
                    uploadContacts(phoneContacts);
                }
            }
        };
        executor.execute(runnable); //执行获取本机手机联系人任务
    }

    /**
     * 从缓存数据库获取联系人显示在列表上
     */
    private void loadCachedContacts()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                List<ContactsBean> cacheContacts = ChatDao.getContacts(SessionManager.getInstance().getUid());
                // The result goes back to the main thread through handler under code 1281;
                // cacheContacts may be null, and the handler treats null as empty.
                Message.obtain(handler, 1281, cacheContacts).sendToTarget();
            }
        };
        executor.execute(runnable);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.activity_iv_back:
                finish();
                break;
            case R.id.item_contacts_rl_root:
                // The row's tag under R.id.obj is read as a UserDetailBean and handed to
                // UserActivity as the Parcelable "user".
                UserDetailBean user = (UserDetailBean) v.getTag(R.id.obj);
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                ActivityUtils.startActivity(this, UserActivity.class, bundle, false);
                break;
            case R.id.item_contacts_tv_operates:
                UserDetailBean bean = (UserDetailBean) v.getTag(R.id.obj);
                // A row without a tagged bean is ignored.
                if (bean == null)
                {
                    return;
                }
                addFriend(bean.meiid);
                break;
        }
    }

    /**
     * 添加朋友
     */
    protected void addFriend(long friendMeiid)
    {
        // The progress dialog is hidden by both the success and the error listener.
        showNetReqDialog();
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud610Entity body = new Cloud610Entity();
        Request request = new GsonRequest<Cloud610Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud610Entity.class, addFriendListener(), addFriendErrorListener(), body)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // The fields are filled only when getParams runs, so the uid is whatever the
                // session holds at that moment.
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
                    // Only the first row whose meiid equals friend_meiid is marked with is_friend
                    // = 1 and redrawn; if no row matches, only the database is updated.
                    for (int i = 0; i < contacts.size(); i++)
                    {
                        ContactsBean bean = contacts.get(i);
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
                            // The friend link is written on the pool thread, after the row has
                            // already been updated in memory.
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
                hideNetReqDialog();
                // Network errors only hide the dialog and show the Volley error; the list is
                // unchanged.
                FileUtils.showVolleyError(context, error);
            }
        };
    }

    protected void uploadContacts(final List<ContactsBean> phoneContacts)
    {
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud621Entity body = new Cloud621Entity();
        Request request = new GsonRequest<Cloud621Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud621Entity.class, queryUsersListener(), queryUsersErrorListener(), body)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                body.meiid = SessionManager.getInstance().getUid();
                // Every phone contact's mobile is added in list order; the uid is read at the
                // moment getParams runs.
                for (int i = 0; i < phoneContacts.size(); i++)
                {
                    body.addQueryUser(phoneContacts.get(i).mobile);
                }
                return body.getParams();
            }
        };
        queue.add(request);
    }

    private Response.Listener<Cloud621Entity> queryUsersListener()
    {
        return new Response.Listener<Cloud621Entity>()
        {
            @Override
            public void onResponse(Cloud621Entity cloud621Entity)
            {
                handleResponse(cloud621Entity);
            }

            public void handleResponse(final Cloud621Entity cloud621Entity)
            {
                // An empty or missing user list returns at once, so the database and the shown
                // list keep their earlier contents.
                if (cloud621Entity.userlist == null || cloud621Entity.userlist.size() == 0)
                {
                    return;
                }
                //将获取到的服务器用户消息数据与本地联系人数据设置一些基本数据，存到数据库
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The phone book is read again here instead of reusing the list that was
                        // uploaded, so matching uses its current contents.
                        List<ContactsBean> phoneContacts = FileUtils.getPhoneContacts(context); //获取本地联系人
                        if (phoneContacts == null || phoneContacts.size() == 0)
                        {
                            return;
                        }
                        List<ContactsBean> friends = new ArrayList<ContactsBean>();

                        Iterator<ContactsBean> iterator = cloud621Entity.userlist.iterator();

                        long myId = SessionManager.getInstance().getUid();
                        //获取本地联系人与服务器交集
                        while (iterator.hasNext())
                        {
                            ContactsBean bean = iterator.next();
                            // The current user's own entry is skipped, even if their number is in
                            // the phone book.
                            if (bean.meiid == myId)
                            {
                                continue;
                            }
                            // Each server user is compared with every phone entry by mobile. A
                            // user whose number appears under two phone names is added twice as
                            // the same object, and its contactName ends up as the second name.
                            for (int i = 0; i < phoneContacts.size(); i++)
                            {
                                ContactsBean pb = phoneContacts.get(i);
                                if (pb.mobile.equals(bean.mobile))
                                {
                                    bean.contactName = pb.contactName;
                                    friends.add(bean);
                                }
                            }
                        }
                        //保存联系人到数据库
                        ChatDao.saveContacts(context, SessionManager.getInstance().getUid(), friends);
                        //重新获取
                        loadCachedContacts();
                    }
                });

            }
        };
    }

    public Response.ErrorListener queryUsersErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Unlike addFriendErrorListener, no dialog is hidden, because uploadContacts shows
                // none.
                FileUtils.showVolleyError(context, error);
            }
        };
    }
}
