/*
 * Shows a swipeable pager of image and video files and lets the user delete the current one on the
 * device. Callers fill the static browseFileList before starting this screen, and onCreate copies
 * it into files. The adapter, the title and the delete flow all use files, indexed by position. A
 * delete sends an Entity3603 request. On a good reply the matching entry is removed from both
 * lists, the removal is broadcast and the result is marked for refresh. The screen then closes if
 * no files are left, or refreshes the pager and the title.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.FolderDetailAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 浏览图片/视频：callers fill browseFileList and pass "position"; without "ShowMode" (private cloud)
 * and "isSingleBrowse" the current file can be deleted on the device.
 */
public class BrowseFileActivity extends BaseTitleAct implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Static handoff list that the caller fills before launching this screen. Because it is static
     * it outlives this activity, and each successful delete also trims it.
     */
    public static List<FileInfo> browseFileList = new ArrayList<>();

    private Context context = this;
    private ViewPager viewPager;
    private TextView titleText;
    private View headLayout;
    private FolderDetailAdapter adapter;
    /**
     * Private copy of browseFileList taken in onCreate. The adapter is built on this same list, so
     * removing from it and calling notifyDataSetChanged updates the pager.
     */
    private ArrayList<FileInfo> files;
    /**
     * Index of the page on screen, kept in step by onPageSelected and clamped into the range of
     * files before it is used.
     */
    private int position;
    /**
     * Read from "ShowMode". Only 0, together with isSingleBrowse being false, shows the delete
     * button.
     */
    private int showMode;
    private boolean isFullscreen;
    private boolean isSingleBrowse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        showMode = intent.getIntExtra("ShowMode", 0);
        isFullscreen = intent.getBooleanExtra("isFullscreen", false);
        isSingleBrowse = intent.getBooleanExtra("isSingleBrowse", false);
        // Copying keeps the pager's data fixed even if another screen clears or refills the static
        // list while this one is open.
        files = new ArrayList<>(browseFileList);
        // An empty list leaves nothing to show, and updateTitle would call files.get on an empty
        // list, so the screen closes before any view is built.
        if (files.isEmpty()) {
            finish();
            return;
        }
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_browse_file);
        initStatusBarDarkFont();
        headLayout = findViewById(R.id.browse_file_rl_head);
        titleText = (TextView) findViewById(R.id.browse_file_tv_title);
        viewPager = (ViewPager) findViewById(R.id.browse_file_viewpager);
        View deleteView = findViewById(R.id.browse_file_iv_delete);
        // 只有私有云里的多文件浏览可以删除（单个文件浏览的是本地下载/上传记录）
        deleteView.setVisibility(showMode == 0 && !isSingleBrowse ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(this);
        findViewById(R.id.browse_file_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // This activity is passed as the click listener. onClick also handles the play and photo
        // view ids that belong to the pager's pages.
        adapter = new FolderDetailAdapter(context, files, this, null, mHandler, viewPager);
        adapter.setRawInfoMpas(new HashMap<>());
        adapter.setFullScreen(isFullscreen);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        // Clamps the requested start index into 0..size-1. For example, position 7 with 5 files
        // becomes 4, and -1 becomes 0.
        position = Math.min(Math.max(position, 0), files.size() - 1);
        viewPager.setCurrentItem(position);
        updateTitle();
    }

    private void updateTitle() {
        FileUtils.setTextSafe(titleText, files.get(position).filename);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browse_file_iv_back:
                finish();
                break;
            case R.id.browse_file_iv_delete:
                deleteFile(files.get(position));
                break;
            case R.id.singlepreview_play:
                // The play button carries the FileInfo of its page as the view tag.
                FileInfo info = (FileInfo) v.getTag();
                FileUtils.playVideo(context, info.fileid, info.localpath, info.thumbpath, info.filename,
                        info.filepath, info.yunbang_sn);
                break;
            case R.id.singlepreview_photoview:
            case R.id.item_rawphoto_iv_photo:
                // Tapping a photo toggles the title bar on and off.
                headLayout.setVisibility(headLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Builds a request whose filelist holds only this file's path. responseSuccess reads that path
     * back to find which entry to remove. The request goes to the device named by the file's
     * yunbang_sn.
     */
    private void deleteFile(FileInfo info) {
        Entity3603 entity = new Entity3603();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.action_kind = 3;
        entity.filelist = new ArrayList<>();
        entity.filelist.add(info.filepath);
        entity.setDeviceSn(info.yunbang_sn);
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity ie) {
        if (ie.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        if (!(ie instanceof Entity3603)) {
            return;
        }
        Entity3603 entity = (Entity3603) ie;
        // A nonzero code is an error. The localized message is shown if one exists, otherwise code
        // and message joined by a dash, for example code 12 with message "busy" gives "12-busy".
        if (entity.getCode() != 0) {
            String message = FileUtils.getErrorMessage(context, entity.getCode());
            ToastUtil.showText(context, message == null ? entity.getCode() + "-" + entity.message : message);
            return;
        }
        // Only the first path is read, since deleteFile always sends exactly one. Entries are
        // matched by filepath, and the first match ends the loop.
        String path = entity.filelist.get(0);
        for (int i = 0; i < files.size(); i++) {
            FileInfo info = files.get(i);
            if (path.equals(info.filepath)) {
                files.remove(i);
                // The same entry is removed from the static list so it stays in step with files.
                browseFileList.remove(info);
                // Two broadcasts announce the removal, one carrying the filepath and one carrying
                // the fileid.
                sendBroadcast(new Intent(MbkConstants.ACTION_DELETE_FILE).putExtra("filepath", info.filepath));
                sendBroadcast(new Intent("com.cydeza.delete_photo").putExtra("fileid", info.fileid));
                break;
            }
        }
        ToastUtil.showResId(context, R.string.delete_success);
        // This result code reaches the launching screen even if the user later leaves with back.
        setResult(MbkConstants.RESULTCODE_REFRESH_DATA);
        if (files.isEmpty()) {
            finish();
            return;
        }
        adapter.notifyDataSetChanged();
        // After a removal the pager index may point past the end. For example, deleting the last
        // of 3 files at index 2 leaves 2 files, so position becomes 1.
        position = Math.min(viewPager.getCurrentItem(), files.size() - 1);
        updateTitle();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        DownloadHelper.showTimeoutTip(context, entity);
    }

    @Override
    public void onPageSelected(int position) {
        // The parameter shadows the field, hence this.position.
        this.position = position;
        updateTitle();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
