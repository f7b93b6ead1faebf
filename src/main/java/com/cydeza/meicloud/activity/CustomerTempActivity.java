/*
 * Shows a static customer-service contact page; its only control is the back button, which closes
 * it.
 */
package com.cydeza.meicloud.activity;

import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;

/** 客服：联系方式说明 */
public class CustomerTempActivity extends BaseTitleAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_customer_temp);
        initStatusBarDarkFont();
        findViewById(R.id.customer_temp_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.customer_temp_iv_back) {
            finish();
        }
    }
}
