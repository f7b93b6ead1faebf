/*
 * Shows one device's photos and videos in a sticky-header list where the user ticks files and
 * hands the selection to the host activity through FileSelectionListener. Pages of the device's
 * file list are requested as Entity3628 on a secondary executor, and the replies come back through
 * the shared handler. handleFileListResponse moves a saved offset forward and schedules more
 * requests with message 1288. The visible list is filled by LoadMediaFileTask, which posts message
 * 1281, and ticks already set are carried over onto each new list. Delete broadcasts become
 * message 1316, so every list change runs through the same handler.
 */
package com.cydeza.meicloud.serverfile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.adapter.PhotoAdapter;
import com.cydeza.meicloud.base2.LazyLoadFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.imgload.ImageLoader;
import com.cydeza.meicloud.task.LoadMediaFileTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3628;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment is given to PhotoAdapter twice, once as each listener type; its
 * FileOperationListener callbacks do nothing and confirmFile returns true.
 */
public class ServerPhotoFragment extends LazyLoadFragment implements View.OnLongClickListener, FileOperationListener {

    private String logTag = "ServerPhotoFragment";
    private TextView footerInfo;
    private PhotoAdapter adapter;
    private StickyListHeadersListView listView;
    private View emptyLayout;
    private List<FileInfo> fileList;
    /**
     * Shared by the device request, the local loader and the delete receiver; msg.what picks the
     * step, and obj carries a list, a text or a reply entity depending on the code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(logTag, "handlerMessage:" + msg.what);
            // Delayed posts and background replies can still arrive after the fragment is
            // detached; they are dropped here so that no view is touched.
            if (!isAdded() || destroyed) {
                return;
            }
            switch (msg.what) {
                case 1281://媒体文件资源加载完成
                    handleFileListMessage(msg);
                    break;
                case 1288:
                    // Removing queued 1288 messages first collapses repeated triggers into one
                    // request for the current offset.
                    removeMessages(msg.what);
                    refreshList();
                    break;
                case 1283:
                    // In check mode this only re-posts itself every 6 seconds; the local reload
                    // runs once check mode is off.
                    removeMessages(msg.what);
                    if (checkMode) {
                        sendEmptyMessageDelayed(1283, 6000);
                    } else {
                        loadFileList();
                    }
                    break;
                case 1316:
                    // Files are removed by path, and the footer count is then recomputed from what
                    // remains.
                    List<String> deleteList = (List<String>) msg.obj;
                    removeDeletedFiles(deleteList);
                    updateCountText();
                    break;
                case 1303:
                    // Reloads the local list and shows the text carried in obj as a toast.
                    loadFileList();
                    ToastUtil.showText(activity, (String) msg.obj);
                    break;
                case 1315:
                    // 1315 is the retry posted by loadFileList; clearing queued copies means
                    // overlapping 3- and 10-second timers end in a single reload.
                    removeMessages(msg.what);
                    loadFileList();
                    break;
                case 1025: {//文件列表请求返回
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    handleEntity(entity);
                    break;
                }
                // This is the failure path for the same requests, and dispatchEntity chooses
                // between resending and a timeout tip.
                case 1026: {
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    dispatchEntity(entity);
                    break;
                }
            }
        }

        private void handleFileListMessage(Message msg) {
            // After a -9010 offline error the list stays cleared, so local-load results are
            // dropped until a successful device reply resets lastErrorCode.
            if (lastErrorCode != 0) {
                return;
            }
            List<FileInfo> msgList = (List<FileInfo>) msg.obj;
            // Ticks are stored on the FileInfo objects, so a freshly loaded list would lose them.
            // Each ticked file is looked up with indexOf, which relies on FileInfo.equals, and the
            // match gets its flag set again.
            if (checkMode && msgList != null && msgList.size() > 0 && fileList != null && fileList.size() > 0) {
                //处理已经勾选的
                List<FileInfo> selectedList = getCheckedFiles();
                if (selectedList != null && selectedList.size() > 0) {
                    for (int i = 0; i < selectedList.size(); i++) {
                        int index = msgList.indexOf(selectedList.get(i));
                        if (index >= 0) {
                            msgList.get(index).isCheck = true;
                        }
                    }
                }
            }
            // The new list replaces the old one. The empty view is only hidden here;
            // handleFileListResponse and showEmptyError are what show it.
            fileList = msgList;
            if (fileList != null && fileList.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged(fileList);
            updateCountText();
        }
    };

    /**
     * Serial of the device whose files are listed; it is sent with every request and passed to the
     * loader and to the confirm callback.
     */
    private String deviceSn;

    /**
     * 加载本地数据库中的媒体资源
     */
    private LoadMediaFileTask fileLoader;
    /**
     * Start index of the next page requested from the device. It is restored from and saved to
     * AppPreferences under orderKind and queryType, and moves forward by pageSize for each page
     * without deletions.
     */
    private int offset;
    private int pageSize = 500;
    /**
     * Only the first LoadMediaFileTask gets this limit; loadFileList sets it to 0 after that run,
     * so later loads pass 0.
     */
    private int loadLimit = pageSize;

    private DeleteFileReceiver deleteReceiver;
    /**
     * Set to true in setupAdapter and nowhere else in this class; it decides whether an item click
     * toggles a tick or opens the file.
     */
    private boolean checkMode;
    private Button confirmButton;
    private FileSelectionListener callback;
    /**
     * Whether every file is ticked; updateCheckState recomputes it from the flags and pushes it to
     * the host.
     */
    private boolean checkAll;
    private View operateContainer;
    private int orderKind = 1;//3628降序排列模式
    private boolean initialLoad = true;
    private LazyExecutor requestSender;
    private TextView emptyText;
    private ImageView emptyImage;
    /**
     * Holds -9010 after an offline reply and 0 otherwise; while it is non-zero, local list results
     * are dropped.
     */
    private int lastErrorCode;
    /**
     * Query type sent to the device and the loader, and part of the saved-offset key; it is 1
     * unless arguments are supplied.
     */
    private int queryType = 1;

    /**
     * The values travel in the argument Bundle, so they survive fragment re-creation; onCreate
     * reads them back.
     */
    public static ServerPhotoFragment newInstance(int queryType, String deviceSn) {
        ServerPhotoFragment fragment = new ServerPhotoFragment();
        Bundle args = new Bundle();
        args.putInt("queryType", queryType);
        args.putString("deviceSn", deviceSn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_server_photo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            queryType = getArguments().getInt("queryType");
            deviceSn = getArguments().getString("deviceSn");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host receives selection state and the confirmed files; if it does not implement
        // FileSelectionListener, callback stays null.
        if (context instanceof FileSelectionListener) {
            callback = (FileSelectionListener) context;
        }
    }

    @Override
    public LayoutInflater getCustomInflater(LayoutInflater layoutInflater) {
        // Inflates the layout with photoTheme applied over the activity's context.
        return layoutInflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.photoTheme));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(logTag, "onActivityCreated");
        // Views are bound first because the adapter and listener setup use them.
        bindViews();
        setupAdapter();
        setupListeners();
        registerDeleteReceiver();
    }

    private void registerDeleteReceiver() {
        deleteReceiver = new DeleteFileReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MbkConstants.ACTION_DELETE_FILE);
        // Registered on the activity here and unregistered in onDestroy.
        activity.registerReceiver(deleteReceiver, filter);
    }

    private void bindViews() {
        View rootView = getView();
        listView = (StickyListHeadersListView) rootView.findViewById(R.id.fragmentphoto_listview);
        emptyLayout = rootView.findViewById(R.id.fragmentphoto_ll_empty);
        emptyText = (TextView) rootView.findViewById(R.id.server_photo_fragment_tv_empty);
        emptyImage = (ImageView) rootView.findViewById(R.id.server_photo_fragment_iv_empty);

        View footer = View.inflate(activity, R.layout.include_fileall_footer, null);
        footerInfo = (TextView) footer.findViewById(R.id.fileall_footer_tv_info);
        View footerLine = footer.findViewById(R.id.fileall_footer_view_line);
        footerLine.setVisibility(View.VISIBLE);
        // The footer shows the photo and video counts written by updateCountText.
        listView.addFooterView(footer);
        listView.setDivider(null);

        operateContainer = this.rootView.findViewById(R.id.operate_container);
        confirmButton = (Button) this.rootView.findViewById(R.id.operate_btn_confirm);
    }

    private void setupAdapter() {
        checkMode = true;
        requestSender = ExecutorPools.getSecondaryPool();
        adapter = new PhotoAdapter(activity, this, this);
        adapter.setCheckModel(checkMode);
        listView.setAdapter(adapter);
        listView.setAreHeadersSticky(true);
        listView.setSelector(R.color.transparent);
        // Paging resumes from the offset saved for this sort order and query type.
        offset = AppPreferences.getInstance(activity).get3628Offset(orderKind, queryType);
    }

    private void setupListeners() {
        confirmButton.setOnClickListener(this);
    }

    /**
     * Handles successful replies (message 1025). It cancels any pending 1287 message and dismisses
     * the wait dialog when the request showed one. Only file-list replies are acted on.
     */
    protected void handleEntity(final IEntity entity) {
        handler.removeMessages(1287);
        if (entity.isShowNetReqDialog())
            resetBus();

        if (entity instanceof Entity3628) {
            handleFileListResponse((Entity3628) entity);
        }
    }

    /**
     * Handles failures (message 1026). With status 8, file-list requests (3628) are resent and
     * anything else shows a timeout tip. Without status 8, 3603 shows a tip and every other
     * subfunction is resent.
     */
    protected void dispatchEntity(final IEntity entity) {
        if (entity.isShowNetReqDialog())
            resetBus();
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 3628) {
                DownloadHelper.showTimeoutTip(activity, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            switch (entity.getSubfunction()) {
                case 3603:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
                default:
                    DownloadHelper.resendEntity(entity);
            }
        }
    }

    /**
     * A nested scan compares each file's path with each pending id. A matched id is taken out of
     * deleteList, which is the caller's list, so the outer loop ends as soon as every id has been
     * used. Example: one id matching the third file removes that file and stops the scan there.
     */
    private void removeDeletedFiles(List<String> deleteList) {
        if (deleteList == null || deleteList.size() == 0)
            return;
        if (fileList == null || fileList.size() == 0)
            return;
        Logger.debug(logTag, "删除的文件id集合为:" + deleteList);
        Iterator<FileInfo> fileIter = fileList.iterator();
        while (fileIter.hasNext()) {
            FileInfo fileInfo = fileIter.next();
            Iterator<String> deleteIter = deleteList.iterator();
            while (deleteIter.hasNext()) {
                String deleteId = deleteIter.next();
                if (deleteId != null && deleteId.equals(fileInfo.filepath)) {
                    Logger.debug(logTag, "删除的文件路径为:" + deleteId);
                    fileIter.remove();
                    deleteIter.remove();
                }
            }
            if (deleteList.size() == 0) {
                break;
            }
        }
        adapter.notifyDataSetChanged(fileList);
    }

    /**
     * 更新显示图片和视频数量
     */
    private void updateCountText() {
        // Only mediatype 1 and 3 are counted, into the photo and video totals; any other type adds
        // to neither.
        if (fileList == null || fileList.size() == 0) {
            footerInfo.setText("");
            Logger.warn(logTag, "本地数据库照片数量为0");
            return;
        }
        Logger.warn(logTag, "本地数据库的照片数量为:" + fileList.size());
        int photoCount = 0;
        int videoCount = 0;
        for (FileInfo fileInfo : fileList) {
            if (fileInfo.mediatype == 1) {
                photoCount++;
            } else if (fileInfo.mediatype == 3) {
                videoCount++;
            }
        }
        // The combined string is used only when both kinds are present. For example, 4 photos and
        // 0 videos uses photo_count, while 0 and 0 leaves the footer blank.
        String stamp = "";
        if (photoCount > 0 && videoCount > 0) {//若照片和视频文件同时存在
            stamp = String.format(getString(R.string.media_file_count), photoCount, videoCount);
        } else if (photoCount > 0) {
            stamp = String.format(getString(R.string.photo_count), photoCount);
        } else if (videoCount > 0) {
            stamp = String.format(getString(R.string.video_count), videoCount);
        }
        footerInfo.setText(stamp);
    }

    /**
     * Switches the empty view to an error image sized 46dp square with the given text, and makes
     * it visible.
     */
    private void showEmptyError(String errorTip) {
        emptyText.setText(errorTip);
        emptyImage.setImageResource(R.drawable.msg_send_error);
        int sizePx = DensityUtils.dpToPx(46.0F);
        ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
        params.width = sizePx;
        params.height = sizePx;
        emptyImage.setLayoutParams(params);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Drives paging of the device's list. Non-zero codes other than -9010 are ignored. -9010
     * clears the list, records the error and shows the offline view.
     */
    private void handleFileListResponse(Entity3628 entity) {
        if (entity.getCode() != 0) {
            if (entity.getCode() == -9010) {
                lastErrorCode = entity.getCode();
                fileList = null;
                adapter.notifyDataSetChanged(fileList);
                showEmptyError(getString(R.string.device_offline_please_check_status));
            }
            return;
        }
        initialLoad = false;
        // A success after an offline error clears the error and reloads the local list, because
        // local results were discarded while the error stood.
        if (lastErrorCode != 0) {
            lastErrorCode = 0;
            loadFileList();
        }
        // A missing list counts as empty.
        int dellen = entity.dellist == null ? 0 : entity.dellist.size();
        int flen = entity.filelist == null ? 0 : entity.filelist.size();
        int reqLen = entity.reqFilelist == null ? 0 : entity.reqFilelist.size();
        // Stale replies stop here. onVisible's extra request at offset 0 ends up in this branch
        // whenever the saved offset is not 0.
        if (offset != entity.offset) {//如果获取的offset与本地的offset不一致，直接返回
            if (entity.offset == 0) {//如果偏移量为0时，但是数据又不为空时立即发送请求同步文件
                if (flen != 0 || dellen != 0) {
                    loadFileList();
                }
            }
            return;
        }
        if (dellen == 0 && flen == 0 && reqLen == 0) {//如果3628 设备返回的数据为空
            if (offset == 0) {//已经无数据了
                if (fileList == null || fileList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                //10 秒后再次向设备请求数据
                handler.sendEmptyMessageDelayed(1288, 10 * 1000);
            } else {
                // The offset wraps around: a non-zero offset with nothing left resets to 0 and
                // asks for the first page right away. Example: offset 1000 with an empty reply
                // becomes 0, and 1288 is posted immediately.
                offset = 0;
                handler.sendEmptyMessage(1288);
            }
            // The reset or unchanged offset is saved at once, before the queued 1288 request saves
            // it again through refreshList.
            AppPreferences.getInstance(activity).set3628Offset(offset, orderKind, queryType);
            return;//如果没有数据就不再刷新下一段数据了
        }
        if (dellen == 0) {//没有删除时才改变偏移量
            // Example: offset 500 and a reply with 500 files and no deletions give 1000 for the
            // next request; with deletions, the same offset is requested again.
            offset += pageSize;
        }
        if (dellen == 0 && flen == 0) {//如果获取数据为空，那么就再继续3628请求获取数据
            handler.sendEmptyMessageDelayed(1288, 2000);//向后台继续请求服务器数据
        } else {
            // While hidden, paging stops here with the offset already advanced; onVisible starts
            // it again.
            if (!visible)
                return;
            // The local list is reloaded to show the new page, and the next page is requested at
            // once.
            loadFileList();
            handler.sendEmptyMessage(1288);
        }
    }

    /**
     * Runs at most one LoadMediaFileTask at a time. While one is running, a reload is retried
     * through 1315 instead. Results come back as message 1281.
     */
    private void loadFileList() {
        if (fileLoader != null && fileLoader.getRunning()) {
            handler.sendEmptyMessageDelayed(1315, 10 * 1000);//10秒后若未收到数据重新加载
            return;
        }
        fileLoader = new LoadMediaFileTask(activity, handler, 0, loadLimit, queryType, 1281, deviceSn);
        requestSender.execute(fileLoader);
        // Only the first run gets this follow-up, because loadLimit is set to 0 in the same block.
        if (loadLimit > 0) {
            loadLimit = 0;
            handler.sendEmptyMessageDelayed(1315, 3 * 1000);//直接发送3秒后重新加载
        }
    }

    /**
     * 向设备请求文件列表数据
     */
    public void refreshList() {
        // Requests from the current offset and saves it, so paging resumes there next time.
        requestFileList(offset);
        AppPreferences.getInstance(activity).set3628Offset(offset, orderKind, queryType);
    }

    /**
     * The parameter shadows the offset field; callers pass either the field or 0. Queued 1288
     * messages are cancelled so this request is not followed by a duplicate. The entity carries
     * handler, so the reply is posted back to this fragment.
     */
    public void requestFileList(int offset) {
        handler.removeMessages(1288);
        Entity3628 entity = new Entity3628();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.offset = offset;
        entity.querynums = pageSize;
        entity.querytype = queryType;
        entity.order_kind = orderKind;
        entity.setHandler(handler);
        entity.setDeviceSn(deviceSn);
        entity.setResType(1032);
        SendCompareProtocolTask filesTask = new SendCompareProtocolTask(entity);
        requestSender.execute(filesTask);
        Logger.debug(logTag, "reqEntity3628():offset:" + entity.offset + "----mOffset为:" + this.offset);
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "onDestroy");
        // Unregisters the receiver registered in onActivityCreated.
        if (activity != null && deleteReceiver != null)
            activity.unregisterReceiver(deleteReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 261 is the request code used when opening BrowseFileActivity. On return, cached image
        // view states are cleared and the list is redrawn. Result code 1282 from any other request
        // reloads the local list.
        if (requestCode == 261) {
            ImageLoader.getInstance().clearViewStates();
            adapter.notifyDataSetChanged();
        } else if (resultCode == 1282) {
            loadFileList();
        }
    }

    @Override
    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }

    /**
     * Each time the page becomes visible, it requests offset 0 and, via 1288, the saved offset. It
     * then puts the host into check mode with the current check-all state and reloads the local
     * list.
     */
    @Override
    public void onVisible() {
        super.onVisible();
        if (activity == null)
            return;
        visible = true;
        requestFileList(0);
        handler.sendEmptyMessage(1288);
        callback.setCanEnterCheckMode(true);
        callback.setCheckMode(true);
        callback.setCheckAll(checkAll);
        updateCheckState();
        loadFileList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_photo_head_tv_select:
                // The header view's tag holds the group position.
                toggleGroupCheck((int) view.getTag());
                break;
            case R.id.view_photo_item_rl_root:
                // Item views carry the FileInfo as their tag and their adapter position under
                // R.id.position.
                FileInfo fileInfo = (FileInfo) view.getTag();
                int position = (int) view.getTag(R.id.position);
                if (fileInfo == null) {
                    return;
                }
                onItemClicked(fileInfo, position);
                break;
            case R.id.fileall_head_ll_search:
                ActivityUtils.startActivityWithFlags(activity, FolderSearchActivity.class, 131072);
                break;
            case R.id.select_server_files_tv_select:
                //关闭当前界面
                finishActivity();
                break;
            case R.id.select_server_files_tv_checkall:
                //全选
                if (fileList == null || fileList.size() == 0)
                    return;
                // Flips checkAll and writes it to every file; updateCheckState then recomputes the
                // count and the flag from the files.
                checkAll = !checkAll;
                callback.setCheckAll(checkAll);
                for (FileInfo file : fileList) {
                    file.isCheck = checkAll;
                }
                adapter.notifyDataSetChanged();
                updateCheckState();
                break;
            // getCheckedFiles returns null when nothing is ticked, so the host may receive null.
            case R.id.operate_btn_confirm:
                //确定选择
                callback.selectedServerFile(deviceSn, getCheckedFiles());
                break;
        }
    }

    /**
     * 关闭当前界面
     */
    public void finishActivity() {
        activity.finish();
    }

    @Override
    public void onSelected(int position) {

    }

    @Override
    public void onDeselected(int position) {

    }

    @Override
    public void onError(String errorTip) {

    }

    @Override
    public boolean confirmFile(FileInfo fileInfo, String destPath) {
        return true;
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String destPath) {

    }

    /**
     * Returns the ticked files in list order, or null rather than an empty list when the list is
     * empty or nothing is ticked.
     */
    private List<FileInfo> getCheckedFiles() {
        if (fileList == null || fileList.size() == 0)
            return null;
        List<FileInfo> selectedFiles = null;
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo file = fileList.get(i);
            if (file.isCheck) {
                if (selectedFiles == null) {
                    selectedFiles = new ArrayList<>();
                }
                selectedFiles.add(file);
            }
        }
        return selectedFiles;
    }

    /**
     * In check mode, a click toggles the file and recomputes both the overall and the group
     * select-all flags. Otherwise it opens the file.
     */
    private void onItemClicked(FileInfo fileInfo, int position) {
        if (checkMode) {
            fileInfo.isCheck = !fileInfo.isCheck;
            PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(position);
            boolean isAllChecked;
            // Ticking a file can complete the list, so a full scan decides check-all; unticking a
            // file always clears it.
            if (fileInfo.isCheck) {
                isAllChecked = true;
                for (int i = 0; i < fileList.size(); i++) {
                    if (!fileList.get(i).isCheck) {
                        isAllChecked = false;
                        break;
                    }
                }
            } else {
                isAllChecked = false;
            }
            checkAll = isAllChecked;
            callback.setCheckAll(checkAll);
            // The same rule is applied to the file's group, taken from the adapter at this
            // position.
            if (fileInfo.isCheck) {
                groupBean.isCheckAll = true;
                for (int i = 0; i < groupBean.list.size(); i++) {
                    if (!groupBean.list.get(i).isCheck)
                    {
                        groupBean.isCheckAll = false;
                        break;
                    }
                }
            } else {
                groupBean.isCheckAll = false;
            }
            adapter.notifyDataSetChanged();
            updateCheckState();
        } else {
            // Files that are not images or videos are opened or downloaded directly instead of
            // going to the viewer.
            if (!FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                FileUtils.openOrDownloadFile(activity, handler, fileInfo);
                return;
            }
            // The viewer reads the static BrowseFileActivity.browseFileList. It is refilled with
            // images and videos only, and the clicked file's index in that filtered list is
            // passed. Example: with [photo, document, video] and the video clicked, the list
            // becomes [photo, video] and the position is 1.
            List<FileInfo> browseFiles = BrowseFileActivity.browseFileList;
            browseFiles.clear();
            int newPosition = 0;
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo itemFile = fileList.get(i);
                if (FileUtils.isImageOrVideoType(itemFile.mediatype)) {
                    browseFiles.add(itemFile);
                    //找到点击的fileInfo所在位置
                    if (fileInfo == itemFile) {
                        newPosition = browseFiles.size() - 1;
                    }
                }
            }
            Bundle args = new Bundle();
            args.putInt("position", newPosition);
            args.putString("fileName", fileInfo.filename);
            // Request code 261 makes onActivityResult refresh the list on return.
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, args, 261, false);
        }
    }

    /**
     * 更新文件状态
     */
    private void updateCheckState() {
        int checkCount = 0;
        if (fileList != null) {
            // The count always comes from the flags, and check-all holds only while every file is
            // ticked. The confirm button counts the flags the same way.
            for (FileInfo fileInfo : fileList) {
                if (fileInfo.isCheck) {
                    checkCount++;
                }
            }
            checkAll = checkCount > 0 && checkCount == fileList.size();
        }
        callback.setCheckAll(checkAll);
        callback.setCheckCount(checkCount);
        updateConfirmButton();
    }

    /**
     * Turns a delete broadcast carrying a filepath into message 1316, so the removal runs on the
     * handler's thread; a missing or empty path is ignored.
     */
    private class DeleteFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MbkConstants.ACTION_DELETE_FILE.equals(action)) {
                String filepath = intent.getStringExtra("filepath");
                if (TextUtils.isEmpty(filepath)) {
                    return;
                }
                List<String> deleteIds = new ArrayList<>();
                deleteIds.add(filepath);
                Message.obtain(handler, 1316, deleteIds).sendToTarget();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // In check mode the long press is not consumed. Outside it, the activity is finished and
        // the normal item click runs.
        if (checkMode) {
            return false;
        }
        finishActivity();
        onItemClicked((FileInfo) view.getTag(), (int) view.getTag(R.id.position));
        return true;
    }

    //分组选中\取消选中
    private void toggleGroupCheck(int groupPosition) {
        PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(groupPosition);
        groupBean.isCheckAll = !groupBean.isCheckAll;
        for (FileInfo file : groupBean.list) {
            file.isCheck = groupBean.isCheckAll;
        }
        adapter.notifyDataSetChanged();
        updateCheckState();
    }

    /**
     * Counts the ticks again and labels the button with the affirm text and the count, e.g. three
     * ticks give "(3)" after it. With 0, the action bar is reset and the list's bottom margin
     * removed. Otherwise, the bar is animated with slideUpOut and the list gets a 49dp bottom
     * margin.
     */
    private void updateConfirmButton() {
        int count = 0;
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                if (fileList.get(i).isCheck) {
                    count++;
                }
            }
        }
        String content = String.format("%s(%s)", getString(R.string.affirm), count);
        confirmButton.setText(content);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        if (count == 0) {
            ViewAnimUtils.resetTranslation(operateContainer);
            params.bottomMargin = 0;
        } else {
            ViewAnimUtils.slideUpOut(operateContainer);
            params.bottomMargin = DensityUtils.dpToPx(49.0F);
        }
        listView.setLayoutParams(params);
    }
}
