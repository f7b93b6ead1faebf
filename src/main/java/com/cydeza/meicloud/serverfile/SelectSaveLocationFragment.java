/*
 * Lets the user pick a destination folder on a bound device and returns that folder path and the
 * device serial to the hosting activity. Navigation uses two parallel stacks: pathStack holds the
 * FileInfo of each level entered, starting from a root whose path is "-1" (the device list), and
 * positionStack holds one list scroll index per level. Opening a level first shows rows read
 * locally by LoadFilesTask on an executor, then sends a 3001 list request to the device. Both
 * results arrive on the main-thread handler, which drops any result whose path no longer matches
 * the top of pathStack. A 3001 reply that reports changes triggers another local read and, when
 * the page came back full, a request for the next page.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.ShareTaskActivity;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.DownloadToShellCloudBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.dialog.CreateFolderDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.Entity3601;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择文件保存位置（设备 / 网盘 / 文件夹）
 */
public class SelectSaveLocationFragment extends BaseFragment implements View.OnClickListener,
        FileOperationListener, XListView.XListViewListener {
    private CreateFolderDialog createFolderDialog;
    /**
     * Used both as the querynums of each 3001 request and as the step added to offset when paging
     * forward.
     */
    private int pageSize = 300;
    // 用于保存上一次进入目录前的 ListView 滚动位置索引
    private List<Integer> positionStack = new ArrayList<>();
    // 文件路径堆栈：记录用户进入的层级路径，用于实现“返回上一级”功能
    private List<FileInfo> pathStack = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        initData();
        bindListeners();
    }

    private XListView listView;
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyIcon;
    private TextView createButton;
    private TextView confirmButton;
    private DownloadToShellCloudBean downloadBean;
    private List<FileInfo> initialList;
    private List<FileInfo> fileList;
    private FileListAdapter adapter;
    private int offset;
    private LazyExecutor taskExecutor;
    private String deviceSn;
    private int lastItemCount;
    private boolean checkMode;
    private boolean allChecked;

    private void bindViews() {
        listView = ((XListView) rootView.findViewById(R.id.select_save_location_listview));
        emptyView = rootView.findViewById(R.id.file_include_empty);
        emptyText = (TextView) rootView.findViewById(R.id.include_folderempty_tv);
        emptyIcon = (ImageView) rootView.findViewById(R.id.include_folderempty_iv);
        createButton = (TextView) rootView.findViewById(R.id.select_save_location_tv_create);
        confirmButton = (TextView) rootView.findViewById(R.id.select_save_location_tv_confirm);
    }

    private void initData() {
        try {
            // A missing or wrongly typed cache entry throws here, and the catch only finishes the
            // activity.
            downloadBean = (DownloadToShellCloudBean) SessionManager.getInstance().getSoftCache("DownloadToShellCloudBean");
            initialList = downloadBean.fileList;
        } catch (Exception e) {
            activity.finish();
        }

        if (initialList == null || initialList.size() == 0) {
            activity.finish();
            Logger.debug("SelectSaveLocationFragment", "获取到的集合为空");
        }

        // This root sentinel stays at the bottom of pathStack, because isBackHandled stops at path
        // "-1" before popping. That keeps currentFolderPath from ever reading an empty stack.
        FileInfo root = new FileInfo();
        root.filepath = "-1"; // -1 表示根节点（设备列表）
        pathStack.add(root);

        adapter = new FileListAdapter(activity, fileList, this);
        adapter.setShowMore(false); // 此页面隐藏文件更多操作菜单
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false); // 禁用上拉加载更多

        taskExecutor = ExecutorPools.getPool2();
        // The root's scroll slot; positionStack gains one entry for every FileInfo pushed onto
        // pathStack.
        positionStack.add(0);
    }

    /**
     * Runs on the thread that created the fragment. Local list results (1283) and protocol replies
     * (1025 success, 1026 error) are all applied here, so the list and the stacks are only changed
     * on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 本地文件列表加载完成
                case 1283: {
                    if (checkMode) {// 如果是编辑模式 则不接收数据库返回的数据信息
                        return;
                    }
                    // objs[0] is the path the task was created with. Comparing it with the current
                    // top of the stack drops replies for a folder the user has already left.
                    Object[] objs = (Object[]) msg.obj;
                    String path = (String) objs[0];
                    String currentPath = currentFolderPath();
                    if (!path.equals(currentPath)) {
                        return;
                    }
                    fileList = (List<FileInfo>) objs[1];
                    // 存在数据时，隐藏空视图
                    if (fileList != null && fileList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    }
                    // 根设备节点特殊处理：自动进入唯一的设备
                    if (path.equals("-1")) {
                        // If exactly one device is bound, the device list is skipped: that device
                        // is pushed and opened at once. isBackHandled uses lastItemCount == 1 to
                        // leave the screen instead of showing this one-row list again.
                        lastItemCount = fileList != null ? fileList.size() : 0;
                        if (lastItemCount == 1) {
                            FileInfo fileInfo = fileList.get(0);
                            int currentVisiblePosition = listView.getFirstVisiblePosition();
                            pathStack.add(fileInfo);
                            positionStack.add(currentVisiblePosition);
                            openFolder(fileInfo);
                            return;
                        }
                    }
                    adapter.notifyDataSetChanged(fileList);
                    // Restores the scroll index saved in positionStack for this folder when a
                    // child was entered; a fresh folder starts at 0.
                    listView.setSelectionFromTop(lastScrollPosition(), -1);
                }
                break;
                // 实体任务
                case 1025:
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    try {
                        // Exceptions are only printed, so a bad reply does not stop the handler
                        // from processing later messages.
                        onEntityResult(entity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1026:
                    entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    try {
                        onEntityError(entity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void bindListeners() {
        listView.setXListViewListener(this);

        createButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_device_list_rl_root:// 设备项
            case R.id.item_file_disk_rl_1:// 网盘项
            case R.id.item_file_disk_rl_2: {
                // Device and disk rows carry their FileInfo in the R.id.obj tag. Plain file rows
                // carry only an index into fileList, under R.id.position.
                FileInfo fileInfo = (FileInfo) v.getTag(R.id.obj);
                if (fileInfo == null) return;
                onFileClicked(fileInfo);
            }
            break;
            case R.id.item_file_rl_root: {
                int position = (int) v.getTag(R.id.position);
                FileInfo fileInfo = fileList.get(position);
                if (fileInfo == null) return;
                onFileClicked(fileInfo);
            }
            break;
            case R.id.select_save_location_tv_create:
                if (createFolderDialog == null) createFolderDialog = new CreateFolderDialog(activity, this);
                createFolderDialog.show();
                break;
            case R.id.select_save_location_tv_confirm: { // 【确定保存位置】
                Intent intent = new Intent();
                // The result is read from the top of pathStack, so it is whatever level is shown.
                // The button is disabled at "-1" and "0" by setConfirmEnabled.
                intent.putExtra("folderPath", currentFolderPath());
                intent.putExtra("deviceSn", deviceSn);
                activity.setResult(0x511, intent);
                activity.finish();
            }
            break;
            case R.id.dialog_confirm_tv_confirm: {
                Bundle bundle = new Bundle();
                // Opens ShareTaskActivity in showMode 2 for the current device, then closes this
                // screen.
                bundle.putInt("showMode", 2);
                bundle.putString("device_sn", deviceSn);
                ActivityUtils.startActivity(activity, ShareTaskActivity.class, bundle, false);
                activity.finish();
            }
            break;
            case R.id.dialog_confirm_tv_cancel: {// 取消
                activity.finish();
            }
            break;
        }
    }

    private void onFileClicked(FileInfo fileInfo) {
        // In check mode a tap only toggles the mark. allChecked is rescanned only when an item
        // becomes checked; for example, with 3 rows of which 2 are checked, checking the third
        // sets it true. Unchecking any row sets it false directly.
        if (checkMode) {
            fileInfo.isCheck = !fileInfo.isCheck;
            if (fileInfo.isCheck) {
                allChecked = true;
                for (int i = 0; i < fileList.size(); i++) {
                    if (!fileList.get(i).isCheck) {
                        allChecked = false;
                        break;
                    }
                }
            } else allChecked = false;
            adapter.notifyDataSetChanged();
            return;
        }
        // Only folders (is_file == 0) are entered. The scroll position of the level being left is
        // saved in place, and a 0 is pushed for the new level so it opens at the top.
        if (fileInfo.is_file == 0) {
            int currentVisiblePosition = listView.getFirstVisiblePosition();
            positionStack.set(positionStack.size() - 1, currentVisiblePosition);
            pathStack.add(fileInfo);
            positionStack.add(0);
            openFolder(fileInfo);
        }
    }

    /**
     * Callers must push fileInfo onto pathStack first, because updateEmptyView, fetchFileList and
     * loadFiles all read the path from the top of the stack.
     */
    private void openFolder(FileInfo fileInfo) {
        String path = fileInfo.filepath;
        if (fileList != null) fileList.clear();
        adapter.notifyDataSetChanged();
        // Paging restarts for each folder; onFileListResult later advances offset by pageSize.
        offset = 0;
        updateEmptyView();
        // The empty view is configured but hidden; onFileListResult shows it only once the first
        // page (offset 0) comes back with no entries.
        emptyView.setVisibility(View.GONE);
        if (path.equals("-1") || path.equals("0")) {
            setConfirmEnabled(false);
        } else {
            setConfirmEnabled(true);
        }
        // Later requests, and LoadFilesTask when it runs, use this deviceSn field, so it must be
        // set before fetchFileList and loadFiles.
        deviceSn = fileInfo.yunbang_sn;
        fetchFileList();
        // 非根路径(设备列表)向设备拉取目录文件
        if (!path.equals("-1")) {
            loadFiles();
        }
    }

    private void setConfirmEnabled(boolean enable) {
        createButton.setEnabled(enable);
        confirmButton.setEnabled(enable);
    }

    private void updateEmptyView() {
        String path = currentFolderPath();
        String text;
        int iconRes;
        // Picks text and icon by level: "-1" is the device list, "0" is a device's top level, and
        // anything else is an ordinary folder.
        if (path.equals("-1")) {
            text = getString(R.string.current_not_device);
            iconRes = R.drawable.style1_shellcloud;
        } else if (path.equals("0")) {
            text = getString(R.string.current_not_disk);
            iconRes = R.drawable.disk_empty_icon;
        } else {
            text = getString(R.string.no_file_o);
            iconRes = R.drawable.file_empty_icon;
        }
        emptyText.setText(text);
        emptyIcon.setImageResource(iconRes);

        // Forces the icon to a 125 dp square whichever drawable was chosen.
        int size = DensityUtils.dpToPx(125.0F);
        ViewGroup.LayoutParams params = emptyIcon.getLayoutParams();
        params.width = params.height = size;
        emptyIcon.setLayoutParams(params);
    }

    private void fetchFileList() {
        // The task captures the current path at submission, so the handler can tell whether the
        // result is still wanted.
        taskExecutor.execute(new LoadFilesTask(currentFolderPath(), handler, 0, 0, 3));
    }

    // 文件文件夹目录信息拉取任务
    public class LoadFilesTask implements Runnable {

        private String path;
        private Handler resultHandler;
        private int sortType;
        private int offset;
        private int pageSize;

        public LoadFilesTask(String path, Handler resultHandler, int sortType, int offset, int pageSize) {
            this.path = path;
            this.resultHandler = resultHandler;
            this.sortType = sortType;
            this.offset = offset;
            this.pageSize = pageSize;
        }

        @Override
        public void run() {
            Object[] objs = new Object[2];
            objs[0] = path;
            // 根目录
            if (path.equals("-1")) {
                // At the root, the device rows are loaded for the current user, and each one's
                // filepath is rewritten to "0". Opening a device therefore moves to the "0" level.
                long meiid = SessionManager.getInstance().getUid();
                List<FileInfo> fileInfos = BindYunbangManager.getInstance().queryFileInfos(meiid, null);
                objs[1] = fileInfos;
                if (fileInfos != null) {
                    for (int i = 0; i < fileInfos.size(); i++) {
                        FileInfo info = fileInfos.get(i);
                        info.filepath = "0"; // 0表示设备项
                    }
                }
            } else {
                // Reads the outer fragment's deviceSn when the task runs, not when it was created.
                objs[1] = SpaceFilesDbManager.queryFiles(deviceSn, path, sortType, offset, pageSize);
            }

            Message.obtain(resultHandler, 1283, objs).sendToTarget();
        }
    }

    /**
     * 一个堆栈进出模型，当做路径回退使用
     */
    private String currentFolderPath() {
        int size = pathStack.size();
        FileInfo fileInfo = pathStack.get(size - 1);
        return fileInfo.filepath;
    }

    /**
     * Serial of the device for the level being shown, used as the target of folder creation.
     */
    private String currentDeviceSn() {
        int size = pathStack.size();
        FileInfo fileInfo = pathStack.get(size - 1);
        return fileInfo.yunbang_sn;
    }

    /**
     * Returns the saved scroll index for the current level, which is 0 for a level just entered.
     */
    private int lastScrollPosition() {
        int size = positionStack.size();
        Integer integerValue = positionStack.get(size - 1);
        return integerValue;
    }

    /**
     * Turns check mode on or off to match the flag and clears every check mark, so no selection
     * survives the switch.
     */
    @Override
    public void onUserVisibleChanged(boolean visible) {
        checkMode = visible;
        allChecked = false;
        adapter.setCheckModel(checkMode);
        if (fileList != null) {
            for (FileInfo fileInfo : fileList) fileInfo.isCheck = false;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isBackHandled() {
        // 退出多选模式
        if (checkMode) {
            onUserVisibleChanged(false);
            return true;
        }
        String currentFolderPath = currentFolderPath();
        //设备列表
        if (currentFolderPath.equals("-1")) {
            return false;
        }
        handler.removeMessages(1287);
        // 先清除掉当前的路径
        if (pathStack.size() > 0) {
            pathStack.remove(pathStack.size() - 1);
        }
        positionStack.remove(positionStack.size() - 1);
        // 再次获取上次的列表地址
        FileInfo fileInfo = pathStack.get(pathStack.size() - 1);
        String path = fileInfo.filepath;
        // Returning to a root that was skipped because only one device exists lets the host handle
        // back, which closes the screen rather than showing the one-device list.
        if (path.equals("-1") && lastItemCount == 1) {
            return false;
        } else {
            openFolder(fileInfo);
            return true;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_select_save_location;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Rereads local data for the current level each time the fragment becomes visible.
        fetchFileList();
    }

    @Override
    public void onRefresh() {
        // The device list has nothing to pull from a device, so the pull-to-refresh spinner is
        // stopped at once.
        if (currentFolderPath().equals("-1")) {// 根节点不拉取
            listView.stopRefresh();
        } else
            loadFiles();
    }

    public void loadFiles() {
        // Requests one page of the current folder, starting at offset, in order kind 3. The reply
        // is routed back through handler.
        Entity3001 entity3001 = new Entity3001();
        entity3001.meiid = SessionManager.getInstance().getUid();
        entity3001.offset = offset;
        entity3001.querynums = pageSize;
        entity3001.folder_path = currentFolderPath();
        entity3001.order_kind = 3;
        entity3001.setDeviceSn(deviceSn);

        entity3001.setHandler(handler);
        entity3001.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity3001);
        taskExecutor.execute(task);
    }

    // 创建文件夹
    private void createFolder(String folderName) {
        // Unlike a list request, this entity is sent directly rather than through the executor,
        // with its blocking dialog flag set. That is why onEntityResult calls resetBus when the
        // reply arrives.
        releaseBus();
        String currentFolderPath = currentFolderPath();
        Entity3601 entity = new Entity3601();
        entity.setShowNetReqDialog(true);// 显示阻塞
        entity.setMeiid(SessionManager.getInstance().getUid());// 用户id
        entity.folder_path = currentFolderPath;// 当前文件路径
        entity.folder_name = folderName;// 文件夹名称
        entity.setHandler(handler);
        entity.setDeviceSn(currentDeviceSn());
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Dispatches a successful reply by entity type after releasing the blocking state taken for
     * requests that showed a dialog.
     */
    protected void onEntityResult(IEntity entity) {
        // 阻塞取消
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (entity instanceof Entity3001) {
            onFileListResult((Entity3001) entity);
        } else if (entity instanceof Entity3601) {
            onCreateFolderResult((Entity3601) entity);
        }
    }

    private void onCreateFolderResult(Entity3601 entity3601) {
        createFolderDialog.dismiss();
        // FileUtils.getErrorMessage supplies text for known codes; otherwise the raw code and
        // server message are shown.
        if (entity3601.getCode() != 0) {
            // 权限错误
            String text = FileUtils.getErrorMessage(activity, entity3601.getCode());
            if (text == null) { // 其他错误
                text = entity3601.getCode() + "-" + entity3601.message;
                ToastUtil.showText(activity, text);
            } else { // 权限错误
                ToastUtil.showText(activity, text);
            }
        } else {
            String text = String.format(getString(R.string.create_folder_success), entity3601.folder_name);
            ToastUtil.showText(activity, text);
            // The new folder's path is built as parent path plus name and passed to onFileClicked,
            // the same route a tap takes, so the folder is entered with the scroll position saved.
            FileInfo fileInfo = new FileInfo();
            fileInfo.filepath = new File(entity3601.folder_path, entity3601.folder_name).getAbsolutePath();
            fileInfo.filename = entity3601.folder_name;
            fileInfo.yunbang_sn = entity3601.getDeviceSn();// 更新设备id
            onFileClicked(fileInfo);
        }
    }

    private void onFileListResult(Entity3001 entity3001) {
        if (listView != null)
            listView.stopRefresh();
        int itemCount = entity3001.reqFileList == null ? 0 : entity3001.reqFileList.size();
        int deleteCount = entity3001.dellist == null ? 0 : entity3001.dellist.size();
        int fileCount = entity3001.filelist == null ? 0 : entity3001.filelist.size();
        // 此时返回的文件列表不属于当前页面
        if (!currentFolderPath().equals(entity3001.folder_path)) {
            return;
        }
        if (entity3001.getCode() != 0) {
            if (entity3001.getCode() == -4006) {
                // For code -4006 the screen steps back one level as if back had been pressed.
                isBackHandled();// 返回上一级目录
            }
            return;
        } else {
            if (entity3001.offset == 0 && (itemCount == 0) && (fileCount == 0)) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
        // 有变化时重新读取本地列表
        if (itemCount != 0 || deleteCount != 0 || (fileCount != 0)) {
            fetchFileList();
        } else {
            return;
        }

        // If nothing was deleted, the sync stops once a page comes back shorter than querynums.
        // With pageSize 300: 120 items and 0 files stops; 300 items moves offset to 300 and
        // requests again. When deletions were reported, the same offset is requested again.
        if (deleteCount == 0) { //网盘本次未删除文件
            if (itemCount == 0 && fileCount < entity3001.querynums) {
                //列表中加载完所有数据
                return;
            } else if (fileCount == 0 && itemCount < entity3001.querynums) {
                return;
            } else if (itemCount + fileCount < entity3001.querynums) {
                return;
            }
            offset += pageSize;
        }
        loadFiles();
    }

    protected void onEntityError(IEntity entity) {
        // 阻塞取消
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        // A failed list request still has to stop the refresh spinner, or it would keep spinning.
        if (entity.getSubfunction() == 3001) {
            if (listView != null)// 取消刷新
                listView.stopRefresh();
        }
        // With status 8, list requests are resent and all other requests show a timeout tip.
        // Without it, only 3603 and 3909 show the tip and everything else is resent.
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 3001)
                DownloadHelper.showTimeoutTip(activity, entity);
            else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            switch (entity.getSubfunction()) {
                case 3603:
                case 3909:
                    DownloadHelper.showTimeoutTip(activity, entity);
                    break;
                default:
                    DownloadHelper.resendEntity(entity);
                    break;
            }
        }
    }


    @Override
    public void onError(String folderName) {
        createFolder(folderName);
    }

    @Override
    public boolean confirmFile(FileInfo fileInfo, String folderName) {
        // Returns false when a name in the current list matches ignoring case, for example
        // "Photos" against "photos". An empty or not yet loaded list accepts any name.
        if (fileList == null || fileList.size() == 0)
            return true;
        for (int i = 0; i < fileList.size(); ++i) {
            FileInfo item = fileList.get(i);
            if (folderName.equalsIgnoreCase(item.filename)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String fileName) {

    }

    public void onDialogDismissed() {

    }

}
