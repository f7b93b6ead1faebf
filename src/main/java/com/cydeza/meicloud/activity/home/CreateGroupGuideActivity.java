/*
 * Shows a guide screen for creating a shared space and decides where to go next. The back view
 * closes the screen. The "next" view and the create button both count, on a cached thread pool,
 * the bound devices whose master is the current user. If that count is zero or less, the screen
 * opens the no-device page; otherwise it opens group creation. When the activity is destroyed, the
 * guide is marked as completed on a separate pool.
 */
package com.cydeza.meicloud.activity.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.NoDeviceActivity;
import com.cydeza.meicloud.activity.group.CreateGroupActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PreferenceUtils;

/**
 * 首次进入创建群聊页面的引导
 */
public class CreateGroupGuideActivity extends BaseTitleAct implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView sets the layout, so it has to run before initData and bindClickListeners, which
        // look up views inside that layout.
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_group_guide);
        initStatusBarDarkFont();
    }

    @Override
    public void initData() {
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(mTitle, getString(R.string.how_to_create_shared_space));
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.group_guide_tv_next).setOnClickListener(this);
        findViewById(R.id.group_guide_btn_create_group).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.group_guide_btn_create_group://创建共享空间
            // Both ids share one branch, so either control leads to the same device check.
            case R.id.group_guide_tv_next://创建共享空间
                // The device count is a database query, so it runs on a pool thread rather than on
                // the main thread.
                ExecutorPools.getCachedPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        int count = BindYunbangManager.getInstance().countByMasterMeiid(SessionManager.getInstance().getUid());
                        // A count of zero or a negative count both lead to the no-device page.
                        if (count <= 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", getString(R.string.create_share_group));
                            ActivityUtils.startActivity(CreateGroupGuideActivity.this, NoDeviceActivity.class, false);
                            return;
                        }
                        ActivityUtils.startActivity(CreateGroupGuideActivity.this, CreateGroupActivity.class, false);
                    }
                });
                break;
        }
    }

    /**
     * 在线程池里面执行
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is written on every destroy, whether the user pressed back or moved on, so
        // leaving the screen by either route marks the guide as seen.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                PreferenceUtils.setGroupGuideCompleted(true);
            }
        });

    }

}
