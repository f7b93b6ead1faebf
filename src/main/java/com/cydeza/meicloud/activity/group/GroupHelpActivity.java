/*
 * Shows a static help page for shared spaces; its only control is the back button, which closes
 * it.
 */
package com.cydeza.meicloud.activity.group;

import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;

/** 共享空间帮助：说明文字 */
public class GroupHelpActivity extends BaseTitleAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_group_help);
        initStatusBarDarkFont();
        findViewById(R.id.group_help_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.group_help_iv_back) {
            finish();
        }
    }
}
