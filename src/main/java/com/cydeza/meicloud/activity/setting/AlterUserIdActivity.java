/*
 * Changes the account's registered mobile number (mode 0) or email (mode 1) by way of a
 * verification code. The current value comes from the session's user detail and becomes the old
 * id. Get-code checks that the typed text is a phone number or an email, then sends a Cloud108
 * request; a success starts a 60-second countdown driven by message 0x544 on the handler. Next
 * sends a Cloud111 request with the old id, the encoded password, the new id and the code, and
 * opens AlterUserIdSuccessActivity when the server returns code 0. updateButtonStates ties both
 * buttons' enabled state to the inputs and the countdown.
 */
package com.cydeza.meicloud.activity.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud108Entity;
import com.cydeza.meicloud.protocol.model.Cloud111Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

/**
 * 用于修改用户的注册邮箱或手机号.<br>
 */
public class AlterUserIdActivity extends BaseTitleAct implements
        TextWatcher, View.OnClickListener {
    private String logTag = "AlterUserIdActivity";

    private Context context = this;

    private ImageView backButton;
    private EditText userIdInput;
    private EditText codeInput;
    private Button getCodeButton;
    private Button nextButton;
    /**
     * Plain password from the intent; it is encoded with PasswordEncoder only when the change
     * request builds its parameters.
     */
    private String password;

    /**
     * 0 selects the mobile number and 1 the email as the id being replaced; the intent default is
     * 0.
     */
    private int mode;
    private String mobile;
    private String email;

    private Dialog waitDialog;
    /**
     * Set in initData from mobile or email according to mode; any other mode leaves it null.
     */
    private String oldUserId;
    /**
     * Set only when get-code passes validation. Next sends this stored value, not the current
     * field text, so edits made after requesting a code are not sent.
     */
    private String newUserId;

    /**
     * Each 0x544 message lowers countdown by one and reposts itself a second later. With countdown
     * 60 the first tick shows 59, and after 60 ticks it reaches 0, restores the label and
     * re-enables get-code through updateButtonStates. removeMessages keeps only one tick chain
     * pending.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0x544) {
                removeMessages(msg.what);
                //计时内的处理方法 更新倒计时显示
                countdown--;
                if (countdown == 0) {
                    updateButtonStates();
                    getCodeButton.setText(R.string.register_getverificat);
                } else {
                    getCodeButton.setText(String.format("%s(%s)", getString(R.string.register_activity1), countdown));
                    sendEmptyMessageDelayed(msg.what, 1000);
                }
            }
        }
    };

    /**
     * Zero means no countdown is running; updateButtonStates enables get-code only at zero.
     */
    private int countdown;
    /** 验证码类型 */
    protected short vcodeType = 1;
    /** 验证码倒计时时间 */
    private int countdownSeconds = 60;
    /**
     * Set inside the code request's getParams: 1 when newUserId is a phone number, 0 otherwise.
     * The response handler reads it to pick which toast to show.
     */
    private short accountType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        // && binds tighter than ||, so the screen closes only when the value for the selected mode
        // is empty; a mode other than 0 or 1 passes this check.
        if (mode == 0 && TextUtils.isEmpty(mobile)
                ||
                (mode == 1 && TextUtils.isEmpty(email))) {
            finish();
            return;
        }
        initView();
        initData();// 设置默认值
        bindListeners();
    }

    private void readArguments() {
        password = getIntent().getStringExtra("password");
        mode = getIntent().getIntExtra("mode", 0);

        // Both values are read from the session whatever the mode; initData then picks one.
        mobile = SessionManager.getInstance().getUserDetail().mobile;
        email = SessionManager.getInstance().getUserDetail().email;
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_alter_userid);
        initStatusBar();
        backButton = (ImageView) findViewById(R.id.alter_userid_iv_back);
        nextButton = (Button) findViewById(R.id.alter_userid_btn_next_step);
        userIdInput = (EditText) findViewById(R.id.alter_userid_et_userid);
        codeInput = (EditText) findViewById(R.id.alter_userid_et_verificat);
        getCodeButton = (Button) findViewById(R.id.alter_userid_btn_getverificat);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        userIdInput.addTextChangedListener(this);
        codeInput.addTextChangedListener(this);
        nextButton.setOnClickListener(this);

    }

    @Override
    public void initData() {
        if (mode == 0) {
            oldUserId = mobile;
        } else if (mode == 1) {
            oldUserId = email;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alter_userid_iv_back:
                finish();
                break;
            case R.id.alter_userid_btn_getverificat:
                // A local variable that shadows the field; the field is assigned only once the
                // text is a valid phone number or email.
                String newUserId = userIdInput.getText().toString();
                //验证手机号(邮箱)
                if (!ValidateUtil.isPhone(newUserId) &&
                        !ValidateUtil.isEmail(newUserId)) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.register_tip1));
                    return;
                }
                this.newUserId = newUserId;
                // get-code stays disabled until the response or error listener re-enables it, or,
                // on success, until the countdown ends.
                v.setEnabled(false);
                requestVerifyCode();
                break;
            case R.id.alter_userid_btn_next_step:
                // Next does not check the fields itself; updateButtonStates enables it only when
                // both fields are non-empty.
                showWaitDialog();
                requestChangeUserId();
                break;
        }
    }

    protected void requestChangeUserId() {
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud111Entity entity = new Cloud111Entity();
        GsonRequest<Cloud111Entity> req = new GsonRequest<Cloud111Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud111Entity.class, createChangeUserIdListener(),
                createChangeUserIdErrorListener(), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Parameters are filled when Volley asks for the request body, so the code field
                // is read at send time, not when the request is queued.
                entity.setUserid(oldUserId);
                entity.setPassword(PasswordEncoder.encode(password));
                entity.setNewuserid(newUserId);
                String code = codeInput.getText().toString();
                entity.setVcode(code);
                return entity.getParams();
            }
        };
        queue.add(req);
    }

    private Response.Listener<Cloud111Entity> createChangeUserIdListener() {
        return new Response.Listener<Cloud111Entity>() {
            @Override
            public void onResponse(Cloud111Entity entity) {
                handleChangeUserIdResponse(entity);
            }

            public void handleChangeUserIdResponse(Cloud111Entity entity) {
                dismissWaitDialog();
                String message = null;
                int code;
                if (entity == null) {
                    // A null response is treated as a failure with code -999 and message "empty",
                    // so it shows a toast instead of navigating.
                    code = -999;
                    message = "empty";
                } else {
                    code = entity.getCode();
                    message = entity.getMessage();
                    // Server code 1100 is shown with the app's own verification-error text instead
                    // of the server message.
                    if (code == 1100) {//改为提示验证码错误
                        message = getString(R.string.verificat_error);
                    }
                }
                if (code != 0) {//服务器返回了一个异常
                    showToast(message);
                } else {
                    navigateToSuccess();
                }
            }
        };
    }

    private Response.ErrorListener createChangeUserIdErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissWaitDialog();
                // get-code is re-enabled on a network failure, so the user can ask for a new code.
                getCodeButton.setEnabled(true);
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    protected void requestVerifyCode() {
        final Cloud108Entity entity = new Cloud108Entity();
        RequestQueue queue = MyVolley.getRequestQueue();
        GsonRequest<Cloud108Entity> req = new GsonRequest<Cloud108Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud108Entity.class, createVerifyCodeListener(),
                createVerifyCodeErrorListener(), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Account type is worked out from newUserId at send time: "13800000000" counts as
                // a phone number and gives 1, while an email gives 0.
                accountType = (short) (ValidateUtil.isPhone(newUserId) ? 1 : 0);
                entity.setUserid(newUserId);
                entity.setAccounttype(accountType);
                entity.setVcodetype(vcodeType);
                return entity.getParams();
            }
        };
        queue.add(req);
    }

    private Response.Listener<Cloud108Entity> createVerifyCodeListener() {
        return new Response.Listener<Cloud108Entity>() {
            @Override
            public void onResponse(Cloud108Entity entity) {
                handleVerifyCodeResponse(entity);
            }

            public void handleVerifyCodeResponse(Cloud108Entity entity) {
                String message = null;
                int code;
                if (entity == null) {
                    code = -999;
                    message = "empty";
                } else {
                    code = entity.getCode();
                    message = entity.getMessage();
                }
                // On failure get-code is re-enabled for a retry. On success focus moves to the
                // code field, the toast matches the account type, and the countdown starts, which
                // keeps get-code disabled.
                if (code != 0) {
                    getCodeButton.setEnabled(true);
                    showToast(message);
                } else {
                    codeInput.requestFocus();
                    if (accountType == 1) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip2));
                    } else {
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip3));

                    }
                    // countdown is set to 60 before the first tick, which then lowers it to 59.
                    countdown = countdownSeconds;
                    //开始倒计时
                    handler.sendEmptyMessageDelayed(0x544, 1000);
                }
            }
        };
    }

    private Response.ErrorListener createVerifyCodeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getCodeButton.setEnabled(true);
                // Unlike the change-request error listener, this one also logs the Volley error.
                Logger.error(logTag, "108返回异常:", error);
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    /**
     * These callbacks only close the base class's network dialog; the Volley requests here use
     * waitDialog instead.
     */
    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        hideNetReqDialog();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        hideNetReqDialog();
    }

    /**
     * The new id goes under the "newuserid" key, which AlterUserIdSuccessActivity reads.
     */
    private void navigateToSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("newuserid", newUserId);
        ActivityUtils.startActivity(this, AlterUserIdSuccessActivity.class, bundle, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed so the countdown does not touch views after the screen is
        // destroyed.
        if (handler != null) {
            handler.removeMessages(0x544);
        }
        countdown = 0;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit to either field re-evaluates both buttons.
        updateButtonStates();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * 更新"获取验证码"按钮是否可点击和"下一步"按钮是否可点击.
     */
    private void updateButtonStates() {
        String account = userIdInput.getText().toString();
        String verificat = codeInput.getText().toString();
        boolean isAccountEmpty = TextUtils.isEmpty(account);
        boolean isVerificatEmpty = TextUtils.isEmpty(verificat);
        getCodeButton.setEnabled(!isAccountEmpty && countdown == 0);
        nextButton.setEnabled(!isAccountEmpty && !isVerificatEmpty);
    }

    public void showWaitDialog() {
        Logger.debug(logTag, "showLoginWaitDialog");
        // Each call builds a new Dialog and stores it in waitDialog, so dismissWaitDialog closes
        // only the most recent one.
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_login_wait, null);
        waitDialog = new Dialog(this);
        waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView login_wait_logo = (ImageView) contentView.findViewById(R.id.login_wait_logo);
        ((TextView) contentView.findViewById(R.id.tip_text)).setText(R.string.changeing);
        // The cast requires the logo's background in dialog_login_wait to be an AnimationDrawable;
        // the frame animation starts before the dialog is shown.
        AnimationDrawable frameAnim = (AnimationDrawable) login_wait_logo.getBackground();
        frameAnim.start();

        waitDialog.setContentView(contentView);
        waitDialog.show();
        waitDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
