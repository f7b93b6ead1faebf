/*
 * Runs a password-reset screen: the user enters a phone number or email, asks for a one-time code,
 * then types that code and a new password and submits. Each server step is a Volley POST, and each
 * one starts only from the success callback of the step before it. Tapping the code button checks
 * that the account exists, and only an "exists" reply sends the code, which sets codeSent and
 * starts a 60-second countdown that locks the button. Submit first checks the code, then resets
 * the password, then logs in with the new password. The fields userId, password, verificationCode
 * and accountType are shared between the click handlers and the getParams overrides, which Volley
 * calls when it builds each request body.
 */
package com.cydeza.meicloud.activity.register;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.Cloud108Entity;
import com.cydeza.meicloud.protocol.model.Cloud110Entity;
import com.cydeza.meicloud.protocol.model.Cloud113Entity;
import com.cydeza.meicloud.protocol.model.Cloud117Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

/**
 * One onClick switch handles every tappable view that initView registers with this activity as
 * listener.
 */
public class ResetpasswordActivity extends BaseTitleAct implements View.OnClickListener {
    private EditText usernameEdit;
    private EditText verificationEdit;
    private EditText passwordEdit;
    private ImageView backView;
    private ImageView usernameClearView;
    private ImageView passwordToggleView;
    private ImageView verificationClearView;
    private ImageView passwordClearView;
    private LinearLayout promptLayout;
    private Button getVerificationButton;
    private Button submitButton;
    /**
     * Set from the username box when the code is requested; every later request sends this value
     * rather than the live text, and submit requires the box to still equal it.
     */
    private String userId;
    /**
     * Raw new password read at submit time; encoded with PasswordEncoder for the reset and login
     * requests, but passed unencoded to CloudUtils.loginAndEnter.
     */
    private String password;
    private Dialog waitDialog;
    private Dialog submitWaitDialog;
    private Cloud103Entity loginEntity;
    /**
     * Code text read at submit time and sent untrimmed by the verify and reset requests.
     */
    private String verificationCode;
    /**
     * Tracks which input type the password box currently has, so the eye icon toggles between
     * masked and visible.
     */
    private boolean passwordVisible = false;
    /**
     * Becomes true only in the send-code success callback; until then the submit click is ignored.
     */
    private boolean codeSent = false;
    /**
     * Sent as-is in the send-code request.
     */
    private short vcodeType = 2;
    /**
     * True while VerifyCodeTimer runs; the watcher then leaves the code button alone so typing
     * cannot re-enable it or overwrite the remaining seconds.
     */
    private boolean countingDown = false;
    /**
     * 1 for a phone number, 0 for an email; the check, send and verify requests recompute it,
     * while reset and login reuse the last value.
     */
    private short accountType;
    private VerifyCodeTimer verifyCodeTimer;
    /**
     * Shared by all three edit boxes; any change re-derives every button and clear-icon state from
     * the contents of all three boxes, not just the box that changed.
     */
    TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 判断输入框内容  改变提交按钮
            if (usernameEdit.getText().toString().trim().length() != 0
                    && verificationEdit.getText().toString().trim().length() != 0
                    && passwordEdit.getText().toString().trim().length() != 0) {
                submitButton.setClickable(true);
                submitButton.setBackgroundResource(R.drawable.selector_btn_1cacff);
            } else {
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.gray_rounded_rectangle);
            }

            // 判断输入框内容  改变获取验证码按钮
            if (usernameEdit.getText().toString().trim().length() != 0) {
                // During the countdown the timer owns the button, so both branches do nothing.
                if (!countingDown) {
                    getVerificationButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_register_bn));
                    getVerificationButton.setText(getResources().getString(R.string.register_getverificat));
                    getVerificationButton.setClickable(true);
                }
            } else {
                if (!countingDown) {
                    getVerificationButton.setBackgroundColor(getResources().getColor(R.color.m_c7c7cd));
                    getVerificationButton.setClickable(false);
                    getVerificationButton.setText(getResources().getString(R.string.register_getverificat));
                }
            }

            // 判断是否显示username后的清除按钮
            if (usernameEdit.hasFocus()) {
                if (usernameEdit.getText().toString().trim().length() != 0) {
                    usernameClearView.setVisibility(View.VISIBLE);
                } else {
                    usernameClearView.setVisibility(View.INVISIBLE);
                }
            }

            // 判断是否显示verification后的清除按钮
            if (verificationEdit.hasFocus()) {
                if (verificationEdit.getText().toString().trim().length() != 0) {
                    verificationClearView.setVisibility(View.VISIBLE);
                } else {
                    verificationClearView.setVisibility(View.INVISIBLE);
                }
            }

            // 判断是否显示password后的清除按钮
            if (passwordEdit.hasFocus()) {
                if (passwordEdit.getText().toString().trim().length() != 0) {
                    passwordClearView.setVisibility(View.VISIBLE);
                } else {
                    passwordClearView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to come before initView, whose findViewById calls need the inflated
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        initStatusBar();
        // initData is empty, so only initView does any setup.
        initData();
        initView();
    }

    @Override
    public boolean existsEdit() {
        return true;
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }

    @Override
    public void initView() {
        backView = (ImageView) findViewById(R.id.sweep_back);
        usernameEdit = (EditText) findViewById(R.id.register_username);
        usernameClearView = (ImageView) findViewById(R.id.register_clear);
        verificationEdit = (EditText) findViewById(R.id.register_verificat);
        getVerificationButton = (Button) findViewById(R.id.register_getverificat);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        passwordToggleView = (ImageView) findViewById(R.id.register_wordshow);
        submitButton = (Button) findViewById(R.id.register_submit);
        promptLayout = (LinearLayout) findViewById(R.id.register_prompt);
        verificationClearView = (ImageView) findViewById(R.id.verificat_clear);
        passwordClearView = (ImageView) findViewById(R.id.password_clear);
        passwordEdit.setKeyListener(DigitsKeyListener
                .getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?"));
        // Starts the password masked; the eye toggle in onClick switches between this and the
        // visible-password variation.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Every listener registered here routes to onClick, where the switch on view id separates
        // them.
        backView.setOnClickListener(this);
        usernameClearView.setOnClickListener(this);
        getVerificationButton.setOnClickListener(this);
        passwordToggleView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        verificationClearView.setOnClickListener(this);
        passwordClearView.setOnClickListener(this);
        // The single watcher is attached to all three boxes, so each keystroke in any of them
        // re-evaluates the whole form.
        usernameEdit.addTextChangedListener(inputWatcher);
        verificationEdit.addTextChangedListener(inputWatcher);
        passwordEdit.addTextChangedListener(inputWatcher);

        promptLayout.setVisibility(View.GONE);
        submitButton.setText(getResources().getString(R.string.resetpassword_activity2));
        // These disabling calls must follow setOnClickListener, because Android makes a view
        // clickable again when a click listener is set.
        submitButton.setClickable(false);
        submitButton.setBackgroundResource(R.drawable.gray_rounded_rectangle);
        getVerificationButton.setBackgroundColor(getResources().getColor(R.color.m_c7c7cd));
        getVerificationButton.setClickable(false);
        getVerificationButton.setText(getResources().getString(R.string.register_getverificat));

        // A focused box shows its clear icon only when it has non-empty trimmed text; losing focus
        // always hides it.
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (usernameEdit.getText().toString().trim().length() != 0) {
                        usernameClearView.setVisibility(View.VISIBLE);
                    } else {
                        usernameClearView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    usernameClearView.setVisibility(View.INVISIBLE);
                }
            }
        });

        verificationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (verificationEdit.getText().toString().trim().length() != 0) {
                        verificationClearView.setVisibility(View.VISIBLE);
                    } else {
                        verificationClearView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    verificationClearView.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (passwordEdit.getText().toString().trim().length() != 0) {
                        passwordClearView.setVisibility(View.VISIBLE);
                    } else {
                        passwordClearView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    passwordClearView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Sets the starting clear-icon state for any text the boxes already hold when initView
        // runs, since neither the watcher nor focus changes have fired yet.
        if (usernameEdit.getText().toString().trim().length() != 0) {
            usernameClearView.setVisibility(View.VISIBLE);
        } else {
            usernameClearView.setVisibility(View.INVISIBLE);
        }
        if (verificationEdit.getText().toString().trim().length() != 0) {
            verificationClearView.setVisibility(View.VISIBLE);
        } else {
            verificationClearView.setVisibility(View.INVISIBLE);
        }
        if (passwordEdit.getText().toString().trim().length() != 0) {
            passwordClearView.setVisibility(View.VISIBLE);
        } else {
            passwordClearView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        // Each case is chosen by the id of the tapped view; the returns inside cases simply end
        // handling early.
        switch (v.getId()) {
            /*返回*/
            case R.id.sweep_back:
                finish();
                break;
            /*清除手机号*/
            case R.id.register_clear:
                usernameEdit.setText("");
                break;
            /*获取验证码*/
            case R.id.register_getverificat:
                // Stored untrimmed: a whitespace-only entry returns at once, and anything else
                // must pass the phone or email check before any request is sent.
                userId = usernameEdit.getText().toString();
                if (userId.trim().length() == 0) {
                    return;
                } else if (ValidateUtil.isPhone(userId) || ValidateUtil.isEmail(userId)) {
                    // The existence check comes first; a code is sent only if the server reports
                    // that the account exists.
                    checkAccountExists();
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.register_tip1));
                }
                break;
            /*密码隐藏显示*/
            case R.id.register_wordshow:
                // Switches the input type, then puts the cursor at the end of the text and swaps
                // the eye icon to match.
                if (!passwordVisible) {
                    passwordToggleView.setImageResource(R.drawable.visible_focused);
                    // This sets only the visible-password variation, while hiding restores the
                    // text class combined with the password variation.
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Editable etext = passwordEdit.getText();
                    Selection.setSelection(etext, etext.length());
                    passwordVisible = true;
                } else {
                    passwordToggleView.setImageResource(R.drawable.visible_normal);
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Editable etext = passwordEdit.getText();
                    Selection.setSelection(etext, etext.length());
                    passwordVisible = false;
                }
                break;
            /*提交*/
            case R.id.register_submit:
                // Reads all three boxes fresh at each tap, storing password and code in fields for
                // the request callbacks.
                String username = usernameEdit.getText().toString();
                password = passwordEdit.getText().toString();
                verificationCode = verificationEdit.getText().toString();
                // Without a sent code the tap falls through to break and nothing happens.
                if (codeSent) {
                    // Exact, untrimmed comparison: editing the account after requesting a code,
                    // even by adding a trailing space, blocks submit.
                    if (!(username.equals(userId))) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip9));
                        return;
                    } else if (password.trim().length() == 0) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip6));
                        return;
                    } else if (password.trim().length() < 6) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip6));
                        return;
                    } else if (password.trim().length() > 32) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip6));
                        return;
                    } else if (verificationCode.trim().length() != 6) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip5));
                        return;
                    } else {
                        // Starts the submit chain: verify the code, then reset, then log in.
                        verifyCode();
                    }
                }
                break;

            case R.id.password_clear:
                passwordEdit.setText("");
                break;
            case R.id.verificat_clear:
                verificationEdit.setText("");
                break;
        }
    }
    //检测邮箱或手机号是否注册过;
    protected void checkAccountExists() {
        // The entity is both the response class template and the holder of request fields, which
        // are filled only when Volley asks for the body.
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud117Entity entity = new Cloud117Entity();
        GsonRequest<Cloud117Entity> checkAccountRequest = new GsonRequest<Cloud117Entity>(Method.POST,
                ServerUrl.defaultUrl, Cloud117Entity.class, checkAccountListener(), checkAccountErrorListener(),
                entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // onClick calls this only after isPhone or isEmail has passed, so one branch
                // applies; phone is tested first, so a string matching both is sent as 1.
                if (ValidateUtil.isPhone(userId)) {
                    accountType = 1;
                } else if (ValidateUtil.isEmail(userId)) {
                    accountType = 0;
                }
                entity.setUserid(userId);
                entity.setAccounttype(accountType);
                Map map = entity.getParams();
                Log.i("mbk", "发送参数" + map);
                return map;
            }
        };

        Log.i("mbk", "发送URL---" + ServerUrl.defaultUrl);
        requestQueue.add(checkAccountRequest);
    }

    private Response.Listener<Cloud117Entity> checkAccountListener() {
        return new Response.Listener<Cloud117Entity>() {
            @Override
            public void onResponse(Cloud117Entity response) {
                handleCheckAccount(response);
            }

            public void handleCheckAccount(Cloud117Entity response) {
                // Only an isexists value of 1 continues; any other value shows a tip and no code
                // is sent.
                if (response.getIsexists() == 1) {
                    sendVerificationCode();
                } else {
                    showToast(getResources().getString(R.string.resetpassword_tip1));
                }
            }
        };
    }

    private Response.ErrorListener checkAccountErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error listener in this class follows this pattern: a connection failure
                // shows login_tip1, and any other Volley error shows login_tip2.
                if (error instanceof NoConnectionError) {
                    showToast(ResetpasswordActivity.this.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    // 发送验证码
    protected void sendVerificationCode() {
        final Cloud108Entity entity = new Cloud108Entity();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        GsonRequest<Cloud108Entity> sendCodeRequest = new GsonRequest<Cloud108Entity>(Method.POST,
                ServerUrl.defaultUrl, Cloud108Entity.class, sendCodeListener(), sendCodeErrorListener(),
                entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Anything that is not a phone number is sent as account type 0 here.
                accountType = (short) (ValidateUtil.isPhone(userId) ? 1 : 0);
                entity.setUserid(userId);
                entity.setAccounttype(accountType);
                entity.setVcodetype(vcodeType);
                Map map = entity.getParams();
                Log.i("mbk", "发送参数" + map);
                return map;
            }
        };

        Log.i("mbk", "发送URL---" + ServerUrl.defaultUrl);
        requestQueue.add(sendCodeRequest);
    }

    private Response.Listener<Cloud108Entity> sendCodeListener() {
        return new Response.Listener<Cloud108Entity>() {
            @Override
            public void onResponse(Cloud108Entity response) {
                handleSendCode(response);
            }

            public void handleSendCode(Cloud108Entity response) {

                // Any successful response counts as sent; the response body is not inspected.
                codeSent = true;
                // The toast depends on the accountType computed when this request was built.
                if (accountType == 1) {
                    showToast(getResources().getString(R.string.register_tip2));
                } else {
                    showToast(getResources().getString(R.string.register_tip3));
                }
                // 60000 ms in total with a tick every 1000 ms, so the button counts down for about
                // a minute before onFinish re-enables it.
                verifyCodeTimer = new VerifyCodeTimer(60000, 1000);
                verifyCodeTimer.start();
                // Set after start so the watcher stops touching the button; onTick already
                // disables it on each tick.
                countingDown = true;
            }
        };
    }

    private Response.ErrorListener sendCodeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    showToast(ResetpasswordActivity.this.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    // 重设密码
    protected void resetPassword() {
        // The submit dialog stays up through the reset request and is dismissed in both its
        // success and error listeners.
        showSubmitWaitDialog();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud110Entity entity = new Cloud110Entity();
        GsonRequest<Cloud110Entity> resetPsswordRequest = new GsonRequest<Cloud110Entity>(Method.POST,
                ServerUrl.defaultUrl, Cloud110Entity.class, resetPasswordListener(), resetPasswordErrorListener(),
                entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                entity.setUserid(userId);
                // Only the encoded password goes into the reset body, while the code is sent as
                // typed.
                entity.setPassword(PasswordEncoder.encode(password));
                entity.setVcode(verificationCode);
                entity.setAccounttype(accountType);
                Map map = entity.getParams();
                // 参数含密码，不写入日志
                Log.i("mbk", "发送参数");
                return map;
            }
        };

        Log.i("mbk", "发送URL---" + ServerUrl.defaultUrl);
        requestQueue.add(resetPsswordRequest);
    }

    private Response.Listener<Cloud110Entity> resetPasswordListener() {
        return new Response.Listener<Cloud110Entity>() {
            @Override
            public void onResponse(Cloud110Entity response) {
                handleResetPassword(response);
            }

            public void handleResetPassword(Cloud110Entity response) {
                // The response contents are not checked, so any successful HTTP reply proceeds
                // straight to login.
                dismissSubmitWaitDialog();
                login();
            }
        };
    }

    private Response.ErrorListener resetPasswordErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before the toast so the wait dialog does not stay up after a failure.
                dismissSubmitWaitDialog();
                if (error instanceof NoConnectionError) {
                    showToast(ResetpasswordActivity.this.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    // 校验验证码，通过后重设密码
    protected void verifyCode() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud113Entity entity = new Cloud113Entity();
        GsonRequest<Cloud113Entity> checkAccountRequest = new GsonRequest<Cloud113Entity>(Method.POST,
                ServerUrl.defaultUrl, Cloud113Entity.class, verifyCodeListener(), verifyCodeErrorListener(),
                entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The type is recomputed from userId here, and reset and login later send this
                // same value.
                accountType = (short) (ValidateUtil.isPhone(userId) ? 1 : 0);
                entity.setUserid(userId);
                entity.setVcode(verificationCode);
                entity.setAccounttype(accountType);
                Map map = entity.getParams();
                Log.i("mbk", "发送参数" + map);
                return map;
            }
        };

        Log.i("mbk", "发送URL---" + ServerUrl.defaultUrl);
        requestQueue.add(checkAccountRequest);
    }

    private Response.Listener<Cloud113Entity> verifyCodeListener() {
        return new Response.Listener<Cloud113Entity>() {
            @Override
            public void onResponse(Cloud113Entity response) {
                handleVerifyCode(response);
            }

            public void handleVerifyCode(Cloud113Entity response) {
                // Code 0 moves on to the reset, -1004 and -1005 each show their own tip, and any
                // other code gives no feedback.
                if (response.getCode() == 0) {
                    resetPassword();
                } else if (response.getCode() == -1004) {
                    showToast(getResources().getString(R.string.register_tip5));
                } else if (response.getCode() == -1005) {
                    showToast(getResources().getString(R.string.register_tip7));
                }
            }
        };
    }

    private Response.ErrorListener verifyCodeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    showToast(ResetpasswordActivity.this.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    /**
     * 用新密码登录
     */
    private void login() {
        // This wait dialog is separate from the submit dialog that covered the reset request.
        showWaitDialog();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        // A fresh entity is created for each login and replaced by the server response when the
        // login succeeds.
        loginEntity = new Cloud103Entity();
        GsonRequest<Cloud103Entity> loginRequest = new GsonRequest<Cloud103Entity>(Method.POST,
                ServerUrl.defaultUrl, Cloud103Entity.class, loginListener(), loginErrorListener(), loginEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                loginEntity.setUserid(userId);
                loginEntity.setPassword(PasswordEncoder.encode(password));
                loginEntity.setAccounttype(accountType);

                Map map = loginEntity.getParams();
                // 参数含密码，不写入日志
                Log.i("mbk", "发送参数");
                return map;
            }
        };
        Log.i("mbk", "发送URL---" + ServerUrl.defaultUrl);
        requestQueue.add(loginRequest);
    }

    private Response.Listener<Cloud103Entity> loginListener() {
        return new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity response) {
                handleLogin(response);
            }

            public void handleLogin(Cloud103Entity response) {
                dismissWaitDialog();
                // On code 0 the response, userId and the raw password go to
                // CloudUtils.loginAndEnter; every other code, including 3001 and 998, shows
                // login_tip3.
                if (response.getCode() == 0) {
                    loginEntity = response;
                    CloudUtils.loginAndEnter(ResetpasswordActivity.this, response, userId, password);
                } else {
                    if (response.getCode() == 3001) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.login_tip3));
                    } else if (response.getCode() == 998) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.login_tip3));
                    } else {
                        showToast(MeiApp.appContext.getResources().getString(R.string.login_tip3));
                    }
                }
            }
        };
    }

    private Response.ErrorListener loginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first so the dialog is gone before the failure toast appears.
                dismissWaitDialog();
                if (error instanceof NoConnectionError) {
                    showToast(ResetpasswordActivity.this.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    /**
     * Builds a new dialog on each call and overwrites waitDialog, so dismissWaitDialog closes only
     * the most recent one.
     */
    public void showWaitDialog() {
        ViewGroup vg;
        LayoutInflater lif = LayoutInflater.from(this);
        vg = (ViewGroup) lif.inflate(R.layout.dialog_login_wait, null);
        waitDialog = new Dialog(this);
        // Transparent window background, and no title bar, which must be requested before
        // setContentView adds the content.
        waitDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.R.color.transparent));
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView wait_logo = (ImageView) vg.findViewById(R.id.login_wait_logo);
        // The logo's background in dialog_login_wait must be an AnimationDrawable, or this cast
        // throws.
        AnimationDrawable booter = (AnimationDrawable) wait_logo.getBackground();
        booter.start();
        waitDialog.setContentView(vg);
        waitDialog.show();
        waitDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissWaitDialog() {
        // The null check covers a dismiss that comes before any dialog was shown.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Same construction as showWaitDialog, but with the submit layout and its own field, so the
     * two dialogs can be shown and dismissed independently.
     */
    public void showSubmitWaitDialog() {
        ViewGroup vg;
        LayoutInflater lif = LayoutInflater.from(this);
        vg = (ViewGroup) lif.inflate(R.layout.dialog_submit_wait, null);
        submitWaitDialog = new Dialog(this);
        submitWaitDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.R.color.transparent));
        submitWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The logo's background in dialog_submit_wait must also be an AnimationDrawable for the
        // cast and start to work.
        ImageView wait_logo = (ImageView) vg.findViewById(R.id.login_submit_logo);
        AnimationDrawable booter = (AnimationDrawable) wait_logo.getBackground();
        booter.start();
        submitWaitDialog.setContentView(vg);
        submitWaitDialog.show();
        submitWaitDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissSubmitWaitDialog() {
        // Null only if the reset request never ran, because resetPassword shows this dialog before
        // queueing.
        if (submitWaitDialog != null) {
            submitWaitDialog.dismiss();
        }
    }

    /**
     * Inner class, so its callbacks update the activity's button and countingDown directly on the
     * main thread.
     */
    class VerifyCodeTimer extends CountDownTimer {

        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The flag is cleared first so the watcher can manage the button again; the button
            // state then follows whether the username box currently has text.
            countingDown = false;
            if (usernameEdit.getText().toString().trim().length() != 0) {
                getVerificationButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_register_bn));
                getVerificationButton.setText(getResources().getString(R.string.register_getverificat));
                getVerificationButton.setClickable(true);
            } else {
                getVerificationButton.setBackgroundColor(getResources().getColor(R.color.m_c7c7cd));
                getVerificationButton.setText(getResources().getString(R.string.register_getverificat));
                getVerificationButton.setClickable(false);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Every tick disables the button again and shows the label plus whole seconds left by
            // integer division, so 45500 ms remaining displays 45.
            getVerificationButton.setBackgroundColor(getResources().getColor(R.color.m_c7c7cd));
            getVerificationButton.setClickable(false);
            getVerificationButton.setText(
                    getResources().getString(R.string.register_activity1) + "(" + millisUntilFinished / 1000 + ")");
        }

    }

}
