/*
 * Confirms that the account id was changed and shows the new value. It counts 15 seconds down with
 * message 0x544 and then logs out through FileUtils.logout. At start it writes the new id into the
 * local user-detail record for the session uid on an executor pool thread. The skip button logs
 * out at once, and the back key is disabled, so the screen can only be left by logging out.
 */
package com.cydeza.meicloud.activity.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.FileUtils;

/**
 * 用于更换邮箱或手机号成功界面.
 */
public class AlterUserIdSuccessActivity extends BaseTitleAct implements
        View.OnClickListener {
    private String logTag = "AlterUserIdSuccessActivity";

    private TextView userIdView, infoView;

    private String newUserId;

    /**
     * Seconds shown before the automatic logout; the handler shows a value and then lowers it.
     */
    protected int countdown = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        initView();
        initData();
        bindListeners();
    }

    private void readArguments() {
        newUserId = getIntent().getStringExtra("newuserid");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_alter_userid_success);
        // 更改userid提交成功.
        userIdView = (TextView) findViewById(R.id.alter_userid_success_tv_userid);
        infoView = (TextView) findViewById(R.id.alter_userid_success_tv_info);
    }

    private void bindListeners() {
        findViewById(R.id.alter_userid_success_btn_skip).setOnClickListener(this);
    }

    @Override
    public void initData() {
        userIdView.setText(newUserId);

        // Starts the tick chain. The handler field is initialized when the activity is
        // constructed, before onCreate, so it already exists here.
        handler.sendEmptyMessageDelayed(0x544, 1000);


        /**
         * 1.修改数据库中对应的用户id名.
         */
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                long uid = SessionManager.getInstance().getUid();
                // 新的新号
                UserDetailDao.getInstance().updateEmailAndMobile(uid,
                        newUserId);
            }
        });
    }

    /**
     * 倒计时结束后自动跳转.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Tick trace: at 1 s it shows 15 and lowers it to 14, and at 15 s it shows 1 and lowers it
        // to 0. The tick at 16 s finds 0 and logs out. The decrement after skipToLogin leaves -1,
        // but no further tick is pending.
        public void handleMessage(Message msg) {
            if (msg.what == 0x544) {
                removeMessages(msg.what);
                // 自动跳转
                if (countdown == 0) {
                    skipToLogin();
                } else {
                    // 更新倒计时显示
                    infoView.setText(String.format(getString(R.string.time_auto_skip_login_activity), countdown));
                    sendEmptyMessageDelayed(msg.what, 1000);
                }
                countdown--;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alter_userid_success_btn_skip:
                skipToLogin();
                break;
        }
    }

    private void skipToLogin() {
        // Pending ticks are removed first so a tick queued before the skip click cannot run logout
        // a second time.
        handler.removeMessages(0x544);
        FileUtils.logout(this);
    }

    /**
     * Empty on purpose, so the back key does nothing and the user can only leave through skip or
     * the countdown.
     */
    @Override
    public void onBackPressed() {
        //禁用返回键
    }

    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        hideNetReqDialog();
    }

    /**
     * Only closes the base class's network dialog; this screen sends no request of its own.
     */
    @Override
    protected void responseTimeout(IEntity entity) {
        hideNetReqDialog();
    }

}
