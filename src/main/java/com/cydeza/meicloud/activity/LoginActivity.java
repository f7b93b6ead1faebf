/*
 * Runs the sign-in screen: the account and password fields, a drop-down of stored accounts, and QQ
 * or WeChat sign-in. Stored users are read from UserDetailDao into userList, which fills the
 * fields and backs the drop-down adapter. Account and password login sends a Cloud103Entity
 * request through sendLoginRequest. Third-party login first sends a Cloud103Entity with a
 * platform-prefixed id; on code 3001 it sends a Cloud101Entity and then the normal Cloud103 login.
 * The userId, userPassword and accountType fields are shared by these steps, and
 * loginSuccessListener reads them when the reply arrives.
 */
package com.cydeza.meicloud.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.register.RegisterActivity;
import com.cydeza.meicloud.activity.register.ResetpasswordActivity;
import com.cydeza.meicloud.adapter.login.UserListApapter;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.protocol.model.Cloud101Entity;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.task.AvatarUploadThread;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;
import com.cydeza.meicloud.widget.service.MbkServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends BaseTitleAct implements View.OnClickListener, UserListApapter.Callback {
    /**
     * Written on every login attempt. loginSuccessListener reads this field, not the argument
     * passed to sendLoginRequest, when it calls CloudUtils.loginAndEnter.
     */
    private String userId;
    private String userPassword;
    private EditText usernameEdit;
    private ImageView listShowIcon;
    private EditText passwordEdit;
    private ImageView passwordShowIcon;
    private Button loginButton;
    private TextView registerText;
    private TextView forgetPasswordText;
    private TextView versionText;
    private Context context = this;

    /** 用户列表展示状态 */
    private boolean listShowing = false;
    /** 密码显示状态  */
    private boolean passwordVisible = false;

    /** 用户弹出框 */
    private PopupWindow userPopup;

    /** 用户账号弹出列表 */
    private ListView userListView;
    private UserListApapter userListAdapter;

    private RelativeLayout meiidLayout;

    /**
     * Set to 0 for an email id, 1 for a phone id, 2 for WeChat or 3 for QQ. sendLoginRequest reads
     * it only when Volley asks for the request parameters.
     */
    private short accountType;
    /**
     * Shared with the drop-down adapter, so it must be refilled in place rather than replaced by a
     * new list.
     */
    private ArrayList<UserDetailBean> userList = new ArrayList<>();

    /**
     * First stored account, or null when the store is empty. It is used to prefill the fields.
     */
    private UserDetailBean currentUser;

    private ImageView usernameClearIcon;
    private ImageView passwordClearIcon;

    /**
     * Created on first use by showWaitDialog and reused after that.
     */
    private Dialog waitDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gives SessionManager this activity as its context before the base class runs its
        // onCreate.
        SessionManager.getInstance().setContext(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initStatusBarDarkFont();
        initData();
        initView();
        initThirdPartyLogin();
        // Clears any WeChat account ShareSDK has stored when the screen opens.
        new Wechat().removeAccount(true);
    }

    @Override
    public void initData() {
        MbkServiceManager.resSetUDP();
        // The first entry returned by the DAO becomes the default account.
        userList.addAll(UserDetailDao.getInstance().findAll());
        if (userList.size() > 0) {
            currentUser = userList.get(0);
        }
        Bundle bundle = getIntent().getExtras();
        // Values passed in the intent take priority over the stored account's id and
        // display_password. currentUser is still set from the store either way.
        if (bundle != null) {
            userId = bundle.getString("userid");
            userPassword = bundle.getString("currpassword");
        } else {
            if (this.currentUser != null) {
                userId = this.currentUser.userid;
                userPassword = currentUser.display_password;
            }
        }

    }

    @Override
    public void initView() {
        usernameEdit = (EditText) findViewById(R.id.login_username);
        listShowIcon = (ImageView) findViewById(R.id.login_listshow);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        passwordShowIcon = (ImageView) findViewById(R.id.login_wordshow);
        loginButton = (Button) findViewById(R.id.login_bn);
        registerText = (TextView) findViewById(R.id.login_registuser);
        forgetPasswordText = (TextView) findViewById(R.id.login_forgetword);
        meiidLayout = (RelativeLayout) findViewById(R.id.login_meiid_rl);

        passwordEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyz" +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?"));

        // Starts the password field masked. The visibility toggle in onClick switches between this
        // type and the visible-password type.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        usernameClearIcon = (ImageView) findViewById(R.id.login_clear);
        passwordClearIcon = (ImageView) findViewById(R.id.login_password_clear);

        versionText = (TextView) findViewById(R.id.login_versionname);
        try {
            // The label shows the versionName with a leading "V". If the package lookup fails, the
            // label keeps its layout text.
            String versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("V" + versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {}

        listShowIcon.setOnClickListener(this);
        passwordShowIcon.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        usernameClearIcon.setOnClickListener(this);
        passwordClearIcon.setOnClickListener(this);

        usernameEdit.addTextChangedListener(loginTextWatcher);
        passwordEdit.addTextChangedListener(loginTextWatcher);

        // Same rule as the text watcher: login is allowed only with a non-blank account and a
        // trimmed password of at least 6 characters. For example, "abc12" has 5 characters, so the
        // button stays gray and unclickable.
        if (usernameEdit.getText().toString().trim().length() == 0 ||
                passwordEdit.getText().toString().trim().length() < 6) {
            loginButton.setClickable(false);
            loginButton.setBackgroundResource(R.drawable.gray_rounded_rectangle);
        } else {
            loginButton.setClickable(true);
            loginButton.setBackgroundResource(R.drawable.selector_btn_1cacff);
        }

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the password field also resets the drop-down arrow and the listShowing
                // flag.
                if (hasFocus) {
                    listShowIcon.setImageResource(R.drawable.select_list_down);
                    listShowing = false;
                    if (passwordEdit.getText().toString().trim().length() != 0) {
                        passwordClearIcon.setVisibility(View.VISIBLE);
                    } else {
                        passwordClearIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    passwordClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (usernameEdit.getText().toString().trim().length() != 0) {
                        usernameClearIcon.setVisibility(View.VISIBLE);
                    } else {
                        usernameClearIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    usernameClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Prefill needs all three values. The account field shows the stored mobile, or the email
        // when mobile is empty. The password comes from userPassword, which may come from the
        // intent rather than from currentUser.
        if (userId != null && userPassword != null && currentUser != null) {
            if (currentUser.mobile != null && currentUser.mobile.length() > 0) {
                usernameEdit.setText(currentUser.mobile);
            } else {
                usernameEdit.setText(currentUser.email);
            }
            passwordEdit.setText(userPassword);
        }

        // Sets the clear icons for any text prefilled above. The focus listeners take over once
        // the user moves between fields.
        if (usernameEdit.getText().toString().trim().length() != 0) {
            usernameClearIcon.setVisibility(View.VISIBLE);
        } else {
            usernameClearIcon.setVisibility(View.INVISIBLE);
        }
        if (passwordEdit.getText().toString().trim().length() != 0) {
            passwordClearIcon.setVisibility(View.VISIBLE);
        } else {
            passwordClearIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void initThirdPartyLogin() {
        findViewById(R.id.login_iv_wx).setOnClickListener(this);
        findViewById(R.id.login_iv_qq).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_bn:
                FileUtils.hideSoftKeyboardInActivity(this);
                // When netType is 0, the warning shows login_tip1 (the same text used below for
                // NoConnectionError) and no request is sent.
                if (MbkServiceManager.netType == 0) {
                    AlertDialogs.showWarmDialog(LoginActivity.this, getResources().getString(R.string.login_tip1));
                    return;
                }
                this.userId = this.usernameEdit.getText().toString();
                this.userPassword = this.passwordEdit.getText().toString();
                // checkInput also sets accountType before the request is built.
                if (checkInput(this.userId, this.userPassword)) {
                    sendLoginRequest(this.userId, this.userPassword);
                }
                break;
            case R.id.login_clear:
                // Falls through to the next case, so clearing the account also clears the
                // password.
                usernameEdit.setText("");
            case R.id.login_password_clear:
                passwordEdit.setText("");
                break;
            case R.id.login_forgetword:
                ActivityUtils.startActivity(this, ResetpasswordActivity.class, false);
                break;
            case R.id.login_iv_qq:
                thirdPartyLogin(new QQ());
                break;
            case R.id.login_iv_wx:
                thirdPartyLogin(new Wechat());
                break;
            case R.id.login_listshow:
                // Each open reloads the stored accounts into the same list and builds a new popup.
                // The dismiss listener in showUserPopup sets listShowing back to false.
                if (!listShowing) {
                    passwordEdit.clearFocus();
                    userList.clear();
                    userList.addAll(UserDetailDao.getInstance().findAll());
                    showUserPopup();
                    userListAdapter.notifyDataSetChanged();
                    listShowIcon.setImageResource(R.drawable.select_list_up);
                    listShowing = true;
                }
                break;
            case R.id.login_registuser:
                ActivityUtils.startActivity(this, RegisterActivity.class, false);
                break;
            case R.id.login_wordshow:
                if (!passwordVisible) {
                    passwordShowIcon.setImageResource(R.drawable.visible_focused);
                    // Changing the input type moves the cursor, so it is put back at the end of
                    // the text in both branches.
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Editable etable = passwordEdit.getText();
                    Selection.setSelection(etable, etable.length());
                    passwordVisible = true;
                } else {
                    passwordShowIcon.setImageResource(R.drawable.visible_normal);
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Editable etable = passwordEdit.getText();
                    Selection.setSelection(etable, etable.length());
                    passwordVisible = false;
                }
                break;
        }
    }

    /** 第三方登录按钮点击事件 */
    private void thirdPartyLogin(final Platform platform) {
        if (null == platform) {
            return;
        }
        // A valid saved authorization with a known user id skips the platform's authorization UI
        // and goes straight to otherLogin.
        if (platform.isAuthValid()) {
            String userId = platform.getDb().getUserId();
            if (null != userId) {
                Logger.debug("LoginActivity", "获取到的用户ID为："+userId);
                otherLogin(platform);
                return;
            }
        }
        // onComplete may run off the main thread. It hands the platform to the handler with
        // message code 0x560, so otherLogin runs on the handler's thread. onError and onCancel
        // only log, because no wait dialog has been shown yet.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform actionPlatform, int arg1, HashMap<String, Object> hashMap) {
                Logger.debug("LoginActivity", "完成:" + arg1);
                Logger.debug("LoginActivity", "是否是主线程：" + FileUtils.isMainThread());
                Set<String> keys = hashMap.keySet();
                for (String key : keys) {
                    Logger.debug("LoginActivity", "key:" + key + "--value:" + hashMap.get(key));
                }
                Message msg = Message.obtain(handler, 0x560, platform);
                msg.sendToTarget();
            }

            @Override
            public void onError(Platform platform, int arg1, Throwable throwable) {
                Logger.debug("LoginActivity", "发生了异常");
            }
            @Override
            public void onCancel(Platform platform, int i) {
                Logger.debug("LoginActivity", "用户取消了");
            }
        });
        platform.SSOSetting(false);
        ShareSDK.setActivity(this);
        // Starts authorization and the user-info fetch. The listener above receives the result.
        platform.showUser(null);
    }

    /**
     * Created with the activity, so it is bound to the thread that constructed the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the message when isRunning is false, so a late platform callback does not
            // start a login.
            if (!isRunning) return;
            switch (msg.what) {
                case 0x560:
                    otherLogin((Platform) msg.obj);
                    break;
            }
        }
    };

    /**
     * Builds the cloud id from the platform's user id. For example, a WeChat id "abc" becomes
     * "1wx_idabc" with accountType 2, and QQ uses "1qq_id" with type 3. It then sends a Cloud103
     * login. Code 0 with a session key enters the app. Code 3001 continues with loginWithCloud101,
     * using the id and password from the reply. Code 998 and every other code dismiss the wait
     * dialog and show a toast.
     */
    public void otherLogin(final Platform platform) {
        Logger.debug("LoginActivity", "otherLogin:"+platform.getName());
        final PlatformDb db = platform.getDb();
        String userID = db.getUserId();
        Logger.debug("LoginActivity", "userName:" + db.getUserName());
        if (platform instanceof Wechat) {
            userId = "1wx_id" + userID;
            accountType = 2;
        } else if (platform instanceof QQ) {
            userId = "1qq_id" + userID;
            accountType = 3;
        } else {
            return;
        }
        this.userId = userId;
        // The value is kept in userPassword so loginSuccessListener and loginWithCloud101 use the
        // same password later.
        userPassword = "123456";
        showWaitDialog();
        final Cloud103Entity request = new Cloud103Entity();
        request.setUserid(this.userId);
        request.setPassword(PasswordEncoder.encode(this.userPassword));
        request.setAccounttype(accountType);
        // Unlike sendLoginRequest, the request here is filled before it is queued. getParams only
        // returns it.
        MyVolley.getRequestQueue().add(new GsonRequest<Cloud103Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud103Entity.class, new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity response) {
                if (response.getCode() == 0 && !TextUtils.isEmpty(response.getSessionkey())) {
                    CloudUtils.loginAndEnter(LoginActivity.this, response, userId,userPassword);
                } else if (response.getCode() == 3001) {
                    loginWithCloud101(response.getUserid(), response.getPassword(), db.getUserName(), platform);
                } else if (response.getCode() == 998) {
                    dismissWaitDialog();
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip3));
                } else {
                    dismissWaitDialog();
                    showToast(MeiApp.appContext.getResources().getString(R.string.unkonwn_error));
                }
            }
        }, FileUtils.getErrorListener(context, true), request) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return request.getParams();
            }
        });
    }

    /** 第三方登录成功之后再OC101 */
    private void loginWithCloud101(String meiid, String random, String username, final Platform platform) {
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud101Entity request = new Cloud101Entity();
        // Recomputed from the platform type. For any other platform nothing is sent, and the wait
        // dialog opened by otherLogin stays up.
        if (platform instanceof Wechat) {
            accountType = 2;
        } else if (platform instanceof QQ) {
            accountType = 3;
        } else {
            return;
        }
        request.setUserid(meiid);
        request.setPassword(random); //验证密码
        request.setVcode("123456"); //验证码
        request.setAccounttype(accountType);
        request.setUsername(null == username ? "" : username);
        queue.add(new GsonRequest<Cloud101Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud101Entity.class, new Response.Listener<Cloud101Entity>() {
            @Override
            public void onResponse(Cloud101Entity response) {
                if (response.getCode() != 0) {
                    dismissWaitDialog();
                    showToast(response.getMessage());
                } else {
                    new AvatarUploadThread(context, response.getMeiid(), response.getSessionkey(), platform.getDb().getUserIcon()).start();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                        }
                    }.start();
                    sendLoginRequest(response.getUserid(), userPassword);
                }
            }
        }, FileUtils.getErrorListener(context, true), request) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return request.getParams();
            }
        });

    }

    @Override
    public int getStatusBarResource() {
        return R.color.c_eff4f5;
    }

    @Override
    public boolean existsEdit() {
        return true;
    }

    /**
     * Called by the drop-down adapter for taps on a row or on its delete icon.
     */
    @Override
    public void click(View v, int position) {
        switch (v.getId()) {
            case R.id.user_item:
                if (userList.get(position) != null) {
                    // Prefers the stored mobile and falls back to email. A missing
                    // display_password clears the password field.
                    if (!userList.get(position).mobile.equals("")) {
                        usernameEdit.setText(userList.get(position).mobile);
                    } else {
                        usernameEdit.setText(userList.get(position).email);
                    }
                    if (userList.get(position).display_password != null) {
                        passwordEdit.setText(userList.get(position).display_password);
                    } else {
                        passwordEdit.setText("");
                    }
                }
                dismissUserPopup();
                break;
            case R.id.user_delete:
                // The deleted account is removed from storage only. userList keeps it until the
                // next time the drop-down opens and reloads.
                usernameEdit.setText("");
                passwordEdit.setText("");
                // 删除账号
                deleteUser(position);
                dismissUserPopup();
                break;
        }
    }

    /**
     * Returns false, with a toast, when either value is blank. When the id is neither an email nor
     * a phone number, accountType is left as it was.
     */
    private boolean checkInput(String userId, String userPassword) {
        if (userId.trim().length() != 0 && userPassword.trim().length() != 0) {
            if (ValidateUtil.isEmail(userId)) {
                accountType = 0;
            } else if (ValidateUtil.isPhone(userId)) {
                accountType = 1;
            }
            return true;
        } else {
            showToast(getResources().getString(R.string.login_not_null_account_password));
            return false;
        }
    }

    /**
     * The request fields are set inside getParams, when Volley asks for the parameters. So
     * accountType is read at that moment, not when this method is called.
     */
    private void sendLoginRequest(final String userId, final String userPassword) {
        Logger.debug("LoginActivity", "sendProtocol103");
        showWaitDialog();
        final Cloud103Entity request = new Cloud103Entity();
        MyVolley.getRequestQueue().add(new GsonRequest<Cloud103Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud103Entity.class, loginSuccessListener(), loginErrorListener(), request) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                request.setUserid(userId);
                request.setPassword(PasswordEncoder.encode(userPassword));
                request.setAccounttype(accountType);
                return request.getParams();
            }
        });
    }

    /**
     * Every branch except success dismisses the wait dialog. Unlike otherLogin, code 3001 here
     * only shows login_tip3, the same message as 998.
     */
    private Response.Listener<Cloud103Entity> loginSuccessListener() {
        return new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity response) {
                if (response.getCode() == 0 && !TextUtils.isEmpty(response.getSessionkey())) { //成功
                    CloudUtils.loginAndEnter(LoginActivity.this, response, userId, userPassword);
                } else if (response.getCode() == 3001) {
                    dismissWaitDialog();
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip3));
                } else if (response.getCode() == 998) {
                    dismissWaitDialog();
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip3));
                } else {
                    dismissWaitDialog();
                    showToast(MeiApp.appContext.getResources().getString(R.string.unkonwn_error));
                }
            }
        };
    }

    private Response.ErrorListener loginErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // NoConnectionError shows login_tip1. Every other Volley error shows login_tip2
                // and is logged.
                dismissWaitDialog();
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
                Logger.error("LoginActivity", "103登录，异常", error);
            }
        };
    }

    /** 账号和密码输入监听器 */
    TextWatcher loginTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (usernameEdit.getText().toString().trim().length() == 0 ||
                    passwordEdit.getText().toString().trim().length() < 6) {
                loginButton.setClickable(false);
                loginButton.setBackgroundResource(R.drawable.gray_rounded_rectangle);
            } else {
                loginButton.setClickable(true);
                loginButton.setBackgroundResource(R.drawable.selector_btn_1cacff);
            }
            if (usernameEdit.hasFocus()) {
                if (usernameEdit.getText().toString().trim().length() != 0) {
                    usernameClearIcon.setVisibility(View.VISIBLE);
                } else {
                    usernameClearIcon.setVisibility(View.INVISIBLE);
                }
            }

            if (passwordEdit.hasFocus()) {
                if (passwordEdit.getText().toString().trim().length() != 0) {
                    passwordClearIcon.setVisibility(View.VISIBLE);
                } else {
                    passwordClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /** 删除列表中指定位置的用户 */
    private void deleteUser(int position) {
        // Deletes by meiid from both the user store and BindYunbangManager.
        long meiid = userList.get(position).meiid;
        UserDetailDao.getInstance().delete(meiid);
        BindYunbangManager.getInstance().deleteByMeiid(meiid);
    }

    /** 显示用户账号列表 */
    @SuppressLint("InflateParams")
    public void showUserPopup() {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.popup_window_user, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        userPopup = new PopupWindow(this);
        userPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        userPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        userPopup.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        userPopup.setContentView(contentView);
        userPopup.setTouchable(true);
        userPopup.setOutsideTouchable(true);
        userPopup.setFocusable(true);
        userListView = (ListView) contentView.findViewById(R.id.login_userlist);
        userListAdapter = new UserListApapter(this, userList, this);
        userListView.setAdapter(userListAdapter);
        userPopup.showAsDropDown(meiidLayout);
        userPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listShowing = false;
                listShowIcon.setImageResource(R.drawable.select_list_down);
            }
        });
    }

    /** 取消账号列表弹出框 */
    public void dismissUserPopup() {
        if (userPopup != null) {
            // userPopup stays null until the drop-down is first opened, so the check lets this run
            // before that.
            userPopup.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    public void showWaitDialog() {
        // The first call inflates the layout, starts the logo animation and shows the dialog.
        // Later calls only re-show it if it is hidden. Touching outside does not cancel it.
        if (waitDialog == null) {
            ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_login_wait, null);
            waitDialog = new Dialog(this);
            waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ImageView logo = (ImageView) contentView.findViewById(R.id.login_wait_logo);
            AnimationDrawable anim = (AnimationDrawable)logo.getBackground();
            anim.start();
            waitDialog.setContentView(contentView);
            waitDialog.show();
            waitDialog.setCanceledOnTouchOutside(false);
        } else if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    /**
     * Does nothing before the dialog has been created.
     */
    public void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }
}
