/*
 * Collects a nickname after registration and saves it to the server with a Cloud115Entity POST
 * carrying the session's uid and session key. On success it writes the nickname to the local user
 * record and moves to LoginActivity. Blank input is rejected with a toast before any request is
 * made.
 */
package com.cydeza.meicloud.activity.register;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.protocol.model.Cloud115Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

/** 注册成功后补充用户昵称（注册时为空），保存后进入登录页 */
public class ComplementUserActivity extends BaseTitleAct implements View.OnClickListener {

    private Context context = this;
    private EditText nameEdit;
    private String nickname;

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
        setContentView(R.layout.activity_complement_user);
        initStatusBarDarkFont();
        nameEdit = (EditText) findViewById(R.id.complement_user_et_name);
        findViewById(R.id.complement_user_btn_confirm).setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.complement_user_btn_confirm) {
            return;
        }
        // Kept in a field because the response callback, which runs later, writes this same value
        // to UserDetailDao.
        nickname = nameEdit.getText().toString().trim();
        // After trimming, an all-space entry such as "   " is empty, so it gets the toast and no
        // request is sent.
        if (TextUtils.isEmpty(nickname)) {
            showToast(getString(R.string.change_name_activity3));
            return;
        }
        final Cloud115Entity body = new Cloud115Entity();
        body.setSubversion(0);
        body.setMeiid(SessionManager.getInstance().getUid());
        body.setSessionkey(SessionManager.getInstance().getSessionKey());
        body.setUsername(nickname);
        GsonRequest<Cloud115Entity> request = new GsonRequest<Cloud115Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud115Entity.class, new Response.Listener<Cloud115Entity>() {
            @Override
            public void onResponse(Cloud115Entity entity) {
                // Every non-zero code gives the same generic failure toast, and the user stays
                // here to retry. Network errors go to the shared listener from getErrorListener
                // instead.
                if (entity.getCode() != 0) {
                    showToast(getString(R.string.modify_failed));
                    return;
                }
                UserDetailDao.getInstance().updateUsername(SessionManager.getInstance().getUid(), nickname);
                // The local record is updated before navigation, so LoginActivity starts after the
                // stored name already holds the new nickname.
                ActivityUtils.startActivity(ComplementUserActivity.this, LoginActivity.class, true);
            }
        }, FileUtils.getErrorListener(context, false), body) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return body.getParams();
            }
        };
        MyVolley.getRequestQueue().add(request);
    }
}
