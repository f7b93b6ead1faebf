/*
 * Shows the files chosen for release grouped by day, lets the user check them one at a time, by
 * day or all at once, and hands the checked set to the activity for removal. Loading runs on a
 * pool thread. In release mode 1 it first reads local media once and stores it as the activity's
 * selection. The selection is then grouped into a mixed list of day headers, spacers, separator
 * lines, four-slot arrays of images or videos and single other files. That list and the total size
 * come back through the handler, which replaces items and refreshes the two action buttons, while
 * every toggle writes isCheck into the shared FileInfo and header objects and then recounts the
 * button totals.
 */
package com.cydeza.meicloud.release;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.adapter.WXFileAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.DateItemBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LineBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;

public class ReleaseStep2Fragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    private TextView spaceText, checkAllText, cleanText;
    private XListView listView;
    private Button allButton;
    private Button backupedButton;
    /**
     * Mixed row list built by loadFileList: DateItemBean headers, OccupiedBean spacers, LineBean
     * separators, FileInfo[4] image or video rows and single FileInfo entries. It is null until
     * the first list message arrives, which is why every walker below checks for null.
     */
    private List<Object> items;
    private WXFileAdapter adapter;

    private ReleaseActivity releaseActivity;
    /**
     * Kept in step with the data by refreshButtons, because toggleCheckAll flips it and so relies
     * on it matching the current state before a tap.
     */
    private boolean allChecked;//是否全选中
    /**
     * Set on the worker thread after the first media query, so later visits in mode 1 skip the
     * query and only regroup the activity's selection.
     */
    private boolean mediaLoaded;//本机数据是否已读取


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to ReleaseActivity, whose releaseMode and selected files
        // drive loading, clicks and the back key.
        releaseActivity = (ReleaseActivity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_release_step_2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initList();
        bindClicks();
    }

    private void initViews() {
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
        spaceText = (TextView) rootView.findViewById(R.id.release_step_2_tv_space);
        listView = (XListView) rootView.findViewById(R.id.release_step_2_listview);
        checkAllText = (TextView) rootView.findViewById(R.id.release_step_2_tv_checkall);
        allButton = (Button) rootView.findViewById(R.id.release_step_2_btn_all);
        backupedButton = (Button) rootView.findViewById(R.id.release_step_2_btn_backuped);
        cleanText = (TextView) rootView.findViewById(R.id.release_tv_clean);
        // In release mode 1 the title is replaced with the photo-and-video cleaning string.
        if (releaseActivity.releaseMode == 1) {
            FileUtils.setTextSafe((TextView) rootView.findViewById(R.id.release_tv_title), getString(R.string.photo_video_clean));
        }
    }

    private void initList() {
        listView.setPullRefreshEnable(false);
        // items is still null here; the real list is passed later through
        // notifyDataSetChanged(items) from the handler. The fragment is passed as the click and
        // long-click listener, so row taps inside the adapter land in onClick below.
        adapter = new WXFileAdapter(activity, items, this, this);
        adapter.setCheckModel(true);
        listView.setAdapter(adapter);
    }

    private void bindClicks() {
        checkAllText.setOnClickListener(this);
        cleanText.setOnClickListener(this);
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        rootView.findViewById(R.id.release_tv_cancel).setOnClickListener(this);
        allButton.setOnClickListener(this);
        backupedButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Row clicks arrive here from the adapter: the photo cell carries its FileInfo as the
        // plain tag, while date headers and file rows store their object under R.id.obj. Each case
        // reads the matching tag and ignores a view without one.
        switch (v.getId()) {
            case R.id.release_step_2_tv_checkall:
                toggleCheckAll();
                break;
            case R.id.release_step_2_btn_all:
            case R.id.release_tv_clean:
                // The bottom button and the clean text both act on every checked file; with
                // nothing checked the tap does nothing.
                List<FileInfo> checkedFiles = getCheckedFiles();
                if (checkedFiles.size() == 0) {
                    return;
                }
                releaseActivity.showFiles(checkedFiles, getString(R.string.clear_local_photo_video));
                break;
            case R.id.release_step_2_btn_backuped:
                // Only files that are both checked and flagged isSuccess are passed on, which is
                // the set whose size refreshButtons shows on this button.
                List<FileInfo> backedUpFiles = getBackedUpFiles();
                if (backedUpFiles.size() == 0) {
                    return;
                }
                releaseActivity.showFiles(backedUpFiles, getString(R.string.clear_local_photo_video));
                break;
            case R.id.item_date_tv_select:
                DateItemBean dateItemBean = (DateItemBean) v.getTag(R.id.obj);
                if (dateItemBean == null) {
                    return;
                }
                toggleDateCheck(dateItemBean);
                break;
            case R.id.view_photo_item_rl_root:
                FileInfo mediaFile = (FileInfo) v.getTag();
                if (mediaFile == null) {
                    return;
                }
                toggleFileCheck(mediaFile);
                break;
            case R.id.item_file_rl_root:
                FileInfo fileFile = (FileInfo) v.getTag(R.id.obj);
                if (fileFile == null) {
                    return;
                }
                toggleFileCheck(fileFile);
                break;
            case R.id.iv_back:
            case R.id.release_tv_cancel:
                activity.onBackPressed();
                break;
        }
    }

    /*选中且已备份的文件*/
    private List<FileInfo> getBackedUpFiles() {
        // Walks single entries and image rows alike; headers, spacers and lines fail every
        // instanceof test and are skipped.
        List<FileInfo> files = new ArrayList<>();
        if (items != null && items.size() > 0) {
            Object value;
            for (int i = 0; i < items.size(); i++) {
                value = items.get(i);
                if (value instanceof FileInfo) {
                    FileInfo info = (FileInfo) value;
                    if (!info.isCheck || !info.isSuccess) {
                        continue;
                    }
                    files.add(info);
                } else if (value instanceof FileInfo[]) {
                    FileInfo[] infos = (FileInfo[]) value;
                    for (int j = 0; j < infos.length; j++) {
                        FileInfo info = infos[j];
                        // Row arrays are filled from slot 0, so the first null marks the end of a
                        // partly filled last row of a day.
                        if (info == null) {
                            break;
                        }
                        if (!info.isCheck || !info.isSuccess) {
                            continue;
                        }
                        files.add(info);
                    }
                }
            }
        }
        return files;
    }

    /*选中的文件*/
    private List<FileInfo> getCheckedFiles() {
        // Same walk as getBackedUpFiles but without the isSuccess test, so its result always
        // contains every file that getBackedUpFiles returns.
        List<FileInfo> files = new ArrayList<>();
        if (items != null && items.size() > 0) {
            Object item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item instanceof FileInfo) {
                    FileInfo info = (FileInfo) item;
                    if (!info.isCheck) {
                        continue;
                    }
                    files.add(info);
                } else if (item instanceof FileInfo[]) {
                    FileInfo[] infos = (FileInfo[]) item;
                    for (int j = 0; j < infos.length; j++) {
                        FileInfo info = infos[j];
                        if (info == null) {
                            break;
                        }
                        if (!info.isCheck) {
                            continue;
                        }
                        files.add(info);
                    }
                }
            }
        }
        return files;
    }

    /*切换文件选择状态*/
    private void toggleFileCheck(FileInfo fileInfo) {
        //切换状态
        fileInfo.isCheck = !fileInfo.isCheck;
        // Starts from the new state. If the file was just unchecked, not everything can be
        // checked, so false is final; if it was just checked, the scan below must still find every
        // other file checked.
        allChecked = fileInfo.isCheck;
        if (items != null && items.size() > 0) {
            Object item;
            // dateChecked drops to false on the first unchecked file of the same day. The loop
            // condition stops the scan once the day's header is found and both flags are already
            // false, since neither can turn true again. Example: unchecking a file of day B sets
            // allChecked false; once B's header has been passed and that file is reached,
            // dateChecked is false too and the loop ends.
            boolean dateChecked = true;
            DateItemBean dateItem = null;
            for (int i = 0; i < items.size() && (dateItem == null || allChecked || dateChecked); i++) {
                item = items.get(i);
                if (item instanceof DateItemBean) {
                    DateItemBean itemBean = (DateItemBean) item;
                    // Headers and files are matched by equal date strings, both produced by
                    // FileUtils.formatDate in loadFileList.
                    if (!itemBean.dateInfo.equals(fileInfo.dateShowInfo)) {
                        continue;
                    }
                    dateItem = itemBean;
                } else if (item instanceof FileInfo) {
                    FileInfo info = (FileInfo) item;
                    if (!info.isCheck) {
                        allChecked = false;
                    }
                    if (!info.dateShowInfo.equals(fileInfo.dateShowInfo)) {
                        continue;
                    }
                    if (!info.isCheck) {
                        dateChecked = false;
                    }
                } else if (item instanceof FileInfo[]) {
                    FileInfo[] infos = (FileInfo[]) item;
                    for (int j = 0; j < infos.length; j++) {
                        FileInfo info = infos[j];
                        if (info == null) {
                            break;
                        }
                        if (!info.isCheck) {
                            allChecked = false;
                        }
                        if (!info.dateShowInfo.equals(fileInfo.dateShowInfo)) {
                            continue;
                        }
                        if (!info.isCheck) {
                            dateChecked = false;
                        }
                    }
                }
            }
            // Only the toggled file's day header changes; the other headers keep their state.
            if (dateItem != null) {
                dateItem.isCheck = dateChecked;
            }
        }
        adapter.notifyDataSetChanged();
        // refreshButtons recounts the sizes and sets allChecked again from a full scan of the
        // list.
        refreshButtons();
    }

    /*切换日期选择状态*/
    private void toggleDateCheck(DateItemBean dateItem) {
        // Flips the header and copies its new state onto every file of that day, recomputing
        // allChecked over all files in the same pass.
        dateItem.isCheck = !dateItem.isCheck;
        allChecked = true;
        if (items != null && items.size() > 0) {
            Object item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item instanceof FileInfo) {
                    FileInfo fileInfo = (FileInfo) item;
                    if (dateItem.dateInfo.equals(fileInfo.dateShowInfo)) {
                        fileInfo.isCheck = dateItem.isCheck;
                    }
                    if (!fileInfo.isCheck) {
                        allChecked = false;
                    }
                } else if (item instanceof FileInfo[]) {
                    FileInfo[] fileInfos = (FileInfo[]) item;
                    for (int j = 0; j < fileInfos.length; j++) {
                        FileInfo fileInfo = fileInfos[j];
                        if (fileInfo == null) {
                            break;
                        }
                        if (dateItem.dateInfo.equals(fileInfo.dateShowInfo)) {
                            fileInfo.isCheck = dateItem.isCheck;
                        }
                        if (!fileInfo.isCheck) {
                            allChecked = false;
                        }
                    }
                }
            }
        }
        refreshButtons();
        adapter.notifyDataSetChanged();
    }

    public void toggleCheckAll() {
        // Flips from the last known state: when everything is checked, a tap clears all headers
        // and files; otherwise it checks them all.
        allChecked = !allChecked;
        if (items != null && items.size() > 0) {
            Object item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item instanceof DateItemBean) {
                    ((DateItemBean) item).isCheck = allChecked;
                } else if (item instanceof FileInfo) {
                    FileInfo info = (FileInfo) item;
                    info.isCheck = allChecked;
                } else if (item instanceof FileInfo[]) {
                    FileInfo[] infos = (FileInfo[]) item;
                    for (int j = 0; j < infos.length; j++) {
                        FileInfo info = infos[j];
                        if (info == null) {
                            break;
                        }
                        info.isCheck = allChecked;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        refreshButtons();
    }

    /*刷新下方按钮的状态*/
    public void refreshButtons() {
        //统计选中文件和其中已备份文件的大小
        long allSize = 0, backupedSize = 0;
        // Assumed true until an unchecked file is found; with no files at all it stays true and
        // the toggle text shows the cancel label.
        allChecked = true;
        if (items != null) {
            Object item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item instanceof FileInfo) {
                    FileInfo info = (FileInfo) item;
                    if (info.isCheck) {
                        // Only checked files are summed, and the backed-up total is the part of
                        // that sum whose isSuccess is set. Example: checked files of 3 MB and 5
                        // MB, with only the 5 MB one backed up, give totals of 8 MB and 5 MB.
                        allSize += info.filesize;
                        if (info.isSuccess) {
                            backupedSize += info.filesize;
                        }
                    } else {
                        allChecked = false;
                    }
                } else if (item instanceof FileInfo[]) {
                    FileInfo[] infos = (FileInfo[]) item;
                    for (int j = 0; j < infos.length; j++) {
                        FileInfo info = infos[j];
                        if (info == null) {
                            break;
                        }
                        if (info.isCheck) {
                            allSize += info.filesize;
                            if (info.isSuccess) {
                                backupedSize += info.filesize;
                            }
                        } else {
                            allChecked = false;
                        }
                    }
                }
            }
        }
        // A zero total disables the action and shows the plain label; otherwise the label gets the
        // total appended, formatted by formatFileSizeDigits with argument 1.
        if (allSize == 0) {
            allButton.setEnabled(false);
            allButton.setText(R.string.release_info_3);
            cleanText.setEnabled(false);
        } else {
            cleanText.setEnabled(true);
            allButton.setEnabled(true);
            String btnValue = String.format("%s（%s%s）", getString(R.string.release_info_3),
                    getString(R.string.common),
                    FileUtils.formatFileSizeDigits(allSize, 1));
            allButton.setText(btnValue);
        }
        if (backupedSize == 0) {
            backupedButton.setEnabled(false);
            backupedButton.setText(R.string.release_info_4);
        } else {
            backupedButton.setEnabled(true);
            String btnValue = String.format("%s（%s%s）", getString(R.string.release_info_4),
                    getString(R.string.common),
                    FileUtils.formatFileSizeDigits(backupedSize, 1));
            backupedButton.setText(btnValue);
        }
        checkAllText.setText(allChecked ? R.string.cancel_check_all : R.string.check_all);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity()).statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    /*handler的处理*/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages posted from the pool thread can arrive after the fragment is gone, so they
            // are dropped before any view is touched.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1376:
                    long space;
                    // arg1 0 comes from loadFileList with the total size as a Long in obj, because
                    // Message.obtain(handler, what, obj) leaves arg1 at 0. arg1 1 is posted after
                    // the media query and calls resetBus, pairing the releaseBus call made before
                    // the query.
                    switch (msg.arg1) {
                        case 0:
                            space = (long) msg.obj;
                            FileUtils.setTextSafe(spaceText, FileUtils.formatFileSizeDigits(space, 1));
                            break;
                        case 1:
                            resetBus();
                            break;
                    }
                    break;
                case 1281:
                    // The new list is built on the worker and swapped in here as a whole, and then
                    // the buttons are recounted for it.
                    items = (List<Object>) msg.obj;
                    adapter.notifyDataSetChanged(items);
                    refreshButtons();
                    break;
            }
        }
    };

    /*页面显示时加载文件列表*/
    @Override
    public void onVisible() {
        super.onVisible();
        // Reloads each time the page is shown, so changes to the activity's selection made since
        // the last visit appear.
        loadFiles();
    }

    /*加载本地媒体文件，同时标记已经上传过的*/
    private void loadFiles() {
        // In mode 1 the local media is read once, stored as the activity's selection and grouped
        // in the same task, so the grouping sees it. Other modes only regroup whatever selection
        // the activity already holds.
        if (releaseActivity.releaseMode == 1 && !mediaLoaded) {
            releaseBus();
            ExecutorPools.getPool2().execute(new Runnable() {
                @Override
                public void run() {
                    loadMediaAndMark();
                    loadFileList();
                }
            });
        } else {
            ExecutorPools.getPool2().execute(new Runnable() {
                @Override
                public void run() {
                    loadFileList();
                }
            });
        }
    }

    /*加载文件列表*/
    private void loadFileList() {
        // Runs on the pool thread, and its results reach the views only through handler messages.
        List<FileInfo> files = releaseActivity.getSelectedFiles();
        long space = 0;
        if (files != null && files.size() > 0) {
            List<Object> list = new ArrayList<>();
            ChatDao.markUploadedFiles(SessionManager.getInstance().getUid(), SessionManager.getInstance().getMainSn(), files);
            FileInfo info;
            String dateShowValue = null;
            DateItemBean dateItem = null;
            FileInfo[] fileArray = null;
            int j = 0;
            for (int i = 0; i < files.size(); i++) {
                info = files.get(i);
                space += info.filesize;
                // Each file gets its day string, so headers, toggles and the grouping below can
                // compare days by string equality.
                String date = FileUtils.formatDate(info.year, info.month, info.day);
                info.dateShowInfo = date;
                // A new header starts whenever the day differs from the previous file's, so one
                // day forms one group only if its files are adjacent in the selection. A spacer
                // and a line separate the new header from the previous group, and the open image
                // row is closed.
                if (dateShowValue == null || !dateShowValue.equals(date)) {
                    dateItem = new DateItemBean();
                    dateItem.isCheck = true;
                    dateItem.dateInfo = date;
                    if (list.size() > 0) {
                        list.add(new OccupiedBean(DensityUtils.dpToPx(10f)));
                        list.add(new LineBean());
                    }
                    list.add(dateItem);
                    dateShowValue = date;
                    fileArray = null;
                }
                // Images and videos fill four-slot rows. Example: with five photos on one day, the
                // first four share one array; when j reaches 4 the fifth starts a new array,
                // leaving three null slots.
                if (FileUtils.isImageOrVideoType(info.mediatype)) {
                    if (fileArray == null || j >= 4) {
                        fileArray = new FileInfo[4];
                        // A spacer is inserted between a single file entry and a following image
                        // row.
                        if (list.size() > 0 && list.get(list.size() - 1) instanceof FileInfo) {
                            list.add(new OccupiedBean(DensityUtils.dpToPx(10f)));
                        }
                        list.add(fileArray);
                        j = 0;
                    }
                    fileArray[j++] = info;
                } else {
                    list.add(info);
                }
                // The header starts checked and is cleared by any unchecked file of its day,
                // matching what toggleFileCheck would compute.
                if (!info.isCheck) {
                    dateItem.isCheck = false;
                }
            }
            Message.obtain(handler, 1281, list).sendToTarget();
        } else {
            // An empty selection sends an empty list, so the previous rows are cleared.
            Message.obtain(handler, 1281, new ArrayList<Object>()).sendToTarget();
        }
        // Sent in both branches, so an empty selection shows a size of 0.
        Message.obtain(handler, 1376, space).sendToTarget();
    }

    private void loadMediaAndMark() {
        // Each queried file whose localpath appears in UploadedHisDBManager.getLocalPaths(0, 0) is
        // pre-checked and flagged isSuccess, so it counts toward the backed-up button.
        List<FileInfo> mediaFiles = ChatDao.queryLocalFilesByType(4);
        if (mediaFiles != null && mediaFiles.size() > 0) {
            List<String> uploadedPaths = UploadedHisDBManager.getInstance().getLocalPaths(0, 0);
            FileInfo info;
            for (int i = 0; i < mediaFiles.size(); i++) {
                info = mediaFiles.get(i);
                if (uploadedPaths != null && uploadedPaths.contains(info.localpath)) {
                    //标记成已经上传过
                    info.isCheck = true;
                    info.isSuccess = true;
                }
            }
        }
        // Set before the result is stored, so a later visit does not query again. The result,
        // which may be null or empty, becomes the selection that loadFileList reads next.
        mediaLoaded = true;
        releaseActivity.setSelectedFiles(mediaFiles);
        Message.obtain(handler, 1376, 1, 0).sendToTarget();
    }

    /*处理返回键：非清理模式时回到第一页*/
    @Override
    public boolean isBackHandled() {
        // In mode 1 the key is left to default handling; otherwise it returns to the first page
        // instead of leaving.
        if (releaseActivity.releaseMode == 1) {
            return false;
        }
        releaseActivity.selectPage(0);
        return true;
    }
}
