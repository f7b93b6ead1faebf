/*
 * Hosts one SelectSaveLocationFragment in the layout's container and lets it act on back
 * navigation first. The on-screen back icon calls onBackPressed, so both the icon and the system
 * back key take the same path. The fragment is created in initData, so onBackPressed depends on
 * onCreate having already run initData.
 */
package com.cydeza.meicloud.activity.group;

import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.serverfile.SelectSaveLocationFragment;

/** 选择保存到设备的位置：SelectSaveLocationFragment 读软缓存 "DownloadToShellCloudBean"，确认后返回 0x511 */
public class SelectSaveLocationActivity extends BaseTitleAct implements View.OnClickListener {

    /**
     * Set only in initData. onBackPressed asks it first, so it must be non-null before the user
     * can press back.
     */
    private SelectSaveLocationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_select_save_location);
        initStatusBarDarkFont();
        findViewById(R.id.select_save_location_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        fragment = new SelectSaveLocationFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.select_save_location_fl_container, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_save_location_iv_back) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment.isBackHandled()) {
            return;
        }
        super.onBackPressed();
    }
}
