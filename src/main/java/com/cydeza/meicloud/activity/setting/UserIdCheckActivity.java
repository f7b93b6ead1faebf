/*
 * Shows the signed-in user's current mobile number or email, chosen by the mode extra (0 mobile, 1
 * email). The change button opens VerifyUserActivity with the same mode. The values come from the
 * session's user detail, and the screen closes at once when the selected one is empty.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.ActivityUtils;

public class UserIdCheckActivity extends BaseTitleAct implements View.OnClickListener {

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }

    private String tag = "UserIdCheckActivity";
    /**
     * 头部返回按钮
     */
    private ImageView backButton;
    /**
     * 只用来显示标题
     */
    private TextView titleText;
    /**
     * 用户id名称,手机或邮箱
     */
    private TextView useridText;
    /**
     * 更换用户id
     */
    private Button changeButton;
    /**
     * 0:手机 1:邮箱
     */
    private int mode;
    /**
     * 手机号码
     */
    private String mobile;
    /**
     * 邮箱
     */
    private String email;
    /**
     * 头部text信息，用来区分
     */
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentData();
        // A mode other than 0 or 1 passes this check, and initData then leaves every text unset.
        if (
                (mode == 0 && TextUtils.isEmpty(mobile)) ||
                        (mode == 1 && TextUtils.isEmpty(email))

                ) {
            finish();
            return;
        }
        initView();
        initData();
        bindListeners();
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        // A missing mode extra defaults to 0, the mobile number.
        mode = intent.getIntExtra("mode", 0);
        // The identifiers are read from the session, not from the intent.
        mobile = SessionManager.getInstance().getUserDetail().mobile;
        email = SessionManager.getInstance().getUserDetail().email;
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_userid_check);
        //状态栏
        initStatusBar();
        backButton = (ImageView) findViewById(R.id.userid_check_iv_back);
        titleText = (TextView) findViewById(R.id.userid_check_tv_title);
        useridText = (TextView) findViewById(R.id.userid_check_tv_userid);
        changeButton = (Button) findViewById(R.id.userid_check_btn_change);
        infoText = (TextView) findViewById(R.id.userid_check_tv_info);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        if (mode == 0) {
            titleText.setText(R.string.alter_mobile);
            infoText.setText(R.string.current_mobile);
            changeButton.setText(R.string.alter_mobile);
            useridText.setText(mobile);
        } else if (mode == 1) {
            titleText.setText(R.string.alter_email);
            infoText.setText(R.string.current_email);
            changeButton.setText(R.string.alter_email);
            useridText.setText(email);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userid_check_btn_change://页面跳转
                Bundle bundle = new Bundle();
                // The mode is forwarded so the verify screen works on the same identifier shown
                // here.
                bundle.putInt("mode", mode);
                ActivityUtils.startActivity(this, VerifyUserActivity.class, bundle, false);
                break;
            case R.id.userid_check_iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * After the base class handles the reply, the progress dialog is closed whatever the entity
     * is.
     */
    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        hideNetReqDialog();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        // A timeout also closes the progress dialog, after the base class's own handling.
        super.responseTimeout(entity);
        hideNetReqDialog();
    }
}
