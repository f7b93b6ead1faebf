/*
 * Drives a sign-up screen where the user enters a phone number or email address, requests a
 * verification code, then types the code and a password and registers. Requesting a code chains
 * two POST requests to ServerUrl.defaultUrl: an account-existence check whose success triggers the
 * code request, which in turn starts a 60-second countdown that locks the code button. Submitting
 * also chains two requests: a code check whose success triggers the registration request, and a
 * successful registration stores the session and a local user record before opening the next
 * screen. The fields account, password, verificationCode and accountType are shared between click
 * handling and the request builders. A single TextWatcher and three focus listeners keep the
 * button states and clear icons in step with the inputs.
 */
package com.cydeza.meicloud.activity.register;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.cydeza.meicloud.activity.UserprotocolActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.protocol.model.Cloud101Entity;
import com.cydeza.meicloud.protocol.model.Cloud108Entity;
import com.cydeza.meicloud.protocol.model.Cloud113Entity;
import com.cydeza.meicloud.protocol.model.Cloud117Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

/**
 * All eight clickable views share this class's onClick, which tells them apart by view id.
 */
public class RegisterActivity extends BaseTitleAct implements View.OnClickListener{


    //==========================布局信息==================================
    private EditText usernameEdit;     //用户名
    /**
     * Each clear icon shows only while its field has focus and holds non-blank text, and both the
     * focus listeners and the TextWatcher enforce this.
     */
    private ImageView usernameClearButton;
    private EditText verificationEdit; //验证码
    private ImageView verificationClearButton;
    private EditText passwordEdit;     //密码
    private ImageView passwordClearButton;
    private Button getVerificationButton; //获取验证码
    private ImageView passwordToggleView; //密码可显示
    private Button submitButton;       //提交
    private TextView userProtocolText; //用户协议
    private ImageView backButton;

    //===========================注册信息=================================
    private String verificationCode;
    /**
     * Plain password read on submit; it is encoded only when the register parameters are built and
     * when the user record is saved, and that record also keeps the plain value.
     */
    private String password;
    /**
     * 1 for a phone-number account and 0 otherwise; each request recomputes it from account in
     * getParams, and the code-request response reads it to choose the phone or email toast.
     */
    private short accountType;
    /**
     * Username text saved when a code is requested; submit is refused if the field no longer
     * matches it, so the code request, code check and registration all use the same account.
     */
    private String account;
    private boolean passwordVisible = false;
    /**
     * Turns true once any reply to the code request arrives; until then submit returns without a
     * message.
     */
    private boolean codeRequested = false;
    /**
     * Sent as vcodetype in the code request; the code here never changes it from 0.
     */
    private short verificationCodeType = 0;

    /**
     * A new timer is created for each successful code request, and its callbacks drive the code
     * button during the countdown.
     */
    private VerificationCountDownTimer countDownTimer;
    /**
     * True from a successful code request until the timer's onFinish; while it is set, the
     * TextWatcher leaves the code button alone, so typing cannot re-enable the button
     * mid-countdown.
     */
    private boolean countingDown = false;

    @Override
    public int getStatusBarResource() {
        // Colour resource handed to the base class for the status bar.
        return R.color.title_bkg;
    }

    @Override
    public boolean existsEdit() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView looks up views by id, or findViewById would
        // find nothing.
        setContentView(R.layout.activity_register);
        initStatusBar();
        initData();
        initView();
    }

    @Override
    public void initData() {

    }
    @Override
    public void initView() {
        backButton = (ImageView) findViewById(R.id.sweep_back);
        usernameEdit = (EditText) findViewById(R.id.register_username);
        usernameClearButton = (ImageView) findViewById(R.id.register_clear);
        verificationEdit = (EditText) findViewById(R.id.register_verificat);
        getVerificationButton = (Button) findViewById(R.id.register_getverificat);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        passwordToggleView = (ImageView) findViewById(R.id.register_wordshow);
        submitButton = (Button) findViewById(R.id.register_submit);
        userProtocolText = (TextView) findViewById(R.id.register_userprotocol);
        verificationClearButton = (ImageView) findViewById(R.id.verificat_clear);
        passwordClearButton = (ImageView) findViewById(R.id.password_clear);

        // Limits password input to ASCII letters, digits and the listed symbols; DigitsKeyListener
        // drops any other typed character.
        String digists = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?";
        passwordEdit.setKeyListener(DigitsKeyListener.getInstance(digists));
        // Masks the password as it is typed; the visibility toggle in onClick later switches
        // between this and visible input.
        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // setOnClickListener also makes a view clickable, so the calls that disable submit and the
        // code button must come after these registrations.
        backButton.setOnClickListener(this);
        usernameClearButton.setOnClickListener(this);
        getVerificationButton.setOnClickListener(this);
        passwordToggleView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        userProtocolText.setOnClickListener(this);
        verificationClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);

        // One watcher serves all three fields because it rereads every field instead of using the
        // Editable it is given.
        usernameEdit.addTextChangedListener(textWatcher);
        verificationEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);

        // Submit starts grey and unclickable; the watcher enables it once all three fields hold
        // non-blank text.
        submitButton.setClickable(false);
        submitButton.setBackgroundResource(R.drawable.gray_rounded_rectangle);
        submitButton.setText(getResources().getString(R.string.register_activity2));

        // The code button starts disabled; the watcher enables it once the username field holds
        // non-blank text, unless a countdown is running.
        getVerificationButton.setBackgroundColor(getResources().getColor(R.color.m_c7c7cd));
        getVerificationButton.setClickable(false);
        getVerificationButton.setText(getResources().getString(R.string.register_getverificat));

        // On focus gain the icon follows whether the trimmed text is empty, and on focus loss it
        // is always hidden, so at most the focused field shows its icon.
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    String s = usernameEdit.getText().toString().trim();
                    if (s.length() == 0){
                        usernameClearButton.setVisibility(View.INVISIBLE);
                    }else {
                        usernameClearButton.setVisibility(View.VISIBLE);
                    }
                }else {
                    usernameClearButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        verificationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    String s = verificationEdit.getText().toString().trim();
                    if(s.length() == 0){
                        verificationClearButton.setVisibility(View.INVISIBLE);
                    }else{
                        verificationClearButton.setVisibility(View.VISIBLE);
                    }
                }else{
                    verificationClearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if(passwordEdit.getText().toString().trim().length() == 0){
                        passwordClearButton.setVisibility(View.INVISIBLE);
                    }else{
                        passwordClearButton.setVisibility(View.VISIBLE);
                    }
                }else{
                    passwordClearButton.setVisibility(View.INVISIBLE);
                }

            }
        });

        // Sets each icon from the text already present, since the focus listeners only fire on
        // later focus changes.
        if (usernameEdit.getText().toString().trim().length() != 0){ //用户名框不为空
            usernameClearButton.setVisibility(View.VISIBLE);
        }else{
            usernameClearButton.setVisibility(View.INVISIBLE);
        }

        if (verificationEdit.getText().toString().trim().length() != 0){ //验证码框不为空
            verificationClearButton.setVisibility(View.VISIBLE);
        }else{
            verificationClearButton.setVisibility(View.INVISIBLE);
        }

        if(passwordEdit.getText().toString().trim().length() != 0){ //密码框不为空
            passwordClearButton.setVisibility(View.VISIBLE);
        }else{
            passwordClearButton.setVisibility(View.INVISIBLE);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str1 = usernameEdit.getText().toString().trim();
            String str2 = verificationEdit.getText().toString().trim();
            String str3 = passwordEdit.getText().toString().trim();
            if (str1.length() == 0 || str2.length() == 0 || str3.length() == 0){
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.gray_rounded_rectangle);
            }else{
                submitButton.setClickable(true);
                submitButton.setBackgroundResource(R.drawable.selector_btn_1cacff);
            }
            // Both branches reset the code button's text to the plain label, which replaces any
            // retry label set by the timer's onFinish.
            if(str1.length() == 0){
                if(!countingDown){
                    getVerificationButton.setBackgroundColor(getResources().getColor(R.color.m_c7c7cd));
                    getVerificationButton.setClickable(false);
                    getVerificationButton.setText(getResources().getString(R.string.register_getverificat));
                }
            }else{
                if(!countingDown){
                    getVerificationButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_register_bn));
                    getVerificationButton.setText(getResources().getString(R.string.register_getverificat));
                    getVerificationButton.setClickable(true);
                }
            }
            // Only the focused field's icon is updated here, which matches the focus listeners
            // that hide the icons of unfocused fields.
            if (usernameEdit.hasFocus()){
                if (usernameEdit.getText().toString().trim().length() != 0){
                    usernameClearButton.setVisibility(View.VISIBLE);
                }else {
                    usernameClearButton.setVisibility(View.INVISIBLE);
                }
            }
            if (verificationEdit.hasFocus()){
                if (verificationEdit.getText().toString().trim().length() != 0){
                    verificationClearButton.setVisibility(View.VISIBLE);
                }else{
                    verificationClearButton.setVisibility(View.INVISIBLE);
                }
            }
            if (passwordEdit.hasFocus()){
                if (passwordEdit.getText().toString().trim().length() != 0){
                    passwordClearButton.setVisibility(View.VISIBLE);
                }else{
                    passwordClearButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Declared once for the toggle branch, which rebuilds the same character set that initView
        // uses.
        String digists;
        switch (v.getId()){
            case R.id.sweep_back:
                finish();
                break;
            case R.id.password_clear:
                passwordEdit.setText("");
                break;
            case R.id.register_clear:
                usernameEdit.setText("");
                break;
            case R.id.verificat_clear:
                verificationEdit.setText("");
                break;
            // Blank input is ignored silently; input that is neither a phone number nor an email
            // shows a format tip; only valid input goes on to checkAccountExists.
            case R.id.register_getverificat: //调用117接口校验账号是否已经被注册过

                // account is kept untrimmed, and this exact text is what every later request
                // sends.
                account = usernameEdit.getText().toString();
                if (account.trim().length() == 0) { //当填入的账号为空时
                    return;
                }
                if(!(ValidateUtil.isPhone(account) || ValidateUtil.isEmail(account))){
                    showToast(MeiApp.appContext.getResources().getString(R.string.register_tip1));
                }else{
                    checkAccountExists();
                }
                break;
            case R.id.register_submit: //调用113
                // Despite its name, verificat holds the current username text; it is compared
                // below with the account saved when the code was requested.
                String verificat = usernameEdit.getText().toString();
                password = passwordEdit.getText().toString();
                verificationCode = verificationEdit.getText().toString();
                // Submit does nothing until a code request has been answered.
                if(!codeRequested){
                    return;
                }
                // Editing the username after requesting a code makes the texts differ, so
                // registration is refused with a tip until a new code is requested for the new
                // text.
                if(!verificat.equals(account)){
                    showToast(getResources().getString(R.string.register_tip9));
                    return;
                }
                // The password is checked with isValidUsername; a failure shows a tip and stops
                // submission.
                if(!ValidateUtil.isValidUsername(password)){
                    showToast(getResources().getString(R.string.register_tip6));
                    return;
                }
                // Only the trimmed length is checked: "12345" shows a tip, while "123456" goes on
                // to verifyCode.
                if (verificationCode.trim().length() != 6) { // 判断验证码是否是6位
                    showToast(getResources().getString(R.string.register_tip5));
                } else {
                    verifyCode();
                }
                break;
            case R.id.register_userprotocol:
                ActivityUtils.startActivity(this, UserprotocolActivity.class, false);
                break;
            case R.id.register_wordshow:
                // Each press flips between visible and masked input, swaps the eye icon and flips
                // passwordVisible.
                if(!passwordVisible){
                    passwordToggleView.setImageResource(R.drawable.visible_focused);
                    passwordEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Editable passwordString = passwordEdit.getText();
                    // The cursor is moved to the end of the text after the input type changes.
                    Selection.setSelection(passwordString, passwordString.length());
                    digists = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?";
                    // Re-applied after setInputType because changing the input type installs a new
                    // key listener, which would otherwise remove the character limit.
                    passwordEdit.setKeyListener(DigitsKeyListener.getInstance(digists));
                    passwordVisible = true;
                }else {
                    passwordToggleView.setImageResource(R.drawable.visible_normal);
                    passwordEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
                    Editable passwordString = passwordEdit.getText();
                    Selection.setSelection(passwordString, passwordString.length());
                    digists = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?";
                    passwordEdit.setKeyListener(DigitsKeyListener.getInstance(digists));
                    passwordVisible = false;
                }
                break;
            default:
                break;
        }
    }
    /**校验邮箱或手机号*/
    protected void checkAccountExists(){
        // Builds a POST whose parameters come from a fresh Cloud117Entity; the same entity and its
        // class are handed to GsonRequest with the success and error listeners.
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud117Entity accountCheckEntity = new Cloud117Entity();
        GsonRequest<Cloud117Entity> mGsonRequest = new GsonRequest<Cloud117Entity>(Request.Method.POST, ServerUrl.defaultUrl , Cloud117Entity.class, accountCheckSuccessListener(), accountCheckErrorListener(),accountCheckEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // getParams reads account when the parameters are built, not when the request
                // object is created; onClick calls this only after the phone or email check
                // passed, so one branch always sets accountType.
                if(ValidateUtil.isPhone(account)){ //手机号
                    accountType = 1;
                }else if(ValidateUtil.isEmail(account)){ //邮箱
                    accountType = 0;
                }
                accountCheckEntity.setUserid(account);
                accountCheckEntity.setAccounttype(accountType);

                Map<String, String> params = accountCheckEntity.getParams();
                Log.i("mbk","发送参数"+params);
                return params;
            }
        };
        Log.i("mbk","发送URL---"+ServerUrl.defaultUrl );
        requestQueue.add(mGsonRequest);
    }
    /**
     * Reply handling: isexists equal to 0 chains straight to requestVerificationCode, and any
     * other value shows the already-registered tip and stops the flow.
     */
    private Response.Listener<Cloud117Entity> accountCheckSuccessListener() {
        return new Response.Listener<Cloud117Entity>() {
            @Override
            public void onResponse(Cloud117Entity response) {
                handleResponse(response);
            }
            public void handleResponse(Cloud117Entity response){

                if(response.getIsexists()==0){//未被注册
                    requestVerificationCode(); //验证码获取
                }else{
                    showToast(MeiApp.appContext.getResources().getString(R.string.register_tip8));
                }
            }
        };
    }
    /**
     * A NoConnectionError gets one message and every other Volley error gets another; all four
     * error listeners here use the same split.
     */
    private Response.ErrorListener accountCheckErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                }else{
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }

            }
        };
    }
    /**异步获取验证码*/
    protected void requestVerificationCode(){
        // Builds the code request from a fresh Cloud108Entity carrying account, accountType and
        // verificationCodeType.
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud108Entity verificationCodeEntity = new Cloud108Entity();
        GsonRequest<Cloud108Entity> mGsonRequest = new GsonRequest<Cloud108Entity>(Request.Method.POST, ServerUrl.defaultUrl , Cloud108Entity.class, verificationCodeSuccessListener(), verificationCodeErrorListener(),verificationCodeEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                accountType = (short)(ValidateUtil.isPhone(account) ? 1 : 0);
                verificationCodeEntity.setUserid(account);
                verificationCodeEntity.setAccounttype(accountType);
                verificationCodeEntity.setVcodetype(verificationCodeType);
                Map<String, String> params = verificationCodeEntity.getParams();
                Log.i("mbk","发送参数" + params);
                return params;
            }
        };
        Log.i("mbk","发送URL---"+ServerUrl.defaultUrl );
        requestQueue.add(mGsonRequest);
    }

    /**
     * Handles the code-request reply: it starts the countdown on success and shows the server
     * message otherwise.
     */
    private Response.Listener<Cloud108Entity> verificationCodeSuccessListener() {
        return new Response.Listener<Cloud108Entity>() {
            @Override
            public void onResponse(Cloud108Entity response) {
                handleResponse(response);
            }

            public void handleResponse(Cloud108Entity response) {
                // Set before the code is checked, so even a reply with a non-zero code unlocks
                // submit.
                codeRequested = true;
                if (response.getCode() != 0) {
                    showToast(response.getMessage());
                } else {
                    // accountType still holds the value set when the request parameters were
                    // built, so it picks the toast for phone or for email.
                    if (accountType == 1) {  //手机验证码
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip2));
                    } else {                 //邮箱验证码
                        showToast(MeiApp.appContext.getResources().getString(R.string.register_tip3));
                    }
                    // 60 000 ms in total with 1 000 ms ticks, so the button counts down whole
                    // seconds before onFinish re-enables it.
                    countDownTimer = new VerificationCountDownTimer(1000*60,1000);
                    countDownTimer.start();
                    countingDown = true;
                }
            }
        };
    }

    private Response.ErrorListener verificationCodeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the failure with its tag before choosing the toast.
                Logger.error("RegisterActivity","108返回异常:",error);
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                }else{
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }


    /**异步访问注册接口*/
    private void registerAccount(){
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud101Entity userRegisterEntity = new Cloud101Entity();

        GsonRequest<Cloud101Entity> mGsonRequest = new GsonRequest<Cloud101Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud101Entity.class, registerSuccessListener(), registerErrorListener(), userRegisterEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                accountType = (short)(ValidateUtil.isPhone(account) ? 1 : 0);
                userRegisterEntity.setUserid(account);
                // Only the encoded form of the password is sent to the server.
                userRegisterEntity.setPassword(PasswordEncoder.encode(password));
                userRegisterEntity.setVcode(verificationCode);
                userRegisterEntity.setAccounttype(accountType);
                userRegisterEntity.setUsername("");

                return userRegisterEntity.getParams();
            }
        };
        requestQueue.add(mGsonRequest);
    }

    //成功
    private Response.Listener<Cloud101Entity> registerSuccessListener() {
        return new Response.Listener<Cloud101Entity>() {
            @Override
            public void onResponse(Cloud101Entity response) {
                handleResponse(response);
            }
            // A non-zero code shows the server message and keeps the user here; code 0 stores the
            // session and user record, then opens ComplementUserActivity.
            public void handleResponse(Cloud101Entity response){
                if(response.getCode() != 0){

                    showToast(response.getMessage());

                }else{
                    // Session uid and key come from the reply's meiid and sessionkey, which are
                    // also copied into the saved record.
                    SessionManager.getInstance().setUid(response.getMeiid());
                    SessionManager.getInstance().setSessionKey(response.getSessionkey());
                    UserDetailBean userDetailBean = new UserDetailBean();
                    // A null account is stored as an empty string, so getAccountType then sees ""
                    // and neither email nor mobile is filled.
                    userDetailBean.userid = account == null ? "" : account;
                    userDetailBean.display_password = password;  //设置未加密密码
                    userDetailBean.password = PasswordEncoder.encode(password); //设置加密后的密码
                    // accounttype 0 copies userid into email, 1 copies it into mobile, and any
                    // other value fills neither.
                    userDetailBean.accounttype = ValidateUtil.getAccountType(userDetailBean.userid);  //手机或者邮箱格式
                    userDetailBean.meiid = response.getMeiid();
                    userDetailBean.sessionkey = response.getSessionkey();
                    if(userDetailBean.accounttype == 0){  //邮箱账号
                        userDetailBean.email = userDetailBean.userid;
                    }else if(userDetailBean.accounttype == 1){
                        userDetailBean.mobile = userDetailBean.userid;
                    }

                    //保存用户信息
                    UserDetailDao.getInstance().insert(userDetailBean);
                    // The next screen opens only after the record has been inserted.
                    ActivityUtils.startActivity(RegisterActivity.this, ComplementUserActivity.class, true);
                }
            }

        };
    }

    //注册失败
    private Response.ErrorListener registerErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the failure with its tag before choosing the toast.
                Logger.error("RegisterActivity","101发生异常:",error);
                if (error instanceof NoConnectionError) {
                    showToast(getResources().getString(R.string.login_tip1));
                }else{
                    showToast(getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    /**校验验证码*/
    protected void verifyCode(){
        // Builds the code-check request from a fresh Cloud113Entity carrying account, the entered
        // code and accountType.
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud113Entity verifyCodeEntity = new Cloud113Entity();
        GsonRequest<Cloud113Entity> mGsonRequest = new GsonRequest<Cloud113Entity>(Request.Method.POST, ServerUrl.defaultUrl , Cloud113Entity.class, verifyCodeSuccessListener(), verifyCodeErrorListener(),verifyCodeEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Recomputed from account in the same way as the other requests, because
                // accountType is shared and may have been set by an earlier request.
                accountType = (short)(ValidateUtil.isPhone(account) ? 1 : 0);
                verifyCodeEntity.setUserid(account);
                verifyCodeEntity.setVcode(verificationCode);
                verifyCodeEntity.setAccounttype(accountType);

                Map<String, String> params = verifyCodeEntity.getParams();
                return params;
            }
        };
        Log.i("mbk","发送URL---"+ServerUrl.defaultUrl );
        requestQueue.add(mGsonRequest);
    }
    private Response.Listener<Cloud113Entity> verifyCodeSuccessListener() {
        return new Response.Listener<Cloud113Entity>() {
            @Override
            public void onResponse(Cloud113Entity response) {
                handleResponse(response);
            }
            // Code 0 chains to registerAccount; -1004 reuses the wrong-length tip; -1005 shows its
            // own tip; any other code shows the server's message.
            public void handleResponse(Cloud113Entity response) {
                if (response.getCode() == 0) {
                    registerAccount();
                } else if (response.getCode() == -1004) {//非网络出错
                    showToast(getResources().getString(R.string.register_tip5));
                } else if (response.getCode() == -1005) {
                    showToast(getResources().getString(R.string.register_tip7));
                } else {
                    showToast(response.getMessage());
                }
            }
        };
    }
    private Response.ErrorListener verifyCodeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the failure with its tag before choosing the toast.
                Logger.error("RegisterActivity","113返回异常:",error);
                if (error instanceof NoConnectionError) {
                    showToast(getResources().getString(R.string.login_tip1));
                }else{
                    showToast(getResources().getString(R.string.login_tip2));
                }

            }
        };
    }

    /**
     * Inner class so its callbacks can change the activity's code button and countingDown flag.
     */
    class VerificationCountDownTimer extends CountDownTimer{
        public VerificationCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clearing countingDown first lets the TextWatcher manage the button again; the button
            // is re-enabled with the retry label.
            countingDown = false;
            getVerificationButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_register_bn));
            getVerificationButton.setText(getResources().getString(R.string.login_hint_verify_retry));
            getVerificationButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The disabled look and state are applied again on every tick while the countdown
            // runs.
            getVerificationButton.setBackgroundColor(getResources().getColor(R.color.m_c7c7cd));
            getVerificationButton.setClickable(false);
            getVerificationButton.setText(getResources().getString(R.string.register_activity1) + "(" + millisUntilFinished / 1000 + ")");
        }

    }
}
