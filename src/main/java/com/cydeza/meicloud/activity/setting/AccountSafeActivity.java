/*
 * Shows the account-and-security settings list and routes each row to its edit screen or to
 * sign-out. Every onResume reads the cached may-change-account flag, sends a POST asking the
 * server for the current flag, and rebuilds the rows on a pool thread. The worker posts the
 * finished list to the main-thread handler under what 1281, and the handler hands it to the
 * adapter only while the activity is running. A successful server reply saves the new flag and
 * rebuilds the rows again, so the account row's clickability follows the server. Row clicks reach
 * onClick with the row id stored as a view tag, and handleItemClick dispatches them.
 */
package com.cydeza.meicloud.activity.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.personalcenter.ChangeAccountActivity;
import com.cydeza.meicloud.activity.personalcenter.ChangeNameActivity;
import com.cydeza.meicloud.activity.personalcenter.ChangePasswordActivity;
import com.cydeza.meicloud.adapter.ItemAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.protocol.model.Cloud627Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 账号安全设置界面
 *
 */
public class AccountSafeActivity extends BaseTitleAct implements View.OnClickListener {

    /**
     * Kept as a field so the anonymous listeners and runnables below can use the activity as a
     * Context without writing AccountSafeActivity.this.
     */
    private Context context = this;

    private ListView listView;//账号安全设置列表

    private ItemAdapter adapter;

    /**
     * Starts null. Only the main-thread handler replaces it, once the worker in loadItems has
     * posted a built list.
     */
    private List<ItemBean> items;

    //用户是否可修改账号
    private boolean enabled;

    /**
     * initView must run before initData because initData attaches the adapter to listView. The
     * rows are filled later, from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClicks();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_account_safe);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.account_safe_listview);
    }

    @Override
    public void initData() {
        FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), getString(R.string.account_and_safe));
        // The adapter starts with items still null. Passing this activity as its click listener is
        // what sends row clicks back to onClick.
        adapter = new ItemAdapter(context, items, this);
        listView.setAdapter(adapter);
    }

    private void bindClicks() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached flag is read first so the list built straight away shows the last known
        // value. requestSafeStatus may correct it and cause a second rebuild.
        enabled = PreferenceUtils.isCanAlterAccountNumber();
        requestSafeStatus();
        loadItems();
    }

    /**
     * 在线程中装配数据
     */
    private void loadItems() {
        // The list is built off the main thread and never touches the adapter here. It reaches the
        // UI only through the handler message at the end.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<ItemBean> list = new ArrayList<>();
                UserDetailBean bean = SessionManager.getInstance().getUserDetail();
                list.add(ItemBean.getNormalItemBean(R.id.name, getString(R.string.comuser_name), bean.username));
                //账号项是否可点击取决于是否可以修改账号
                ItemBean accountItem = ItemBean.getNormalItemBean(R.id.account, getString(R.string.login_MeiID), bean.account_number);
                // A row built with enabled false is shown as not clickable. handleItemClick checks
                // enabled again, because the flag can change after the list was built.
                accountItem.isClick = enabled;
                list.add(accountItem);
                //手机号码
                if (!TextUtils.isEmpty(bean.mobile)) {
                    // The mobile and email rows are added only when that value is non-empty, so
                    // the list can have from four to six rows.
                    list.add(ItemBean.getNormalItemBean(R.id.mobile, getString(R.string.mobile), bean.mobile));
                }
                //邮箱账号
                if (!TextUtils.isEmpty(bean.email)) {
                    list.add(ItemBean.getNormalItemBean(R.id.email, getString(R.string.email), bean.email));
                }
                //账号类型为0或1时，可以修改密码
                int code = ValidateUtil.getAccountType(SessionManager.getInstance().getUserId());
                // Only account types 0 and 1 get the change-password row. handleItemClick repeats
                // the same check before opening that screen.
                if (code == 0 ||
                        code == 1) {
                    //修改登录密码
                    list.add(ItemBean.getNormalItemBean(R.id.alter_password, getString(R.string.alter_login_password),null));
                }
                //退出登录
                list.add(ItemBean.getBtnItemBean(R.id.exit, getString(R.string.exit_login), -1, DensityUtils.dp2px(49.0F), R.drawable.selector_white_bkg, 15, R.color.c_222222));
                // The message is queued to the handler created on the main thread, so the list is
                // swapped in on the UI thread.
                Message.obtain(handler, 1281, list).sendToTarget();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_btn_rl_root://Item项被点击
                // The row id is read from the tag stored under key R.id.id. A tag of 0 marks a row
                // with no action, and the click is ignored.
                int itemId = (int) v.getTag(R.id.id);
                if (itemId == 0) {
                    return;
                }
                handleItemClick(itemId);
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * 处理ITem点击事件
     * @param itemId item的id
     */
    private void handleItemClick(int itemId) {
        switch (itemId) {
            case R.id.name:
                //修改用户名
                ActivityUtils.startActivity(this, ChangeNameActivity.class, false);
                break;
            case R.id.account:
                //修改账号
                if (!enabled) {
                    // This re-check covers a server reply that turned the flag off after the rows
                    // were drawn as clickable.
                    return;
                }
                ActivityUtils.startActivity(this, ChangeAccountActivity.class, false);
                break;
            case R.id.mobile:
                //手机用户账号
                Bundle mobileBundle = new Bundle();
                // Both the mobile row and the email row open UserIdCheckActivity. Only the int
                // extra "mode" differs: 0 here and 1 for email.
                mobileBundle.putInt("mode", 0);
                ActivityUtils.startActivityWithExtras(this, UserIdCheckActivity.class, mobileBundle, false);
                break;
            case R.id.email:
                //邮箱用户账号
                Bundle emailBundle = new Bundle();
                emailBundle.putInt("mode", 1);
                ActivityUtils.startActivityWithExtras(this, UserIdCheckActivity.class, emailBundle, false);
                break;
            case R.id.alter_password:
                //修改登录密码
                int code = ValidateUtil.getAccountType(SessionManager.getInstance().getUserId());
                // The account type is re-read at click time, so the password screen opens only if
                // the type is still 0 or 1.
                if (code == 0 ||
                        code == 1) {
                    ActivityUtils.startActivity(this, ChangePasswordActivity.class, false);
                }
                break;
            case R.id.exit:
                //退出登录弹窗
                showSignoutDialog();
        }
    }

    /**
     * 获取是否可以修改账号的状态
     */
    private void requestSafeStatus() {
        RequestQueue queue = MyVolley.getRequestQueue();
        // The entity is final because the anonymous request's getParams reads it. The POST form
        // fields therefore come from entity.getParams().
        final Cloud627Entity entity = new Cloud627Entity();
        entity.meiid = SessionManager.getInstance().getUid();
        // A successful reply goes to the listener from createStatusListener. Network failures go
        // to the shared error listener from FileUtils.
        queue.add(new GsonRequest<Cloud627Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud627Entity.class, createStatusListener(), FileUtils.getErrorListener(this, true), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return entity.getParams();
            }
        });
    }

    /**
     * Volley请求回调
     *
     */
    private Response.Listener<Cloud627Entity> createStatusListener() {
        return new Response.Listener<Cloud627Entity>(){

            @Override
            public void onResponse(Cloud627Entity entity) {
                // Only reply code 0 updates the flag. An enable value of 1 means the account may
                // be changed, and any other value means it may not.
                if (entity.getCode() == 0) {//若收到的服务器应答码是0
                    enabled = entity.enable == 1;
                    // The flag is saved so the next onResume starts from this value before the
                    // server answers again.
                    PreferenceUtils.setCanAlterAccountNumber(enabled);
                    //要根据账号是否可以修改，重新装配数据
                    loadItems();
                } else {//若返回了错误码
                    // A non-zero code is turned into a message by FileUtils.getErrorMessage and
                    // shown as a toast. The flag and the list stay as they were.
                    ToastUtil.showText(context,
                            FileUtils.getErrorMessage(context, entity.code));
                }
            }
        };
    }

    /**
     * 注销登录、退出登录
     */
    @SuppressLint("InflateParams")
    private void showSignoutDialog() {
        // The layout is inflated without a parent, so its layout params are set explicitly on the
        // next line.
        ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_signout, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        //使用自定义布局，不需要Title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature, just above, must be called before setContentView, or the window
        // feature request fails.
        dialog.setContentView(root);
        dialog.show();
        // Tapping outside does not close the dialog, so only the cancel and confirm buttons
        // dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        //点击取消
        root.findViewById(R.id.signout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //点击确定退出登录
        root.findViewById(R.id.signout_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and logout runs 500 ms later on a Handler bound
                // to this main thread.
                dialog.dismiss();
                //延迟500毫秒后退出登录
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.logout(AccountSafeActivity.this);
                    }
                }, 500);
            }
        });
    }

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // isRunning comes from the base class. Lists that arrive after the activity stops
            // running are dropped and not applied to the adapter.
            if (!isRunning)
                return;
            switch (msg.what) {
                case 1281:
                    items = (List<ItemBean>)msg.obj;
                    adapter.notifyDataSetChanged(items);
                    break;
            }
        }
    };

}
