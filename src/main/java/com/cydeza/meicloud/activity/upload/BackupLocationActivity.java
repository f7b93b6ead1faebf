/*
 * Lets the user pick a remote destination folder for local files chosen on an earlier screen,
 * browse and create folders there, then queue the upload and show its progress. The selection is
 * read from the SessionManager soft cache and the screen closes at once if it is empty. Each
 * folder listing comes from two places: LoadSpaceFilesTask(2) jobs that post message 1283 to
 * uiHandler, and protocol requests 3001 or 3802 whose replies arrive through responseSuccess and
 * trigger further loads and paging. pathStack and scrollStack together record the navigation path.
 * Upload entities come back as message 1399, and observer updates are turned into 1361 progress
 * messages.
 */
package com.cydeza.meicloud.activity.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.CreateFolderDialog;
import com.cydeza.meicloud.dialog.InfoDialog;
import com.cydeza.meicloud.dialog.UploadProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.bmodel.Entity3601;
import com.cydeza.meicloud.protocol.bmodel.Entity3802;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadSpaceFilesTask;
import com.cydeza.meicloud.task.LoadSpaceFilesTask2;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupLocationActivity extends BaseTitleAct implements View.OnClickListener, FileOperationListener, XListView.XListViewListener {

    /**
     * Page size for the 3001/3802 requests; it is also the amount offset advances after each full
     * page.
     */
    private int pageSize = 100;
    /**
     * Starts at 500 and is sent with the first local load only; loadFileList sets it to 0 after
     * that first use.
     */
    private int loadLimit = (pageSize + 400);
    // 当前文件夹的路径
    private String folderPath = "0";
    private LazyExecutor taskExecutor;

    /**
     * Replaced wholesale by each 1283 message, so the adapter is told about the new list instead
     * of relying on mutation.
     */
    private List<FileInfo> fileList = new ArrayList<FileInfo>();
    private FileListAdapter adapter;
    /**
     * Paging offset for protocol requests; reset to 0 whenever a folder is opened or refreshed.
     */
    private int offset;

    private XListView listView;
    private CreateFolderDialog createFolderDialog;
    private Button createButton;
    private Button confirmButton;
    private List<FileInfo> selectedFiles;
    private TextView pathInfoText;
    private View emptyView;
    private TextView emptyFolderText;

    /**
     * First visible row restored after going back; taken from scrollStack in onBackPressed.
     */
    private int scrollPosition;
    private boolean restoreScroll;
    private String parentFolderPath;
    private String parentDisplayPath;
    /**
     * Navigation path with the root entry at index 0; scrollStack holds one scroll position per
     * entry, and both are pushed and popped together.
     */
    private List<FileInfo> pathStack = new ArrayList<>();
    private List<Integer> scrollStack = new ArrayList<>();
    /**
     * Set on entering a folder so the next loaded list is shown from the top.
     */
    private boolean scrollToTopPending;
    private int orderKind = 3;
    /**
     * When set, the next 1283 message scrolls to the folder with this name; it is cleared after
     * one use.
     */
    private String targetFileName;
    private View footerView;
    private TextView footerInfoText;
    private UploadProgressDialog progressDialog;
    private List<Entity3160> uploadEntities;
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is not running, for example from background
            // tasks that finish late, are dropped.
            if(!isRunning){
                return;
            }
            switch (msg.what){
                // 文件列表加载完成
                case 1283:
                    fileList = (List<FileInfo>) msg.obj;
                    // An empty list while a load is still in progress is not shown as empty; after
                    // 500 ms a 1287 message shows the loading dialog instead.
                    if(fileList.size()>0){
                        hideEmptyView();
                    }else{
                        if(loading){
                            sendEmptyMessageDelayed(1287, 500L);
                        }else{
                            showEmptyView();
                        }
                    }
                    adapter.notifyDataSetChanged(fileList);
                    // Only one scroll action runs per load, in this order of priority: restore the
                    // position after going back, jump to a named folder, then go to the top after
                    // entering a folder.
                    if(restoreScroll){
                        restoreScroll = false;
                        listView.setSelectionFromTop(scrollPosition,-1);
                    }else if(!TextUtils.isEmpty(targetFileName)){
                        // The search stops at the first entry that is not a folder, so only the
                        // leading run of folders is searched.
                        for(int i=0;i<fileList.size();i++){
                            FileInfo info = fileList.get(i);
                            if(info.is_file!=0){
                                break;
                            }
                            if(targetFileName.equals(info.filename)){
                                listView.smoothScrollToPositionFromTop(i,-1);
                            }
                        }
                        targetFileName = null;
                    }else if(scrollToTopPending){
                        scrollToTopPending = false;
                        listView.setSelection(0);
                    }
                    updateFolderCount();
                    // Create and confirm are enabled only below the root, and only when the first
                    // entry is not of mediatype 21.
                    if(!folderPath.equals("0") && (fileList.size()<=0 || fileList.get(0).mediatype!=21)){
                        confirmButton.setEnabled(true);
                        createButton.setEnabled(true);
                    }else{
                        confirmButton.setEnabled(false);
                        createButton.setEnabled(false);
                    }
                    break;
                // 仍在加载时显示加载框
                case 1287:
                    if(loading){
                        showNetReqDialog();
                    }
                    break;
                // 上传进度更新
                case 1361:
                    // If the user cancelled the progress dialog, later progress updates are
                    // ignored.
                    if(progressDialog == null){
                        return;
                    }
                    UploadProgressInfo item = (UploadProgressInfo) msg.obj;
                    updateUploadProgress(item.uploadedSize,item.totalSize,item.percent,item.speed);
                    // Once every queued entity is finished, the last folder in pathStack is
                    // opened, a toast is shown and the screen closes with result 1287.
                    if(item.totalCount==item.finishedCount){
                        progressDialog.dismiss();
                        progressDialog = null;
                        if(pathStack.size()>0){
                            FileInfo lastFolder = pathStack.get(pathStack.size()-1);
                            FileUtils2.openFileActivity(BackupLocationActivity.this,lastFolder,false);
                        }
                        ToastUtil.showResId(context,R.string.backup_complted);
                        finishWithResult();
                    }
                    break;
                // 上传任务列表
                case 1399:
                    // Stored for calculateUploadProgress, which sums progress over this list.
                    uploadEntities = (List<Entity3160>) msg.obj;
                    break;
            }
        }
    };

    /**
     * Result code 1287 tells the caller that the backup was started or finished here.
     */
    private void finishWithResult() {
        setResult(1287);
        finish();
    }

    private Context context = this;
    /**
     * True until a successful list reply arrives; it decides whether an empty list shows the empty
     * view or the delayed loading dialog.
     */
    private boolean loading = true;

    /**
     * Progress figures built on the executor thread and carried to the UI thread as the obj of
     * message 1361.
     */
    private class UploadProgressInfo{
        public long totalSize;
        public long uploadedSize;
        public int totalCount;
        public int finishedCount;
        public int percent;
        public long speed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSelectedFiles();
        // With nothing to upload the screen closes before any view or listener is set up.
        if(selectedFiles==null || selectedFiles.size()==0){
            finish();
            return;
        }
        initView();
        initData();
        bindListeners();
    }

    // 读取选择文件
    @SuppressWarnings("unchecked")
    private void loadSelectedFiles() {
        // The cached value is cast without a check; null is handled by the caller.
        selectedFiles = (List<FileInfo>) SessionManager.getInstance().getSoftCache("file_list");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_backup_location);
        initStatusBarDarkFont();
        listView = (XListView) findViewById(R.id.backup_location_listview);
        emptyView = findViewById(R.id.backup_location_include_empty);
        emptyFolderText = (TextView) findViewById(R.id.include_folderempty_tv);
        createButton = (Button) findViewById(R.id.backup_location_btn_create);
        confirmButton = (Button) findViewById(R.id.backup_location_btn_confirm);
        pathInfoText = (TextView) findViewById(R.id.backup_location_tv_info);
        footerView = View.inflate(context,R.layout.include_fileall_footer,null);
        footerInfoText = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
        // The footer shows the folder and file counts that updateFolderCount writes.
        listView.addFooterView(footerView);
    }

    @Override
    public void initData() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(titleView, getString(R.string.select_backup_path));
        confirmButton.setText(R.string.sure);
        pathInfoText.setText(String.format(getString(R.string.current_folder), ""));
        confirmButton.setEnabled(false);
        createButton.setEnabled(false);
        emptyFolderText.setText(R.string.empty_empty);
        // Local loads and protocol sends share one single-thread pool, so they run in the order
        // they were queued.
        taskExecutor = ExecutorPools.getSinglePool();
        FileInfo rootInfo = new FileInfo();
        rootInfo.filepath = folderPath;
        rootInfo.filename = getString(R.string.file);
        // Seeds the navigation stacks with the root so that confirm and back start from a known
        // base.
        pathStack.add(rootInfo);
        scrollStack.add(0);
        adapter = new FileListAdapter(context,fileList,this);
        adapter.setShowMore(false);
        listView.setAdapter(adapter);
        // The local list is loaded first so that cached entries can appear before the server
        // reply.
        loadFileList();
        loadCurrentFolder();
    }

    public void loadCurrentFolder(){
        // Picks the protocol by version: 3001 for the new protocol, 3802 otherwise. Both replies
        // are routed through responseSuccess.
        if (FileUtils.isNewProtocol()) {
            requestFileList();
        }else{
            requestFileListExt();
        }
    }

    /**
     * Queues a local listing task that posts 1283 to uiHandler. The first call also queues a
     * second task with a limit of 0, because it sets loadLimit to 0 and calls itself again; every
     * later call queues one task with limit 0.
     */
    private void loadFileList(){
        Runnable loadTask;
        if (FileUtils.isNewProtocol()) {
            String deviceSn = SessionManager.getInstance().getMainSn();
            loadTask = new LoadSpaceFilesTask2(context,uiHandler, folderPath, 0, loadLimit,orderKind,deviceSn);
        }else{
            loadTask = new LoadSpaceFilesTask(context,uiHandler, folderPath, 0, loadLimit,orderKind);
        }
        taskExecutor.execute(loadTask);
        if(loadLimit>0){
            loadLimit = 0;
            loadFileList();
        }
    }

    public void requestFileList() {
        Entity3001 entity = new Entity3001();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.offset = offset;
        entity.querynums = pageSize;
        entity.folder_path = folderPath;
        // The order is fixed at 3 here, while the local tasks use the orderKind field.
        entity.order_kind = 3;
        // Replies are delivered through mHandler and end up in responseSuccess or responseTimeout.
        entity.setHandler(mHandler);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        taskExecutor.execute(task);
    }

    public void requestFileListExt() {
        Entity3802 entity = new Entity3802();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.offset = offset;
        entity.querynums = pageSize;
        entity.folder_path = folderPath;
        entity.order_kind = 3;
        entity.setHandler(mHandler);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        taskExecutor.execute(task);
    }

    private void handleFileList3802(final Entity3802 netEntity){
        int requestNum;
        if(netEntity.reqFileList == null){
            requestNum = 0;
        }else{
			requestNum = netEntity.reqFileList.size();
        }

        int delCount;
        if (netEntity.dellist == null) {
            delCount = 0;
        } else {
            delCount = netEntity.dellist.size();
        }

        int listSize;
        if (netEntity.filelist == null) {
            listSize = 0;
        } else {
            listSize = netEntity.filelist.size();
        }

        listView.stopRefresh();
        // A reply for a folder the user has already left is ignored, although the pull-to-refresh
        // indicator is still stopped.
        if(!folderPath.equals(netEntity.folder_path)){
            return;
        }

        Logger.debug("BackupLocationActivity", "3802返回码为:" + netEntity.code + "--返回的个数为:" + listSize);

        if(netEntity.getCode() != 0){
            return;
        }

        // The parent paths from the reply are kept for onBackPressed when pathStack is empty.
        parentDisplayPath = netEntity.backParentDisplayPath;
        parentFolderPath = netEntity.backParentFolderPath;
        loading = false;

        Logger.debug("BackupLocationActivity", "localCount:"+ requestNum + "---delCount:"+delCount+"---fileCount:"+listSize);
        // The empty view is decided only on the first page (offset 0) with no local or server
        // entries.
        if(netEntity.offset==0 && requestNum==0 && listSize==0){
            showEmptyView();
        }else{
            hideEmptyView();
        }
        if(requestNum==0 && delCount==0 && listSize==0){
            return;
        }
        // The server reported changes, so the local list is reloaded to pick them up.
        loadFileList();
        // If there are deletions, the same offset is requested again. Otherwise paging goes on
        // only while a page is full. For example, with querynums 100, a reply with 40 local and 70
        // server entries (110 in total) moves offset to 100 and requests again, while 40 and 50
        // stop.
        if(delCount==0){
            if(requestNum==0 && listSize<netEntity.querynums){
                return;
            }
            if(listSize==0 && requestNum<netEntity.querynums){
                return;
            }
            if(requestNum+listSize<netEntity.querynums){
                return;
            }
            offset+=pageSize;
        }
        requestFileListExt();
    }

    private void bindListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        createButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        // Upload progress events reach uploadObserver from here until onDestroy detaches it.
        UploadManager.getInstance().mObservers.attach(uploadObserver);
    }

    private Observer uploadObserver = new Observer() {
        @Override
        public void update(Object object) {
            calculateUploadProgress();
        }
    };

    private void calculateUploadProgress(){
        // The list is copied to a local variable before queueing, so the background job sees a
        // stable reference.
        final List<Entity3160> entities = uploadEntities;
        if(entities==null || entities.size()==0){
            return;
        }
        if(progressDialog==null){
            return;
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UploadProgressInfo item = new UploadProgressInfo();
                // This runs on the executor thread and reads the list captured before queueing,
                // so the UI thread replacing or nulling uploadEntities does not affect it.
                int totalCount = entities.size();
                int finishedCount = 0;
                long uploadedSize = 0L;
                long totalSize = 0L;
                long speed = 0L;
                Entity3160 entity;
                for(int index=0;index<entities.size();index++){
                    entity = entities.get(index);
                    totalSize += entity.filesize;
                    // Status 4 counts as fully uploaded and status 3 adds its partial bytes and
                    // its bank_width to the speed; any other status adds only to the total. For
                    // example, sizes 100, 200 and 300 with statuses 4, 3 (uploadsize 50) and other
                    // give 150 of 600, 25%, and 1 of 3 finished.
                    if(entity.uploadStatus==4){
                        finishedCount++;
                        uploadedSize += entity.filesize;
                    }else if(entity.uploadStatus==3){
                        uploadedSize += entity.uploadsize;
                        speed += entity.bank_width;
                    }
                }
                item.totalSize = totalSize;
                item.uploadedSize = uploadedSize;
                item.totalCount = totalCount;
                item.finishedCount = finishedCount;
                item.speed = speed;
                // The calculation uses float so the ratio is not truncated to 0 before it is
                // multiplied by 100.
                item.percent = ((int) (item.uploadedSize*1.0F/item.totalSize*100));
                Message.obtain(uiHandler,1361,item).sendToTarget();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UploadManager.getInstance().mObservers.detach(uploadObserver);
    }

    // 更新文件夹个数和文件个数
    private void updateFolderCount() {
        // The footer stays blank at the root or when the folder is empty.
        if(fileList==null || fileList.size()==0){
            footerInfoText.setText("");
            return;
        }
        if("0".equals(folderPath)){
            footerInfoText.setText("");
            return;
        }
        int folders = 0;
        int files = 0;
        for(int index=0;index<fileList.size();index++){
            // is_file 0 means a folder; any other value is counted as a file.
            if(fileList.get(index).is_file==0){
                folders++;
            }else{
                files++;
            }
        }
        footerInfoText.setText(String.format(getString(R.string.folder_and_file_number),folders,files));
    }

    @Override
    public void responseSuccess(IEntity entity) {
        Logger.debug("BackupLocationActivity", "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());
        if (entity instanceof Entity3001){
            handleFileList3001((Entity3001) entity);
        }else if(entity instanceof Entity3601){
            handleCreateFolderReply((Entity3601) entity);
        }else if(entity instanceof Entity3802){
            handleFileList3802((Entity3802) entity);
        }
        // Any pending 1287 on mHandler is cleared and the request dialog is hidden after each
        // reply, whatever its type.
        mHandler.removeMessages(1287);
        hideNetReqDialog();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        // The request dialog is hidden only for entities that asked for it.
        if(entity.isShowNetReqDialog()){
            hideNetReqDialog();
        }
        switch (entity.getSubfunction()) {
            // List requests are resent with the current offset and folder, so paging resumes where
            // it stopped.
            case 3001:
                requestFileList();
                break;
            case 3601:
                // Status 8 means no resend; the timeout tip is shown instead.
                if(entity.containStatus(8)){
                    DownloadHelper.showTimeoutTip(context,entity);
                }else{
                    DownloadHelper.resendEntity(entity);
                }
                break;
            case 3802:
                requestFileListExt();
                break;
            default:
                DownloadHelper.showTimeoutTip(context,entity);
                break;
        }
    }

    // 显示文件为空提示
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    // 隐藏文件为空提示
    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    // 处理新建文件夹回复
    private void handleCreateFolderReply(Entity3601 entity3601){
        // The dialog is dismissed before the code is checked, so it closes on both success and
        // failure.
        createFolderDialog.dismiss();
        int code = entity3601.getCode();
        if(code!=0){
            String promptText = FileUtils.getErrorMessage(context,code);
            // If the code has no known message, the raw code and the server message are shown, for
            // example "-1-reason".
            if (null == promptText) {
                ToastUtil.showText(context, code + "-" + entity3601.message);
            } else {
                ToastUtil.showText(context, promptText);
            }
            return;
        }
        String promptText = String.format(getString(R.string.create_folder_success),entity3601.folder_name);
        ToastUtil.showText(context, promptText);
        // The parent folder is refreshed so that the new folder is listed when the user comes
        // back, and then the new folder is entered at once.
        onRefresh();
        FileInfo folderInfo = new FileInfo();
        // The path is built as parent path plus name, for example "/docs" and "new" give
        // "/docs/new".
        folderInfo.filepath = new File(entity3601.folder_path, entity3601.folder_name).getAbsolutePath();
        folderInfo.filename = entity3601.folder_name;
        enterFolder(folderInfo);
    }

    private void handleFileList3001(final Entity3001 netEntity){
        listView.stopRefresh();
        // Replies for folders other than the current one are ignored.
        if(!folderPath.equals(netEntity.folder_path)){
            return;
        }

        Logger.debug("BackupLocationActivity", "3001返回码为:" + netEntity.code + "--返回的个数为:"
                + (netEntity.filelist == null ? 0 : netEntity.filelist.size()));

        if(netEntity.getCode() != 0){
            // -4006 means the folder no longer exists, so the screen goes up one level.
            if(netEntity.getCode()==-4006){
                // 发现文件夹不存在，返回到上一个文件夹
                onBackPressed();
            }
            return;
        }

        parentDisplayPath = netEntity.backParentDisplayPath;
        parentFolderPath = netEntity.backParentFolderPath;
        loading = false;

        int requestNum;
        if(netEntity.reqFileList == null){
            requestNum = 0;
        }else{
            requestNum = netEntity.reqFileList.size();
        }

        int delCount;
        if (netEntity.dellist == null) {
            delCount = 0;
        } else {
            delCount = netEntity.dellist.size();
        }

        int listSize;
        if (netEntity.filelist == null) {
            listSize = 0;
        } else {
            listSize = netEntity.filelist.size();
        }

        Logger.debug("BackupLocationActivity", "localCount:"+ requestNum + "---delCount:"+delCount+"---fileCount:"+listSize);
        if(netEntity.offset==0 && requestNum==0 && listSize==0){
            showEmptyView();
        }else{
            hideEmptyView();
        }
        if(requestNum==0 && delCount==0 && listSize==0){
            return;
        }
        loadFileList();
        // Unlike the 3802 handler there is no combined-count check. For example, with querynums
        // 100, 40 local and 30 server entries still page on, because neither count alone is zero.
        if(delCount==0){
            if(requestNum==0 && listSize<netEntity.querynums){
                return;
            }
            if(listSize==0 && requestNum<netEntity.querynums){
                return;
            }
            offset+=pageSize;
        }
        requestFileList();
    }

    private void enterFolder(FileInfo fileInfo) {
        // Only folders (is_file 0) can be entered; taps on files do nothing.
        if (fileInfo.is_file != 0) {
            return;
        }
        // The current scroll position is saved with the path entry so that going back can restore
        // it.
        int scrollPosition = listView.getFirstVisiblePosition();
        pathStack.add(fileInfo);
        scrollStack.add(scrollPosition);
        scrollToTopPending = true;
        navigateToFolder(fileInfo);
    }

    private void navigateToFolder(FileInfo info) {
        openFolder(info.filepath,info.filename);
    }

    public void openFolder(String folderPath, String folderName) {
        // The list is cleared and loading is set before the requests go out, so the old folder's
        // rows never show under the new path and an empty first result shows the spinner rather
        // than the empty view.
        offset = 0;
        this.folderPath = folderPath;
        hideEmptyView();
        fileList.clear();
        adapter.notifyDataSetChanged();
        loading = true;
        loadFileList();
        loadCurrentFolder();
        // At the root the label shows no folder name.
        if(this.folderPath.equals("0")){
            pathInfoText.setText(String.format(getString(R.string.current_folder),""));
        }else{
            pathInfoText.setText(String.format(getString(R.string.current_folder),folderName));
        }
    }

    @Override
    public void onError(String errorType) {
        // The string from this callback is used as the name of the new folder, created under the
        // current folderPath.
        requestCreateFolder(errorType);
    }
    /**
     * 请求新建文件夹
     *
     * @param folderName 新建的文件夹名称
     */
    private void requestCreateFolder(String folderName) {
        showNetReqDialog();
        Entity3601 entity3601 = new Entity3601();
        entity3601.setShowNetReqDialog(true);
        entity3601.setMeiid(SessionManager.getInstance().getUid());
        entity3601.folder_path = folderPath;
        entity3601.folder_name = folderName;
        entity3601.setHandler(mHandler);
        entity3601.setResType(1032);
        // This entity is sent straight through the client connection rather than the executor; the
        // reply reaches handleCreateFolderReply.
        ClientConnectFactory.getInstance().sendEntity(entity3601);
    }

    @Override
    public boolean confirmFile(FileInfo fileInfo,String saveFileName) {
        // Returns false only when another entry in the current folder has the same name, ignoring
        // case; for example, "Readme" clashes with "README". With an empty list any name is
        // accepted.
        if(fileList==null || fileList.size()==0){
            return true;
        }
        for(int index=0;index<fileList.size();index++){
            if(saveFileName.equalsIgnoreCase(fileList.get(index).filename)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // A refresh restarts paging from the first page and reloads the local list.
        offset = 0;
        loadFileList();
        loadCurrentFolder();
    }

    @Override
    public boolean existsEdit() {
        return true;
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String saveFileName) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.backup_location_btn_create:
                // No folders can be created at the root.
                if("0".equals(folderPath)){
                    return;
                }
                if(createFolderDialog==null){
                    createFolderDialog = new CreateFolderDialog(context,this);
                }
                createFolderDialog.show();
                break;
            case R.id.backup_location_btn_confirm:
                StringBuilder builder = new StringBuilder();
                // The relative target path joins the names of the entries after the root. For
                // example, [root, "Photos", "Trips"] gives "Photos/Trips" on Android.
                if(pathStack.size()>1){
                    for(int index=1;index<pathStack.size();index++){
                        FileInfo item = pathStack.get(index);
                        if(builder.length()>0){
                            builder.append(File.separator);
                        }
                        builder.append(item.filename);
                    }
                }
                selectedPath = builder.toString();
                // If the device cannot be reached, the upload is queued without overwrite and with
                // the progress dialog, and no confirm dialog is shown.
                if(!SessionManager.getInstance().isCurrentDeviceReachable()){
                    startUpload(false,true);
                }else{
                    new ConfirmDialog(context, 7,this).show();
                }
                break;

            case R.id.item_file_rl_root:
                // The adapter stores the row position in the view tag.
                int position = (Integer) v.getTag(R.id.position);
                FileInfo fileInfo = fileList.get(position);
                if(null == fileInfo){
                    return;
                }
                enterFolder(fileInfo);
                break;
            case R.id.item_file_disk_rl_1:
            case R.id.item_file_disk_rl_2:
                fileInfo = (FileInfo) v.getTag(R.id.obj);
                if(null == fileInfo){
                    return;
                }
                enterFolder(fileInfo);
                break;
            case R.id.dialog_confirm_tv_cancel:
                Integer dialogType = (Integer) v.getTag(R.id.position);
                if (dialogType == null) {
                    return;
                }
                switch (dialogType){
                    // Cancel on dialog type 7 queues the upload without overwrite and without a
                    // progress dialog, then closes the screen without a result.
                    case 7:
                        startUpload(false,false);
                        finish();
                        break;
                }
                break;
            case R.id.dialog_confirm_tv_confirm:
                dialogType = (Integer) v.getTag(R.id.position);
                if (dialogType == null) {
                    return;
                }
                switch (dialogType){
                    case 7:
                        // Confirm queues the upload with overwrite and shows the progress dialog.
                        startUpload(true,true);
                        break;
                }
                break;
            case R.id.upload_progress_btn_backstage:
                new InfoDialog(this,this).show();
                break;
            case R.id.upload_progress_btn_cancel:
                // Each queued entity is removed from UploadManager. The references are dropped so
                // that later 1361 messages and observer updates stop early.
                if(uploadEntities!=null && uploadEntities.size()>0){
                    for(int index=0;index<uploadEntities.size();index++){
                        UploadManager.getInstance().removeUpload(uploadEntities.get(index));
                    }
                }
                progressDialog = null;
                uploadEntities = null;
                break;
            case R.id.dialog_info_tv_iknow:
                // Reached from InfoDialog, which the backstage button opens; the upload goes on in
                // the background while the screen closes with result 1287.
                finishWithResult();
                break;
        }
    }

    private String selectedPath;

    private void startUpload(boolean overwrite,boolean popupDialog){
        if(TextUtils.isEmpty(folderPath)){
            ToastUtil.showResId(context, R.string.please_select_upload_folder);
            return;
        }

        long totalSize = 0;
        List<String> paths = new ArrayList<>();
        // The total size is summed here so that the progress dialog can show a total before any
        // entity reports.
        for(FileInfo fileInfo:selectedFiles){
            totalSize += fileInfo.filesize;
            paths.add(fileInfo.localpath);
        }
        // UploadManager is handed this message; its obj arrives in uiHandler as the list of upload
        // entities.
        Message message = Message.obtain(uiHandler,1399);
        UploadManager.getInstance().addManualUploadList(paths,folderPath,selectedPath,overwrite,message);

        // Without the dialog, progress is never shown, because both calculateUploadProgress and
        // updateUploadProgress need progressDialog.
        if(!popupDialog){
            return;
        }

        progressDialog = new UploadProgressDialog(this,this);
        progressDialog.show();
        updateUploadProgress(0,totalSize,0,0);
    }

    private void updateUploadProgress(long uploadedSize,long totalSize,int percent,long speed){
        if(progressDialog==null){
            return;
        }
        // The title shows the sizes done and in total with one decimal place, for example
        // "...(1.5MB/6.0MB)", depending on how formatFileSizeDigits formats units.
        String title = String.format("%s...(%s/%s)",getString(R.string.backup_ing), FileUtils.formatFileSizeDigits(uploadedSize,1),FileUtils.formatFileSizeDigits(totalSize,1));
        progressDialog.setTitle(title);
        progressDialog.setProgress(percent);

        String speedStr = null;
        // A zero speed passes null, so no speed text is shown.
        if(speed > 0){
            speedStr = FileUtils.formatFileSizeDigits(speed,2)+"/S";
        }

        progressDialog.setSpeed(speedStr);
    }

    // 返回上级文件夹
    @Override
    public void onBackPressed() {
        // At the root, back closes the screen as usual.
        if(folderPath.equals("0")){
            super.onBackPressed();
            return;
        }
        mHandler.removeMessages(1287);
        // The current folder is popped first, so the new top of pathStack is the folder to go back
        // to.
        if(pathStack.size()>0){
            pathStack.remove(pathStack.size()-1);
        }
        if(scrollStack.size()>0){
            scrollPosition = scrollStack.get(scrollStack.size()-1);
            scrollStack.remove(scrollStack.size()-1);
        }else{
            scrollPosition = 0;
        }
        FileInfo lastFolderInfo;
        if(pathStack.size()>0){
            lastFolderInfo = pathStack.get(pathStack.size()-1);
        }else{
            // If the stack is empty, the server-reported parent is used, named after the display
            // path when there is one. Without either, the root entry is rebuilt and pushed again
            // so that the stacks regain their base.
            if(!TextUtils.isEmpty(parentFolderPath)){
                lastFolderInfo = new FileInfo();
                lastFolderInfo.filepath = parentFolderPath;
                if(TextUtils.isEmpty(parentDisplayPath)){
                    lastFolderInfo.filename = new File(parentFolderPath).getName();
                }else{
                    lastFolderInfo.filename = new File(parentDisplayPath).getName();
                }
            }else{
                lastFolderInfo = new FileInfo();
                lastFolderInfo.filepath = "0";
                lastFolderInfo.filename = getString(R.string.file);
                pathStack.add(lastFolderInfo);
                scrollStack.add(0);
            }
        }
        // The next 1283 message restores the scroll position popped above instead of jumping to
        // the top.
        restoreScroll = true;
        navigateToFolder(lastFolderInfo);
    }

    public void onDialogDismiss() {

    }
}
