/*
 * Shows a screen whose title comes from the "title" intent extra. It has a back button that closes
 * the screen and a bind button that opens QrBindActivity. initView must run before initData,
 * because the title view exists only after setContentView.
 */
package com.cydeza.meicloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.QrBindActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class NoDeviceActivity extends BaseTitleAct implements View.OnClickListener {
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readTitleExtra();
        initView();
        initData();
        bindClickListeners();
    }

    /**
     * The extra is read before initData, so it is ready when the title is set.
     */
    private void readTitleExtra() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_no_device);
        initStatusBarDarkFont();
    }

    @Override
    public void initData() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // Called with the extra, which is null when the intent does not include "title".
        FileUtils.setTextSafe(tvTitle, title);
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.no_device_tv_bind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.no_device_tv_bind:
                ActivityUtils.startActivity(this, QrBindActivity.class, false);
                break;
        }
    }
}
