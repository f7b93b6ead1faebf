/*
 * Shows one question-and-answer page. The "position" extra picks which fragment fills the
 * container, and the "title" extra sets the page title. A position outside the handled range
 * finishes the activity at once. The only click handled is the back icon.
 */
package com.cydeza.meicloud.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.ui.issueanswer.IssueAnswer0Fragment;
import com.cydeza.meicloud.ui.issueanswer.IssueAnswer1Fragment;
import com.cydeza.meicloud.ui.issueanswer.IssueAnswer2Fragment;
import com.cydeza.meicloud.ui.issueanswer.IssueAnswer4Fragment;
import com.cydeza.meicloud.util.FileUtils;

/**
 * 问题解答界面
 */
public class IssueAnswerActivity extends BaseTitleAct implements View.OnClickListener {

    private String tag = "IssueAnswerActivity";
    private String title;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentArgs();
        initView();
        initData();
        bindBackButton();
    }

    private void readIntentArgs() {
        title = getIntent().getStringExtra("title");
        // A missing position defaults to 0, which shows IssueAnswer0Fragment.
        position = getIntent().getIntExtra("position", 0);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_issue_answer);
        initStatusBarDarkFont();
    }

    @Override
    public void initData() {
        TextView titleTv = findViewById(R.id.tv_title);
        FileUtils.setTextSafe(titleTv, title);
        Fragment fragment = createFragment();
        // Any position outside 0 to 3 gives no fragment; finishing here avoids leaving an empty
        // screen.
        if (fragment == null) {
            finish();
            return;
        }
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.add(R.id.issue_answer_fl_container, fragment);
        fragmentManager.commit();

    }

    private Fragment createFragment() {
        switch (position) {
            case 0:
                return new IssueAnswer0Fragment();
            case 1:
                return new IssueAnswer1Fragment();
            case 2:
                return new IssueAnswer2Fragment();
            // Position 3 loads IssueAnswer4Fragment; no position maps to a fragment numbered 3.
            case 3:
                return new IssueAnswer4Fragment();
        }
        return null;
    }


    private void bindBackButton() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
