/*
 * Shows the withdrawal flow description. Its confirm button just closes the screen when it was
 * opened with isFinish true, as ExtractIntegralActivity's help icon does. Otherwise it marks the
 * first-withdrawal notice as seen in preferences and opens ExtractIntegralActivity.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;

/**
 * 提币流程
 */
public class ExtractIntegralFlowPathActivity extends BaseTitleAct implements View.OnClickListener {

    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindButtons();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_extract_integral_flow_path);
        initStatusBar();
    }

    @Override
    public void initData() {

    }

    private void bindButtons(){
        findViewById(R.id.extract_integral_flow_path_iv_back).setOnClickListener(this);
        findViewById(R.id.extract_integral_flow_path_btn_know).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.extract_integral_flow_path_iv_back:
                finish();
                break;
            case R.id.extract_integral_flow_path_btn_know:
                // isFinish defaults to false, so a start without the extra takes the first-time
                // path.
                boolean isFinish = getIntent().getBooleanExtra("isFinish",false);
                if (isFinish){
                    finish();
                    return;
                }
                // The flag is written before navigating, so the preference already reads false
                // when ExtractIntegralActivity starts.
                AppPreferences.getInstance(context).putBoolean("key_is_first_extract_integral",false);
                ActivityUtils.startActivity(this, ExtractIntegralActivity.class,true);
                break;
        }
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
