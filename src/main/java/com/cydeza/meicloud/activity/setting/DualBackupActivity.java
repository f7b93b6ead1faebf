/*
 * A static dual-backup entry screen with a back button and two links, one to AddBackupActivity and
 * one to CheckBackupActivity. It loads no data and keeps no state; apart from the layout, its only
 * setup is an indent on one information text.
 */
package com.cydeza.meicloud.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ActivityUtils;

public class DualBackupActivity extends BaseTitleAct implements View.OnClickListener {
    private String tag = DualBackupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initExtras();
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_dual_backup);
        initStatusBar();

        // 22dp is converted to pixels for the current screen density and passed to
        // FileUtils.setLeadingMargin for dual_backup_tv_info_4.
        int textSize = DensityUtils.dpToPx(22.0F);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.dual_backup_tv_info_4), textSize);
    }

    @Override
    public void initData() {

    }

    private void bindClickListeners() {
        findViewById(R.id.dual_backup_iv_back).setOnClickListener(this);
        findViewById(R.id.dual_backup_rl_add_backup).setOnClickListener(this);
        findViewById(R.id.dual_backup_rl_check_backup_status).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dual_backup_iv_back:
                finish();
                break;
            case R.id.dual_backup_rl_add_backup:
                // Both target screens are started without extras; CheckBackupActivity fetches its
                // own list from the server.
                ActivityUtils.startActivity(DualBackupActivity.this, AddBackupActivity.class, false);
                break;
            case R.id.dual_backup_rl_check_backup_status:
                ActivityUtils.startActivity(DualBackupActivity.this, CheckBackupActivity.class, false);
                break;
        }
    }

    private void initExtras() {

    }

    /**
     * Returns the status bar colour resource to the base class, the same value CheckBackupActivity
     * returns.
     */
    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
