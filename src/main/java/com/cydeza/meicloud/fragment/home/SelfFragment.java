/*
 * Builds the personal-center tab: a header with the user's avatar, name and account number, a QR
 * shortcut, and a list menu whose rows open device, account, help and about screens. The menu is a
 * fixed list of ItemBeans handed to SelfAdapter with this fragment as click listener, so row
 * clicks return here and are routed by the id stored in each row's tag. User info is reread from
 * SessionManager whenever the tab becomes visible and when an activity returns result code 1282.
 */
package com.cydeza.meicloud.fragment.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.personalcenter.AboutActivity;
import com.cydeza.meicloud.activity.personalcenter.PersonalInfoActivity;
import com.cydeza.meicloud.activity.setting.AccountSafeActivity;
import com.cydeza.meicloud.activity.setting.DeviceListActivity;
import com.cydeza.meicloud.activity.setting.HelpActivity;
import com.cydeza.meicloud.activity.setting.MyQRCodeActivity;
import com.cydeza.meicloud.adapter.SelfAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SelfFragment extends BaseFragment implements View.OnClickListener {

    private HomeActivity activity;

    private ListView listView = null;

    private SelfAdapter adapter = null;

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_self;
    }

    @Override
    public boolean isBackHandled() {
        // Back is never consumed here, so the host handles it.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity, or the cast fails.
        this.activity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initTitleBar must come before initAdapter because it looks up listView.
        initTitleBar();
        initAdapter();
        registerClickListeners();
    }

    private void initTitleBar() {

        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));

        listView = (ListView) rootView.findViewById(R.id.self_listview);
    }

    private void initAdapter() {
        adapter = new SelfAdapter(this.activity, buildMenuItems(), this);
        listView.setAdapter(this.adapter);
    }

    private void refreshUserInfo() {
        // Called on every onVisible and on result 1282, so the header shows whatever
        // SessionManager holds at that moment.
        UserDetailBean detailBean = SessionManager.getInstance().getUserDetail();
        ImageView icon = rootView.findViewById(R.id.self_iv_icon);
        TextView name = rootView.findViewById(R.id.self_tv_name);
        TextView id = rootView.findViewById(R.id.self_tv_id);

        Logger.debug("SelfFragment", "头像的url为：" + detailBean.faceurl);
        ImageLoader2.getInstance().loadHeadIcon(activity, detailBean.faceurl, icon);
        FileUtils.setTextSafe(name, detailBean.username);
        FileUtils.setTextSafe(id, detailBean.account_number);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        refreshUserInfo();
    }

    private List<ItemBean> buildMenuItems() {
        // Dividers separate the groups: device manager; account; then help and about together. The
        // R.id values given here are the ones navigateTo matches.
        List<ItemBean> menuItems = new ArrayList<>();
        menuItems.add(createDividerItem());
        menuItems.add(createMenuItem(R.id.device_manager, getString(R.string.cloud_device_manager)));
        menuItems.add(createDividerItem());
        menuItems.add(createMenuItem(R.id.account, getString(R.string.account_and_safe)));
        menuItems.add(createDividerItem());
        menuItems.add(createMenuItem(R.id.help, getString(R.string.help_and_feedback)));
        menuItems.add(createMenuItem(R.id.about, getString(R.string.about)));
        return menuItems;
    }

    private ItemBean createDividerItem() {
        ItemBean itemBean = new ItemBean();
        // Divider items only set mode 1; their id is left unassigned.
        itemBean.mode = 1;
        return itemBean;
    }

    private ItemBean createMenuItem(int id, String name) {
        ItemBean itemBean = new ItemBean();
        itemBean.id = id;
        itemBean.name = name;
        return itemBean;
    }

    /**
     * 注册点击监听器
     */
    private void registerClickListeners() {
        rootView.findViewById(R.id.title_view).setOnClickListener(this);
        rootView.findViewById(R.id.self_iv_qr).setOnClickListener(this);
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_view:
                // Opened for result with request code 1; onActivityResult refreshes the header
                // when result code 1282 comes back.
                ActivityUtils.startActivityForResult(this.activity, PersonalInfoActivity.class,
                        1, false);
                break;
            case R.id.self_iv_qr:
                ActivityUtils.startActivity(this.activity, MyQRCodeActivity.class, false);
                break;
            case R.id.item_btn_rl_root:
                // The row's R.id.id tag holds the menu id; an id of 0 returns without navigating.
                int id = (int) v.getTag(R.id.id);
                if (id == 0) {
                    return;
                }
                navigateTo(id);
                break;
        }
    }

    private void navigateTo(int id) {
        // Ids not listed here do nothing.
        switch (id) {
            case R.id.device_manager:
                ActivityUtils.startActivity(this.activity, DeviceListActivity.class, false);
                return;
            case R.id.account:
                ActivityUtils.startActivity(this.activity, AccountSafeActivity.class, false);
                return;
            case R.id.help:
                ActivityUtils.startActivity(this.activity, HelpActivity.class, false);
                return;
            case R.id.about:
                ActivityUtils.startActivity(this.activity, AboutActivity.class, false);
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode, so 1282 from any returning activity refreshes
        // the header.
        switch (resultCode) {
            case 1282:
                refreshUserInfo();
                break;
        }
    }
}
