/*
 * Shows a share space's name and device serial from a GroupBean extra and lets the user rename it.
 * A name confirmed in RenameDialog2 is sent as a Cloud615Entity POST. On success, the returned
 * name updates the in-memory bean, the label, the local ChatDao copy (on a pool thread) and the
 * activity result. Without the extra, the activity closes before any view is built.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.RenameDialog2;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.Cloud615Entity;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

/** 共享空间详情：名称与所在设备；改名成功后返回 0x509 与 "name" */
public class ShareSpaceDetailActivity extends BaseTitleAct implements View.OnClickListener,
        RenameDialog2.RenameCallback {

    private Context context = this;
    private GroupBean groupBean;
    private TextView nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupBean = getIntent().getParcelableExtra("GroupBean");
        if (groupBean == null) {
            finish();
            return;
        }
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_share_space_detail);
        initStatusBarDarkFont();
        nameText = (TextView) findViewById(R.id.share_space_detail_tv_name);
        findViewById(R.id.share_space_detail_iv_back).setOnClickListener(this);
        findViewById(R.id.share_space_detail_rl_name).setOnClickListener(this);
    }

    @Override
    public void initData() {
        FileUtils.setTextSafe(nameText, groupBean.group_name);
        FileUtils.setTextSafe((TextView) findViewById(R.id.share_space_detail_tv_device), groupBean.device_sn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_space_detail_iv_back:
                finish();
                break;
            case R.id.share_space_detail_rl_name:
                // Gives the dialog the current name; the dialog reports the edited text back
                // through onConfirm on this activity.
                new RenameDialog2(context, this).show(groupBean.group_name);
                break;
        }
    }

    @Override
    public void onConfirm(String name, Object tag) {
        // Captured once as final, so the later pool-thread database write uses the same uid the
        // request was sent with.
        final long uid = SessionManager.getInstance().getUid();
        final Cloud615Entity body = new Cloud615Entity();
        body.meiid = uid;
        body.group_id = groupBean.group_id;
        body.group_name = name;
        GsonRequest<Cloud615Entity> request = new GsonRequest<Cloud615Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud615Entity.class, new Response.Listener<Cloud615Entity>() {
            @Override
            public void onResponse(final Cloud615Entity entity) {
                // A non-zero code shows the mapped text when getErrorMessage knows the code,
                // otherwise "code-message": for example, code 12 with message "fail" shows
                // "12-fail". Nothing is changed locally in that case.
                if (entity.code != 0) {
                    String message = FileUtils.getErrorMessage(context, entity.code);
                    ToastUtil.showText(context, message == null ? entity.code + "-" + entity.message : message);
                    return;
                }
                ToastUtil.showResId(context, R.string.personal_edit_success);
                // The name from the response, not the typed one, is stored in the bean, label,
                // database and result, so the server's value wins.
                groupBean.group_name = entity.group_name;
                FileUtils.setTextSafe(nameText, entity.group_name);
                ExecutorPools.getPool2().execute(new Runnable() {
                    @Override
                    public void run() {
                        ChatDao.updateGroupName(context, uid, entity.group_id, entity.group_name);
                    }
                });
                // The result is set but the activity is not finished, so the caller sees it only
                // when the user leaves. A later successful rename overwrites it.
                setResult(MbkConstants.RESULT_CODE_UPDATE_NAME, new Intent().putExtra("name", entity.group_name));
            }
        }, FileUtils.getErrorListener(context, false), body) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these parameters as the POST form body, taken from the same entity
                // passed to the constructor.
                return body.getParams();
            }
        };
        MyVolley.getRequestQueue().add(request);
    }
}
