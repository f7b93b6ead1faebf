/*
 * Shows the user's recent files as a list of LatelyItemBean groups and lets them act on those
 * files. Rows are built off the UI thread by LoadLatelyGroupTask on a pooled executor and handed
 * back through `handler`: a full reload replaces `items`, and a load-more page is appended to it.
 * Separately, protocol 3629 is sent page by page using an `offset` that is kept in AppPreferences.
 * Its responses, like those of the move/delete (3603), rename (3602) and collect (3301) requests
 * made from the file popup, come back through responseSuccess and usually end in refreshList. A
 * broadcast receiver and a transmit observer keep the transfer-count badge current.
 */
package com.cydeza.meicloud.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;
import com.cydeza.meicloud.adapter.LatelyAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.TransmitObserver;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.task.LoadLatelyGroupTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.widget.popup.PopupFileMore;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3629;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.listview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LatelyActivity extends BaseTitleAct implements View.OnClickListener,
        FileOperationListener, XListView.XListViewListener {
    /**
     * True only between onResume and onPause; handleLatelyResponse and the shake broadcast do
     * nothing while it is false.
     */
    private boolean resumed;
    private View taskButton;
    private TextView cloudBarView;
    private XListView listView;
    private LatelyAdapter adapter;
    private LazyExecutor dataSource;
    /**
     * Read only when the list turns out empty: the empty view is shown only while this is false.
     */
    private boolean emptyFlag;
    private View headerView;
    private View footerView;
    private TextView footerText, taskCountView;
    /**
     * Null until the first reload result arrives. The position tags set on row views index into
     * this list, so it must match what the adapter shows.
     */
    private List<LatelyItemBean> items;
    private FileRenameDialog renameDialog;
    // 操作的文件列表，比如选择文件夹移动时需要缓存文件列表，以便发协议的使用
    private List<FileInfo> selectedFiles;
    private StateReceiver stateReceiver;
    private Observer transmitObserver;
    /**
     * Start index of the next 3629 request. It is restored from preferences under key 3629 in
     * initData and saved again when a matching response is accepted.
     */
    private int offset;
    private int page;
    /**
     * Set by loadMore; onScroll ignores events for 1500 ms after it, so one fling cannot start
     * several page loads.
     */
    private long lastScrollTime;
    /**
     * Set before loadMore is called and cleared in the finally block of message 1305, which blocks
     * a second load-more while one is pending.
     */
    private boolean loading;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView must run before initData and bindListeners, because both use the list and the
        // views it looks up.
        super.onCreate(savedInstanceState);
        Logger.debug("LatelyActivity", "onCreate");
        initView();
        initData();
        bindListeners();
        registerStateReceiver();
    }

    /**
     * Registered here and unregistered in onDestroy. The two calls must stay paired or the
     * receiver leaks.
     */
    private void registerStateReceiver() {
        stateReceiver = new StateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MbkConstants.ACTION_SHAKE_TRANSMIT_BUTTON);
        intentFilter.addAction("com.login.state");
        registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_lately);
        taskButton = findViewById(R.id.lately_iv_task);
        cloudBarView = (TextView) findViewById(R.id.lately_tv_cloudbar);
        listView = (XListView) findViewById(R.id.lately_listview);
        emptyView = findViewById(R.id.lately_include_empty);
        taskCountView = (TextView) findViewById(R.id.lately_tv_taskcount);
        initHeaderFooter();
        View rlTop = findViewById(R.id.lately_rl_top);
        // Pads the top bar by the status bar height so its content sits below the system status
        // bar.
        rlTop.setPadding(0, FileUtils.getStatusBarHeight(this), 0, 0);
    }

    /**
     * 适配列表为空图标
     */
    private void adjustEmptyIcon() {
        // Sizes the empty-state icon to a 125 dp square, converted to pixels for the current
        // screen.
        ImageView ivEmpty = (ImageView) this.findViewById(R.id.include_folderempty_iv);
        int mImgWidth = 125;
        int imgWidth = DensityUtils.dip2px(mImgWidth);
        ViewGroup.LayoutParams layoutParams = ivEmpty.getLayoutParams();
        layoutParams.width = imgWidth;
        layoutParams.height = imgWidth;
        ivEmpty.setLayoutParams(layoutParams);
        ivEmpty.setImageResource(R.drawable.file_empty_icon);
    }

    //给列表添加搜索按钮栏和底部栏
    private void initHeaderFooter() {
        // The header keeps only the search row, whose click opens FolderSearchActivity. The header
        // and footer are added here, during initView, which runs before initData calls setAdapter.
        headerView = View.inflate(context, R.layout.include_fileall_head, null);
        headerView.findViewById(R.id.fileall_head_iv_addfolder).setVisibility(View.GONE);
        View iv_display_option = headerView.findViewById(R.id.fileall_head_iv_display_option);
        View ll_search = headerView.findViewById(R.id.fileall_head_ll_search);
        iv_display_option.setVisibility(View.GONE);
        listView.addHeaderView(headerView);
        ll_search.setOnClickListener(this);
        // footer
        footerView = View.inflate(context, R.layout.include_fileall_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
        listView.addFooterView(footerView);
    }

    @Override
    public void initData() {
        listView.setCustomTopInfo(true);
        dataSource = ExecutorPools.getPool2();
        TextView tvEmpty = (TextView) findViewById(R.id.include_folderempty_tv);
        tvEmpty.setText(R.string.lately_data_empty);
        adapter = new LatelyAdapter(context, items, this);
        listView.setAdapter(adapter);
        // Resumes server sync from the last stored offset instead of starting again at 0.
        offset = AppPreferences.getInstance(context).getPreOffset(3629);
        Logger.debug("LatelyActivity", "之前的offset为：" + offset);
        loadFirstPage();
        adjustEmptyIcon();
    }

    private void bindListeners() {
        taskButton.setOnClickListener(this);
        listView.setXListViewListener(this);
        taskCountView.setOnClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Throttle: no new page is requested within 1.5 s of the last loadMore call.
                if (Math.abs(System.currentTimeMillis() - lastScrollTime) < 1500) {
                    return;
                }
                // totalItemCount counts the header and footer too. A load starts only when the
                // last child is visible and its bottom lines up exactly with the list's bottom,
                // i.e. the list is scrolled fully to the end.
                if (!loading && firstVisibleItem + visibleItemCount == totalItemCount) {
                    View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                    if (lastItemView != null && lastItemView.getBottom() == listView.getHeight()) {
                        loading = true;
                        loadMore();
                        Log.d("ListView", "##### 滚动到底部 ######");
                    }
                }
            }
        });
        // Posts 1313 to `handler` instead of touching views directly, so the badge is always
        // updated on the main thread, whatever thread calls update.
        transmitObserver = new Observer() {

            @Override
            public void update(Object arg) {
                Logger.debug("LatelyActivity", "TransmitObserver:update");
                handler.sendEmptyMessage(1313);
            }
        };
        TransmitObserver.getInstance().attach(transmitObserver);
    }

    /**
     * 清楚底部显示文本
     */
    private void clearFooterText() {
        footerText.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fileall_head_ll_search: // 搜索
                ActivityUtils.startActivityWithFlags(this, FolderSearchActivity.class,
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case R.id.item_latelyfile_rl_root: // 点击文件，打开
                openFileDetail(v);
                break;
            case R.id.item_latelyfile_iv_more: // 点击更多
                // The position tag indexes `items`; the popup acts only on the first file of the
                // tapped group.
                int position = (Integer) v.getTag(R.id.position);
                LatelyItemBean lateilyfileInfo = items.get(position);
                if (lateilyfileInfo.fileList == null || lateilyfileInfo.fileList.size() == 0) {
                    return;
                }
                FileInfo fInfo = lateilyfileInfo.fileList.get(0);
                if (fInfo == null) {
                    return;
                }
                List<FileInfo> fileList = new ArrayList<FileInfo>();
                fileList.add(fInfo);
                PopupFileMore pop = new PopupFileMore(context, fileList, this, false);
                pop.show();
                break;
            case R.id.filemore_download: // 下载文件到手机
                List<FileInfo> fList = (List<FileInfo>) v.getTag(R.id.obj);
                for (FileInfo fileInfo : fList) {
                    DownloadHelper.startDownload(fileInfo);
                }
                if (fList != null && fList.size() > 0) {
                    ToastUtil.showResId(context, R.string.downloadprompt);
                }
                break;
            case R.id.filemore_share: // 分享
                List<FileInfo> files = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(context, files);
                break;
            case R.id.filemore_delete: // 删除
                List<FileInfo> deleteFiles = (List<FileInfo>) v.getTag(R.id.obj);
                DeletePopup.showDeleteConfirm(context, this, FileUtils.getContentView(this), deleteFiles);
                break;
            case R.id.popwindow_tv_delete: // 确认删除
                // Action kind 3 is a delete; this confirm view carries its file list as the
                // untagged view tag.
                sendFileAction(null, (List<FileInfo>) v.getTag(), 3);
                break;
            case R.id.filemore_collect: // 收藏
                List<FileInfo> collectList = (List<FileInfo>) v.getTag(R.id.obj);
                // If every file is already collected, isCollect is false and the request removes
                // them from the collection; otherwise every file in the list is collected.
                boolean isCollect = !FileUtils.allCollected(collectList); //如果未全收藏 则全部收藏
                collectFiles(isCollect, collectList);
                break;
            case R.id.filemore_detail: // 详情
                List<FileInfo> flist = (List<FileInfo>) v.getTag(R.id.obj);
                // The detail screen takes a single FileInfo, so a list of any other size is
                // ignored.
                if (flist.size() != 1) { //弹出框不存在多个文件详情
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("fileinfo", (Parcelable) flist.get(0));
                ActivityUtils.startActivity(LatelyActivity.this, FileDetailActivity.class,
                        bundle, Activity.RESULT_FIRST_USER, false);
                break;
            case R.id.filemore_move: // 点击移动
                // Kept until SelectFolderActivity returns with request code 257, when
                // onActivityResult sends it as a move.
                selectedFiles = (List<FileInfo>) v.getTag(R.id.obj);
                ActivityUtils.startActivity(this, SelectFolderActivity.class, null,
                        257, false);
                break;
            case R.id.filemore_rename: // 重命名
                // Created once and reused. handleRenameResponse dismisses it, so it must exist
                // before any 3602 response arrives.
                if (renameDialog == null) {
                    renameDialog = new FileRenameDialog(context, this);
                }
                FileInfo fileInfo = ((List<FileInfo>) v.getTag(R.id.obj)).get(0);
                renameDialog.show(fileInfo);
                break;
            case R.id.view_latelymedia_iv_file: // 浏览大图
                browseMediaFile(v);
                break;
            case R.id.view_latelymedia_tv_file_number: // 跳转到查看全部媒体文件页
                position = (Integer) v.getTag(R.id.position);
                LatelyItemBean latelyItemBean = items.get(position);
                openMediaFiles(latelyItemBean);
                break;
        }
    }

    /**
     * 查看全部的图片或视频
     */
    private void openMediaFiles(LatelyItemBean latelyItemBean) {
        // Passes the whole group to LatelyMediaFilesActivity, which lists every image or video in
        // it.
        if (latelyItemBean == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("LatelyItemBean", latelyItemBean);
        ActivityUtils.startActivity(this, LatelyMediaFilesActivity.class, bundle,
                Activity.RESULT_FIRST_USER, false);
    }

    private void openFileDetail(View v) {
        // Like the "more" button, this opens only the first file of the tapped group. The
        // open-or-download helper reports back through mHandler.
        int position = (Integer) v.getTag(R.id.position);
        LatelyItemBean lateilyfileInfo = items.get(position);
        if (lateilyfileInfo == null || lateilyfileInfo.fileList == null
                || lateilyfileInfo.fileList.size() == 0)
            return;
        FileInfo fileInfo = lateilyfileInfo.fileList.get(0);
        FileUtils.openOrDownloadFile(this, mHandler, fileInfo);
    }

    private void browseMediaFile(View v) {
        // The outer tag selects the group in `items`; the child tag is the tapped thumbnail's
        // index in that group's fileList.
        int outPosition = (Integer) v.getTag(R.id.position);
        int position = (Integer) v.getTag(R.id.child_position);
        List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
        // The shared static list is cleared before any early return, so a leftover list from an
        // earlier browse is never shown.
        browseFileList.clear();
        LatelyItemBean latelyItemBean = items.get(outPosition);
        if (latelyItemBean.fileList == null || latelyItemBean.fileList.size() == 0) {
            return;
        }
        int sKey = 0;
        String fileName = null;
        // With more than 4 files the tapped view is the "view all" tile, so the full media page
        // opens instead of the viewer.
        if (latelyItemBean.totalFileNumber > 4) { //点击的“view”是查看所有
            openMediaFiles(latelyItemBean);
            return;
        }
        // Only images and videos go to the viewer. Example: fileList [doc, img, vid] with position
        // 2 gives browseFileList [img, vid] and sKey 1. If the tapped index is not a media file,
        // sKey stays 0 and fileName stays null.
        for (int i = 0; i < latelyItemBean.fileList.size(); i++) {
            FileInfo fileInfo = latelyItemBean.fileList.get(i);
            if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                browseFileList.add(fileInfo);
                // sKey is the index in browseFileList, which differs from the one in fileList
                // when a non-browsable file comes first.
                if (i == position) {
                    sKey = browseFileList.size() - 1;
                    fileName = fileInfo.filename;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("position", sKey);
        bundle.putString("fileName", fileName);
        ActivityUtils.startActivity(this, BrowseFileActivity.class, bundle,
                Activity.RESULT_FIRST_USER, false);
    }

    /**
     * 发送文件操作协议 3603
     */
    public void sendFileAction(String targetFolderPath, List<FileInfo> filePathList, int action_kind) {
        // Only each file's path is sent. action_kind 1 moves the files into targetFolderPath; 3
        // deletes them, with a null target. The reply reaches responseSuccess through mHandler as
        // an Entity3603.
        SessionManager.getInstance().showWaitDialog(context);
        Entity3603 protocol = new Entity3603();
        protocol.setShowNetReqDialog(true);
        protocol.meiid = SessionManager.getInstance().getUid();
        protocol.action_kind = action_kind;
        protocol.target_folder_path = targetFolderPath;
        List<String> filelist = new ArrayList<String>();
        for (int i = 0; i < filePathList.size(); i++) {
            filelist.add(filePathList.get(i).filepath);
        }
        protocol.filelist = filelist;
        protocol.setHandler(mHandler);
        protocol.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(protocol);
    }

    /**
     * 批量收藏文件 3301
     */
    private void collectFiles(boolean operateKind, List<FileInfo> filelist) { //如果全部被选中 则全部收藏； 如果没有全部选中则选中的收藏
        // An empty or null list sends nothing. operate_kind 1 adds the files to the collection and
        // 0 removes them, matching the branches in handleCollectResponse.
        if (filelist == null || filelist.size() == 0) {
            return;
        }
        showNetReqDialog();
        Entity3301 entity3301 = new Entity3301();
        entity3301.setShowNetReqDialog(true);
        entity3301.meiid = SessionManager.getInstance().getUid();
        entity3301.operate_kind = operateKind ? 1 : 0; //如果全部选中则收藏
        entity3301.filelist = filelist;
        entity3301.setHandler(mHandler);
        entity3301.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3301);
    }

    /**
     * 文件重命名请求
     */
    private void renameFile(FileInfo fileInfo, String newName) {
        // The wait dialog for this request is shown by onFileSaved, the only caller. The reply
        // comes back as an Entity3602 and is handled by handleRenameResponse.
        Entity3602 entity3602 = new Entity3602();
        entity3602.setShowNetReqDialog(true);
        entity3602.meiid = SessionManager.getInstance().getUid();
        entity3602.filepath = fileInfo.filepath;
        entity3602.newname = newName;
        entity3602.is_file = fileInfo.is_file;
        entity3602.setHandler(mHandler);
        entity3602.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3602);
    }

    @Override
    public void responseSuccess(IEntity entity) {
        // The request dialog is hidden only for entities that asked for it, before the reply is
        // routed by its type.
        if (entity.isShowNetReqDialog())
            hideNetReqDialog();
        if (entity instanceof Entity3629) { // 最近文档
            handleLatelyResponse((Entity3629) entity);
        } else if (entity instanceof Entity3603) { // 文件操作
            handleFileActionResponse((Entity3603) entity);
        } else if (entity instanceof Entity3602) {
            handleRenameResponse((Entity3602) entity);
        } else if (entity instanceof Entity3301) { // 批量文件收藏
            handleCollectResponse((Entity3301) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog())
            hideNetReqDialog();
        // When status 8 is present, only the 3629 sync request is resent and any other request
        // shows a timeout tip. Without it, the four request types this screen sends are resent and
        // anything else shows the tip.
        if (entity.containStatus(8)) { // 请求超时
            if (entity.getSubfunction() != 3629)
                DownloadHelper.showTimeoutTip(context, entity);
            else
                DownloadHelper.resendEntity(entity);
            return;
        }
        switch (entity.getSubfunction()) { // 重发协议
            case 3629:
            case 3301:
            case 3602:
            case 3603:
                DownloadHelper.resendEntity(entity);
                break;
            default:
                DownloadHelper.showTimeoutTip(context, entity);
                break;
        }
    }

    private void handleRenameResponse(Entity3602 entity) {
        // The dialog closes before the result is checked, so it is gone after both failure and
        // success.
        renameDialog.dismiss();
        if (entity.getCode() != 0) { // 重命名失败
            // A code with no mapped text is shown as the code, a hyphen and the server message.
            String errorInfo = FileUtils.getErrorMessage(context, entity.getCode());
            if (errorInfo == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, errorInfo);
            }
            return;
        }
        // 更改成功
        refreshList();
        ToastUtil.showResId(context, R.string.folder_rename_success);
    }

    private void handleCollectResponse(Entity3301 entity) {
        if (entity.getCode() != 0) {
            String errorInfo = FileUtils.getErrorMessage(context, entity.getCode());
            if (errorInfo == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, errorInfo);
            }
            return;
        }
        // 收藏，取消成功
        if (entity.filelist != null) {//更新收藏文件的状态
            for (FileInfo file : entity.filelist) {
                file.alreadyCollect = entity.operate_kind == 1;//收藏状态
            }
        }
        if (entity.operate_kind == 0) { // 取消收藏，成功
            ToastUtil.showResId(context, R.string.collection_showToast_cancel);
        } else if (entity.operate_kind == 1) { // 添加收藏，成功
            ToastUtil.showResId(context, R.string.fmt_photo_collect_success);
        }
    }

    private void handleFileActionResponse(Entity3603 entity) {
        if (entity.getCode() != 0) { // 操作失败
            String errorInfo = FileUtils.getErrorMessage(context, entity.getCode());
            if (errorInfo == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, errorInfo);
            }
            return;
        }
        List<String> failList = entity.faillist;// 失败名单
        switch (entity.action_kind) {
            case 1: //移动
                // Only the first failed path's name is shown, with a different message when more
                // than one file failed. The list is reloaded whatever the outcome.
                if (failList != null && failList.size() > 0) { //失败列表若不为空，则第一项移动失败
                    File file = new File(failList.get(0));
                    String name = file.getName();
                    if (failList.size() > 1) { // 一个以上的文件失败
                        String info = String.format(getString(R.string.multy_move_fail), name);
                        ToastUtil.showText(context, info);
                    } else { //只有一个文件失败
                        ToastUtil.showText(context, "\"" + name + "\"" + getString(R.string.move_fail));
                    }
                } else { //失败列表为空，则移动成功
                    ToastUtil.showResId(context, R.string.folder_move_success);
                }
                refreshList();
                break;
            case 3: // 删除
                // Failed paths are removed from the request's path list, so only files the server
                // really deleted are matched below.
                if (failList != null && failList.size() > 0) { //提出删除失败的文件
                    for (String fail : failList) {
                        entity.filelist.remove(fail);
                    }
                }
                // Removes the first group holding any deleted path and stops at that group.
                // refreshList then reloads the rows to match the stored data.
                label:
                for (Iterator<LatelyItemBean> iterator = items.iterator(); iterator.hasNext(); ) {
                    LatelyItemBean latelyItemBean = iterator.next();
                    List<FileInfo> fileInfoList = latelyItemBean.fileList;
                    for (FileInfo fileInfo : fileInfoList) {
                        if (entity.filelist.contains(fileInfo.filepath)) {
                            iterator.remove();
                            break label;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                refreshList();
                ToastUtil.showResId(context, R.string.delete_success);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 257 is the code used when SelectFolderActivity was started. A missing intent, a blank
        // folder path or an empty cached selection sends nothing.
        if (requestCode == 257) { // 选择文件夹返回
            if (data == null)
                return;
            String folderPath = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folderPath))
                return;
            Logger.debug("LatelyActivity", "选择的文件夹为:" + folderPath);
            if (selectedFiles == null || selectedFiles.size() == 0) { //要移动的文件为空，直接返回
                return;
            }
            sendFileAction(folderPath, selectedFiles, 1);
        } else {
            // For any other request, result code 1282 from the started screen means file data
            // changed and the list must be reloaded.
            if (resultCode == 1282) { // 刷新文件数据
                refreshList();
            }
        }
    }

    private void handleLatelyResponse(Entity3629 protocol) {
        // The pull-to-refresh indicator stops on every 3629 reply, including ones that are then
        // ignored.
        listView.stopRefresh();
        if (protocol.getCode() != 0) { // 请求失败
            return;
        }
        if (!resumed) { // 当前页面不在前台时，不处理请求结果
            return;
        }
        // A reply for another offset is stale, for example one sent before onRefresh reset offset
        // to 0. It is dropped and only the list is reloaded.
        if (offset != protocol.offset) {
            refreshList();
            return;
        }
        // The value saved here is the offset this reply answered, before it is advanced below.
        AppPreferences.getInstance(context).setPreOffset(3629, offset);
        int delCount = protocol.dellist == null ? 0 : protocol.dellist.size();
        int addCount = protocol.filelist == null ? 0 : protocol.filelist.size();
        int reqCount = protocol.reqFilelist == null ? 0 : protocol.reqFilelist.size();
        Logger.debug("LatelyActivity", "3629返回offset:" + offset + "---reqCount:" + reqCount
                + "---delCount:" + delCount + "---fileCount:" + addCount);
        // An all-empty reply means the end was reached. Sync restarts from 0 and is polled again
        // after one second.
        if (delCount == 0 && addCount == 0 && reqCount == 0) { // 列表均为空，则下次从0开始请求
            offset = 0;
            AppPreferences.getInstance(context).setPreOffset(3629, offset);
            handler.sendEmptyMessageDelayed(1288, 1000);
            return;
        }
        // The offset moves on only when nothing was deleted. Example: 0 becomes 200 with querySize
        // 200, while a reply with deletions asks for the same window again.
        if (delCount == 0) {
            offset += querySize;
        }
        // A reply with no changes needs no list reload; the next window is requested after 500 ms.
        if (delCount == 0 && addCount == 0) { // 没有删除和新增的文件，则延时再请求
            handler.sendEmptyMessageDelayed(1288, 500);
            return;
        }
        // Changes arrived, so the rows are reloaded and the next request goes out right away at
        // the current offset.
        refreshList();
        requestLately(offset);
    }

    private void loadFirstPage() {
        page = 0;
        // Loads the first pageSize rows. Like refreshList, this four-argument task call gives no
        // message code, unlike loadMore.
        dataSource.execute(new LoadLatelyGroupTask(context, handler, page, pageSize));
    }

    public void refreshList() {
        // Reloads from row 0 as many rows as are shown now, at least one page, so scroll depth is
        // kept. Example: 120 rows loads 120, and 10 rows loads 50.
        int size = items == null ? 0 : items.size();
        // 至少加载一页数据
        if (size < pageSize)
            size = pageSize;
        dataSource.execute(new LoadLatelyGroupTask(context, handler, 0, size));
    }

    public void loadMore() {
        // Nothing to extend until a first page exists. The next page starts at the current row
        // count and its result is tagged 1305.
        if (items == null || items.size() == 0)
            return;
        lastScrollTime = System.currentTimeMillis();
        dataSource.execute(new LoadLatelyGroupTask(context, handler, items.size(), pageSize,
                1305));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("LatelyActivity", "onResume");
        // Set before any request goes out, because handleLatelyResponse drops replies that arrive
        // while this is false.
        resumed = true;
        FileUtils.showYunbangName(context, cloudBarView);
        refreshList();
        // With a stored non-zero offset, the first window is also requested again, as well as the
        // stored offset.
        if (offset != 0) {
            requestLately(0);
        }
        requestLately(offset);
        // Updates the transfer badge immediately on return to this screen.
        handler.sendEmptyMessage(1313);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls undo registrations made in onCreate; leaving out either one keeps this
        // activity reachable after it is destroyed.
        unregisterReceiver(stateReceiver);
        TransmitObserver.getInstance().detach(transmitObserver);
    }

    public void requestLately(int offset) { // 发送最近文档协议
        // Clears any pending delayed sync request on mHandler before queuing this one.
        mHandler.removeMessages(1288);
        Entity3629 protocol = new Entity3629();
        protocol.meiid = SessionManager.getInstance().getUid();
        protocol.offset = offset;
        protocol.querynums = querySize;
        protocol.setHandler(mHandler);
        protocol.setResType(1032);
        // Sent through SendCompareProtocolTask on the same executor as the row loads, asking for
        // querySize entries from the given offset.
        SendCompareProtocolTask task = new SendCompareProtocolTask(protocol);
        dataSource.execute(task);
    }

    @Override
    public void onRefresh() {
        // offset is reset to 0 before the new request, so the offset check in handleLatelyResponse
        // drops replies to older requests.
        loadFirstPage();
        offset = 0;
        requestLately(0);
    }

    @Override
    public void onFileSaved(FileInfo data, String newName) {
        // Called by the rename dialog with the new name; the dialog is dismissed when the 3602
        // reply arrives.
        SessionManager.getInstance().showWaitDialog(this);
        renameFile(data, newName);
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public boolean confirmFile(FileInfo data, String newName) {
        // Accepts any new name; the server's reply decides whether the rename succeeds.
        return true;
    }

    public void onDialogDismiss() {

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1283: // 列表刷新完成
                    // A full reload replaces the whole list, and any later load-more page is
                    // checked against its size.
                    items = (List<LatelyItemBean>) msg.obj;
                    adapter.notifyDataSetChanged(items);
                    if (items.size() == 0) { // 列表为空
                        if (!emptyFlag) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    clearFooterText();
                    break;
                case 1288: // 请求接口
                    requestLately(offset);
                    break;
                case 1305: // 加载更多完成
                    // The finally block clears `loading` even when the page is dropped by an early
                    // return.
                    try {
                        if (items == null || items.size() == 0) {
                            return;
                        }
                        int currentSize = msg.arg1;
                        // arg1 is compared with the current row count. A page is appended only if
                        // no reload changed the list after the page was requested.
                        if (items.size() != currentSize) { // 之前的一些数据可能已经更新
                            return;
                        }
                        List<LatelyItemBean> moreItems = (List<LatelyItemBean>) msg.obj;
                        items.addAll(moreItems);
                        adapter.notifyDataSetChanged();
                        clearFooterText();
                    } finally {
                        loading = false;
                    }
                    break;
                case 1313: // 刷新传输任务数
                    int count = SessionManager.getInstance().getTransferCount();
                    // While the shake animation runs, the count is treated as 0.
                    if (ViewAnimUtils.running) {
                        count = 0;
                    }
                    // No update while the button is hidden or animating; the shake handler posts
                    // another 1313 after a one-second delay.
                    if (taskButton.getVisibility() == View.GONE || taskButton.getAnimation() != null) { //当传送按钮已经隐藏或者传送按钮正在动画
                        return;
                    }
                    if (count == 0) {
                        taskCountView.setVisibility(View.GONE);
                    } else {
                        taskCountView.setVisibility(View.VISIBLE);
                        String countString;
                        // Counts above 999 are shown as "999+"; for example 1200 shows "999+".
                        if (count > 999) {
                            countString = "999+";
                        } else {
                            countString = count + "";
                        }
                        taskCountView.setText(countString);
                    }
                    break;
            }
        }
    };
    /**
     * Fields are initialized in order during construction, so context is set before onCreate uses
     * it.
     */
    private Context context = this;
    /**
     * Number of entries asked for in each 3629 request, and the step used to advance offset.
     */
    private int querySize = 200;
    /**
     * Minimum number of rows per local load, for the first page, for load-more and for
     * refreshList.
     */
    private int pageSize = 50;

    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A shake runs only while the screen is in front and the button is visible. The count
            // is hidden during the shake and refreshed one second later.
            if (action.equals(MbkConstants.ACTION_SHAKE_TRANSMIT_BUTTON)) {
                if (!resumed)
                    return;
                if (taskButton.getVisibility() == View.VISIBLE) {
                    taskCountView.setVisibility(View.GONE);
                    ViewAnimUtils.shake(taskButton);
                    // 震动结束自动刷新
                    handler.sendEmptyMessageDelayed(1313, 1000);
                }
            } else if (action.equals("com.login.state")) {
                // The login state changed, so the cloud bar name is shown again.
                FileUtils.showYunbangName(LatelyActivity.this.context, cloudBarView);
            }
        }

    }

    @Override
    public int getStatusBarResource() {
        return -1;
    }
}
