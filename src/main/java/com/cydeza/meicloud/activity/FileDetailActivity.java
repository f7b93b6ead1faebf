/*
 * Shows a details list for one file or folder passed in the "fileinfo" extra. The name row appears
 * at once while an Entity3231 request is sent; its reply replaces the list with file or folder
 * rows. On the new protocol with a display path, a path row is added and a parent FileInfo is
 * built, so tapping that row for a file opens the parent folder. Without the extra the activity
 * finishes before any view is built.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.FileDetailAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.SimpleBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3231;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDetailActivity extends BaseTitleAct implements View.OnClickListener {

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        }
    };

    private Context context = this;
    private ListView listView;
    private FileDetailAdapter adapter;

    /**
     * Backing list shared with the adapter; changes show only after notifyDataSetChanged.
     */
    private List<SimpleBean> items = new ArrayList<SimpleBean>();
    private FileInfo fileInfo;
    private FileInfo parentInfo;
    /**
     * Passed on when opening the parent folder, so the file screen knows the jump came from
     * sharing.
     */
    private boolean isFileShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        if (fileInfo == null) {
            // readArguments has already called finish; returning keeps the rest from using a null
            // fileInfo.
            return;
        }

        initView();

        initData();

        bindBackButton();

        initListeners();
    }

    private void readArguments() {
        isFileShare = getIntent().getBooleanExtra("isFileShare", false);
        fileInfo = getIntent().getParcelableExtra("fileinfo");
        if (fileInfo == null) {
            finish();
        }
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_filedetail);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.detail_listview);
    }

    @Override
    public void initData() {
        adapter = new FileDetailAdapter(context, items, this);
        listView.setAdapter(adapter);
        SimpleBean bean = createItem(getString(R.string.filename), fileInfo.filename, false);
        // Shown before the reply arrives, so the screen is not empty while waiting.
        items.add(bean);
        requestDetail();
        TextView title = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(title, context.getString(R.string.detail));
    }

    private SimpleBean createItem(String name, String value, boolean isShowArrow) {
        // clickId 0 marks a row with no click target.
        return createItem(name, value, isShowArrow, 0);
    }

    private SimpleBean createItem(String name, String value, boolean isShowArrow, int clickId) {
        SimpleBean bean = new SimpleBean();
        bean.name = name;
        bean.value = value;
        bean.isShowArrow = isShowArrow;
        bean.clickId = clickId;
        return bean;
    }

    private void bindBackButton() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void responseSuccess(IEntity entity) {
        // The dialog is hidden only for requests that showed one.
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        Logger.debug("FileDetailActivity", "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());
        if (entity instanceof Entity3231) {
            handleDetailResponse((Entity3231) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // A timed-out detail request is sent again; any other timeout only shows a tip.
        if (entity.getSubfunction() != 3231) {
            DownloadHelper.showTimeoutTip(context, entity);
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    private void handleDetailResponse(Entity3231 entity) {
        // On a nonzero code the list keeps the name row; an unknown code shows as code and server
        // message joined by "-".
        if (entity.getCode() != 0) {
            String msg = FileUtils.getErrorMessage(context, entity.getCode());
            if (msg == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, msg);
            }
            return;
        }

        // The reply rebuilds the list from scratch, so the early name row is replaced, not
        // repeated.
        items.clear();
        String datetime = "";
        if (fileInfo.is_file == 1) {
            items.add(createItem(getString(R.string.filename), fileInfo.filename, false));
            items.add(createItem(getString(R.string.filesize), FileUtils.formatFileSizeDigits(fileInfo.filesize, 1), false));
            // A positive capture time is shown under the date-taken label; otherwise the file's
            // modified time is used under the date-modified label.
            if (entity.datetaken > 0) {
                datetime = DateUtils.formatTime(entity.datetaken, "yyyy-MM-dd HH:mm");
                items.add(createItem(getString(R.string.datetime), datetime, false));
            } else {
                datetime = DateUtils.formatTime(fileInfo.file_modified, "yyyy-MM-dd HH:mm");
                items.add(createItem(getString(R.string.datemodified), datetime, false));
            }

            if (!TextUtils.isEmpty(entity.model)) {
                items.add(createItem(getString(R.string.model), entity.model, false));
            }

            if (!TextUtils.isEmpty(entity.focal_length)) {
                items.add(createItem(getString(R.string.focal_length), entity.focal_length, false));
            }

            if (!TextUtils.isEmpty(entity.aperture)) {
                items.add(createItem(getString(R.string.aperture), entity.aperture, false));
            }

            // Shown if either side is positive, e.g. width 4000 and height 3000 give "4000X3000".
            if (entity.width > 0 || entity.height > 0) {
                items.add(createItem(getString(R.string.size), entity.width + "X" + entity.height, false));
            }
        } else {
            items.add(createItem(getString(R.string.filename), fileInfo.filename, false));
            datetime = DateUtils.formatTime(fileInfo.file_modified, "yyyy-MM-dd HH:mm");
            items.add(createItem(getString(R.string.datemodified), datetime, false));
            String a = getString(R.string.a);
            // Built as count, the "a" string and the file label, a full-width comma, then the same
            // for folders; e.g. 3 files and 2 folders put 3 and 2 into the two halves.
            String contain = String.format("%s%s%s，%s%s%s", entity.file_number, a, getString(R.string.file), entity.folder_number, a, getString(R.string.folder));
            items.add(createItem(getString(R.string.contain), contain, false));
            // Folder size comes from the reply's space_size, while a file uses the filesize
            // already in fileInfo.
            items.add(createItem(getString(R.string.filesize), FileUtils.formatFileSizeDigits(entity.space_size, 1), false));
        }

        if (FileUtils.isNewProtocol() && !TextUtils.isEmpty(entity.display_path)) {
            File f = new File(entity.display_path);
            String parentFolder = f.getParent();
            // The arrow shows only for files, matching onClick, which opens the parent only for
            // files.
            items.add(createItem(getString(R.string.file_path), parentFolder, fileInfo.is_file == 1, R.id.skip_folder));
            fileInfo.displayPath = entity.display_path;
            parentInfo = new FileInfo();
            // The parent's real path comes from the reply's file_path, while its shown path and
            // name come from the display path; e.g. display path "/Photos/Trip/a.jpg" gives shown
            // path "/Photos/Trip" and name "Trip".
            f = new File(entity.file_path);
            parentInfo.filepath = f.getParent();
            parentInfo.displayPath = parentFolder;
            f = new File(parentFolder);
            parentInfo.filename = f.getName();
        }
        adapter.notifyDataSetChanged();
    }

    public void requestDetail() {
        Entity3231 reqEntity = new Entity3231();
        reqEntity.meiid = SessionManager.getInstance().getUid();
        reqEntity.file_path = fileInfo.filepath;
        // Replies go to the base handler, which leads to responseSuccess or responseTimeout.
        reqEntity.setHandler(mHandler);
        reqEntity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(reqEntity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.skip_folder:
                // No parent exists unless the path row was built, so the tap is ignored then.
                if (parentInfo == null) {
                    return;
                }

                if (fileInfo.is_file == 1) {
                    FileUtils2.openFileActivity(this, parentInfo, isFileShare);
                }
                // The screen closes after the jump, and for folders the tap just closes it.
                finish();
                break;

        }
    }

    private void initListeners() {

    }
}
