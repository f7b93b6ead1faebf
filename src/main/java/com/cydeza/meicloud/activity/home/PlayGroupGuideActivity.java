/*
 * Shows a static guide about playing shared content on devices in a group. The only control on it
 * is the back view, which closes the screen.
 */
package com.cydeza.meicloud.activity.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.FileUtils;

/**
 * 群聊添加设备播放设置引导页
 */
public class PlayGroupGuideActivity extends BaseTitleAct implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView inflates the layout first, because initData and bindClickListeners both look up
        // views inside it.
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_play_group_guide);
        initStatusBarDarkFont();
    }

    @Override
    public void initData() {
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(mTitle, getString(R.string.no_device_play_share));
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back id is handled, matching the single listener attached in
        // bindClickListeners.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
