/*
 * Shows a group's shared space as a pager of tab fragments and acts as the shell those fragments
 * drive. The group, a mode (showMode), an optional move path and an optional file come from the
 * launching intent; without a group the activity closes at once. Fragments set the title,
 * selection count, select-all label and multi-select chrome through public methods. Header clicks,
 * back presses and activity results are forwarded to the fragment on the current page. Outside
 * move mode it also asks the server whether the share is still available and, if not, tells the
 * user, deletes the local group and closes.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ShareSpacePagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.model.Cloud625Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.popup.DisplayOptionPopup;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

import java.util.Map;

/** 共享空间 */
public class ShareSpaceActivity extends BaseTitleAct implements View.OnClickListener {

    private TextView titleView;
    private TextView selectView;
    private RelativeLayout optionLayout;
    private ImageView moreButton;
    private TextView infoView;
    private TextView checkAllView;
    private ImageView backView;
    private ImageView shareMoreView;
    /**
     * File handed in as the SkipFileInfo extra and passed on to the pager adapter.
     */
    public FileInfo skipFileInfo;
    private Context context;
    private BounceBackViewPager viewPager;
    private ShareSpacePagerAdapter pagerAdapter;

    // 图标 或 列表显示模式
    private int displayModel;
    // 排序方式
    private int orderBy;
    private AppPreferences spUtil;
    private GroupBean group;// 群组bean

    public int showMode;// 0：默认模式，1：选择移动位置模式，2：选择共享位置模式
    /**
     * Folder path from the MoveFolderPath extra; it is only exposed through getMovePath.
     */
    private String movePath;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    public ShareSpaceActivity() {
        context = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("ShareSpaceActivity", "onCreate");
        readArguments();
        // readArguments leaves group null when the GroupBean extra is missing, and the activity
        // then finishes before any view is built.
        if (group == null) {
            finish();
            return;
        }
        initView();
        initData();
        bindListeners();
    }

    private void readArguments() {
        Intent intent = getIntent();
        group = intent.getParcelableExtra("GroupBean");
        // Uses the field's own value as the default, so a missing ShowMode extra keeps mode 0.
        showMode = intent.getIntExtra("ShowMode", showMode);
        movePath = intent.getStringExtra("MoveFolderPath");
        skipFileInfo = intent.getParcelableExtra("SkipFileInfo");

        if (this.isPickMode()) {
            // In move or share pick modes the result is set to cancelled up front, so leaving
            // without a later setResult reports a cancel to the caller.
            setResult(RESULT_CANCELED);// 先设置结果
        }
    }

    public String getMovePath() {
        return movePath;
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_share_space);
        initStatusBarDarkFont();
        titleView = (TextView) findViewById(R.id.file_tv_title);
        selectView = (TextView) findViewById(R.id.file_tv_select);
        optionLayout = (RelativeLayout) findViewById(R.id.file_option_rl);
        moreButton = (ImageView) findViewById(R.id.file_option_iv_more);
        infoView = (TextView) findViewById(R.id.file_option_tv_info);
        viewPager = (BounceBackViewPager) findViewById(R.id.file_viewpager);
        backView = (ImageView) findViewById(R.id.file_iv_back);
        checkAllView = (TextView) findViewById(R.id.file_tv_checkall);
        shareMoreView = (ImageView) findViewById(R.id.share_space_iv_more);
    }

    @Override
    public void initData() {
        String[] tabs = context.getResources().getStringArray(R.array.share_space_tab);
        pagerAdapter = new ShareSpacePagerAdapter(getSupportFragmentManager(),
                tabs,
                group, skipFileInfo);
        viewPager.setAdapter(pagerAdapter);

        spUtil = AppPreferences.getInstance(context);
        // The stored display mode (default 0) and sort order (default 3) are read only here and
        // handed to the options popup in showDisplayOption.
        displayModel = spUtil.getInt("key_file_display_model", 0);
        orderBy = spUtil.getInt("key_file_order_by", 3);
        viewPager.setScrollable(false);
        // Move mode hides both header actions and skips the availability check; share mode (2) and
        // the default mode keep them and run the check.
        if (showMode == 1) {// 隐藏选择按钮
            selectView.setVisibility(View.GONE);
            shareMoreView.setVisibility(View.GONE);
        } else {
            requestShareInfo();
        }
    }

    /** 查询分享是否已失效 */
    private void requestShareInfo() {
        // Posts the group id and the current user id to the default server URL. Failures go to the
        // error listener from FileUtils.
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        Cloud625Entity body = new Cloud625Entity();
        body.group_id = group.group_id;
        body.meiid = SessionManager.getInstance().getUid();

        GsonRequest request = new GsonRequest(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud625Entity.class,
                new Response.Listener<Cloud625Entity>() {
                    @Override
                    public void onResponse(Cloud625Entity entity) {
                        // Only a successful reply (code 0) that reports the share unavailable
                        // (is_available 0) opens the dialog; any other reply is ignored.
                        if (entity.code == 0 && entity.is_available == 0) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(context.getString(R.string.share_space_delete_info));
                            String groupName = entity.group_name;
                            // A non-empty group name is added on a new line in quotes. For
                            // example, the name Team yields the notice text, a newline, then
                            // "Team".
                            if (!TextUtils.isEmpty(groupName)) {
                                buffer.append("\n");
                                buffer.append("\"");
                                buffer.append(groupName);
                                buffer.append("\"");
                            }
                            new InfoDialog2(context, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only the dialog's acknowledge button acts: this user's local
                                    // group record is deleted on a background pool, and the
                                    // activity finishes after the delete.
                                    if (v.getId() == R.id.dialog_info_tv_iknow) {
                                        ExecutorPools.getPool2().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 删除此群组
                                                ChatDao.deleteGroup(SessionManager.getInstance().getUid(), group.group_id);
                                                finish();
                                            }
                                        });
                                    }
                                }
                            }, false).showMessage(buffer.toString());
                        }
                    }
                }, FileUtils.getErrorListener(context, false), body) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends this map as the form body of the POST.
                return body.getParams();
            }
        };
        requestQueue.add(request);
    }

    private void bindListeners() {
        selectView.setOnClickListener(this);
        backView.setOnClickListener(this);
        checkAllView.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        shareMoreView.setOnClickListener(this);
    }

    public void updateTitle(String title) {
        // Pick modes show a fixed prompt and ignore the given title. The default mode shows the
        // title or, when it is empty, the share space name.
        switch (showMode) {
            case 1: // 移动
                FileUtils.setTextSafe(titleView, context.getString(R.string.select_move_position));
                break;
            case 2://共享
                FileUtils.setTextSafe(titleView, context.getString(R.string.select_share_position));
                break;
            default:
                if (TextUtils.isEmpty(title)) {
                    FileUtils.setTextSafe(titleView, context.getString(R.string.share_space));
                } else {
                    FileUtils.setTextSafe(titleView, title);
                }
                break;
        }
    }

    /** 设置选中数量 */
    @Override
    public void setCheckCount(int count) {
        infoView.setText(String.format(context.getString(R.string.select_photo_count), count));
    }

    /** 设置选择按钮是否显示 */
    public void setSelectVisibility(int visibility) {
        // Ignored in move and share pick modes, so the select button keeps whatever visibility
        // initData gave it.
        if (showMode != 1 && showMode != 2) {// 非选择位置模式
            selectView.setVisibility(visibility);
        }
    }

    /** 多选模式 */
    public void updateTitleForCheckMode(boolean mode) {
        // Entering multi-select swaps the back arrow for select-all, relabels select as cancel,
        // resets the count to 0 and shows the option bar. Leaving reverses all of these except the
        // count.
        if (mode) {// 多选模式
            backView.setVisibility(View.GONE);
            checkAllView.setVisibility(View.VISIBLE);
            selectView.setText(context.getString(R.string.cancel));
            setCheckCount(0);
            optionLayout.setVisibility(View.VISIBLE);
        } else {// 单选模式
            backView.setVisibility(View.VISIBLE);
            checkAllView.setVisibility(View.GONE);
            selectView.setText(context.getString(R.string.select));
            optionLayout.setVisibility(View.GONE);
        }
    }

    /** 是否全选 */
    @Override
    public void setCheckAll(boolean checkAll) {
        // A true checkAll means everything is already selected, so the label offers to cancel the
        // selection instead.
        checkAllView.setText(context.getString(checkAll ? R.string.cancel_check_all : R.string.check_all));
    }

    /** 弹出显示相关选项 */
    public void showDisplayOption(View anchor) {
        // The popup is shown first, then seeded with the display mode and sort order read from
        // preferences in initData.
        DisplayOptionPopup popup = new DisplayOptionPopup(this, anchor, this);
        popup.show();
        popup.setViewMode(displayModel);
        popup.setSortOrder(orderBy);
    }

    @Override
    public void onBackPressed() {
        // The fragment on the current page gets the first chance at back; the activity closes only
        // when the fragment does not handle it.
        if (currentFragment().isBackHandled()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header back arrow goes through the same path as the system back key.
            case R.id.file_iv_back:
                onBackPressed();
                break;
            case R.id.file_option_iv_more:
            // These header controls have no logic here; the fragment on the current page decides
            // what they do.
            case R.id.file_tv_select:
            case R.id.file_tv_checkall:
            case R.id.share_space_iv_more:
                currentFragment().onClick(v);
                break;
        }
    }

    public boolean isPickMode() {
        // Modes 1 (move) and 2 (share) pick a destination; any other value is treated as plain
        // browsing.
        return showMode == 1 || showMode == 2;
    }

    private BaseFragment currentFragment() {
        // Resolves the fragment for the pager's current index through the adapter. onBackPressed,
        // onClick and onActivityResult all route through this lookup.
        return pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the fragment on the current page after the base handling.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
