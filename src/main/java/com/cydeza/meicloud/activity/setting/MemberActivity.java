/*
 * Manages the members bound to the main SN. On each resume, a LoadMemberTask on a pooled executor
 * fetches the list and posts it to the handler, which refreshes the adapter, the title and the
 * controls shown only to the master. The more-options dialog puts the screen into a check mode for
 * either transferring admin (operateCmd 1) or removing a member (2). In this mode a single
 * non-master row can be selected. Complete sends an Entity1114 with the chosen member and command.
 * Its reply shows a toast, leaves check mode and reloads the list, and a transfer also navigates
 * home.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.personalcenter.AddMemberActivity;
import com.cydeza.meicloud.adapter.MemberAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.MemberBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.MemberOptionDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.task.LoadMemberTask;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity1114;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.List;

/**
 * 成员管理
 */
public class MemberActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener {

    private XListView listView;
    private View headerView;

    private View addMemberView;
    private ImageView backIcon;
    private TextView titleText;
    private TextView cancelText;
    private TextView completeText;
    private ImageButton moreButton;

    private List<MemberBean> members;
    private MemberAdapter adapter;
    private Context context = this;
    private String yunbangSn = "";
    /**
     * Set by the option dialog buttons and kept while in check mode; it decides both the title and
     * which command Complete sends.
     */
    private int operateCmd;
    private boolean checkMode;

    //线程
    private LazyExecutor memberRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_member);
        initStatusBar();
        // Member loads run on this shared pool executor, off the main thread, and report back
        // through handler.
        memberRepository = ExecutorPools.getPool2();
        listView = findViewById(R.id.member_listview);
        titleText = findViewById(R.id.member_tv_title);
        cancelText = findViewById(R.id.member_tv_cancel);
        completeText = findViewById(R.id.member_tv_complete);
        backIcon = findViewById(R.id.member_iv_back);
        moreButton = findViewById(R.id.member_ib_more);

        headerView = View.inflate(context, R.layout.include_member_top, null);
        addMemberView = headerView.findViewById(R.id.member_top_rl_addmember);
        // Passing false makes the header unselectable. The header still shifts list positions, so
        // onItemClick subtracts the header count.
        listView.addHeaderView(headerView, null, false);
    }

    @Override
    public void initData() {
        yunbangSn = SessionManager.getInstance().getMainSn();
        // members is still null here; the first real list reaches the adapter through
        // notifyDataSetChanged(members) in the handler.
        adapter = new MemberAdapter(context, members);
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setOnItemClickListener(this);
    }

    private void bindClickListeners() {
        backIcon.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        completeText.setOnClickListener(this);
        headerView.findViewById(R.id.member_top_rl_addmember).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so returning from AddMemberActivity shows new
        // members.
        requestMemberList();
    }

    private void requestMemberList() {
        LoadMemberTask loadMemberTask = new LoadMemberTask(handler, context, yunbangSn);
        memberRepository.execute(loadMemberTask);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1283) {
                try {
                    // In check mode, a refresh that arrives while a row is selected is dropped so
                    // the selection is not lost. The return still runs the finally block, so the
                    // title and visibility are updated anyway.
                    if (checkMode && members != null && members.size() > 0) {
                        for (MemberBean member : members) {
                            if (member.isCheck) {
                                return;
                            }
                        }
                    }
                    // The task's message carries the member list as obj; it replaces the list the
                    // adapter and onItemClick use.
                    members = (List<MemberBean>) msg.obj;
                    adapter.notifyDataSetChanged(members);
                } finally {
                    updateTitle();
                    // The more button is only visible to the master, so only the master can reach
                    // transfer or remove.
                    moreButton.setVisibility(FileUtils.isCurrentUserMaster() ? View.VISIBLE : View.GONE);
                    updateAddMemberVisibility();
                }
            }
        }
    };

    private void enterEditMode() {
        if (checkMode) {
            return;
        }
        checkMode = true;
        cancelText.setVisibility(View.VISIBLE);
        completeText.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        adapter.setCheckModel(checkMode);
        adapter.notifyDataSetChanged();
        updateAddMemberVisibility();
        updateTitle();
    }

    private void updateTitle() {
        String titleName = null;
        if (checkMode) {
            switch (operateCmd) {
                case 1:
                    titleName = getString(R.string.select_new_admin);
                    break;
                case 2:
                    titleName = getString(R.string.select_remove_member);
                    break;
            }
        } else {
            int count = members == null ? 0 : members.size();
            // Outside check mode the title is the member label followed by the count: three
            // members give the label then "(3)", and no list yet gives "(0)".
            titleName = String.format("%s(%s)", getString(R.string.binding_barmember), count);
        }
        FileUtils.setTextSafe(titleText, titleName);
    }

    private void exitEditMode() {
        if (!checkMode) {
            return;
        }
        checkMode = false;
        cancelText.setVisibility(View.GONE);
        completeText.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        adapter.setCheckModel(checkMode);
        adapter.notifyDataSetChanged();
        updateAddMemberVisibility();
        updateTitle();
    }

    private void updateAddMemberVisibility() {
        // Adding members is offered only to the master, and never while selecting a member.
        addMemberView.setVisibility(!checkMode && FileUtils.isCurrentUserMaster() ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_iv_back:// 返回
                finish();
                break;
            case R.id.member_ib_more: //管理员选项
                new MemberOptionDialog(context, this).show();
                break;
            case R.id.dialog_memberoption_btn_transferadmin://转让管理员
                operateCmd = 1;
                enterEditMode();
                break;
            case R.id.dialog_memberoption_btn_removemember://移出成员
                operateCmd = 2;
                enterEditMode();
                break;
            case R.id.member_tv_cancel:
                exitEditMode();
                break;
            case R.id.member_tv_complete://完成
                MemberBean member = findCheckedMember();
                if (member == null) {
                    ToastUtil.showResId(context, R.string.please_select_operate_member);
                } else {
                    switch (operateCmd) {
                        case 1: //转让管理员
                            // The chosen member and command go to sendOperateRequest; the reply
                            // decides the toast and what happens next.
                            sendOperateRequest(member, 1);
                            break;
                        case 2: //移出成员
                            sendOperateRequest(member, 2);
                            break;
                    }
                }
                break;
            case R.id.member_top_rl_addmember:// 添加成员
                Bundle bundle = new Bundle();
                bundle.putString("yunbangsn", yunbangSn);
                ActivityUtils.startActivity(this, AddMemberActivity.class, bundle, false);
                break;
        }
    }

    /**
     * The operateCmd parameter hides the field of the same name, so the command sent is the one
     * passed in. The entity carries mHandler and result type 1032 so its reply can be delivered
     * back to this screen, where responseSuccess picks out Entity1114 replies.
     */
    public void sendOperateRequest(MemberBean member, int operateCmd) {
        showNetReqDialog();
        Entity1114 entity = new Entity1114();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.password = SessionManager.getInstance().getPassword();
        entity.member_meiid = member.meiid;
        entity.operate_cmd = operateCmd;
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity iEntity) {
        if (iEntity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        if (iEntity instanceof Entity1114) {
            handleOperateResponse((Entity1114) iEntity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // When status 8 is set, only request 1114 is resent and other requests show a timeout tip.
        // Without that status, the request is always resent.
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 1114) {
                DownloadHelper.showTimeoutTip(context, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    private void handleOperateResponse(Entity1114 entity) {
        if (entity.getCode() != 0) {
            String tipText = FileUtils.getErrorMessage(context, entity.getCode());
            // When no message is known for the code, the raw code and server message are joined:
            // code 3 with message "busy" toasts "3-busy".
            if (tipText == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, tipText);
            }
            return;
        }

        switch (entity.operate_cmd) {
            case 1://移交管理员
                ToastUtil.showResId(context, R.string.admin_transfer_success);
                // The local copy of the master id is updated first, since navigateToHome routes by
                // master state.
                SessionManager.getInstance().getYunbang().master_meiid = entity.member_meiid;
                FileUtils.navigateToHome(context);
                break;
            case 2://移出成员
                ToastUtil.showResId(context, R.string.remove_success);
                break;
        }
        // Both commands leave check mode and reload the list, so a removed member drops out of the
        // list.
        exitEditMode();
        requestMemberList();
    }


    private MemberBean findCheckedMember() {
        if (members != null && members.size() > 0) {
            for (MemberBean member : members) {
                // The master row is skipped even if it is checked, so Complete never targets the
                // master; if no other row is checked, the result is null and a toast asks for a
                // choice.
                if (member.isCheck && member.is_master != 1) {
                    return member;
                }
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        if (checkMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the one header added in initView, tapping the first member gives position 1 and
        // realPosition 0; a tap on the header gives a negative value and is ignored.
        int realPosition = position - listView.getHeaderViewsCount();
        if (realPosition < 0) {
            return;
        }
        MemberBean member = members.get(realPosition);
        if (member.is_master == 1 || member.isCheck) {
            return;
        }
        // Clearing every flag before setting one keeps at most one row checked, so
        // findCheckedMember's first match is the only one.
        for (MemberBean memberBean : members) {
            memberBean.isCheck = false;
        }
        member.isCheck = true;
        adapter.notifyDataSetChanged();
    }


    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
