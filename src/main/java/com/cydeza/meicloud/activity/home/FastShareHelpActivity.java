/*
 * Shows a help screen on sharing files to a shared space. It sets the title and highlights a
 * keyword within one guide paragraph. Clicks are handled in onClick: the back view closes the
 * screen. The two create-space ids count, on a cached pool, the bound devices whose master is the
 * current user. They open the no-device page when that count is zero or less, and the share-space
 * creation page otherwise.
 */
package com.cydeza.meicloud.activity.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.NoDeviceActivity;
import com.cydeza.meicloud.activity.group.CreateShareSpaceActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;

/**
 * 如何快速分享到群
 */
public class FastShareHelpActivity extends BaseTitleAct implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        // Runs after initView because it looks up views in the layout that initView inflates. It
        // is also where the back listener is attached.
        initGuideText();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_share_file_guide);
        initStatusBarDarkFont();
    }

    @Override
    public void initData() {
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(mTitle, getString(R.string.how_to_shared_to_space));
    }

    private void initGuideText() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.share_file_guide_tv_info_6);
        // Shows the full share_file_info_6 text with the share_file_info_6_key part marked in the
        // m_999999 colour.
        FileUtils.highlightKeyword(this, textView, getString(R.string.share_file_info_6),
                getString(R.string.share_file_info_6_key), R.color.m_999999);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.group_guide_btn_create_group://创建共享空间
            case R.id.group_guide_tv_next://创建共享空间
                // The device count is a database query, so it runs on a pool thread instead of the
                // main thread.
                ExecutorPools.getCachedPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        int count = BindYunbangManager.getInstance().countByMasterMeiid(SessionManager.getInstance().getUid());
                        // Zero or negative counts lead to the no-device page, and any positive
                        // count leads to CreateShareSpaceActivity.
                        if (count <= 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", getString(R.string.create_share_group));
                            ActivityUtils.startActivity(FastShareHelpActivity.this, NoDeviceActivity.class, false);
                            return;
                        }
                        ActivityUtils.startActivity(FastShareHelpActivity.this, CreateShareSpaceActivity.class, false);
                    }
                });
                break;
        }
    }

}
