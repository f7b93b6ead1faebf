/*
 * Hosts the tabbed file browser for one device: a pager of lazily loaded fragments whose tab
 * starts at the index given by the "ShowMode" extra and cannot be swiped. The list/thumbnail
 * choice and sort order are read from AppPreferences, changed through DisplayOptionPopup, written
 * back and pushed to fragments. The display mode goes through onSelected and the order through
 * onDeselected. currentFragment tracks the selected page and receives forwarded clicks, back
 * presses and activity results. A broadcast receiver refreshes the connection bar on login changes
 * and opens folders in the FileAllFragment page on skip broadcasts.
 */
package com.cydeza.meicloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.FileFragmentPagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.CommandBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.fragment.FileAllFragment;
import com.cydeza.meicloud.base2.LazyLoadFragment;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.widget.popup.DisplayOptionPopup;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

public class FileActivity extends BaseTitleAct
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Kept so inner-class code can reach this activity as a Context.
     */
    private Context context = this;
    private TextView tvTitle, tvCloudBar, tvSelect, infoText, tvCheckAll;
    private ImageView backIcon, moreIcon;
    private RelativeLayout optionLayout;
    private BounceBackViewPager viewPager;
    private FileFragmentPagerAdapter pagerAdapter;
    private LazyLoadFragment currentFragment;
    private AppPreferences prefs;
    /**
     * Loaded from preferences in initData (default 0); the popup sets it to 0 or 1.
     */
    private int displayMode;
    /**
     * Loaded from preferences in initData (default 3); the popup sets it to 3, 4 or 5.
     */
    private int orderBy;
    /**
     * Tab index requested by the caller; stays 0 when the "ShowMode" extra is absent, since the
     * field default is passed as the fallback.
     */
    private int showMode;
    /**
     * May be null or empty; read it through getDeviceSn, which falls back to the session's main
     * serial.
     */
    private String deviceSn;
    private StateReceiver receiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("FileActivity", "onCreate");

        // Extras come first because initData reads showMode.
        readIntentExtras();

        initView();

        // initData runs before bindListeners, so the tab jump inside it fires no onPageSelected;
        // that is why initData sets currentFragment itself.
        initData();

        bindListeners();

        // Paired with the unregister in onDestroy.
        registerFileReceiver();
    }

    private void readIntentExtras() {
        showMode = getIntent().getIntExtra("ShowMode", showMode);
        deviceSn = getIntent().getStringExtra("DeviceSn");
    }

    private void registerFileReceiver() {
        receiver = new StateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.login.state");
        filter.addAction(MbkConstants.ACTION_SKIP_FOLDER);
        filter.addAction(MbkConstants.ACTION_SEARCH_SKIP_FOLDER);
        registerReceiver(receiver, filter);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_file);
        initStatusBarDarkFont();
        tvTitle = (TextView) findViewById(R.id.file_tv_title);
        tvCloudBar = (TextView) findViewById(R.id.file_tv_cloudbar);
        tvSelect = (TextView) findViewById(R.id.file_tv_select);
        optionLayout = (RelativeLayout) findViewById(R.id.file_option_rl);
        moreIcon = (ImageView) findViewById(R.id.file_option_iv_more);
        infoText = (TextView) findViewById(R.id.file_option_tv_info);
        viewPager = (BounceBackViewPager) findViewById(R.id.file_viewpager);
        backIcon = (ImageView) findViewById(R.id.file_iv_back);
        tvCheckAll = (TextView) findViewById(R.id.file_tv_checkall);
    }

    @Override
    public void initData() {
        // The tab titles also fix the page count the adapter reports.
        String[] titles = getResources().getStringArray(R.array.file_tab);
        // A folder to open at start, with the skip mode, is handed to the adapter; a null extra
        // means no folder.
        FileInfo fileInfo = getIntent().getParcelableExtra("SkipFileInfo");
        int skipMode = getIntent().getIntExtra("SkipMode", 0);
        pagerAdapter = new FileFragmentPagerAdapter(getSupportFragmentManager(), titles, fileInfo, skipMode);
        viewPager.setAdapter(pagerAdapter);

        prefs = AppPreferences.getInstance(context);
        displayMode = prefs.getInt("key_file_display_model", 0);
        orderBy = prefs.getInt("key_file_order_by", 3);

        // Tabs change only by code, never by swiping.
        viewPager.setScrollable(false);

        // Values 0 to 4 pick the page of the same index; any other value leaves the pager on its
        // default page.
        switch (showMode) {
            case 0:
                viewPager.setCurrentItem(0, false);
                break;
            case 1:
                viewPager.setCurrentItem(1, false);
                break;
            case 2:
                viewPager.setCurrentItem(2, false);
                break;
            case 3:
                viewPager.setCurrentItem(3, false);
                break;
            case 4:
                viewPager.setCurrentItem(4, false);
                break;
            default:
                break;
        }

        // Must be set here, since the listener that keeps it current is not yet attached.
        currentFragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    private void bindListeners() {
        tvSelect.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        backIcon.setOnClickListener(this);
        tvCheckAll.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
    }


    public void showTitle(String text) {
        FileUtils.setTextSafe(tvTitle, text);
    }


    @Override
    public void setCheckCount(int count) {
        // The count is put into the select_photo_count format string, e.g. 3 selected fills in 3.
        infoText.setText(String.format(getString(R.string.select_photo_count), count));
    }


    public void setSelectVisibility(int visibility) {
        tvSelect.setVisibility(visibility);
    }

    /**
     * Gives a fragment the saved display mode and sort order.
     */
    public void applyFragmentOptions(LazyLoadFragment fragment) {
        fragment.onSelected( displayMode);
        fragment.onDeselected(orderBy);
    }


    /**
     * Check mode hides the back arrow, shows select-all and the option bar, and turns the select
     * button into cancel; entering it resets the count shown to 0.
     */
    public void updateTitleForCheckMode(boolean isCheckMode) {
        if (isCheckMode) {
            backIcon.setVisibility(View.GONE);
            tvCheckAll.setVisibility(View.VISIBLE);
            tvSelect.setText(getString(R.string.cancel));
            setCheckCount(0);
            optionLayout.setVisibility(View.VISIBLE);

        } else {
            backIcon.setVisibility(View.VISIBLE);
            tvCheckAll.setVisibility(View.GONE);
            tvSelect.setText(getString(R.string.select));
            optionLayout.setVisibility(View.GONE);

        }
    }


    @Override
    public void setCheckAll(boolean isCheckAll) {
        // The label reads as the action the next tap will take.
        tvCheckAll.setText(isCheckAll ? getString(R.string.cancel_check_all) : getString(R.string.check_all));
    }


    public void setCheckAllVisibility(int visibility) {
        tvCheckAll.setVisibility(visibility);
    }

    /**
     * The popup reports row clicks to this activity's onClick; it is marked with the current mode
     * and order after show.
     */
    public void showDisplayOption(View v) {
        DisplayOptionPopup popup =
                new DisplayOptionPopup(this, v, this);
        popup.show();
        popup.setViewMode(displayMode);
        popup.setSortOrder(orderBy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume so the bar matches the device's state after returning from
        // other screens.
        FileUtils.showYunbangState(context, tvCloudBar, getDeviceSn());
    }

    @Override
    public void onBackPressed() {
        // The current fragment gets the back press first, e.g. to leave check mode or step out of
        // a folder; only if it declines does the activity close.
        if (currentFragment.isBackHandled()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Selection buttons go to the current fragment; popup rows are handled here, each saving
        // its choice in preferences so it survives restarts.
        switch (v.getId()) {
            case R.id.file_iv_back:
                onBackPressed();
                break;
            case R.id.file_tv_select:
            case R.id.file_tv_checkall:
            case R.id.file_option_iv_more:
                currentFragment.onClick(v);
                break;

            case R.id.popup_display_rl_list_view:
                displayMode = 0;
                prefs.putInt("key_file_display_model", displayMode);
                // Only the visible fragment is switched to the new display mode.
                applyDisplayMode();
                break;
            case R.id.popup_display_rl_thumb_view:
                displayMode = 1;
                prefs.putInt("key_file_display_model", displayMode);
                applyDisplayMode();
                break;
            case R.id.popup_display_rl_orderby_time:
                orderBy = 4;
                prefs.putInt("key_file_order_by", orderBy);
                // Unlike the display mode, the order is pushed to every page.
                applyOrderBy();
                break;
            case R.id.popup_display_rl_orderby_name:
                orderBy = 3;
                prefs.putInt("key_file_order_by", orderBy);
                applyOrderBy();
                break;
            case R.id.popup_display_rl_orderby_upload:
                orderBy = 5;
                prefs.putInt("key_file_order_by", orderBy);
                applyOrderBy();
                break;

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment always sees the result first; request code 263 is then also handed to the
        // share handling with the base handler.
        currentFragment.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 263) {
            FileUtils.handleShareIntent(context, mHandler, data);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Before onCreate has set up the pager there is nothing to navigate.
        if (pagerAdapter == null) {
            return;
        }
        // This reads the new intent argument, so the extras seen are the ones just delivered.
        FileInfo fileInfo  = intent.getParcelableExtra("SkipFileInfo");
        if (fileInfo == null) {
            return;
        }
        int skipMode = intent.getIntExtra("SkipMode", 0);
        // Selecting page 0 fires onPageSelected when the page changes, so currentFragment is page
        // 0's fragment by the next check.
        viewPager.setCurrentItem(0, false);
        if (currentFragment instanceof FileAllFragment) {
            ((FileAllFragment) currentFragment).openFolderWithMode(fileInfo, skipMode);
        }
    }


    /**
     * Does nothing unless the current page is a FileAllFragment; type is the skip mode passed on,
     * chosen by the receiver below.
     */
    public void openFolder(FileInfo folder, int type) {
        if (currentFragment instanceof FileAllFragment) {
            ((FileAllFragment) currentFragment).openFolderWithMode(folder, type);
        }
    }

    /**
     * Touches only the current fragment and assumes it is set.
     */
    private void applyDisplayMode() {
        currentFragment.onSelected( displayMode);
    }

    /**
     * The current fragment is updated first, then every other page, so each fragment gets the
     * order once; e.g. with three pages and page 1 current, the calls go to 1, then 0, then 2.
     */
    private void applyOrderBy() {
        if (currentFragment != null) {
            currentFragment.onDeselected(orderBy);
        }

        for (int i = 0; pagerAdapter != null && i < pagerAdapter.getCount(); i++) {
            LazyLoadFragment f = pagerAdapter.getFragment(i);
            if (f != currentFragment) {
                f.onDeselected(orderBy);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against a receiver never having been created.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // The only place currentFragment follows the user's tab after start-up.
        currentFragment = pagerAdapter.getFragment(position);
    }

    @Override
    protected void exeCommand(CommandBean commandBean) {
        super.exeCommand(commandBean);
        // Command 1 reloads the saved order, which may have been changed elsewhere, and applies it
        // to all pages.
        if (commandBean.command == 1) {
            orderBy = prefs.getInt("key_file_order_by", 3);
            applyOrderBy();
        }
    }

    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On a login state change the bar is refreshed, and the current fragment rebuilds its
            // views only if the device reports online.
            if (action.equals("com.login.state")) {
                FileUtils.showYunbangState(FileActivity.this.context, tvCloudBar, getDeviceSn());
                if (SessionManager.getInstance().isDeviceOnline(getDeviceSn())) {
                    if (currentFragment != null) {
                        currentFragment.initViews();
                    }

                }
            } else if (action.equals(MbkConstants.ACTION_SKIP_FOLDER)) {
                FileInfo fileInfo = intent.getParcelableExtra("skip_folder");
                if (fileInfo == null)
                    return;

                boolean isFileShare = intent.getBooleanExtra("isFileShare", false);
                // Skip mode 2 for a shared-file jump, 0 otherwise; a broadcast without
                // "skip_folder" is ignored.
                openFolder(fileInfo, isFileShare ? 2 : 0);

            } else if (action.equals(MbkConstants.ACTION_SEARCH_SKIP_FOLDER)) {
                FileInfo fileInfo = intent.getParcelableExtra("skip_folder");
                if (fileInfo == null) {
                    return;
                }
                // Jumps from search always use skip mode 1.
                openFolder(fileInfo, 1);
            }
        }

    }

    /**
     * An explicit serial from the intent wins; null or empty falls back to the session's main
     * serial.
     */
    public String getDeviceSn() {
        if (TextUtils.isEmpty(deviceSn)) {
            return SessionManager.getInstance().getMainSn();
        } else {
            return deviceSn;
        }
    }

}
