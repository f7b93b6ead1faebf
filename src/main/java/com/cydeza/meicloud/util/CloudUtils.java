/*
 * Finishes a cloud login and builds the requests that depend on it. loginAndEnter writes the 103
 * reply into SessionManager, UserDetailDao and BindYunbangManager. buildEntity1106 and
 * sendNewChangeMessage later read that stored uid, session key and user detail. So a login must
 * fill SessionManager before either of them is called; buildEntity1106 reads fields straight off
 * getUserDetail.
 */
package com.cydeza.meicloud.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.protocol.bmodel.Entity1106;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.Cloud620Entity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.List;
import java.util.Map;

/**
 * Cloud login completion, device login requests and group change notices.
 */
public class CloudUtils {

    /**
     * Stores the session, the user (encoded and plain password, as UserDetailDao keeps them) and
     * the bind list from a successful 103 reply, then opens the home screen.
     */
    public static void loginAndEnter(Activity activity, Cloud103Entity response, String userId, String password) {
        // meiid keys everything that follows: the session uid, the user row and every bind row.
        long meiid = response.getMeiid();
        SessionManager.getInstance().setUid(meiid);
        SessionManager.getInstance().setSessionKey(response.getSessionkey());
        UserDetailBean user = new UserDetailBean();
        user.meiid = meiid;
        user.userid = userId;
        user.username = response.getUsername();
        user.display_password = password;
        user.password = PasswordEncoder.encode(password);
        user.accounttype = response.getAccounttype();
        user.email = response.getEmail();
        user.mobile = response.getMobile();
        user.faceurl = response.getFaceurl();
        user.sessionkey = response.getSessionkey();
        user.authip = response.getAuthip();
        user.account_number = response.account_number;
        // Deleting before inserting makes a repeat login replace the user's row instead of adding
        // a second one.
        UserDetailDao.getInstance().delete(meiid);
        UserDetailDao.getInstance().insert(user);
        SessionManager.getInstance().setUserDetail(user);
        List<YunbangEntity> bindlist = response.getBindlist();
        // The old bind list is cleared even when the reply carries none, so a null list leaves the
        // user with no stored binds.
        BindYunbangManager.getInstance().deleteByMeiid(meiid);
        if (bindlist != null) {
            for (YunbangEntity entity : bindlist) {
                // Each reply entry is stamped with the user's meiid so deleteByMeiid finds it on
                // the next login.
                entity.meiid = meiid;
            }
            BindYunbangManager.getInstance().insertYunbangs(bindlist);
        }
        // Navigation comes last so the home screen opens with the session and database already
        // filled.
        FileUtils.navigateToHome(activity);
    }

    /** Device login for sn with the stored user, answered through handler. */
    public static Entity1106 buildEntity1106(Handler handler, String sn) {
        UserDetailBean user = SessionManager.getInstance().getUserDetail();
        Entity1106 entity = new Entity1106();
        entity.setHandler(handler);
        entity.setDeviceSn(sn);
        entity.setMeiid(user.meiid);
        entity.setUserid(user.userid);
        entity.setUsername(user.username);
        // The encoded form stored by loginAndEnter is sent, not display_password.
        entity.setPassword(user.password);
        entity.setAccounttype(user.accounttype);
        entity.setDevicetype(3);
        entity.setDeviceid(DeviceUtils.getDeviceId());
        entity.clientversion = FileUtils.getVersionName();
        return entity;
    }

    /** Tells the group's members (620, message type NEW_CHANGE) that its cloud files changed. */
    public static void sendNewChangeMessage(Context context, String groupId) {
        final Cloud620Entity entity = new Cloud620Entity();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.sessionkey = SessionManager.getInstance().getSessionKey();
        entity.group_id = groupId;
        entity.msg_content = "";
        entity.msg_type = MessageType.NEW_CHANGE;
        entity.deviceid = DeviceUtils.getDeviceId();
        // The reply is ignored and no error listener is given, so a failed notice is neither
        // reported nor retried.
        MyVolley.getRequestQueue().add(new GsonRequest<Cloud620Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud620Entity.class, new Response.Listener<Cloud620Entity>() {
            @Override
            public void onResponse(Cloud620Entity response) {
            }
        }, null, entity) {
            // The POST form body comes from the entity's own getParams instead of Volley's
            // default.
            @Override
            protected Map<String, String> getParams() {
                return entity.getParams();
            }
        });
    }
}
