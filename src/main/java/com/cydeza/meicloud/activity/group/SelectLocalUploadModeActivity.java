/*
 * Hosts FromLocalFileFragment for the session's main device and hands the picked files back to the
 * caller. The files are stored in the session soft cache under "SelectedList" rather than in an
 * Intent. Result 1285 tells the caller to read them from there.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.serverfile.FromLocalFileFragment;

import java.util.ArrayList;
import java.util.List;

/** 选择手机文件的种类（图片、视频、相册、音乐、全部）：选中的列表放入软缓存 "SelectedList"，返回 1285 */
public class SelectLocalUploadModeActivity extends BaseTitleAct implements View.OnClickListener {

    private FromLocalFileFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_select_local_upload_mode);
        initStatusBarDarkFont();
        findViewById(R.id.select_local_upload_mode_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The fragment is created with the serial number of the session's main device.
        fragment = FromLocalFileFragment.newInstance(SessionManager.getInstance().getMainSn());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.select_local_upload_mode_fl_container, fragment).commit();
    }

    /**
     * Caches a copy of the picked list, or null, then sets result 1285. Because it is a copy,
     * later changes to the fragment's list do not reach the cached one.
     */
    @Override
    public void selectedLocalFile(List<FileInfo> files) {
        // FromLocalFileFragment closes this activity itself after the call.
        SessionManager.getInstance().putSoftCache("SelectedList", files == null ? null : new ArrayList<>(files));
        setResult(1285);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_local_upload_mode_iv_back) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result that reaches this activity is forwarded to the fragment.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
