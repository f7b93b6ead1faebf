/*
 * Lets the signed-in user confirm their password against the account's phone number or email
 * before moving on to AlterUserIdActivity. The intent extra "mode" picks the identifier, which is
 * taken from the session's user detail and shown read-only in the form. Typing at least six
 * characters enables the next button, and tapping it sends one POST with the encoded password and
 * an account type. The requesting flag and the wait dialog are set before the request. Either the
 * success listener or the error listener clears and dismisses them, so only one request runs at a
 * time. On success the server's session key is stored, and the password and mode are forwarded to
 * the next screen.
 */
package com.cydeza.meicloud.activity.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

/**
 * 验证 手机号 &amp; 邮箱
 */
public class VerifyUserActivity extends BaseTitleAct implements TextWatcher, View.OnClickListener {
    private String TAG = "VerifyUserActivity";
    private ImageView backButton, pwdToggleView;
    private Button nextButton;
    private TextView infoText;
    private EditText userIdEdit, passwordEdit;
    /**
     * Starts false, so the first tap on the eye icon shows the password and the second hides it
     * again.
     */
    private boolean passwordVisible;
    /**
     * Set just before a request is queued and cleared in both listeners; while it is true, further
     * taps on the next button only show a wait toast.
     */
    private boolean requesting;
    /**
     * Kept so the success listener can pass the plain password to the next activity; it is
     * assigned only after the length check passes.
     */
    private String password;
    private static final int PHONE_MODE = 0;
    private static final int EMAIL_MODE = 1;
    private int mode;
    private String emailAddress;
    private String mobileNumber;
    /**
     * Sent with the request: 0 for phone mode, 1 for email mode, as set in initData.
     */
    protected int accountType;
    private String accountId;
    /**
     * Replaced by a new Dialog on each showWaitDialog call, so dismissWaitDialog only closes the
     * most recent one.
     */
    private Dialog waitDialog;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
        // Leaves before any layout is set when the session has no identifier for the chosen mode,
        // so initView and the listeners never run in that case.
        if ((mode == PHONE_MODE && TextUtils.isEmpty(mobileNumber))
                || (mode == EMAIL_MODE && TextUtils.isEmpty(emailAddress))) {
            finish();
            return;
        }
        // initView must run first because initData and bindListeners use the views it looks up.
        initView();
        initData();
        bindListeners();
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }

    private void loadArguments() {
        // A missing extra falls back to phone mode.
        mode = getIntent().getIntExtra("mode", PHONE_MODE);
        mobileNumber = SessionManager.getInstance().getUserDetail().mobile;
        emailAddress = SessionManager.getInstance().getUserDetail().email;
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_verifyuser);
        initStatusBar();
        infoText = findViewById(R.id.veriyuser_tv_info);
        backButton = findViewById(R.id.verifyuser_iv_back);
        userIdEdit = findViewById(R.id.verifyuser_et_userid);
        passwordEdit = findViewById(R.id.verifyuser_et_pwd);
        pwdToggleView = findViewById(R.id.verifyuser_iv_change_pwd_displaymodel);
        nextButton = findViewById(R.id.verifyuser_btn_next_step);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        pwdToggleView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        passwordEdit.addTextChangedListener(this);
    }

    @Override
    public void initData() {
        // The identifier shown and the one sent as userid are the same session value, so the user
        // cannot type a different one.
        if (mode == PHONE_MODE) {
            accountType = 0;
            userIdEdit.setText(mobileNumber);
            accountId = mobileNumber;
            infoText.setText(R.string.mobile);
        } else if (mode == EMAIL_MODE) {
            accountType = 1;
            userIdEdit.setText(emailAddress);
            infoText.setText(R.string.email);
            accountId = emailAddress;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verifyuser_iv_back:
                finish();
                break;
            case R.id.verifyuser_btn_next_step:
                // Guards against a second submit while the first request is still waiting for a
                // listener to reset the flag.
                if (requesting) {
                    ToastUtil.showResId(context, R.string.operate_often_please_wait);
                    return;
                }
                String password = passwordEdit.getText().toString();
                // Uses the same rule as afterTextChanged: "12345" (5 chars) is rejected with a
                // toast, while "123456" goes through.
                if (TextUtils.isEmpty(password) || password.length() < 6) {
                    ToastUtil.showResId(context, R.string.register_tip6);
                    return;
                }
                requesting = true;
                this.password = password;
                requestVerify(accountId, password);
                break;
            case R.id.verifyuser_iv_change_pwd_displaymodel:
                // Visible state: switch back to the masked text-password type and the normal eye
                // icon.
                if (passwordVisible) {
                    pwdToggleView.setImageResource(R.drawable.visible_normal);
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    pwdToggleView.setImageResource(R.drawable.visible_focused);
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text before the flag flips.
                passwordEdit.setSelection(passwordEdit.getText().length());
                passwordVisible = !passwordVisible;
                break;
        }
    }

    private void requestVerify(final String userId, final String password) {
        showWaitDialog();
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud103Entity entity = new Cloud103Entity();
        // The entity object is both the response type and the body source; getParams fills it with
        // userid, encoded password and account type when Volley builds the POST body.
        queue.add(new GsonRequest<Cloud103Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud103Entity.class,
                createSuccessListener(), createErrorListener(), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                entity.setUserid(userId);
                entity.setPassword(PasswordEncoder.encode(password));
                entity.setAccounttype(accountType);
                return entity.getParams();
            }
        });
    }

    private Response.Listener<Cloud103Entity> createSuccessListener() {
        return new Response.Listener<Cloud103Entity>()//103
        {
            @Override
            public void onResponse(Cloud103Entity cloud103Entity) {
                requesting = false;
                int code = cloud103Entity.getCode();
                // Code 0 saves the returned session key and opens the next screen; 3001 shows its
                // own message string; any other code shows a general one.
                if (code == 0) {
                    SessionManager.getInstance().setSessionKey(cloud103Entity.getSessionkey());
                    Bundle bundle = new Bundle();
                    bundle.putString("password", password);
                    bundle.putInt("mode", mode);
                    ActivityUtils.startActivity(VerifyUserActivity.this, AlterUserIdActivity.class, bundle, true);
                } else if (code == 3001) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.password_error_please_again_input));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip3));
                }
                // Runs after every branch, so the dialog closes whatever code the server returns.
                dismissWaitDialog();
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requesting = false;
                dismissWaitDialog();
                // A NoConnectionError gets its own message; any other Volley failure, timeouts
                // included, falls into the generic one, and each is logged with its exception.
                if (volleyError instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
                Logger.error(TAG, "103登录，异常", volleyError);
            }
        };
    }

    /**
     * Builds a title-less dialog with a transparent background around the inflated layout and
     * starts the logo's frame animation. The logo background must be an AnimationDrawable or the
     * cast fails. requestWindowFeature comes before setContentView, as Android requires.
     */
    public void showWaitDialog() {
        Logger.debug(TAG, "showLoginWaitDialog");
        ViewGroup dialogViewGroup = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.dialog_login_wait, null);
        waitDialog = new Dialog(this);
        waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView logo = (ImageView) dialogViewGroup.findViewById(R.id.login_wait_logo);
        TextView tipText = (TextView) dialogViewGroup.findViewById(R.id.tip_text);
        tipText.setText(R.string.verifying);
        AnimationDrawable animation = (AnimationDrawable) logo.getBackground();
        animation.start();
        waitDialog.setContentView(dialogViewGroup);
        waitDialog.show();
        // Touching outside no longer dismisses it, but the dialog stays cancelable by the back
        // key, since setCancelable is left unchanged.
        waitDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Base-class callbacks that only hide the base class's network dialog; the Volley request
     * above reports through its own listeners instead.
     */
    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        hideNetReqDialog();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        hideNetReqDialog();
    }

    /**
     * Required by TextWatcher; only afterTextChanged is used.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Enables the next button only when the field holds six or more characters, matching the check
     * in onClick.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String password = s.toString();
        if (!TextUtils.isEmpty(password) && password.length() >= 6) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }
}
