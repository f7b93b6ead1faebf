/*
 * Changes the login password. Three masked fields are limited to a fixed character set and checked
 * in order on submit. A POST is then queued with the user id and the old and new passwords passed
 * through PasswordEncoder. A zero response code clears the stored password columns for the uid,
 * closes the personal-info and home screens, and opens the login screen. Nonzero codes and network
 * errors only show toasts. onClick must set originalPassword and newPassword before
 * submitPasswordChange, because getParams reads them when the request is sent.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.protocol.model.Cloud109Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

public class ChangePasswordActivity extends BaseTitleAct implements View.OnClickListener {

    private EditText originalPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private Button submitButton;
    private String originalPassword;
    private String newPassword;
    private String userId;
    /**
     * Replaced by a new entity on every submit; getParams fills it just before sending.
     */
    private Cloud109Entity changeRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initData();

        // Runs after initView, because the back view exists only once setContentView has run
        // there.
        bindBackButton();
    }

    @Override
    public void initData() {
        // userId goes into the request, while the success path clears database columns by
        // SessionManager's getUid.
        userId = SessionManager.getInstance().getUserId();
        FileUtils.setTextSafe(((TextView) findViewById(R.id.tv_title)), getString(R.string.personalinfo_changepassword));
    }

    private void bindBackButton() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_changepassword);
        initStatusBarDarkFont();

        originalPwdEdit = (EditText) findViewById(R.id.changepassword_original);
        newPwdEdit = (EditText) findViewById(R.id.changepassword_new);
        confirmPwdEdit = (EditText) findViewById(R.id.changepassword_newagain);
        submitButton = (Button) findViewById(R.id.changepassword_submit);
        // Each field accepts only these letters, digits and symbols, so spaces and other
        // characters cannot be typed.
        originalPwdEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?"));
        newPwdEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?"));
        confirmPwdEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%*()-_=+[]{};:,.?"));

        // Marks each field as password text so its input is masked.
        originalPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changepassword_submit:
                originalPassword = originalPwdEdit.getText().toString();
                newPassword = newPwdEdit.getText().toString();
                String confirm = confirmPwdEdit.getText().toString();
                // Both the old and the new password must pass ValidateUtil.isValidUsername. The
                // checks stop at the first failure, each with its own toast. For example, old
                // "abc123" and new "abc123" with a matching confirmation pass the first three
                // checks and fail the last.
                if (!ValidateUtil.isValidUsername(originalPassword)) {
                    showToast(getResources().getString(R.string.change_password_activity2));
                    return;
                }
                if (!ValidateUtil.isValidUsername(newPassword)) {
                    showToast(getResources().getString(R.string.change_password_activity3));
                    return;
                }
                if (!newPassword.equals(confirm)) {
                    showToast(getResources().getString(R.string.change_password_activity4));
                    return;
                }
                if (newPassword.equals(originalPassword)) {
                    showToast(getResources().getString(R.string.change_password_activity5));
                    return;
                } else {
                    submitPasswordChange();
                }
                break;

            // Both the back icon and the title's left view close the screen.
            case R.id.iv_back:
            case R.id.title_left:
                finish();
                break;
        }
    }

    protected void submitPasswordChange() {
        // The progress dialog shown here is hidden first thing in both listeners.
        showNetReqDialog();
        changeRequest = new Cloud109Entity();
        GsonRequest<Cloud109Entity> gr =
                new GsonRequest<Cloud109Entity>(
                        Request.Method.POST,
                        ServerUrl.defaultUrl,
                        Cloud109Entity.class,
                        createSuccessListener(),
                        createErrorListener(),
                        changeRequest) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Values are read at send time. Only the encoded forms of the two
                        // passwords enter the request; the raw text stays in the fields.
                        changeRequest.setUserid(userId);
                        changeRequest.setPassword(PasswordEncoder.encode(originalPassword));
                        changeRequest.setNewpassword(PasswordEncoder.encode(newPassword));
                        return changeRequest.getParams();
                    }
                };
        MyVolley.getRequestQueue().add(gr);
    }

    private Response.Listener<Cloud109Entity> createSuccessListener() {
        Response.Listener<Cloud109Entity> listener = new Response.Listener<Cloud109Entity>() {
            @Override
            public void onResponse(Cloud109Entity response) {
                hideNetReqDialog();
                // Code 3001 gets a specific message; any other code except 0 gets a generic
                // message. Only code 0 takes the success path.
                if (response.getCode() == 3001) {
                    showToast(getResources().getString(R.string.change_password_activity6));
                } else if (response.getCode() != 0) {
                    showToast(getResources().getString(R.string.login_tip2));
                } else {
                    showToast(getResources().getString(R.string.mei_cast_pic_act17));
                    // Writes empty strings to both password columns for the current uid.
                    UserDetailDao.getInstance().updatePassword(SessionManager.getInstance().getUid(), "", "");
                    // The personal-info and home screens are closed before the login screen opens,
                    // so the user has to sign in again with the new password.
                    finishActivity(PersonalInfoActivity.class);
                    finishActivity(HomeActivity.class);
                    ActivityUtils.startActivity(ChangePasswordActivity.this, LoginActivity.class, true);
                }
            }
        };
        return listener;
    }



    /**
     * NoConnectionError gets the login_tip1 message. Every other Volley error gets login_tip2, the
     * same text shown for a nonzero server code other than 3001.
     */
    private Response.ErrorListener createErrorListener() {
        Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideNetReqDialog();
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
        return listener;
    }
}
