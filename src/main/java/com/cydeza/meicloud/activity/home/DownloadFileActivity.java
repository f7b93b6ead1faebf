/*
 * Shows one file, passed in as a parcelable FileInfo extra, and then opens it. The screen finishes
 * at once if the extra is missing or has an empty yunbang_sn. After the icon and name are drawn, a
 * worker thread looks for a local copy and opens it directly if one exists. Otherwise it starts a
 * download and attaches an observer to DownloadManager. That observer opens the local file once an
 * update for the same download reports status 4. The observer is detached either at that point or
 * in onDestroy.
 */
package com.cydeza.meicloud.activity.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.File;

/**
 * 下载文件界面
 */
public class DownloadFileActivity extends BaseTitleAct implements View.OnClickListener {

    /**
     * Set by readFileInfo before anything else runs. Past the check in onCreate, it is non-null
     * and has a non-empty yunbang_sn, and every later method depends on that.
     */
    private FileInfo fileInfo;//文件信息

    private ImageView iconView;
    private TextView nameView;
    private TextView progressView;
    private ProgressBar progressBar;
    private View videoInfoLayout;
    private TextView videoTimeView;
    /**
     * Filled in initData before loadIcon uses it, and passed to the loader as the thumbnail level.
     */
    private int thumbSize;
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readFileInfo();
        // This check runs before setContentView, so a bad intent never inflates the layout or
        // starts any background work.
        if (fileInfo == null || TextUtils.isEmpty(fileInfo.yunbang_sn)) {
            finish();
            return;
        }
        initView();
        initData();
        bindClickListeners();
    }

    /**
     * 读取传递的文件信息
     */
    private void readFileInfo() {
        fileInfo = getIntent().getParcelableExtra("FileInfo");
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_download_file);
        initStatusBarDarkFont();

        iconView = (ImageView) findViewById(R.id.download_file_iv_icon);
        nameView = (TextView) findViewById(R.id.download_file_tv_name);
        progressView = (TextView) findViewById(R.id.download_file_tv_progress);
        progressBar = (ProgressBar) findViewById(R.id.download_file_progressbar);
        videoInfoLayout = findViewById(R.id.download_file_rl_videoinfo);
        videoTimeView = (TextView) findViewById(R.id.download_file_tv_videotime);
    }

    @Override
    public void initData() {
        // Has to be assigned before loadIcon below, because loadIcon reads it for the thumbnail
        // cases.
        thumbSize = FileUtils.getThumbLevel(context);

        TextView textView = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(textView, fileInfo.filename);
        loadIcon();
        FileUtils.setTextSafe(nameView, fileInfo.filename);

        // The file lookup and the download start run on pool2. As a result, downloadBean and
        // observer are assigned on that worker thread, not on the main thread.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                // A null result is treated as "no local copy" and leads to the remote download
                // path.
                File localFile = FileUtils.getLocalFile(context, fileInfo);
                if (localFile != null) {
                    FileUtils.openFile(context, localFile);// 用已经有的文件打开
                } else {
                    // 远程下载
                    downloadBean = DownloadHelper.startDownload(fileInfo);
                    // A null bean from startDownload makes the screen finish at once. Only a
                    // non-null bean leads to an observer, which then waits for updates on that
                    // bean.
                    if (downloadBean == null) {
                        finish();
                    } else {
                        observer = new Observer() {
                            @Override
                            public void update(Object data) {
                                onDownloadUpdate(data);
                            }
                        };
                        // The manager's observer list receives updates for every download, so
                        // onDownloadUpdate has to filter out the ones that are not for this file.
                        DownloadManager.getInstance().mObservers.attach(observer);
                    }
                }
            }
        });

    }


    /**
     * Holds the bean returned by DownloadHelper.startDownload. Incoming updates are matched
     * against it with equals.
     */
    private DownloadBean downloadBean;
    /**
     * Non-null only while attached to DownloadManager. Setting it to null after detaching keeps
     * onDestroy from detaching it a second time.
     */
    private Observer observer;

    /**
     * Ignores an update if downloadBean is not set yet, if the data is not a DownloadBean, or if
     * it is a bean that is not equal to this download. Of the remaining updates, only status 4
     * triggers any action, so progress updates are dropped here.
     */
    private void onDownloadUpdate(Object data) {
        if (downloadBean == null) {
            return;
        }
        if (data instanceof DownloadBean) {
            DownloadBean temp = (DownloadBean) data;
            if (!temp.equals(downloadBean)) {
                return;
            }
            if (temp.download_status == 4) {
                //下载完成
                if (observer != null) {
                    // Detaching first means no further updates reach this screen after the file
                    // has been opened.
                    DownloadManager.getInstance().mObservers.detach(observer);
                    observer = null;
                }
                // Looks up the local file again, because it is expected to exist once the download
                // has completed.
                File localFile = FileUtils.getLocalFile(context, fileInfo);
                FileUtils.openFile(context, localFile);// 用已经有的文件打开
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches here in case the screen closes before the download finishes, so the manager no
        // longer calls into a finished activity.
        if (observer != null) {
            DownloadManager.getInstance().mObservers.detach(observer);
            observer = null;
        }
    }

    private void loadIcon() {
        // The video info row is visible only for mediatype 3, the same case that fills in the
        // duration below.
        videoInfoLayout.setVisibility(fileInfo.mediatype == 3 ? View.VISIBLE : View.GONE);
        ImageLoader2 loader = ImageLoader2.getInstance();
        // Types 1 and 3 load a real thumbnail through loadFileInfo, each with its own pair of
        // drawable resources. Every other type shows a fixed drawable: 0 and 21 share the folder
        // icon, and 4, 5 and any unlisted value fall through to folder_other.
        switch (fileInfo.mediatype) {
            case 1:
                loader.loadFileInfo(context, fileInfo, iconView, R.drawable.shape_filethumb_itembkg, R.drawable.folder_img, thumbSize);
                break;
            case 3:
                // The duration is formatted by TimeStringUtils before the thumbnail load starts.
                videoTimeView.setText(TimeStringUtils.formatDuration(fileInfo.duration));
                loader.loadFileInfo(context, fileInfo, iconView, R.color.transparent, R.drawable.folder_video, thumbSize);
                break;
            case 0:// 文件夹
                loader.loadResourceId(context, iconView, R.drawable.list_folder_icon);
                break;
            case 7: // docx
                loader.loadResourceId(context, iconView, R.drawable.folder_word);
                break;
            case 8: // xls
                loader.loadResourceId(context, iconView, R.drawable.folder_excel);
                break;
            case 9: // pptx
                loader.loadResourceId(context, iconView, R.drawable.folder_ppt);
                break;
            case 10: // pdf
                loader.loadResourceId(context, iconView, R.drawable.folder_pdf);
                break;
            case 11: // txt
                loader.loadResourceId(context, iconView, R.drawable.folder_txt);
                break;
            case 6: // .rar
                loader.loadResourceId(context, iconView, R.drawable.folder_rar);
                break;
            case 2://音频
                loader.loadResourceId(context, iconView, R.drawable.folder_audio);
                break;
            case 21://文件夹
                loader.loadResourceId(context, iconView, R.drawable.list_folder_icon);
                break;
            case 22: //同步盘
                loader.loadResourceId(context, iconView, R.drawable.big_dual_backup_icon);
                break;
            case 20: //云帮
                loader.loadResourceId(context, iconView, R.drawable.disk_icon);
                break;
            case 4:
            case 5:
            default:
                loader.loadResourceId(context, iconView, R.drawable.folder_other);
                break;
        }
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.download_file_iv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back id has a case here; for any other view id the switch does nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }


}
