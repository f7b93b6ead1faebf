/*
 * Shows the locally stored files of one query type as a date-grouped list, lets the user
 * multi-select them, and deletes, uploads or opens what is chosen. loadFiles runs on the task
 * executor: it reads files from ChatDao, sorts them, marks uploaded ones and flattens them into a
 * mixed row list of date headers, spacers, divider lines, single non-media rows and four-slot
 * arrays of images or videos. It posts that list to the handler as message 1281, and the handler
 * installs it as items. Every selection method walks that same list, keeping FileInfo.isCheck,
 * DateItemBean.isCheck and the host WXActivity's counters in step. Views and the adapter must
 * exist before the base class calls onLazyAfterView, which starts the first load.
 */
package com.cydeza.meicloud.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.activity.WXActivity;
import com.cydeza.meicloud.activity.upload.BackupLocationActivity;
import com.cydeza.meicloud.adapter.WXFileAdapter;
import com.cydeza.meicloud.bean.DateItemBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LineBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for one file category inside WXActivity; it is also the long-click listener handed to
 * WXFileAdapter, so row long presses come back here.
 */
public class WXFileFragment extends BaseFragment implements View.OnLongClickListener {

    private static String TAG = "WXFileFragment";

    /**
     * Category key read from the "QueryType" argument in onCreate and passed unchanged to
     * ChatDao.queryMediaFiles on every load.
     */
    private int queryType;
    /**
     * Receives the current items list on each load and is told about check changes through
     * setCheckModel and notifyDataSetChanged.
     */
    private WXFileAdapter fileAdapter;

    private XListView listView;
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;

    private boolean checkMode;//处于可复选状态
    private int checkedCount;//当前复选内容的数量
    private boolean checkAll;//当前复选框是否全选,用于更新ui状态


    /**
     * Host activity, cast in onAttach; it receives check-all, select-mode and count/size updates
     * and is the source of the request code 258 result.
     */
    private WXActivity wxActivity;
    /**
     * Executor from ExecutorPools.getSinglePool, used for both the file query in loadFiles and the
     * deletions in deleteSelected.
     */
    private LazyExecutor taskExecutor;

    /**
     * Factory that stores the query type under "QueryType" so that onCreate can read it back,
     * including after the system re-creates the fragment from its arguments.
     */
    public static WXFileFragment newInstance(int queryType) {
        Logger.debug(TAG, "newInstance:" + queryType);
        WXFileFragment newFragment = new WXFileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("QueryType", queryType);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments queryType stays 0 and that value is what gets queried.
        if (getArguments() != null) {
            queryType = getArguments().getInt("QueryType");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a WXActivity; any other host makes this cast throw a ClassCastException
        // when the fragment attaches.
        wxActivity = (WXActivity) context;
    }

    /**
     * Reply callback for message 1025: clears the base class's request state when the entity asked
     * for a network dialog, then only logs the subfunction and code.
     */
    protected void handleEntity(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        Logger.debug(TAG, "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());
    }

    /**
     * Message 1026 callback that picks between retrying and warning. With status 8, subfunction
     * 3001 is resent and every other one gets the timeout tip; without status 8, subfunction 3603
     * gets the tip and every other one is resent.
     */
    protected void handleEntityRequest(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 3001) {
                DownloadHelper.showTimeoutTip(activity, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            if (entity.getSubfunction() != 3603) {
                DownloadHelper.resendEntity(entity);
            } else {
                DownloadHelper.showTimeoutTip(activity, entity);
            }
        }
    }

    /**
     * 处理异步消息,与子线程的交互在这边
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Messages that arrive after the fragment is detached are dropped, so nothing touches
            // views or the activity that are gone.
            if (!isAdded()) return;
            switch (msg.what) {
                //文件列表加载完成
                case 1281:
                    // A finished load is thrown away while the user is in check mode with at least
                    // one item checked, so a reload cannot replace the objects whose isCheck flags
                    // hold the selection.
                    if (!checkMode || checkedCount == 0) {
                        // msg.obj is null when the query found no files, so items becomes null
                        // here. Every method that reads items checks for that.
                        items = (List<Object>) msg.obj;
                        fileAdapter.notifyDataSetChanged(items);
                        if (items == null || items.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                    break;
                //删除完成提示
                case 1369:
                    String info = (String) msg.obj;
                    // A null text ends handling without a toast.
                    if (info == null) return;
                    ToastUtil.showText(activity, info);
                    break;

                case 1025:
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    handleEntity(entity);
                    break;

                case 1026:
                    IEntity entityRequest = (IEntity) msg.obj;
                    if (entityRequest == null) {
                        return;
                    }
                    handleEntityRequest(entityRequest);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_wx_file;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews must run before initAdapter, because initEmptyView inside it uses emptyText
        // and emptyImage.
        initViews();
        initAdapter();
        disablePullRefresh();
        // Last: for the visible page the base class starts the lazy load, which needs the adapter.
        super.onActivityCreated(savedInstanceState);
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.wx_listview);
        emptyView = rootView.findViewById(R.id.file_include_empty);
        emptyText = (TextView) rootView.findViewById(R.id.include_folderempty_tv);
        emptyImage = (ImageView) rootView.findViewById(R.id.include_folderempty_iv);
    }

    /**
     * Sets up the empty view, the executor and the adapter, and enters check mode right away when
     * the host was opened in upload mode.
     */
    private void initAdapter() {
        initEmptyView();
        taskExecutor = ExecutorPools.getSinglePool();
        // The adapter starts on the field's initial empty list and gets later lists through
        // notifyDataSetChanged(items) in the handler.
        fileAdapter = new WXFileAdapter(activity, items, this, this);
        //文件管理界面以复选确定的状态进来
        if (wxActivity.uploadMode) {
            checkMode = true;
            fileAdapter.setCheckModel(true);
        }
        listView.setAdapter(fileAdapter);
    }

    /**
     * The list has no pull-to-refresh, so loads only come from onLazyAfterView and from
     * deleteSelected.
     */
    private void disablePullRefresh() {
        listView.setPullRefreshEnable(false);
    }

    /**
     * Once the fragment is destroyed no new load is queued. A load that is already running still
     * posts its result, and the isAdded check in the handler covers that case.
     */
    private void loadFiles() {
        if (destroyed) return;
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so the database query stays off the UI thread.
                List<FileInfo> fileTotal = ChatDao.queryMediaFiles(queryType);
                if (fileTotal == null || fileTotal.size() == 0) {
                    // An empty or null result posts 1281 without obj, which the handler turns into
                    // a null items list and shows the empty view.
                    Message.obtain(handler, 1281).sendToTarget();
                    return;
                }
                //将数据按照1.日期分类2.媒体文件整理3.日期分类在前然后是媒体文件,每个日期下媒体文件单独一块
                Collections.sort(fileTotal, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return compareFiles(o1, o2);
                    }

                    // Files from different days sort newest file_modified first. Within one day,
                    // non-media files come before images and videos, and each of the two groups
                    // sorts newest first.
                    public int compareFiles(FileInfo lhs, FileInfo rhs) {
                        //相同年月日，返回谁排前面
                        if (lhs.year == rhs.year && lhs.month == rhs.month && lhs.day == rhs.day) {
                            if (FileUtils.isImageOrVideoType(lhs.mediatype)) {
                                if (FileUtils.isImageOrVideoType(rhs.mediatype)) {
                                    return Long.compare(rhs.file_modified, lhs.file_modified);
                                } else {
                                    // lhs is media and rhs is not, so the positive value puts the
                                    // media file after the non-media one.
                                    return Integer.MAX_VALUE;
                                }
                            } else {
                                if (FileUtils.isImageOrVideoType(rhs.mediatype)) {
                                    // lhs is a non-media file and rhs is media, so the negative
                                    // value keeps the non-media file first. Two non-media files on
                                    // the same day fall through to the modified-time compare.
                                    return Integer.MIN_VALUE;
                                }
                            }
                        }
                        return Long.compare(rhs.file_modified, lhs.file_modified);
                    }
                });

                List<Object> appendItems = new ArrayList<Object>();


                //将相同日期的媒体提取到新的四个格子的数量
                int mediaRun = 4;
                int mediaRunPosition = 0;
                // The array being filled right now, or null when the next media file must start a
                // new row.
                FileInfo[] mediaRunRoot = null;
                String pre_dateshowinfo = null;
                //标记已经上传过的文件
                ChatDao.markUploadedFiles(SessionManager.getInstance().getUid(), SessionManager.getInstance().getMainSn(), fileTotal);
                for (int i = 0; i < fileTotal.size(); i++) {
                    FileInfo fileInfo = fileTotal.get(i);
                    String cur_dateshowinfo = FileUtils.formatDate(
                            fileInfo.year, fileInfo.month, fileInfo.day);
                    // dateShowInfo is later matched against DateItemBean.dateInfo to find a file's
                    // header, so both must come from the same formatDate call.
                    fileInfo.dateShowInfo = cur_dateshowinfo;

                    //不是同一个日期则添加日期小标题
                    if (pre_dateshowinfo == null || !pre_dateshowinfo.equals(cur_dateshowinfo)) {
                        pre_dateshowinfo = cur_dateshowinfo;
                        DateItemBean dateItem = new DateItemBean();
                        dateItem.dateInfo = cur_dateshowinfo;
                        if (appendItems.size() > 0) {
                            int offset = DensityUtils.dp2px(10);
                            appendItems.add(new OccupiedBean(offset));
                            appendItems.add(new LineBean());
                        }
                        appendItems.add(dateItem);
                        // Clearing the run array makes the day's first media file start a new row,
                        // so a row never mixes two days.
                        mediaRunRoot = null;
                    }
                    if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                        // A new array starts when none is open or the current one holds 4 files.
                        // Example: 5 photos in one day give [p1,p2,p3,p4] and then
                        // [p5,null,null,null].
                        if (mediaRunRoot == null || mediaRunPosition >= mediaRun) {
                            mediaRunRoot = new FileInfo[mediaRun];
                            mediaRunPosition = 0;
                            //标注上一个不是媒体,增加dp间距
                            if (appendItems.size() > 0) {
                                Object object = appendItems.get(appendItems.size() - 1);
                                // A 10dp spacer is added only when the row before is a single
                                // non-media FileInfo. A run that follows a header or another run
                                // gets no spacer.
                                if (object instanceof FileInfo) {
                                    int offset = DensityUtils.dp2px(10);
                                    appendItems.add(new OccupiedBean(offset));
                                }
                            }
                            appendItems.add(mediaRunRoot);
                        }
                        mediaRunRoot[mediaRunPosition] = fileInfo;
                        mediaRunPosition++;
                    } else {
                        // Non-media files are added as single rows. Because the sort puts them
                        // before media, within a day they sit above the photo rows.
                        appendItems.add(fileTotal.get(i));
                    }
                }

                // Example for one day with a document and 5 photos: [date, doc, spacer, run of 4,
                // run of 1]. Each later day adds spacer, line and date ahead of its own rows.
                Message.obtain(handler, 1281, appendItems).sendToTarget();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives clicks from this fragment's views, from the adapter rows and from ConfirmDialog;
     * the id of the clicked view selects the action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wx_tv_checkall:
                toggleCheckAll();
                break;
            case R.id.wx_tv_select:
                toggleCheckMode();
                break;
            case R.id.wx_file_option_btn_backup:
                //跳转上传界面
                Bundle bundle = new Bundle();
                bundle.putInt("select_model", 1);
                // Request code 258 is the one handled in onActivityResult, which uploads the
                // checked files to the folder that was picked.
                ActivityUtils.startActivityWithAnim(wxActivity, SelectFolderActivity.class, bundle, 258, false, R.anim.open_activity_enter_anim, R.anim.open_activity_exit_anim);

                break;
            case R.id.wx_file_option_btn_delete:
                //确认对话框
                new ConfirmDialog(activity, 15, this).show();
                break;
            //从dialog框里面确认
            case R.id.dialog_confirm_tv_confirm:
                Integer tag = (Integer) v.getTag(R.id.position);
                if (tag == null) return;
                switch (tag) {
                    case 15:
                        deleteSelected();//删除已选择的复选文件
                        break;
                    default:
                        break;
                }
                break;

            // Media cells carry their FileInfo as the plain view tag, while the non-media row
            // below uses the R.id.obj key.
            case R.id.view_photo_item_rl_root:
                FileInfo photo = (FileInfo) v.getTag();
                if (photo == null) return;
                onFileClicked(photo);
                break;

            case R.id.item_file_rl_root:
                FileInfo file = (FileInfo) v.getTag(R.id.obj);
                if (file == null) return;
                onFileClicked(file);
                break;

            case R.id.item_date_tv_select:
                DateItemBean date = (DateItemBean) v.getTag(R.id.obj);
                if (date == null) return;
                toggleDateChecked(date);
                break;

            // Hands the checked files to BackupLocationActivity through the session soft cache
            // under "file_list" rather than through the intent. Nothing happens when no file is
            // checked.
            case R.id.wx_btn_selected:
                List<FileInfo> checkedFiles = getCheckedFiles();
                if (checkedFiles == null || checkedFiles.size() == 0) return;
                try {
                    SessionManager.getInstance().putSoftCache("file_list", checkedFiles);
                    ActivityUtils.startActivityForResult(activity, BackupLocationActivity.class, 1, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    //大标题复选处理
    private void toggleDateChecked(DateItemBean date) {
        date.isCheck = !date.isCheck;
        checkAll = true;
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i);
                if (object instanceof FileInfo) {
                    FileInfo fileInfo = (FileInfo) object;
                    if (date.dateInfo.equals(fileInfo.dateShowInfo)) {
                        fileInfo.isCheck = date.isCheck;
                    }
                    if (!fileInfo.isCheck) {
                        checkAll = false;
                    }
                } else if (object instanceof FileInfo[]) {
                    FileInfo[] run = (FileInfo[]) object;
                    for (int j = 0; j < run.length; j++) {
                        FileInfo fileInfo = run[j];
                        // Run arrays are filled from slot 0 with no gaps, so the first null marks
                        // the end of the files in that row.
                        if (fileInfo == null) break;

                        if (date.dateInfo.equals(fileInfo.dateShowInfo)) {
                            fileInfo.isCheck = date.isCheck;
                        }

                        if (!fileInfo.isCheck) {
                            checkAll = false;
                        }
                    }
                }
            }
        }
        // The host's check-all state is updated first, then updateCheckedStatus pushes the new
        // count and size.
        wxActivity.setCheckAll(checkAll);
        updateCheckedStatus();
        fileAdapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 258:
                // A cancelled or empty result, or a missing folder path or folder name, leaves the
                // selection untouched and adds nothing to the upload queue.
                if (data == null) return;
                String folder_path = data.getStringExtra("folder_path");
                String selectpathname = data.getStringExtra("selectpathname");
                if (TextUtils.isEmpty(folder_path) || TextUtils.isEmpty(selectpathname)) return;
                //上传复选文件到文件上传队列
                addToUploadList(folder_path, selectpathname);
                break;
            default:
                break;
        }
    }


    /**
     * 将复选文件加入上传队列
     */
    private void addToUploadList(String folder_path, String selectpathname) {
        // Paths are read from the isCheck flags at the time the result arrives, so the upload gets
        // whatever is checked at that moment.
        List<String> checkedPaths = getCheckedPaths();
        UploadManager.getInstance().addManualUploadList(checkedPaths, folder_path, selectpathname, true);
        ToastUtil.showText(activity, getString(R.string.added_upload_list));
    }




    /**
     * 删除复选文件，其余状态重置
     */
    private void deleteSelected() {
        // The checked files are collected before clearChecks resets their flags below. The worker
        // then deletes from this separate list, so that order must stay. A null items list means
        // nothing is deleted.
        final List<FileInfo> checked = getCheckedFiles();
        if (checked == null) return;
        // The toast text is resolved here on the calling thread and handed to the worker as a
        // plain string.
        final String successText = getString(R.string.delete_success);
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int a = 0; a < checked.size(); a++) {
                    try {
                        FileInfo fileInfo = checked.get(a);
                        File file = new File(fileInfo.localpath);
                        // The media entry and the database row are removed only when the file
                        // itself was deleted. The per-file catch lets the remaining files be tried
                        // after one throws.
                        if (file.delete()) {
                            FileUtils.deleteMediaByPath(activity, fileInfo.localpath, FileTypes.getFileType(fileInfo.localpath));
                            ChatDao.deleteWxFileByLocalPath(fileInfo.localpath);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // The text is posted once after the loop; the reload is then queued on the same
                // executor and, since check mode is already off, its result is installed by the
                // handler.
                Message.obtain(handler, 1369, successText).sendToTarget();
                loadFiles();
            }
        });
        // Check mode ends right after the task is queued, while the deletion may still be running
        // in the background.
        checkMode = false;
        clearChecks();
    }

    /**
     * 删除所有的复选状态归为未选择
     */
    private void clearChecks() {
        checkAll = false;
        wxActivity.setSelectMode(checkMode);
        wxActivity.setCheckAll(checkAll);
        fileAdapter.setCheckModel(checkMode);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i);
                if (object instanceof DateItemBean) {
                    DateItemBean date = (DateItemBean) object;
                    date.isCheck = false;
                } else if (object instanceof FileInfo) {
                    FileInfo fileInfo = (FileInfo) object;
                    fileInfo.isCheck = false;
                } else if (object instanceof FileInfo[]) {
                    FileInfo[] run = (FileInfo[]) object;
                    for (int j = 0; j < run.length; j++) {
                        FileInfo fileInfo = run[j];
                        if (fileInfo == null) break;
                        fileInfo.isCheck = false;
                    }
                }
            }
        }

        fileAdapter.notifyDataSetChanged();
    }


    /**
     * 统计选中的文件个数（复选，预备操作）
     */
    public void updateCheckedStatus() {
        checkedCount = 0;
        long totalSize = 0;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i);
                if (object instanceof FileInfo) {
                    FileInfo fileInfo = (FileInfo) object;
                    if (fileInfo.isCheck) {
                        checkedCount++;
                        totalSize += fileInfo.filesize;
                    }
                } else if (object instanceof FileInfo[]) {
                    FileInfo[] run = (FileInfo[]) object;
                    for (int j = 0; j < run.length; j++) {
                        FileInfo fileInfo = run[j];
                        if (fileInfo == null) break;

                        if (fileInfo.isCheck) {
                            checkedCount++;
                            totalSize += fileInfo.filesize;
                        }
                    }
                }
            }
        }
        wxActivity.updateSelectionState(checkedCount, totalSize);
    }

    //点击文件后的处理
    private void onFileClicked(FileInfo fileInfo) {
        //处于复选状态
        if (checkMode) {
            fileInfo.isCheck = !fileInfo.isCheck;
            // Starts as the clicked file's new state: unchecking makes check-all false at once,
            // checking leaves it to be confirmed by the scan.
            checkAll = fileInfo.isCheck;
            boolean isThisRunAllCheck = true;
            DateItemBean matchDate = null;
            //一个一个循环查看是否包含该日期下的项没有被选择,没有找到父节点的大标题或者还可能全选（校验checkall）的时候就一直循环
            for (int i = 0; matchDate == null || checkAll || (isThisRunAllCheck && i < items.size()); i++) {
                // Also ends the scan at the end of the list, since the loop condition alone can
                // stay true past the last row.
                if (items == null || i >= items.size()) break;
                Object object = items.get(i);
                if (object instanceof DateItemBean) {
                    DateItemBean date = (DateItemBean) object;
                    if (date.dateInfo.equals(fileInfo.dateShowInfo)) {
                        matchDate = date;
                    }
                    //整个界面的全选
                } else if (object instanceof FileInfo) {
                    FileInfo temp = (FileInfo) object;
                    if (!temp.isCheck) {
                        checkAll = false;
                    }

                    //判断同一组日期的是否全选
                    if (temp.dateShowInfo.equals(fileInfo.dateShowInfo)) {
                        if (!temp.isCheck) {
                            isThisRunAllCheck = false;
                        }
                    }
                } else if (object instanceof FileInfo[]) {
                    FileInfo[] run = (FileInfo[]) object;
                    for (int j = 0; j < run.length; j++) {
                        FileInfo temp = run[j];
                        if (temp == null) break;
                        if (!temp.isCheck) {
                            checkAll = false;
                        }
                        //判断同一组日期的是否全选
                        if (temp.dateShowInfo.equals(fileInfo.dateShowInfo)) {
                            if (!temp.isCheck) {
                                isThisRunAllCheck = false;
                            }
                        }
                    }
                }

            }

            if (matchDate != null) {
                // The header ends up checked only when no unchecked file of that day was seen
                // during the scan.
                matchDate.isCheck = isThisRunAllCheck;
            }
            wxActivity.setCheckAll(checkAll);
            fileAdapter.notifyDataSetChanged();
            updateCheckedStatus();
        } else {
            //不打开文件夹
            if (fileInfo.is_file == 0) return;
            if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                List<Object> items = WXFileFragment.this.items;
                int startPos = 0;
                // The list read by BrowseFileActivity is a shared static one. It is cleared and
                // rebuilt from every run array in display order, so paging in the browser follows
                // this list.
                List<FileInfo> browseEntityList = BrowseFileActivity.browseFileList;
                browseEntityList.clear();
                if (items != null) {
                    for (int index = 0; index < items.size(); index++) {
                        Object item = items.get(index);
                        // Only run arrays are scanned, because the load puts images and videos
                        // only in those arrays.
                        if (item instanceof FileInfo[]) {
                            FileInfo[] files = (FileInfo[]) item;
                            for (int i = 0; i < files.length; i++) {
                                FileInfo file = files[i];
                                if (file == null) break;
                                if (FileUtils.isImageOrVideoType(file.mediatype)) {
                                    browseEntityList.add(file);
                                    // Matches by reference, so startPos is the clicked file's
                                    // index in the rebuilt list. It stays 0 if the file is not
                                    // found.
                                    if (fileInfo == file) {
                                        startPos = browseEntityList.size() - 1;
                                    }
                                }
                            }
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("position", startPos);
                bundle.putString("fileName", fileInfo.filename);
                // Mode 2 and full screen are passed as they are to the browser; the file name goes
                // along with the start position.
                bundle.putInt("ShowMode", 2);
                bundle.putBoolean("isFullscreen", true);
                ActivityUtils.startActivityWithBundle(activity, BrowseFileActivity.class, bundle, 1, false);
            } else {
                FileUtils.openOrDownloadFile(activity, handler, fileInfo);
            }

        }
    }


    private void initEmptyView() {
        emptyText.setText(R.string.no_file_o);
        emptyImage.setImageResource(R.drawable.file_empty_icon);
        //设置空页面
        int newWindowWidth = DensityUtils.dp2px(125);
        ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
        params.width = newWindowWidth;
        params.height = newWindowWidth;
        emptyImage.setLayoutParams(params);
    }


    @Override
    public boolean isBackHandled() {
        if (checkMode) {
            checkMode = false;
            clearChecks();
            return true;
        }
        return false;
    }

    @Override
    public void onLazyAfterView() {
        super.onLazyAfterView();
        // onLazyAfterView can run before the fragment has an activity; loading is skipped until one is
        // present.
        if (activity == null) {
            return;
        }
        loadFiles();
        // The fragment registers itself as the host's current page after the load has been queued.
        wxActivity.setCurrentFragment(this);
    }


    /**
     * 所有日期的全选
     */
    public void toggleCheckAll() {
        checkAll = !checkAll;
        wxActivity.setCheckAll(checkAll);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i);
                if (object instanceof DateItemBean) {
                    DateItemBean date = (DateItemBean) object;
                    date.isCheck = checkAll;
                } else if (object instanceof FileInfo) {
                    FileInfo fileInfo = (FileInfo) object;
                    fileInfo.isCheck = checkAll;
                } else if (object instanceof FileInfo[]) {
                    FileInfo[] run = (FileInfo[]) object;
                    for (int j = 0; j < run.length; j++) {
                        FileInfo fileInfo = run[j];
                        if (fileInfo == null) break;
                        fileInfo.isCheck = checkAll;
                    }
                }
            }
        }
        fileAdapter.notifyDataSetChanged();
        updateCheckedStatus();
    }


    /**
     * Entering and leaving check mode both start from a cleared selection.
     */
    public void toggleCheckMode() {
        checkMode = !checkMode;
        clearChecks();
    }

    /**
     * Returns the local paths of the checked files in display order. It returns null only when
     * items is null, and an empty list when nothing is checked.
     */
    private List<String> getCheckedPaths() {
        if (items == null) return null;
        List<String> checkFiles = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object object = items.get(i);
            if (object instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) object;
                if (fileInfo.isCheck) {
                    checkFiles.add(fileInfo.localpath);
                }
            } else if (object instanceof FileInfo[]) {
                FileInfo[] run = (FileInfo[]) object;

                for (int j = 0; j < run.length; j++) {
                    FileInfo fileInfo = run[j];
                    if (fileInfo == null) break;
                    if (fileInfo.isCheck) {
                        checkFiles.add(fileInfo.localpath);
                    }
                }
            }
        }
        return checkFiles;
    }

    /**
     * Like getCheckedPaths, but returns the FileInfo objects themselves, so later changes to their
     * flags show through.
     */
    private List<FileInfo> getCheckedFiles() {
        if (items == null) return null;
        List<FileInfo> checkFiles = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object object = items.get(i);
            if (object instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) object;
                if (fileInfo.isCheck) {
                    checkFiles.add(fileInfo);
                }
            } else if (object instanceof FileInfo[]) {
                FileInfo[] run = (FileInfo[]) object;

                for (int j = 0; j < run.length; j++) {
                    FileInfo fileInfo = run[j];
                    if (fileInfo == null) break;
                    if (fileInfo.isCheck) {
                        checkFiles.add(fileInfo);
                    }
                }
            }
        }
        return checkFiles;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.item_file_rl_root:
                if (checkMode) return false;
                toggleCheckMode();
                FileInfo file = (FileInfo) v.getTag(R.id.obj);
                if (file != null) {
                    // toggleCheckMode has just set checkMode and cleared all flags, so this call
                    // takes the check-mode branch and marks only this file.
                    onFileClicked(file);//选中长按的文件
                }
                break;
        }
        return false;
    }

    /**
     * Row model shared with the adapter: DateItemBean headers, OccupiedBean spacers, LineBean
     * dividers, single FileInfo rows and null-padded FileInfo[4] media runs. The handler replaces
     * it on each load, and it can be null.
     */
    private List<Object> items = new ArrayList<>();
}
