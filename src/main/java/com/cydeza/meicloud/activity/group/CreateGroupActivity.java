/*
 * Creates a new group from selected members. initData places SelectMemberFragment in the
 * container. When the chosen users come back through onUsersLoaded, their meiids are sent to the
 * session's main device in an Entity1117 with an empty name and group_type 0. A good reply opens
 * the new group's chat and closes this screen. An error code or a timeout shows a toast instead.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.UserListCallback;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity1117;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.serverfile.SelectMemberFragment;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/** 创建群组：选择好友或联系人后向设备发送 1117（group_type 0），成功后打开群聊 */
public class CreateGroupActivity extends BaseTitleAct implements View.OnClickListener, UserListCallback {

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_create_group);
        initStatusBarDarkFont();
        findViewById(R.id.create_group_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.create_group_fl_container, new SelectMemberFragment()).commit();
    }

    /** 新建的群还没有成员 */
    @Override
    public List<Long> getUserIds() {
        return new ArrayList<>();
    }

    @Override
    public void onUsersLoaded(List<? extends UserDetailBean> list) {
        // Only each user's meiid is sent. An empty selection still sends a request, with an empty
        // member_list.
        List<Long> members = new ArrayList<>();
        for (UserDetailBean user : list) {
            members.add(user.meiid);
        }
        // This dialog is hidden in responseSuccess or responseTimeout, which check the
        // isShowNetReqDialog flag set on the entity below.
        showNetReqDialog();
        Entity1117 entity = new Entity1117();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.password = SessionManager.getInstance().getPassword();
        // The name is left empty, and the chat is opened with the reply's mDefaultName.
        entity.group_name = "";
        entity.group_type = 0;
        entity.member_list = members;
        entity.setDeviceSn(SessionManager.getInstance().getMainSn());
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity ie) {
        if (ie.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        if (!(ie instanceof Entity1117)) {
            return;
        }
        Entity1117 entity = (Entity1117) ie;
        if (entity.getCode() != 0) {
            // A nonzero code shows the localized message, or else code and message joined by a
            // dash, such as "12-busy".
            String message = FileUtils.getErrorMessage(context, entity.getCode());
            ToastUtil.showText(context, message == null ? entity.getCode() + "-" + entity.message : message);
            return;
        }
        // The chat opens before this screen finishes, so back from the chat does not return here.
        FileUtils.openGroupChat(this, entity.mGroupBean, entity.mDefaultName, false);
        finish();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        DownloadHelper.showTimeoutTip(context, entity);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.create_group_iv_back) {
            finish();
        }
    }
}
