/*
 * Looks up a user by the typed ID with a Cloud131Entity request and shows either that user or a
 * not-found layout. Can invite the found user to the session's main device with a Cloud601Entity
 * request. Typing shows a search row, and a search starts from that row or from the keyboard's
 * search action. Remarks typed for an invite are saved to AppPreferences and restored when the
 * screen opens again. invitedIds remembers who has been invited during this screen's lifetime, so
 * searching for them again shows a disabled "invited" button.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.model.Cloud129Entity;
import com.cydeza.meicloud.protocol.model.Cloud131Entity;
import com.cydeza.meicloud.protocol.model.Cloud601Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as the text watcher, click listener and editor-action listener for its own
 * views in bindListeners.
 */
public class AddMemberActivity extends BaseTitleAct implements TextWatcher,
        View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * 返回按钮
     */
    private ImageView backButton;
    /**
     * 输入美meiID
     */
    private EditText userIdInput;
    /**
     * 清除输入框按钮
     */
    private ImageView clearButton;
    /**
     * 显示搜索按钮
     */
    private RelativeLayout searchLayout;
    /**
     * 搜索值文本
     */
    private TextView searchValueText;
    /**
     * 用户不存在控件布局
     */
    private RelativeLayout notExistLayout;
    /**
     * 用户信息布局
     */
    private RelativeLayout userInfoLayout;
    /**
     * 用户头像
     */
    private ImageView faceImage;
    /**
     * 用户昵称
     */
    private TextView usernameText;
    /**
     * 用户meiID
     */
    private TextView userIdText;
    /**
     * 发送邀请码按钮
     */
    private Button sendInviteCodeButton;
    /**
     * 邀请码信息布局
     */
    private RelativeLayout inviteCodeLayout;
    /**
     * 邀请码文本
     */
    private TextView inviteCodeText;
    /**
     * 上下文
     */
    private Context context = this;
    /**
     * 云棒的sn码
     */
    private String yunbangSn;
    /**
     * 用户信息实体
     */
    private UserDetailBean foundUser;

    /**
     * 发送邀请
     */
    private Button sendInviteButton;
    private View remarksContainer;
    private EditText remarksInput;


    /**
     * Held in memory only for this activity instance, so it is empty again each time the screen is
     * created.
     */
    private Set<Long> invitedIds = new HashSet<>();
    /**
     * Copied from the session's yunbang in initData and compared against the upgrade threshold in
     * the create-invite-code branch.
     */
    private int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_addmember);
        initStatusBar();
        backButton = (ImageView) findViewById(R.id.sweep_back);
        userIdInput = (EditText) findViewById(R.id.addmember_et_userid);
        clearButton = (ImageView) findViewById(R.id.addmember_iv_clear);
        searchLayout = (RelativeLayout) findViewById(R.id.addmember_rl_search);
        searchValueText = (TextView) findViewById(R.id.tadd_friend_tv_search_value);
        notExistLayout = (RelativeLayout) findViewById(R.id.addmember_rl_user_inexistence);
        userInfoLayout = (RelativeLayout) findViewById(R.id.tadd_friend_rl_userinfo);
        faceImage = (ImageView) findViewById(R.id.tadd_friend_iv_face);
        usernameText = (TextView) findViewById(R.id.tadd_friend_tv_username_value);
        userIdText = (TextView) findViewById(R.id.addmember_tv_userid_value);
        sendInviteCodeButton = (Button) findViewById(R.id.addmember_btn_send_invitecode);
        inviteCodeLayout = (RelativeLayout) findViewById(R.id.addmember_rl_invitecode);
        inviteCodeText = (TextView) findViewById(R.id.addmember_tv_invitecode_value);
        sendInviteButton = (Button) findViewById(R.id.addmember_btn_send_invite);
        remarksContainer = findViewById(R.id.addmember_ll_remarks_container);
        remarksInput = (EditText) findViewById(R.id.addmember_et_remarks);
    }

    @Override
    public void initData() {
        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws.
        yunbangSn = getIntent().getExtras().getString("yunbangsn");
        Map<String, String> params = new HashMap<>();
        params.put("mei_id", SessionManager.getInstance().getUid() + "");
        params.put("yunbang_sn", yunbangSn);
        versionCode = SessionManager.getInstance().getYunbang().version_code;
        Logger.debug("AddMemberActivity", "云棒的版本为:" + versionCode);
        // Restores the remarks saved by the last sendInvite; with nothing stored, the field keeps
        // its layout text.
        String remarks = AppPreferences.getInstance(context).getString(INPUT_REMARK, (String) null);
        if (remarks != null) {
            remarksInput.setText(remarks);
        }

    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        userIdInput.addTextChangedListener(this);
        userIdInput.setOnEditorActionListener(this);
        searchLayout.setOnClickListener(this);
        sendInviteCodeButton.setOnClickListener(this);
        sendInviteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.sweep_back:// 返回
                finish();
                break;
            case R.id.addmember_iv_clear:
                userIdInput.setText("");
                break;
            case R.id.addmember_rl_search:
                hideKeyboardAndSearch();
                break;
            case R.id.addmember_btn_send_invitecode:
                shareInviteCode();
                break;
            case R.id.addmember_btn_create_invitecode:
                // These checks stop on no found user, on the user themself, and on a device
                // version below the threshold, each with its own toast except the first.
                if (foundUser == null) {
                    return;
                }
                if (foundUser.meiid == SessionManager.getInstance().getUid()) {
                    //不能邀请自己
                    showToast(getString(R.string.create_invite_code_error));
                    return;
                }
                if (versionCode < 4421141) {//小于该版本时,提示请升级云棒
                    showToast(getString(R.string.please_upgrade_cloudbar));
                    return;
                }
                break;
            case R.id.addmember_btn_send_invite:
                // 发送邀请
                if (foundUser.meiid == SessionManager.getInstance().getUid()) {
                    //不能邀请自己
                    showToast(getString(R.string.create_invite_code_error));
                    return;
                }
                // The request dialog opens before the request is queued; both the success listener
                // and the error listener close it.
                showNetReqDialog();
                sendInvite();
                break;
        }

    }

    /**
     * 搜索并隐藏键盘
     */
    private void hideKeyboardAndSearch() {
        // The search reads the input at request time, so it uses whatever text is in the field.
        FileUtils.hideSoftKeyboardInActivity(this);
        searchUser();
    }

    /**
     * 分享邀请码
     */
    private void shareInviteCode() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Cloud129Entity entity = new Cloud129Entity();
        intent.putExtra(Intent.EXTRA_TEXT, entity.invitation_msg);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cloudbar_invitecode) + entity.invitation_code);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "分享到"));
    }

    protected void sendInvite() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        Cloud601Entity request = new Cloud601Entity();
        // getParams fills the request when Volley builds the body, so the session values,
        // foundUser and remarks are read at dispatch time rather than when sendInvite is called.
        final GsonRequest<Cloud601Entity> gsonRequest = new GsonRequest<Cloud601Entity>(
                Method.POST,
                ServerUrl.defaultUrl,
                Cloud601Entity.class,
                inviteListener(),
                inviteErrorListener(),
                request

        ) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final SessionManager manager = SessionManager.getInstance();
                // The inviter's uid and password and the main device serial come from
                // SessionManager; the invitee is whoever the last search found.
                request.master_meiid = manager.getUid();
                request.master_password = manager.getPassword();
                request.deviceid = manager.getMainSn();
                request.meiid_invited = foundUser.meiid;
                String remarks = remarksInput.getText().toString();
                if (remarks == null)
                    remarks = "";
                request.subjoin_info = remarks;
                // Remarks are saved before the response arrives, so they persist even if the
                // invite then fails.
                AppPreferences.getInstance(context).putString(INPUT_REMARK, remarks);
                return request.getParams();
            }

        };
        requestQueue.add(gsonRequest);

    }

    private static final String INPUT_REMARK = "key_add_member_remarks";

    /**
     * 发送邀请的结果
     *
     * @return 请求结果监听器
     */
    private Response.Listener<Cloud601Entity> inviteListener() {
        return new Response.Listener<Cloud601Entity>() {
            @Override
            public void onResponse(Cloud601Entity response) {
                handleInviteResponse(response);
            }

            public void handleInviteResponse(Cloud601Entity response) {
                hideNetReqDialog();
                // A null response gets the generic retry toast.
                if (response == null) {
                    ToastUtil.showResId(context, R.string.unknow_error_please_retry);
                    return;
                }
                if (response.getCode() == 0) {
                    //请求成功
                    ToastUtil.showResId(context, R.string.invite_success);
                    // Recording the meiid makes later searches for the same user in this screen
                    // show the disabled "invited" button.
                    invitedIds.add(foundUser.meiid);
                    sendInviteButton.setText(R.string.invited);
                    sendInviteButton.setEnabled(false);
                } else {
                    // Failures show the server code and message joined by a dash, e.g. code 12
                    // with message "busy" gives "12-busy".
                    ToastUtil.showText(context, response.getCode() + "-" + response.getMessage());
                }

            }
        };
    }

    private Response.ErrorListener inviteErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network error closes the dialog and shows the generic retry toast.
                hideNetReqDialog();
                ToastUtil.showResId(context, R.string.unknow_error_please_retry);
            }
        };
    }

    protected void searchUser() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        Cloud131Entity request = new Cloud131Entity();
        GsonRequest<Cloud131Entity> gsonRequest = new GsonRequest<Cloud131Entity>(
                Method.POST,
                ServerUrl.defaultUrl,
                Cloud131Entity.class,
                searchListener(),
                searchErrorListener(),
                request
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                request.searchkey = 1;
                // The raw field text is sent as the search value with searchkey 1.
                request.searchvalue = userIdInput.getText().toString();
                return request.getParams();
            }
        };
        requestQueue.add(gsonRequest);

    }

    private Response.Listener<Cloud131Entity> searchListener() {
        return new Response.Listener<Cloud131Entity>() {
            @Override
            public void onResponse(Cloud131Entity response) {
                handleSearchResponse(response);
            }

            public void handleSearchResponse(Cloud131Entity response) {
                Logger.debug("AddMemberActivity", "返回的message:" + response.message + "---返回码:" + response.code);
                // The search row is hidden on every response, whether or not a user was found.
                searchLayout.setVisibility(View.GONE);
                if (response.userlist == null || response.userlist.size() == 0) {
                    //未找到该用户
                    notExistLayout.setVisibility(View.VISIBLE);
                    userInfoLayout.setVisibility(View.GONE);
                    sendInviteButton.setVisibility(View.GONE);
                    remarksContainer.setVisibility(View.GONE);
                } else {
                    //找到该用户
                    notExistLayout.setVisibility(View.GONE);
                    userInfoLayout.setVisibility(View.VISIBLE);
                    sendInviteButton.setVisibility(View.VISIBLE);
                    // Only the first match is shown and kept; any further entries in userlist are
                    // ignored.
                    UserDetailBean userDetailBean = response.userlist.get(0);
                    //用户实体
                    foundUser = userDetailBean;
                    //昵称
                    usernameText.setText(userDetailBean.username);
                    //meiid
                    userIdText.setText(userDetailBean.userid);
                    //头像
                    ImageLoader2.getInstance().loadHeadIcon(context, userDetailBean.faceurl, faceImage);
                    // The user themself or someone already invited gets a disabled "invited"
                    // button with no remarks; anyone else gets an enabled send button, and the
                    // remarks field is shown and shaken.
                    if(userDetailBean.meiid == SessionManager.getInstance().getUid() || invitedIds.contains(userDetailBean.meiid)){
                        sendInviteButton.setText(R.string.invited);
                        sendInviteButton.setEnabled(false);
                        remarksContainer.setVisibility(View.GONE);
                    }else {
                        sendInviteButton.setText(R.string.send_invite);
                        sendInviteButton.setEnabled(true);
                        remarksContainer.setVisibility(View.VISIBLE);
                        ViewAnimUtils.shake(remarksInput);
                    }
                }
                //隐藏发送邀请码
                sendInviteCodeButton.setVisibility(View.GONE);
                inviteCodeLayout.setVisibility(View.GONE);

            }
        };
    }

    private Response.ErrorListener searchErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // On every edit, the clear button and search row are shown only when the text is
        // non-empty, and any not-found notice is hidden. The clear button's setText("") runs this
        // too, hiding both controls.
        int len = s.toString().length();
        clearButton.setVisibility(len > 0 ? View.VISIBLE : View.GONE);
        notExistLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(len > 0 ? View.VISIBLE : View.GONE);
        searchValueText.setText(s);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is consumed; other actions return false so the default
        // handling still applies.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboardAndSearch();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // 这个必须要重写
    }

    @Override
    public int getStatusBarResource() {
        // The status bar uses the title background colour.
        return R.color.title_bkg;
    }


}
