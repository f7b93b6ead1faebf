/*
 * Shows one group member's shared files in a GroupFileFragment2 built from the "GroupBean" and
 * "UserDetailBean" extras. The activity owns the top bar. Select, check-all and more clicks are
 * forwarded to the fragment. The public setters switch the bar in and out of select mode and show
 * the check-all text and the count.
 */
package com.cydeza.meicloud.activity.group;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.serverfile.GroupFileFragment2;
import com.cydeza.meicloud.util.FileUtils;

/** 群成员共享的文件 */
public class GroupUserFilesActivity extends BaseTitleAct implements View.OnClickListener {

    private GroupFileFragment2 fragment;
    private GroupBean groupBean;
    private UserDetailBean user;
    private TextView selectView;
    private TextView checkAllView;
    private TextView infoView;
    private View backView;
    private View optionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either extra may be missing. The title is set only when user is non-null, and both
        // values go to the fragment as received.
        groupBean = getIntent().getParcelableExtra("GroupBean");
        user = getIntent().getParcelableExtra("UserDetailBean");
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_group_user_files);
        initStatusBarDarkFont();
        selectView = (TextView) findViewById(R.id.group_user_files_tv_select);
        checkAllView = (TextView) findViewById(R.id.group_user_files_tv_checkall);
        infoView = (TextView) findViewById(R.id.include_option_tv_info);
        backView = findViewById(R.id.group_user_files_iv_back);
        optionLayout = findViewById(R.id.include_option_rl);
        backView.setOnClickListener(this);
        selectView.setOnClickListener(this);
        checkAllView.setOnClickListener(this);
        findViewById(R.id.include_option_iv_more).setOnClickListener(this);
    }

    @Override
    public void initData() {
        if (user != null) {
            FileUtils.setTextSafe((TextView) findViewById(R.id.group_user_files_tv_title), user.getShowName());
        }
        // Kept in a field so that onClick forwards to this same instance.
        fragment = GroupFileFragment2.newInstance(groupBean, user);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.group_user_files_fl_container, fragment).commit();
    }

    /** 多选模式 */
    public void setSelectMode(boolean selectMode) {
        backView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        checkAllView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        optionLayout.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // Unlike ChatActivity, entering select mode here does not reset the count; it changes only
        // when setCheckCount is called.
        selectView.setText(selectMode ? R.string.cancel : R.string.select);
    }

    @Override
    public void setCheckAll(boolean checkAll) {
        checkAllView.setText(checkAll ? R.string.cancel_check_all : R.string.check_all);
    }

    @Override
    public void setCheckCount(int count) {
        // Fills the select_photo_count format with the count, for example 3.
        infoView.setText(String.format(getString(R.string.select_photo_count), count));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_user_files_iv_back:
                finish();
                break;
            case R.id.group_user_files_tv_select:
            case R.id.group_user_files_tv_checkall:
            case R.id.include_option_iv_more:
                fragment.onClick(v);
                break;
        }
    }
}
