/*
 * Binds a device entered by serial number, then binds the user account again, as two chained
 * POSTs. requestDeviceBind sends a Cloud134Entity with the session's user id and password. Only a
 * zero code saves the serial as the default space device and starts requestUserBind. That second
 * call sends a Cloud103Entity filled from the session's UserDetailBean. Success trims the activity
 * stack to HomeActivity and logs in again; any failure or network error goes to LoginActivity.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.Cloud134Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

/** 手动激活：输入设备 SN 代替扫码，之后与 QrBindActivity 相同（134 绑定设备，103 绑定用户并重新登录） */
public class ManualActivateActivity extends BaseTitleAct implements View.OnClickListener {

    private Context context = this;
    private EditText snEdit;
    /**
     * Written on confirm and read again in the device-bind response. A second tap before the reply
     * arrives overwrites it, so the saved default device follows the latest entry.
     */
    private String deviceSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public boolean existsEdit() {
        return true;
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_manual_activate);
        initStatusBarDarkFont();
        snEdit = (EditText) findViewById(R.id.manual_activate_et_sn);
        findViewById(R.id.manual_activate_iv_back).setOnClickListener(this);
        findViewById(R.id.manual_activate_btn_confirm).setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manual_activate_iv_back:
                finish();
                break;
            case R.id.manual_activate_btn_confirm:
                deviceSn = snEdit.getText().toString().trim();
                // An empty or all-space entry does nothing and shows no message.
                if (!TextUtils.isEmpty(deviceSn)) {
                    requestDeviceBind();
                }
                break;
        }
    }

    private void requestDeviceBind() {
        final Cloud134Entity body = new Cloud134Entity();
        body.mainsn = deviceSn;
        body.userid = SessionManager.getInstance().getUserId();
        body.password = SessionManager.getInstance().getPassword();
        body.invitation_code = "";
        GsonRequest<Cloud134Entity> request = new GsonRequest<Cloud134Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud134Entity.class, new Response.Listener<Cloud134Entity>() {
            @Override
            public void onResponse(Cloud134Entity response) {
                // The default device is saved only after the server accepts the bind, so a failed
                // bind leaves the earlier default untouched.
                if (response.code == 0) {
                    PreferenceUtils.setDefaultEnterSpaceDevice(deviceSn);
                    requestUserBind();
                    return;
                }
                String message = FileUtils.getErrorMessage(context, response.code);
                // Shows the code in brackets followed by text: for example, code 7 with no mapped
                // message shows "(7)" followed by the unknown-error string.
                ToastUtil.showText(context, String.format("(%s)%s", response.code,
                        message == null ? getString(R.string.unkonwn_error) : message));
            }
        }, FileUtils.getErrorListener(context, false), body) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return body.getParams();
            }
        };
        MyVolley.getRequestQueue().add(request);
    }

    private void requestUserBind() {
        // getUserDetail must return non-null here, because every field is read from it without a
        // check.
        final UserDetailBean user = SessionManager.getInstance().getUserDetail();
        final Cloud103Entity body = new Cloud103Entity();
        body.setUserid(user.userid);
        body.setUsername(user.username);
        body.setPassword(user.password);
        // currpassword takes display_password. The same value is passed to loginAndEnter together
        // with userid on success.
        body.setCurrpassword(user.display_password);
        body.setMeiid(user.meiid);
        body.setMobile(user.mobile);
        body.setEmail(user.email);
        body.setAccounttype(user.accounttype);
        GsonRequest<Cloud103Entity> request = new GsonRequest<Cloud103Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud103Entity.class, new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity response) {
                if (response.getCode() == 0) {
                    // The stack is trimmed back to HomeActivity before loginAndEnter runs with the
                    // response and the credentials that were sent.
                    MeiApp.getActivityStack().finishActivitiesUntil(HomeActivity.class);
                    CloudUtils.loginAndEnter(ManualActivateActivity.this, response, body.getUserid(), body.getCurrpassword());
                } else {
                    // A non-zero code and a network error (below) end the same way: at
                    // LoginActivity with no toast, even though the device bind had already
                    // succeeded.
                    ActivityUtils.startActivity(ManualActivateActivity.this, LoginActivity.class, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ActivityUtils.startActivity(ManualActivateActivity.this, LoginActivity.class, true);
            }
        }, body) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return body.getParams();
            }
        };
        MyVolley.getRequestQueue().add(request);
    }
}
