/*
 * Shows the static integral rule text with a back button. Apart from inflating the layout, its
 * only work is giving a set of rule lines a common leading margin through
 * FileUtils.setLeadingMargin.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

/**
 * *积分规则
 */
public class IntegralRuleActivity extends BaseTitleAct implements View.OnClickListener {

    private TextView ruleText;
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindBackButton();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_integral_rule);
        initStatusBar();
        ruleText = findViewById(R.id.integral_rule_tv_3);
        // Runs right after setContentView, because it looks up the rule TextViews in the inflated
        // layout.
        setupTextSizes();
    }

    /**
     * 22dp is converted to pixels once and applied through FileUtils.setLeadingMargin to each listed
     * rule line.
     */
    private void setupTextSizes(){
        // Each view listed below gets the same margin, while any rule line not listed keeps the
        // indentation from the layout.
        int textSize = DensityUtils.dpToPx(22f);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_1),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_2),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_3),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_4),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_5),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_6),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_7),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_8),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_14),textSize);
        FileUtils.setLeadingMargin((TextView) findViewById(R.id.integral_rule_tv_15),textSize);
    }

    @Override
    public void initData() {

    }

    private void bindBackButton(){
        // The back icon is the only view given a click listener, so onClick handles just that id
        // and finishes the screen.
        findViewById(R.id.integral_rule_iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.integral_rule_iv_back:
                finish();
                break;
        }
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
