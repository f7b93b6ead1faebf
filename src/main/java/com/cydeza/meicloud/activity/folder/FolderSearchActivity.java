/*
 * Runs a keyword search over the user's remote files and lets the user act on each hit. Pressing
 * the keyboard's search action or Enter sends an Entity3611 request carrying the keyword, offset
 * and page size. Replies arrive in responseSuccess, which picks a handler by entity class; the
 * handler updates fileList and the adapter. Pull-to-refresh starts again at offset 0, and
 * load-more moves the offset forward by pageSize. Replies whose keyword or offset no longer match
 * the current ones are dropped. The per-item menu sends further requests or opens other screens,
 * and a delete broadcast removes entries by file id through the local handler.
 */
package com.cydeza.meicloud.activity.folder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.activity.group.SelectShareSpaceActivity;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3611;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * 文件夹搜索界面，显示搜索结果
 */
public class FolderSearchActivity extends BaseTitleAct implements
        View.OnClickListener, FileOperationListener,
        XListView.XListViewListener {
    /**
     * Local handler for UI work and broadcast results, separate from mHandler, which network
     * entities report to. Message 100 opens the keyboard; message 1286 carries a file id whose
     * first matching entry is removed from the results.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent 500 ms after initView so the keyboard is requested for the search field a
                // moment after the layout is set up.
                case 100:
                    InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, 0);
                    break;

                case 2103:
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();

                case 1286:
                    // The id comes from DeletePhotoReceiver. An empty or null id is ignored.
                    String fileid = (String) msg.obj;
                    if (TextUtils.isEmpty(fileid))
                        return;

                    // A raw Iterator is used so the entry can be removed while walking the list.
                    // Only the first entry whose fileid matches is removed, and the method then
                    // returns at once.
                    for (Iterator iterator = fileList.iterator(); iterator
                            .hasNext(); ) {
                        FileInfo fileInfo = (FileInfo) iterator.next();
                        if (fileid.equals(fileInfo.fileid)) {
                            iterator.remove();
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Index of the first result asked for in the next request. search and onRefresh reset it to 0,
     * and onLoadMore adds pageSize, so it goes 0, 50, 100 and so on.
     */
    private int offset; // 请求网络数据的偏移量
    /**
     * The trimmed keyword of the latest search. handleSearchResponse compares it with each reply,
     * and onRefresh reuses it.
     */
    private String keyword; // 搜索关键字
    private EditText searchInput; // 搜索输入框
    private XListView listView; // 显示搜索结果
    private FileListAdapter adapter;
    /**
     * Number of results asked for per request, and also the step by which onLoadMore moves the
     * offset.
     */
    private int pageSize = 50; // 每页大小
    /**
     * 正在显示的数据，里面包括文件和文件夹
     */
    private List<FileInfo> fileList = new ArrayList<FileInfo>();
    private Context context = this;
    /**
     * isScrolling and isTouching together decide when fast scroll may be hidden. The hide task is
     * only scheduled when the list has stopped scrolling and no finger is down.
     */
    private boolean isScrolling;
    private boolean isTouching;
    /**
     * Kept from the move menu click until onActivityResult gets the chosen target folder for
     * request code 257.
     */
    private List<FileInfo> movingFiles; // 正在移动的文件
    private FileRenameDialog renameDialog; // 重命名对话框
    private DeletePhotoReceiver deleteReceiver;
    private Dialog loadingDialog;
    private TextView cancelView;
    private View emptyView;

    /**
     * Order matters: the views must exist before initData builds the adapter and before
     * bindListeners attaches listeners to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("FolderSearchActivity", "onCreate");
        initView();
        initData();
        registerDeleteReceiver();
        bindListeners();

    }

    @Override
    public int getStatusBarResource() {
        return R.color.cf1f1f1;
    }

    @Override
    public void initView() {

        setContentView(R.layout.activity_folder_search);
        initStatusBarDarkFont();

        searchInput = (EditText) findViewById(R.id.editText);
        handler.sendEmptyMessageDelayed(100, 500);

        cancelView = (TextView) findViewById(R.id.search_cancel);
        listView = (XListView) findViewById(R.id.folder_search_listview);
        emptyView = findViewById(R.id.folder_search_rl_empty);
    }

    /**
     * Search text that is empty after trimming only shows a prompt. Otherwise the keyword is
     * stored and the offset reset, so the reply replaces the old list instead of adding to it.
     */
    private void search() {
        if (searchInput.getText().toString().trim().length() > 0) {
            keyword = searchInput.getText().toString().trim();
            offset = 0;
            emptyView.setVisibility(View.GONE);
            requestSearch(keyword);
        } else {
            showToast("请输入搜索内容");
        }
    }

    /**
     * Listens for the delete-photo broadcast so a file deleted on another screen also leaves these
     * results. It is unregistered in onDestroy.
     */
    private void registerDeleteReceiver() {
        deleteReceiver = new DeletePhotoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cydeza.delete_photo");
        registerReceiver(deleteReceiver, intentFilter);
    }

    private void bindListeners() {
        listView.setXListViewListener(this);
        // Pull-to-refresh is on from the start. Load-more is switched on later by
        // handleSearchResponse, once more than 10 results are shown.
        listView.setPullRefreshEnable(true);

        cancelView.setOnClickListener(this);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Covers both the IME search action and a hardware Enter key. event is null for
                // IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        // 监听虚拟键盘的搜索
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {// 监听回车键
                    search();
                    return true;
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Scrolling has stopped. The scroller is hidden one second later, but only if
                    // the user is not touching the screen.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        isScrolling = false;
                        if (!isTouching) {
                            listView.postDelayed(hideFastScrollTask, 1000);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;
                    // A fling turns on fast scroll and cancels any pending hide, so the scroller
                    // stays visible for the whole fling.
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        isScrolling = true;
                        listView.setFastScrollEnabled(true);
                        listView.removeCallbacks(hideFastScrollTask);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Hides the fast scroller. It is posted with a 1000 ms delay and cancelled again by a new
     * touch or fling.
     */
    private Runnable hideFastScrollTask = new Runnable() {
        @Override
        public void run() {
            listView.setFastScrollEnabled(false);
        }
    };

    /**
     * Watches every touch in the activity before passing it on unchanged. A finger going down
     * cancels the pending hide; lifting it schedules the hide again if no scroll is running.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                listView.removeCallbacks(hideFastScrollTask);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isTouching = false;
                if (!isScrolling) {
                    listView.postDelayed(hideFastScrollTask, 1000);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void initData() {
        // The adapter wraps fileList itself, not a copy, so changes to the list show after
        // notifyDataSetChanged. The activity is passed as the FileOperationListener for item
        // actions.
        FileUtils.showSoftKeyboard(searchInput);

        adapter = new FileListAdapter(context,
                fileList, FolderSearchActivity.this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * The fade animation is also set here so that leaving the search, for example through the
     * cancel button, fades out.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileUtils.hideSoftKeyboardInActivity(this);
    }

    /**
     * One click handler serves the cancel button, the row views, the "more" popup menu and the
     * delete confirmation. Menu entries carry their target files as a List<FileInfo> under the
     * R.id.obj tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 取消按钮
            case R.id.search_cancel:
                Logger.debug("FolderSearchActivity", "finish");
                finish();
                break;
            case R.id.item_file_iv_more: // 点击更多
                // The row's "more" button keeps its position as the plain tag. The row root keeps
                // it under the R.id.position key.
                int position = (Integer) v.getTag();
                FileInfo file = fileList.get(position);
                if (file == null)
                    return;
                List<FileInfo> files = new ArrayList<FileInfo>();
                files.add(file);

                // 打开更多菜单
                new PopupFileMore(context, files,
                        FolderSearchActivity.this, true).show();
                break;

            case R.id.item_file_rl_root: // 点击文件
                int position2 = (Integer) v
                        .getTag(R.id.position);
                FileInfo file2 = fileList.get(position2);
                if (file2 == null)
                    return;
                openFile(file2);
                break;

            /**
             * 更多菜单点击
             */
            case R.id.filemore_detail:// 详情
                List<FileInfo> files2 = (List<FileInfo>) v
                        .getTag(R.id.obj);
                // Details are only shown for exactly one file; a list of any other size does
                // nothing.
                if (files2.size() != 1)
                    return;
                Bundle data2 = new Bundle();
                data2.putParcelable("fileinfo", files2.get(0));
                ActivityUtils.startActivity(FolderSearchActivity.this,
                        FileDetailActivity.class, data2,
                        1, false);
                break;
            case R.id.filemore_collect://收藏
                List<FileInfo> filesCollect = (List<FileInfo>) v
                        .getTag(R.id.obj);
                // If every selected file is already collected, the request cancels the collection;
                // otherwise it collects them. For example, with one collected and one uncollected
                // file, isCancel is false and both files are collected.
                boolean isCancel = FileUtils.allCollected(filesCollect);
                sendCollect(!isCancel, filesCollect);
                break;

            case R.id.filemore_move:// 移动
                // Only stored here. The move request is sent from onActivityResult once
                // SelectFolderActivity returns a folder for request code 257.
                movingFiles = (List<FileInfo>) v
                        .getTag(R.id.obj);
                ActivityUtils.startActivity(FolderSearchActivity.this,
                        SelectFolderActivity.class, null,
                        257, false);
                break;

            case R.id.filemore_rename:
                // The rename dialog is created once and reused. Its save callback comes back
                // through onFileSaved.
                if (renameDialog == null)
                    renameDialog = new FileRenameDialog(context,
                            FolderSearchActivity.this);
                FileInfo fileInfo = ((List<FileInfo>) v.getTag(R.id.obj))
                        .get(0);
                renameDialog.show(fileInfo);
                break;
            case R.id.filemore_delete: // 删除
                List<FileInfo> mulFiles2 = (List<FileInfo>) v
                        .getTag(R.id.obj);
                // Opens a confirmation. Confirming comes back here as popwindow_tv_delete with the
                // files as the view's plain tag.
                DeletePopup.showDeleteConfirm(context,
                        FolderSearchActivity.this, searchInput,
                        mulFiles2);

                break;
            case R.id.filemore_share:
                List<FileInfo> list2 = (List<FileInfo>) v
                        .getTag(R.id.obj);
                new ShareProgressDialog(context, list2);
                break;
            case R.id.filemore_share_group: // 转发到空间
                List<FileInfo> lists = (List<FileInfo>) v
                        .getTag(R.id.obj);
                // The file list is handed to SelectShareSpaceActivity through the session soft
                // cache under "file_list", not through the intent. The result returns with request
                // code 263.
                SessionManager.getInstance().putSoftCache("file_list",
                        lists);
                ActivityUtils.startActivityForResult(FolderSearchActivity.this,
                        SelectShareSpaceActivity.class, 263,
                        false);
                break;
            case R.id.filemore_download: {
                List<FileInfo> finfos = (List<FileInfo>) v
                        .getTag(R.id.obj);
                // Downloads start one by one for each selected file, after a single prompt toast.
                // An empty or null list does nothing.
                if (finfos != null && finfos.size() > 0) {
                    ToastUtil.showResId(
                            context, R.string.downloadprompt);
                    for (FileInfo fileInfo1 : finfos) {
                        DownloadHelper.startDownload(fileInfo1);
                    }
                }
            }
            break;
            case R.id.filemore_skip:// 转到该目录
                List<FileInfo> skipFiles = (List<FileInfo>) v
                        .getTag(R.id.obj);
                if (skipFiles.size() != 1)
                    return;
                // Opens the folder that holds the file. For example, filepath "/a/b/c.txt" yields
                // a FileInfo with path "/a/b" and name "b". The search screen then closes.
                FileInfo fileInfo1 = skipFiles.get(0);
                FileInfo fileInfo2 = new FileInfo();
                File dirFile = new File(fileInfo1.filepath);
                File parentFile = dirFile.getParentFile();
                fileInfo2.filepath = parentFile.getPath();
                fileInfo2.displayPath = parentFile.getPath();
                fileInfo2.filename = parentFile.getName();
                FileUtils2.openFileActivity(this, fileInfo2, false);
                finish();
                break;
            /**
             * 文件操作监听
             */
            case R.id.popwindow_tv_cancel: // 取消
                // The confirmation was cancelled, so the adapter is refreshed with the unchanged
                // list.
                adapter.notifyDataSetChanged(fileList);
                break;

            case R.id.popwindow_tv_delete: // 删除
                List<FileInfo> deleteFiles = (List<FileInfo>) v
                        .getTag();
                // Action kind 3 is the delete, with no target folder. handleOperationResponse uses
                // the same code to update the list.
                sendFileOperation(null, deleteFiles,
                        3);
                break;

            default:
                break;
        }
    }

    /**
     * An is_file value of 0 is handled as a folder and opened in the folder screen. Images and
     * videos open in the browser screen. Any other file is opened or downloaded through FileUtils.
     */
    private void openFile(FileInfo fileInfo) {
        if (fileInfo.is_file == 0) {
            FileUtils2.openFileActivity(this, fileInfo);
            // 目录
            return;
        }

        if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
            // BrowseFileActivity reads this static list, so it is cleared and refilled with only
            // the image and video rows before the activity starts.
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            browseFileList.clear();
            //因为文件类型是多样的，因此，point不一定是media文件的序列
            int point = 0;
            // point is the position of the tapped file among the media rows only. For example,
            // with rows [doc, imgA, doc, imgB], tapping imgB gives a browse list [imgA, imgB] and
            // point 1. The match is by object identity.
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo item = fileList.get(i);
                if (FileUtils.isImageOrVideoType(item.mediatype)) {
                    browseFileList.add(item);
                    if (fileInfo == item) {
                        point = browseFileList.size() - 1;
                    }
                }
            }

            Bundle data = new Bundle();
            data.putString("parentfolderId", fileInfo.parentfolderid);
            data.putInt("position",point);
            data.putString("fileName", fileInfo.filename);

            ActivityUtils.startActivity(FolderSearchActivity.this,
                    BrowseFileActivity.class, data,
                    1, false);
        } else {
            FileUtils.openOrDownloadFile(this, mHandler, fileInfo);
        }
    }

    /**
     * Used for move (kind 1 with a target folder) and delete (kind 3 with a null target). Each
     * FileInfo becomes its filepath, and handleOperationResponse later matches those paths against
     * fileList.
     */
    public void sendFileOperation(String filepath,
                                  List<FileInfo> files, int actionKind) {

        SessionManager.getInstance().showWaitDialog(context);

        Entity3603 entity = new Entity3603();
        entity.setShowNetReqDialog(true);

        entity.meiid = SessionManager.getInstance().getUid();
        entity.action_kind = actionKind;
        entity.target_folder_path = filepath;
        List<String> path = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            path.add(files.get(i).filepath);
        }
        entity.filelist = path;
        entity.setHandler(mHandler);
        // The move, delete, rename and collect requests all use response type 1032.
        // responseSuccess tells them apart by entity class.
        entity.setResType(1032);

        ClientConnectFactory.getInstance().sendEntity(entity);

    }

    /**
     * 搜索文件，一开始不搜索
     */
    public void requestSearch(String data) {

        // The reply repeats keywords and offset, so handleSearchResponse can throw away results
        // that are no longer current.
        final Entity3611 entity = new Entity3611();
        entity.setShowNetReqDialog(true);
        entity.setMeiid(SessionManager.getInstance().getUid());
        entity.setKeywords(data);
        entity.setOffset(offset);
        entity.setQuerynums(pageSize);

        entity.setHandler(mHandler);
        entity.setResType(1025);

        showNetReqDialog();
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Every network reply arrives here. Message 1287 is cleared from mHandler, the request dialog
     * is hidden if the entity asked for one, and the entity is passed to the handler for its
     * class. Other entity types are ignored.
     */
    @Override
    public void responseSuccess(IEntity entity) {
        mHandler.removeMessages(1287);

        if (entity.isShowNetReqDialog())
            hideNetReqDialog();

        if (entity instanceof Entity3611) {
            handleSearchResponse((Entity3611) entity);
        } else if (entity instanceof Entity3603) {
            handleOperationResponse((Entity3603) entity);
        } else if (entity instanceof Entity3602) {
            handleRenameResponse((Entity3602) entity);
        } else if (entity instanceof Entity3301) {
            handleCollectResponse((Entity3301) entity);
        }

    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);

        if (entity.isShowNetReqDialog())
            hideNetReqDialog();

        // For an entity marked with status 8, a timed-out search is sent again with the same
        // keywords and the current offset, and any other request shows a timeout tip. Without that
        // status, the entity is resent unchanged.
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 3611) {
                DownloadHelper.showTimeoutTip(context, entity);
            } else
                requestSearch(((Entity3611) entity).keywords);
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    /**
     * operate_kind 1 collects and 0 cancels. A null or empty list sends nothing.
     */
    private void sendCollect(boolean isCollect,
                             List<FileInfo> lists) {
        if (lists == null || lists.size() == 0)
            return;

        showNetReqDialog();
        Entity3301 entity = new Entity3301();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.operate_kind = isCollect ? 1 : 0;
        entity.filelist = lists;

        entity.setHandler(mHandler);
        entity.setResType(1032);

        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * On any nonzero code, a known message from FileUtils is shown, or else "code-message". This
     * error pattern is repeated in the other handlers.
     */
    private void handleCollectResponse(Entity3301 entity) {
        if (entity.getCode() != 0) {
            String value = FileUtils.getErrorMessage(context, entity.getCode());
            if (value == null)
                ToastUtil.showText(
                        context, entity.getCode() + "-"
                                + entity.message);
            else
                ToastUtil.showText(context, value);

            return;
        }

        if (entity.filelist != null) {
            // Only the FileInfo objects inside the reply are marked. Rows in fileList change only
            // if they are those same objects.
            for (FileInfo fileInfo : entity.filelist) {
                fileInfo.alreadyCollect = (entity.operate_kind == 1);
            }
        }

        if (entity.operate_kind == 0) {
            ToastUtil.showResId(context,
                    R.string.collection_showToast_cancel);
        } else if (entity.operate_kind == 1) {
            ToastUtil.showResId(context,
                    R.string.fmt_photo_collect_success);
        }
    }

    /**
     * The dialog is closed first whatever the result. After a successful rename, the search is run
     * again from offset 0 so the new name shows.
     */
    private void handleRenameResponse(Entity3602 entity) {
        renameDialog.dismiss();

        if (entity.getCode() != 0) {
            String value = FileUtils.getErrorMessage(context, entity.getCode());
            if (value == null)
                ToastUtil.showText(
                        context, entity.getCode() + "-"
                                + entity.message);
            else
                ToastUtil.showText(context, value);

            return;
        }

        // 刷新数据
        onRefresh();
        ToastUtil.showResId(context,
                R.string.folder_rename_success);

    }

    private void handleOperationResponse(Entity3603 entity) {
        if (entity.getCode() != 0) {
            String value = FileUtils.getErrorMessage(context, entity.getCode());
            if (value == null)
                ToastUtil.showText(
                        context, entity.getCode() + "-"
                                + entity.message);
            else
                ToastUtil.showText(context, value);

            return;
        }

        // faillist holds the paths the server could not process. For a move, any failure shows a
        // toast naming the first failed file, with a different text when more than one failed.
        List<String> faillist = entity.faillist;
        switch (entity.action_kind) {
            // 移动文件夹
            case 1:
                if (faillist != null && faillist.size() > 0) {
                    String firstName = new File(faillist
                            .get(0)).getName();
                    if (faillist.size() > 1) {
                        ToastUtil.showText(
                                context,
                                String.format(getString(R.string.multy_move_fail),
                                        firstName));
                    } else {
                        ToastUtil.showText(context,
                                "\"" + firstName + "\"" + getString(R.string.move_fail));
                    }

                } else { // 移动成功的操作
                    // 移动成功，需要更新本地数据
                    for (FileInfo fileInfo : fileList) {
                        // A successful move only rewrites each moved row's path. For example,
                        // target "/x" and filename "c.txt" give "/x/c.txt". The row stays in the
                        // results.
                        if (entity.filelist.contains(fileInfo.filepath)) {
                            File destFile = new File(entity.target_folder_path, fileInfo.filename);
                            fileInfo.filepath = destFile.getAbsolutePath();
                        }
                    }
                    adapter.notifyDataSetChanged();
                    ToastUtil.showResId(context,
                            R.string.folder_move_success);
                }
                break;

            // 删除
            case 3:
                // 删除成功更新前端
                if (faillist != null && faillist.size() > 0) {
                    ToastUtil.showResId(
                            context, R.string.delete_error);
                }
                // 因为可能删除部分文件，因此，要根据3603中的filelist

                Iterator<FileInfo> iterator = fileList.iterator();
                while (iterator.hasNext()) {
                    FileInfo info = iterator.next();
                    if (entity.filelist.contains(info.filepath)) {
                        iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();

                ToastUtil.showResId(context,
                        R.string.delete_success);
                break;
            default:
                break;
        }
    }

    /**
     * The keyword and offset checks drop stale replies. If the user searches "a" and then "ab", a
     * late reply for "a" is ignored. A reply for offset 0 after the user has loaded more pages is
     * ignored too.
     */
    private void handleSearchResponse(Entity3611 entity) {

        if (entity.getCode() != 0) {
            String value = FileUtils.getErrorMessage(context, entity.getCode());
            if (value == null)
                ToastUtil.showText(
                        context, entity.getCode() + "-"
                                + entity.message);
            else
                ToastUtil.showText(context, value);

            return;
        }

        if (TextUtils.isEmpty(keyword))
            return;

        // 只处理与当前请求的关键字和偏移量一致的结果
        if (!keyword.equals(entity.keywords))
            return;

        if (offset != entity.offset)
            return;

        listView.stopRefresh();
        // The first page replaces the list; later pages are added to the end.
        if (offset == 0) { // 如果是第一页,则清除掉之前的所有数据
            fileList.clear();
        }
        fileList.addAll(entity.filelist);
        // stopLoadMore gets true when this page held results and false when it was empty.
        if (entity.filelist.size() > 0) {
            listView.stopLoadMore(true);
        } else {
            listView.stopLoadMore(false);
        }
        adapter.notifyDataSetChanged();

        if (fileList
                .size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            // 设置adapter中的搜索关键字
            adapter.setKeyWords(keyword);
            // 修改空view的显示内容
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Load-more is only on when more than 10 rows are shown. For example, 8 results leave
            // it off, and 50 turn it on.
            listView.setPullLoadEnable(!(fileList.size() <= 10));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 257 is the move target picker. A missing intent, an empty folder path or no
        // stored files sends nothing; otherwise a move (kind 1) is sent.
        if (requestCode == 257) { // 选择移动后的目录
            if (data == null)
                return;
            String folderPath = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folderPath))
                return;

            // 发送移动消息
            Logger.debug("FolderSearchActivity", "选择的文件夹为:" + folderPath);
            if (movingFiles == null || movingFiles.size() == 0)
                return;

            sendFileOperation(folderPath, movingFiles,
                    1);
        } else if (resultCode == 1282) {
            // 刷新所有的数据

            onRefresh();
        } else if (requestCode == 263) {
            // Request 263 returns from SelectShareSpaceActivity, and the share is handed to
            // FileUtils with the returned intent.
            FileUtils.handleShareIntent(context, mHandler, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("FolderSearchActivity", "onDestroy");

        if (deleteReceiver != null)
            unregisterReceiver(deleteReceiver);
    }

    /**
     * Turns each delete-photo broadcast into message 1286 on the local handler, which removes the
     * row with the matching fileid.
     */
    private class DeletePhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action
                    .equals("com.cydeza.delete_photo")) {
                String fileid = intent.getStringExtra("fileid");
                Message.obtain(handler,
                        1286, fileid)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void onRefresh() {
        if (TextUtils.isEmpty(keyword))
            return;
        offset = 0;
        requestSearch(keyword);
    }

    @Override
    public void onLoadMore() {
        offset += pageSize; // 偏移量
        requestSearch(keyword);
    }

    @Override
    public void onFileSaved(FileInfo info, String newName) {
        // 请求重命名
        requestRename(info, newName);
    }

    /**
     * Sends the old path, the new name and is_file to the server. The reply goes to
     * handleRenameResponse, which also closes the dialog.
     */
    private void requestRename(FileInfo fileInfo,
                               final String newname) {
        SessionManager.getInstance().showWaitDialog(this);
        Entity3602 entity = new Entity3602();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.filepath = fileInfo.filepath;
        entity.newname = newname;
        entity.is_file = fileInfo.is_file;

        entity.setHandler(mHandler);
        entity.setResType(1032);

        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean confirmFile(FileInfo info, String newName) {
        return true;
    }

    @Override
    public void onError(String msg) {

    }
}
