/*
 * Scans for files the user can remove, shows their count and size, and deletes them on request
 * while reporting progress. A background looper thread does the scanning and deleting. It talks to
 * the UI through the main-thread handler using message codes: 1001 asks the worker to scan
 * (10001), 1002 redraws scan totals, 1004 ends the scan, 10003 starts deletion and 1003 redraws
 * delete progress. The counters, size totals and fileList are shared between the two threads; the
 * worker fills fileList during the scan and removes entries as it deletes them. The ReleaseMode
 * intent extra picks the source: the uploaded-history database (0) or the Wx chat records (1).
 */
package com.cydeza.meicloud.activity.space;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.LocalFileDbManager;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Space clear activity
 */
public class SpaceReleaseActivity extends BaseTitleAct implements View.OnClickListener {
    private ImageView backButton;
    protected String logTag = "SpaceReleaseActivity";

    private Button releaseButton;
    private TextView storageText;
    private TextView releaseText;
    private LinearLayout releaseLayout;
    private LinearLayout releasingLayout;
    private TextView sizeText;
    private TextView cancelButton;
    private LinearLayout completeLayout;
    private TextView completeText1;
    private TextView completeText2;

    private TextView completeButton;

    private RelativeLayout releaseIconLayout;

    /**
     * Scan totals per kind: a file type of 1 counts as a photo, 3 as a video and any other value
     * as other. The cancel button recomputes them from what is still in fileList.
     */
    private int photoCount;
    private int videoCount;
    private int otherFileCount;
    /**
     * Files removed by deleteFiles per kind, used only in the completion summary.
     */
    private int deletedPhotoCount;
    private int deletedVideoCount;
    private int deletedOtherCount;

    /**
     * Files whose delete call returned false; they are already taken out of fileList, so they are
     * listed as not cleared rather than retried.
     */
    private int failedPhotoCount;
    private int failedVideoCount;
    private int failedOtherCount;
    /**
     * Bytes across fileList; zero keeps the release button disabled and stops the confirm dialog
     * from opening.
     */
    private long totalSize;
    /**
     * Bytes freed so far, summed from each file's length read before deletion, since File.length
     * reports 0 once the file is gone.
     */
    private long deletedSize;
    /**
     * Set by the worker once the scan loop ends; both the 1004 message and the release button
     * check it.
     */
    private boolean scanFinished;
    /**
     * Files found by the scan and not yet processed. deleteFiles and the cancel handler lock on
     * this list while reading or removing, and an empty list after deletion is what brings up the
     * completion view.
     */
    private List<File> fileList = new ArrayList<>();

    /**
     * 0 for local media, 1 for Wx files; any other value leaves the titles unset and collects no
     * files.
     */
    private int releaseMode;

    /**
     * Formatted form of deletedSize, written on the worker and shown by the 1003 message.
     */
    private String freedSizeText = "0KB";
    /**
     * Looper thread that runs workHandler; created inside ScanThread.run and quit in onDestroy.
     */
    private HandlerThread workerThread;

    /**
     * Runs the DeleteFileTask record cleanup off the worker thread, one task per file deleted.
     */
    private ThreadPoolExecutor deleteExecutor;

    private ScanThread scanThread = null;

    /**
     * Set by the cancel button and read by deleteFiles between files; the confirm button clears it
     * before each delete run.
     */
    private boolean cancelled;

    private Context context = this;

    /**
     * Two-decimal format that rounds down, so 1.999 shows as 1.99; it is set up in initData.
     */
    private DecimalFormat sizeFormat;

    /**
     * Gives the base activity a transparent status bar color resource.
     */
    @Override
    public int getStatusBarResource() {
        return R.color.transparent;
    }

    /**
     * Main-thread handler that applies the worker's results to the views. Each code here reads
     * shared state and updates widgets, except 1001, which hands the scan request on to the
     * worker.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    // The worker's handler is created on the ScanThread, so it may still be null
                    // when this runs; in that case nothing is sent.
                    if (scanThread != null && scanThread.getHandler() != null) {
                        scanThread.getHandler().sendEmptyMessage(10001);
                    }
                    break;
                case 1002: { // Scan progress
                    // An empty list means nothing was found, or that the cancel handler recounted
                    // an empty list. The screen then shows the nothing-to-release text, hides the
                    // progress, completion and icon views, and disables the button.
                    if (fileList.size() == 0) {
                        releaseText.setText(getResources().getString(R.string.release_nothave));
                        releaseText.setTextSize(36);
                        releasingLayout.setVisibility(View.GONE);
                        completeLayout.setVisibility(View.GONE);
                        releaseIconLayout.setVisibility(View.GONE);
                        releaseButton.setEnabled(false);
                        return;
                    }
                    String photoCountStr = "";
                    String videoCountStr = "";
                    String otherFileCountStr = "";
                    if (photoCount > 0) {
                        photoCountStr = photoCount + getResources().getString(R.string.release_text03);
                    }
                    if (videoCount > 0) {
                        videoCountStr = videoCount + getResources().getString(R.string.release_text04);
                    }

                    if (otherFileCount > 0) {
                        otherFileCountStr = String.format(getString(R.string.other_file_count), otherFileCount + "");
                    }
                    // The and word goes before the video part only when a photo part precedes it:
                    // 3 photos and 2 videos get a joiner, while 2 videos alone do not.
                    if (!photoCountStr.equals("") && !videoCountStr.equals("")) {
                        videoCountStr = getResources().getString(R.string.and) + videoCountStr;
                    }
                    releaseText.setText(photoCountStr + videoCountStr + otherFileCountStr + getResources().getString(R.string.release_text05));
                    String sizeText = formatSize(totalSize);
                    storageText.setText(sizeText);
                    break;
                }
                case 1003: // Delete progress
                    // The freed size is refreshed on every progress message; the summary below is
                    // built only once the worker has emptied fileList.
                    sizeText.setText(freedSizeText);
                    if (fileList.size() == 0) {
                        releasingLayout.setVisibility(View.GONE);
                        completeLayout.setVisibility(View.VISIBLE);
                        String text1 = "";
                        // Success part: a lead string followed by per-kind counts, while the freed
                        // size goes separately into completeText1.
                        if (deletedPhotoCount > 0 || deletedVideoCount > 0 || deletedOtherCount > 0) {
                            text1 = getResources().getString(R.string.releaseed_success3);
                            if (deletedPhotoCount > 0) {
                                text1 += deletedPhotoCount + getResources().getString(R.string.release_text03);
                            }
                            if (deletedVideoCount > 0) {
                                text1 += getResources().getString(R.string.and) + deletedVideoCount + getResources().getString(R.string.release_text04);
                            }
                            if (deletedOtherCount > 0) {
                                text1 += String.format(getString(R.string.other_file_count), deletedOtherCount + "");
                            }
                            String freedText = getResources().getString(R.string.releaseed_success1)
                                    + freedSizeText + getResources().getString(R.string.releaseed_success2);
                            completeText1.setText(freedText);
                        }
                        // Failures are appended on a new line when a success part exists, followed
                        // by the cannot-clear text.
                        if (failedPhotoCount > 0 || failedVideoCount > 0 || failedOtherCount > 0) {
                            if (!TextUtils.isEmpty(text1)) {
                                text1 += "\n";
                            }
                            if (failedPhotoCount > 0) {
                                text1 += String.format(getString(R.string.photo_count), failedPhotoCount) + "  ";
                            }
                            if (failedVideoCount > 0) {
                                text1 += String.format(getString(R.string.video_count), failedVideoCount);
                            }
                            if (failedOtherCount > 0) {
                                text1 += String.format(getString(R.string.other_file_count), failedOtherCount);
                            }
                            text1 += getString(R.string.cannot_clear);
                        }
                        completeText2.setText(text1);
                    }
                    break;
                case 1004: // Scan finished
                    // Ignores the message unless the worker has marked the scan done.
                    if (!scanFinished) {
                        break;
                    }
                    // When the scan found nothing measurable, a red notice replaces the summary
                    // and the button is disabled; otherwise the button is enabled.
                    if (totalSize == 0) {
                        releaseText.setText(R.string.not_release_photo_and_video);
                        releaseText.setTextColor(getResources().getColor(R.color.red));
                        releaseButton.setEnabled(false);
                        break;
                    }
                    releaseButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mode is read before the views are built, because initData chooses the titles and the
        // scan source from it.
        super.onCreate(savedInstanceState);
        readIntent();
        initView();
        initData();
    }

    private void readIntent() {
        // A missing extra defaults to 0, the local media mode.
        releaseMode = getIntent().getIntExtra("ReleaseMode", 0);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_space_release);
        initStatusBar();
        backButton = findViewById(R.id.sweep_back);
        backButton.setOnClickListener(this);

        releaseButton = findViewById(R.id.release_space_button);
        releaseButton.setOnClickListener(this);
        storageText = findViewById(R.id.release_store);
        releaseText = findViewById(R.id.release_text);

        releaseLayout = findViewById(R.id.release_layout);
        releasingLayout = findViewById(R.id.releaseing_layout);
        sizeText = findViewById(R.id.release_storage);
        cancelButton = findViewById(R.id.release_cannel);
        cancelButton.setOnClickListener(this);
        completeLayout = findViewById(R.id.wancheng_layout);
        completeText1 = findViewById(R.id.releaseed_text1);
        completeText2 = findViewById(R.id.releaseed_text2);
        completeButton = findViewById(R.id.release_complete);
        completeButton.setOnClickListener(this);

        releaseIconLayout = findViewById(R.id.release_icon_layout);

        // Adds the status bar height as top margin to both title areas so they sit below the
        // transparent status bar.
        ImmersionBar.setTitleBarMarginTop(this, findViewById(R.id.spacerelease_rl_title));
        ImmersionBar.setTitleBarMarginTop(this, findViewById(R.id.release_rl_top));

    }

    @Override
    public void initData() {
        String title = null, labelText = null;
        if (releaseMode == 0) {
            title = getString(R.string.clear_local_photo_and_video);
            labelText = getString(R.string.release_info_album);
        } else if (releaseMode == 1) {
            title = getString(R.string.clear_local_wx_file);
            labelText = getString(R.string.release_info_wx);
        }
        // Both texts stay null for modes other than 0 and 1.
        FileUtils.setTextSafe((TextView) findViewById(R.id.film_title), title);
        FileUtils.setTextSafe((TextView) findViewById(R.id.release_tv_notify), labelText);

        deleteExecutor = ExecutorPools.getCachedPool();

        // The scan thread is started only once; its run method creates the worker looper and
        // handler on its own thread.
        if (scanThread == null) {
            scanThread = new ScanThread();
            scanThread.start();
        }

        sizeFormat = new DecimalFormat("#.00");
        sizeFormat.setRoundingMode(RoundingMode.DOWN);
        // Scanning begins only through message 1001, which needs workHandler to exist; the 500 ms
        // delay gives ScanThread.run time to create it.
        handler.sendEmptyMessageDelayed(1001, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sweep_back:
                finish();
                break;
            case R.id.release_cannel:
                // The flag makes deleteFiles return before its next file; pending scan and delete
                // requests and queued UI updates are dropped.
                cancelled = true;
                if (scanThread != null && scanThread.getHandler() != null) {
                    scanThread.getHandler().removeMessages(10003);
                    scanThread.getHandler().removeMessages(10001);
                }
                handler.removeMessages(1002);
                handler.removeMessages(1003);
                // Totals are rebuilt from the files still in fileList under its lock, so a
                // half-finished deletion summarises only what remains. For example, 40 files with
                // 12 already deleted yield counts and size for the other 28.
                totalSize = 0;
                photoCount = 0;
                videoCount = 0;
                otherFileCount = 0;
                deletedSize = 0;
                synchronized (fileList) {
                    if (fileList.size() > 0) {
                        for (int i = 0; i < fileList.size(); i++) {
                            File file = fileList.get(i);
                            int fileType = FileTypes.getFileType(file.getName());
                            if (fileType == 1) {
                                photoCount++;
                            } else if (fileType == 3) {
                                videoCount++;
                            } else {
                                otherFileCount++;
                            }
                            totalSize += file.length();
                        }
                    }
                }
                // Redraws the summary and returns to the pre-delete layout; the deleted and failed
                // counters are kept.
                handler.sendEmptyMessage(1002);
                releaseLayout.setVisibility(View.VISIBLE);
                releasingLayout.setVisibility(View.GONE);
                break;
            case R.id.release_complete:
                finish();
                break;
            case R.id.release_space_button:
                // Release is refused with a toast until the scan has finished and found a nonzero
                // size.
                if (!scanFinished) {
                    ToastUtil.showAt(context, getString(R.string.please_scan_complete), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dip2px(context, 200));
                    return;
                }
                if (totalSize == 0) {
                    ToastUtil.showAt(context, getString(R.string.not_release_photo_and_video), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dip2px(context, 200));
                    return;
                }
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the largest unit the byte count reaches, dividing by 1024 per step, and formats with
     * sizeFormat. For example, 3,000,000 bytes is at least 1,048,576, gives 2.861 and prints
     * 2.86M. Counts under 1024 print the number itself with the K suffix.
     */
    private String formatSize(long size) {
        String resultStr = "0K";
        if (size >= 1024 * 1024 * 1024) {
            resultStr = sizeFormat.format(size / (1024.0 * 1024 * 1024)) + "G";
        } else if (size >= 1024 * 1024) {
            resultStr = sizeFormat.format(size / (1024.0 * 1024)) + "M";
        } else if (size >= 1024) {
            resultStr = sizeFormat.format(size / 1024.0) + "K";
        } else {
            resultStr = size + "K";
        }
        return resultStr;
    }

    /**
     * Asks for confirmation, stating the total size and per-kind counts from the scan; touching
     * outside the dialog does not dismiss it.
     */
    @SuppressLint("InflateParams")
    private void showDeleteDialog() {
        // Create a custom style for the Dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.dialog_delete, null);
        final Dialog dialog = new Dialog(this, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleText = v.findViewById(R.id.warn_prompt);
        titleText.setText(getResources().getString(R.string.release_warm) + formatSize(totalSize)
                + getResources().getString(R.string.releaseed_success2) + getResources().getString(R.string.what));
        TextView titleText1 = v.findViewById(R.id.warn_prompt_other);
        titleText1.setVisibility(View.VISIBLE);
        String photoCountStr = "";
        String videoCountStr = "";
        if (photoCount > 0) {
            photoCountStr = photoCount + getResources().getString(R.string.release_text03);
        }
        if (videoCount > 0) {
            // Here the and word precedes any video part, even when there are no photos.
            videoCountStr = getResources().getString(R.string.and) + videoCount + getResources().getString(R.string.release_text04);
        }
        String otherCountStr = "";
        if (otherFileCount > 0) {
            otherCountStr = String.format(getString(R.string.other_file_count), otherFileCount + "");
        }
        titleText1.setText("(" + getResources().getString(R.string.release_delete) + photoCountStr + videoCountStr + otherCountStr + ")");
        TextView comfirmText = v.findViewById(R.id.confirm);
        comfirmText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Confirm switches to the progress layout, clears any earlier cancel and asks the
                // worker to delete; if workHandler is null, no deletion starts.
                releaseLayout.setVisibility(View.GONE);
                releasingLayout.setVisibility(View.VISIBLE);
                cancelled = false;
                if (scanThread != null && scanThread.getHandler() != null) {
                    scanThread.getHandler().sendEmptyMessage(10003);
                }
                dialog.dismiss();
            }
        });

        TextView cancelText = v.findViewById(R.id.cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        v.setMinimumWidth(DensityUtils.dip2px(this, 250));
        dialog.setContentView(v);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Clears isRunning so the worker's handler and scan loops stop at their next check, quits
        // the looper thread and interrupts the ScanThread.
        super.onDestroy();
        isRunning = false;
        if (scanThread != null) {
            if (workerThread != null) {
                workerThread.getLooper().quit();
            }
            scanThread.interrupt();
        }
    }

    /**
     * Cleans up the records of a deleted file.
     */
    private class DeleteFileTask implements Runnable {

        private String filePath;

        private int fileType;
        public DeleteFileTask(String filePath, int fileType) {
            this.filePath = filePath;
            this.fileType = fileType;
        }

        @Override
        public void run() {
            FileUtils.deleteMediaByPath(context, filePath, fileType);
            LocalFileDbManager.getInstance().deleteByLocalPath(filePath);
            ChatDao.deleteByPath(filePath);
            String fileId = ChatDao.getFileId(filePath);
            if (!TextUtils.isEmpty(fileId)) {
                ChatDao.deleteFileId(filePath);
                ChatDao.deleteUploadRecord(SessionManager.getInstance().getUid(), filePath);
            }
        }
    }

    /**
     * Only sets up the worker: run creates the looper thread and workHandler and then returns, so
     * all scanning and deleting happens later on workerThread as messages arrive.
     */
    private class ScanThread extends Thread {

        /**
         * Written on the ScanThread and read from the main thread; null until run has executed.
         */
        private Handler workHandler = null;

        public Handler getHandler() {
            return workHandler;
        }

        @Override
        public void run() {
            workerThread = new HandlerThread("SpaceReleaseActivity");
            workerThread.start();
            Looper looper = workerThread.getLooper();
            workHandler = new Handler(looper) {

                @Override
                public synchronized void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    if (!isRunning) {
                        return;
                    }
                    switch (msg.what) {
                        case 10001:
                            if (releaseMode == 0) {
                                collectLocalMediaFiles();
                            } else if (releaseMode == 1) {
                                collectWxFiles();
                            }
                            scanFinished = true;
                            handler.sendEmptyMessage(1004);
                            break;
                        case 10003:
                            // With nothing to delete, a 1003 on an empty list shows the completion
                            // view directly.
                            if (fileList.size() == 0) {
                                handler.sendEmptyMessage(1003);
                                break;
                            }
                            deleteFiles();
                            break;
                    }

                }

                // Walks fileList and removes each file from the list before deleting it, so after
                // a cancel the list holds only untouched files.
                private void deleteFiles() {
                    int deletedPartNum = 0;
                    Iterator<File> iterator = fileList.iterator();
                    File file;
                    long fileSize;
                    String filePath;
                    int fileType;
                    while (iterator.hasNext()) {
                        // Checked outside and again inside the lock, so once the cancel handler
                        // holds the lock and recounts, no further file is taken from the list.
                        if (cancelled) {
                            return;
                        }
                        if (!isRunning) {
                            return;
                        }
                        synchronized (fileList) {
                            if (cancelled) {
                                return;
                            }
                            file = iterator.next();
                            // Length and path are read before deletion, since the file no longer
                            // reports a length afterwards.
                            fileSize = file.length();
                            filePath = file.getAbsolutePath();
                            iterator.remove();
                        }
                        boolean result = file.delete();
                        fileType = FileTypes.getFileType(file.getName());
                        // A failed delete is counted and reported at once, and the file is not put
                        // back.
                        if (!result) {
                            if (fileType == 1) {
                                failedPhotoCount++;
                            } else if (fileType == 3) {
                                failedVideoCount++;
                            } else {
                                failedOtherCount++;
                            }
                            handler.sendEmptyMessage(1003);
                            continue;
                        }
                        if (fileType == 1) {
                            deletedPhotoCount++;
                        } else if (fileType == 3) {
                            deletedVideoCount++;
                        } else {
                            deletedOtherCount++;
                        }
                        // UI updates are batched: every 10th successful delete posts 1003 (after
                        // 10, 20, 30 and so on), and the final post after the loop covers the
                        // rest.
                        deletedPartNum++;
                        deletedSize += fileSize;
                        freedSizeText = formatSize(deletedSize);
                        // Database cleanup is handed to the executor with the path captured before
                        // deletion.
                        deleteExecutor.execute(new DeleteFileTask(filePath, fileType));
                        if (deletedPartNum % 10 == 0) {
                            // Refresh the progress update page
                            handler.sendEmptyMessage(1003);
                        }
                    }
                    handler.sendEmptyMessage(1003);
                }

                // Pages through UploadedHisDBManager 100 records at a time, keeping files that
                // still exist on disk; the offset advances by the rows returned, existing or not.
                // With 250 records the pages are 100, 100 and 50, and the short last page ends the
                // loop.
                private void collectLocalMediaFiles() {
                    int offset = 0;
                    int limit = 100;
                    int returnSize = 1;
                    List<File> files;
                    while (returnSize > 0) {
                        if (!isRunning) {
                            return;
                        }
                        files = UploadedHisDBManager.getInstance().getFiles(offset, limit);
                        if (files == null) {
                            break;
                        }
                        returnSize = files.size();
                        offset += returnSize;
                        if (files != null) {
                            // Each existing file is counted by type and size and appended; a 1002
                            // follows each page so the summary grows during the scan.
                            for (File file : files) {
                                if (!file.exists()) {
                                    continue;
                                }
                                int fileType = FileTypes.getFileType(file.getName());
                                if (fileType == 1) {
                                    photoCount++;
                                } else if (fileType == 3) {
                                    videoCount++;
                                } else {
                                    otherFileCount++;
                                }
                                totalSize += file.length();
                                fileList.add(file);
                            }

                        }
                        // Refresh the scan result
                        handler.sendEmptyMessage(1002);
                        if (returnSize < limit) {
                            break;
                        }
                    }
                }

                // Pages Wx chat records for the current user and client 100 at a time, maps them
                // to local paths, and keeps non-empty paths whose files exist. The local list
                // named fileList holds those paths and shadows the activity field, which is why
                // files are added through SpaceReleaseActivity.this. A null or empty page ends the
                // loop, as does a short one.
                private void collectWxFiles() {
                    long uid = SessionManager.getInstance().getUid();
                    String clientId = SessionManager.getInstance().getMainSn();
                    int offset = 0;
                    int retSize = 1;
                    int limit = 100;
                    List<String> existPaths;
                    List<String> fileList;
                    File file;
                    while (retSize > 0) {
                        if (!isRunning) {
                            return;
                        }
                        existPaths = ChatDao.queryFilePaths(uid, clientId, offset, limit);
                        if (existPaths == null || existPaths.size() == 0) {
                            break;
                        }
                        retSize = existPaths.size();
                        offset = offset + retSize;
                        fileList = ChatDao.getLocalPaths(existPaths);
                        if (fileList != null) {
                            for (String filePath : fileList) {
                                if (TextUtils.isEmpty(filePath)) {
                                    continue;
                                }
                                file = new File(filePath);
                                if (!file.exists()) {
                                    continue;
                                }
                                int fileType = FileTypes.getFileType(file.getName());
                                if (fileType == 1) {
                                    photoCount++;
                                } else if (fileType == 3) {
                                    videoCount++;
                                } else {
                                    otherFileCount++;
                                }
                                totalSize += file.length();
                                SpaceReleaseActivity.this.fileList.add(file);
                            }
                        }
                        // Refresh the scan result
                        handler.sendEmptyMessage(1002);
                        if (retSize < limit) {
                            break;
                        }
                    }
                    // Marks the scan done and posts 1004 here as well; the 10001 case then does
                    // the same again.
                    scanFinished = true;
                    handler.sendEmptyMessage(1004);
                }
            };
        }
    }

}
