/*
 * Hosts a chat as a tab pager. onCreate reads the ChatBean, and for a group also loads its
 * GroupBean from ChatDao. initData builds a single page for a friend chat, or one page per tab
 * title for a group. The top bar's select, check-all and more buttons, back presses and activity
 * results all go to the fragment on the current page. The public setters change the bar's state.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ChatPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.widget.pagerindicator.PagerSlidingTabStrip;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

/** 聊天：好友只有消息页，群组另有图片、视频、文档、成员、文件五页 */
public class ChatActivity extends BaseTitleAct implements View.OnClickListener {

    /** 是否为共享文件而打开，ChatMsgFragment 处理后置为 false */
    public boolean shareFiles;
    private Context context = this;
    private ChatBean chatBean;
    private GroupBean groupBean;
    private ChatPagerAdapter pagerAdapter;
    private BounceBackViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TextView titleView;
    private TextView selectView;
    private TextView checkAllView;
    private TextView infoView;
    private View backView;
    private View optionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatBean = getIntent().getParcelableExtra("ChatBean");
        shareFiles = getIntent().getBooleanExtra("isShareFiles", false);
        // Without a ChatBean there is nothing to show, so the screen closes before any view is
        // built.
        if (chatBean == null) {
            finish();
            return;
        }
        if (chatBean.target_type == ChatTargetType.GROUP) {
            // Only groups get a GroupBean. For a friend chat it stays null and is passed to the
            // adapter as null.
            groupBean = ChatDao.getGroup(context, SessionManager.getInstance().getUid(), chatBean.chat_id);
        }
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat);
        initStatusBarDarkFont();
        titleView = (TextView) findViewById(R.id.chat_tv_title);
        selectView = (TextView) findViewById(R.id.chat_tv_select);
        checkAllView = (TextView) findViewById(R.id.chat_tv_checkall);
        infoView = (TextView) findViewById(R.id.include_option_tv_info);
        backView = findViewById(R.id.chat_iv_back);
        optionLayout = findViewById(R.id.include_option_rl);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.chat_pagertab);
        viewPager = (BounceBackViewPager) findViewById(R.id.chat_viewpager);
        backView.setOnClickListener(this);
        selectView.setOnClickListener(this);
        checkAllView.setOnClickListener(this);
        findViewById(R.id.include_option_iv_more).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Falls back to defaultGroupName when name is null or empty.
        FileUtils.setTextSafe(titleView, TextUtils.isEmpty(chatBean.name) ? chatBean.defaultGroupName : chatBean.name);
        String[] tabs = getResources().getStringArray(R.array.chat_tab);
        if (chatBean.target_type != ChatTargetType.GROUP) {
            // Keeps only the first tab title and hides the strip, so the pager has a single page.
            tabs = new String[]{tabs[0]};
            tabStrip.setVisibility(View.GONE);
        }
        pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager(), tabs, chatBean, groupBean);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    public void setPanelVisibility(int visibility) {
        // Shows or hides only the select button.
        selectView.setVisibility(visibility);
    }

    /** 多选模式 */
    public void setSelectMode(boolean selectMode) {
        backView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        checkAllView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        optionLayout.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        selectView.setText(selectMode ? R.string.cancel : R.string.select);
        // Entering select mode resets the counter to 0, so the bar never shows an old count.
        if (selectMode) {
            setCheckCount(0);
        }
    }

    @Override
    public void setCheckAll(boolean checkAll) {
        checkAllView.setText(checkAll ? R.string.cancel_check_all : R.string.check_all);
    }

    @Override
    public void setCheckCount(int count) {
        infoView.setText(String.format(getString(R.string.select_photo_count), count));
    }

    private BaseFragment currentFragment() {
        // Asks the adapter for the fragment at the current index. Every forward below depends on
        // this.
        return pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_iv_back:
                // Goes through onBackPressed so the current page gets the first chance to handle
                // back.
                onBackPressed();
                break;
            case R.id.chat_tv_select:
            case R.id.chat_tv_checkall:
            case R.id.include_option_iv_more:
                currentFragment().onClick(v);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // If the current page reports that it handled back, the activity stays open.
        if (currentFragment().isBackHandled()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 子页面用本 Activity 发起的请求，结果交给当前页
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
