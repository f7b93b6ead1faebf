/*
 * Lets the user browse one device's server folders and pick files, which are then handed to the
 * host's FileSelectionListener. folderStack and scrollPositions are kept in step, one entry per
 * level, and the top of folderStack is the current path. Each folder is filled from two sources on
 * requestManager: a LoadFileListTask result that messageHandler takes under 1283, and an
 * Entity3001 network request whose reply comes back as 1025 or 1026. A successful network page
 * triggers a fresh local load and, if more rows may exist, the next page. onActivityCreated must
 * run initAdapter before onVisible, because getCurrentPath needs the root entry it pushes.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.FileListAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadFileListTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;

public class SelectServerFilesFragment extends BaseFragment implements View.OnClickListener, XListView.XListViewListener {

    /**
     * Argument key under which newInstance stores the device serial that onCreate reads back.
     */
    private static final String KEY_DEVICE_SN = "device_sn";

    /**
     * 加载文件列表所需参数
     */
    private int offset; // 文件列表请求的偏移量
    /**
     * Sent as querynums; handleFileList compares the reply's row counts with it to decide whether
     * another page exists.
     */
    private int pageSize = 300; // 文件每一次请求的最大数量
    /**
     * Taken from ExecutorPools.getPool2 in initAdapter; both the local load task and the network
     * request task run on it.
     */
    private LazyExecutor requestManager; //请求管理器
    private String deviceSn; //设备sn
    /**
     * Stays null until the first local result arrives; case 1283 replaces it wholesale and an
     * offline reply sets it back to null, so every reader checks for null.
     */
    private List<FileInfo> fileList; //文件列表


    private FileListAdapter adapter;
    private XListView listView;
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyIcon;
    private View operateContainer; //操作的容器
    private Button confirmButton; //确定按钮


    private FileSelectionListener selectListener;

    //是否是编辑模式
    private boolean checkMode = false;
    //是否全选
    private boolean checkAll = false;

    /**
     * Set to 0 by a successful list reply and to -9010 when the device is offline; while it is
     * non-zero, local results are dropped.
     */
    private int errorCode;
    /**
     * Scroll row to restore at each level of folderStack; the top entry belongs to the current
     * folder and starts at 0.
     */
    private List<Integer> scrollPositions = new ArrayList<>();
    /**
     * Navigation stack whose top entry's filepath is the current path; the bottom is the "0" root
     * pushed by initAdapter.
     */
    private List<FileInfo> folderStack = new ArrayList<>();

    /**
     * Receives results posted by the request tasks; ety is passed to handleEntity for a normal
     * reply and to dispatchEntity for a failed one.
     */
    private Handler messageHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1025: {
                    IEntity ety = (IEntity) msg.obj;
                    if (ety == null)
                        return;
                    handleEntity(ety);
                    break;
                }
                case 1026: {
                    IEntity ety = (IEntity) msg.obj;
                    if (ety == null)
                        return;
                    dispatchEntity(ety);
                    break;
                }
                case 1283: //加载本地列表文件成功
                    // While the device is reported offline (-9010), local results are ignored and
                    // the error view stays shown, until a list request succeeds again.
                    if (errorCode != 0) {
                        return;
                    }
                    Object[] objs = (Object[]) msg.obj;
                    String dirPath = (String) objs[0];

                    // Drops results for a folder the user has already left, since loads for
                    // earlier folders can still be in flight.
                    if (!dirPath.equals(getCurrentPath())) {
                        return; //返回的数据与请求的数据所指向的目录不一致
                    }

                    List<FileInfo> newestFileList = (List<FileInfo>) objs[1];
                    // Carries ticks over to the new list, matched with List.indexOf and so with
                    // FileInfo.equals; if old rows A and C were checked and the new list holds C
                    // at index 4, row 4 comes out checked and A is lost if it is gone.
                    if (checkMode) {  //当前为编辑模式。
                        if (newestFileList != null && newestFileList.size() > 0) {
                            if (fileList != null && fileList.size() > 0) {

                                List<FileInfo> checkFileInfoList = getCheckedFiles();
                                if (checkFileInfoList != null && checkFileInfoList.size() > 0) {
                                    for (int i = 0; i < checkFileInfoList.size(); i++) {
                                        FileInfo srcFileInfo = checkFileInfoList.get(i);
                                        int index = newestFileList.indexOf(srcFileInfo);
                                        if (index >= 0) {
                                            newestFileList.get(index).isCheck = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 更新最新文件列表数据
                    fileList = newestFileList;
                    if (fileList != null && fileList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged(fileList);
                    // Restores the scroll row saved for this folder when a child was entered; a
                    // fresh folder starts at 0.
                    listView.setSelectionFromTop(getLastScrollPosition(), -1);
                    break;
            }
        }
    };


    public SelectServerFilesFragment() {
    }

    /**
     * Only supported way to pass the device serial, which survives fragment re-creation through
     * the arguments Bundle.
     */
    public static SelectServerFilesFragment newInstance(String deviceSn) {
        SelectServerFilesFragment fragment = new SelectServerFilesFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DEVICE_SN, deviceSn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_select_server_files;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceSn = getArguments().getString(KEY_DEVICE_SN);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // selectListener is set only when the host activity implements the interface.
        if (context instanceof FileSelectionListener) {
            selectListener = (FileSelectionListener) context;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be found before the adapter is attached to listView and before listeners are
        // bound to them.
        initViews();
        initAdapter();
        bindListeners();
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.from_server_file_listview);
        emptyView = rootView.findViewById(R.id.file_include_empty);
        emptyText = (TextView) rootView.findViewById(R.id.include_folderempty_tv);
        emptyIcon = (ImageView) rootView.findViewById(R.id.include_folderempty_iv);

        operateContainer = rootView.findViewById(R.id.operate_container);
        confirmButton = (Button) rootView.findViewById(R.id.operate_btn_confirm);

    }

    private void initAdapter() {
        // The "0" entry makes getCurrentPath valid from the start and marks the level where back
        // navigation stops.
        FileInfo fileInfo = new FileInfo();
        // 目录栈的根条目
        fileInfo.filepath = "0";
        folderStack.add(fileInfo);
        // fileList may still be null here; case 1283 later hands the adapter the real list through
        // notifyDataSetChanged(fileList).
        adapter = new FileListAdapter(activity, fileList, this);
        adapter.setShowMore(false);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);

        requestManager = ExecutorPools.getPool2();
        // Scroll slot for the root entry, keeping scrollPositions the same length as folderStack.
        scrollPositions.add(0);

        updateEmptyView();
    }

    private void bindListeners() {
        listView.setXListViewListener(this);
        confirmButton.setOnClickListener(this);
    }


    @Override
    public boolean isBackHandled() {

        // Back first leaves check mode, clearing every tick, before it navigates anywhere.
        if (checkMode) {
            onUserVisibleChanged(false);
            return true;
        }


        // At the root, returning false lets the host handle back itself.
        if (getCurrentPath().equals("0")) {
            return false;
        } else {
            messageHandler.removeMessages(1287);
            if (folderStack.size() > 0) {
                // Example: with stack [root, A, B], B and its scroll slot are popped and
                // enterFolder(A) reloads A; case 1283 then restores the row saved when B was
                // entered. enterFolder does not push, so the stack stays [root, A].
                folderStack.remove(folderStack.size() - 1);
            }
            // 目录的栈里面已经没有文件夹对象的时候，就不能再后退了
            if (folderStack.size() == 0) {
                return false;
            }
            scrollPositions.remove(scrollPositions.size() - 1);
            enterFolder(folderStack.get(folderStack.size() - 1));
            return true;
        }

    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Selection is not offered at the root level.
        if (getCurrentPath().equals("0")) {
            selectListener.setCanEnterCheckMode(false);
        } else {
            selectListener.setCanEnterCheckMode(true);
        }

        selectListener.setCheckMode(checkMode);
        // Starts the local load and the network request together; whichever arrives first is
        // shown, and a network success reloads the local list again.
        requestFileList();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Path "-1" never makes a network request, so the pull-to-refresh spinner is only stopped.
        if (getCurrentPath().equals("-1")) {
            listView.stopRefresh();
        } else {
            loadFiles();
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Builds one page request for the current folder starting at offset; the reply reaches
     * messageHandler and is handled by handleEntity or dispatchEntity.
     */
    public void loadFiles() {
        Entity3001 ety = new Entity3001();
        ety.meiid = SessionManager.getInstance().getUid();
        ety.offset = offset;
        ety.querynums = pageSize;
        ety.folder_path = getCurrentPath();
        ety.order_kind = 3;
        ety.setDeviceSn(deviceSn);

        ety.setHandler(messageHandler);
        ety.setResType(1032);

        SendCompareProtocolTask task = new SendCompareProtocolTask(ety);
        requestManager.execute(task);

    }

    @Override
    public void onUserVisibleChanged(boolean checkMode) {
        this.checkMode = checkMode;
        checkAll = false;

        selectListener.setCheckAll(checkAll);
        selectListener.setCheckMode(checkMode);

        adapter.setCheckModel(this.checkMode);
        if (fileList != null) {
            for (FileInfo fileInfo : fileList) {
                fileInfo.isCheck = false;
            }
        }
        adapter.notifyDataSetChanged();

        updateCheckState();
    }

    /**
     * 处理列表点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_device_list_rl_root: // 设备列表项
            case R.id.item_file_disk_rl_1:      // 磁盘项
            case R.id.item_file_disk_rl_2:      // 磁盘项
                FileInfo fileInfo = (FileInfo) v.getTag(R.id.obj);
                if (fileInfo == null)
                    return;
                onFileClicked(fileInfo);
                break;
            case R.id.item_file_rl_root:        // 文件列表项
                // The row's position tag indexes into fileList, so it relies on the adapter
                // showing fileList in the same order.
                int pos = (Integer) v.getTag(R.id.position);
                FileInfo item = fileList.get(pos);
                if (item == null)
                    return;
                onFileClicked(item);
                break;
            case R.id.operate_btn_confirm:
                // getCheckedFiles returns a new list, empty rather than null when nothing is
                // ticked.
                selectListener.selectedServerFile(deviceSn, getCheckedFiles());
                break;
            case R.id.select_server_files_tv_checkall:
                toggleCheckAll();
                break;
            case R.id.select_server_files_tv_select:
                toggleCheckMode();
                break;
        }
    }

    private void toggleCheckMode() {
        checkMode = !checkMode;
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                fileList.get(i).isCheck = false;
            }
        }
        onUserVisibleChanged(checkMode);
    }

    private void toggleCheckAll() {
        checkAll = !checkAll;
        selectListener.setCheckAll(checkAll);
        if (fileList != null) {
            for (FileInfo fileInfo : fileList) {
                fileInfo.isCheck = checkAll;
            }
        }

        adapter.notifyDataSetChanged();
        updateCheckState();
    }

    /**
     * The local list shadows the field; only the field is read and the returned list is always
     * new.
     */
    private ArrayList<FileInfo> getCheckedFiles() {
        ArrayList<FileInfo> fileList = new ArrayList<>();
        if (this.fileList != null) {
            for (int i = 0; i < this.fileList.size(); i++) {
                FileInfo fileInfo = this.fileList.get(i);
                if (fileInfo.isCheck) {
                    fileList.add(fileInfo);
                }
            }
        }
        return fileList;
    }

    /**
     * 文件点击事件处理
     *
     * @param fileInfo 点击的文件对象
     */
    private void onFileClicked(FileInfo fileInfo) {
        // In check mode a tap only toggles the tick and recomputes checkAll and the confirm bar;
        // it never opens a folder.
        if (checkMode) {

            fileInfo.isCheck = !fileInfo.isCheck;

            if (fileInfo.isCheck) {
                checkAll = true;

                // checkAll ends true only if every row is ticked; for three rows with two ticked
                // the loop finds the unticked one and sets it false.
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo info = fileList.get(i);
                    if (!info.isCheck) {
                        checkAll = false;
                        break;
                    }
                }
                selectListener.setCheckAll(checkAll);
            } else {
                checkAll = false;
                selectListener.setCheckAll(checkAll);
            }

            updateCheckState();
            adapter.notifyDataSetChanged();
            return;
        }
        // A file tapped outside check mode switches check mode on, and the recursive call, now in
        // check mode, ticks it; a folder (is_file 0) is entered instead.
        if (fileInfo.is_file != 0) {
            onUserVisibleChanged(true);
            onFileClicked(fileInfo);
        } else {
            // Saves the current level's scroll row before pushing, so isBackHandled can return to
            // it.
            int lastScrollPosition = listView.getFirstVisiblePosition();
            scrollPositions.set(scrollPositions.size() - 1, lastScrollPosition);
            folderStack.add(fileInfo);
            scrollPositions.add(0);
            enterFolder(fileInfo);
        }
    }

    /**
     * Clears the shown rows and the page offset before loading, so old rows never mix with the new
     * folder's rows.
     */
    private void enterFolder(FileInfo fileInfo) {
        String path = fileInfo.filepath; //获取文件夹的路径

        // 清空当前列表并重置偏移量
        if (fileList != null) {
            fileList.clear();
        }
        adapter.notifyDataSetChanged();
        offset = 0;
        updateEmptyView();
        // Hidden until a reply decides whether the folder is empty.
        emptyView.setVisibility(View.GONE);

        // Selection is only allowed inside folders below the root.
        if (path.equals("-1") || path.equals("0")) {
            selectListener.setCanEnterCheckMode(false);
        } else {
            selectListener.setCanEnterCheckMode(true);
        }

        requestFileList();
        //进入文件夹
        if (!path.equals("-1")) {
            loadFiles();
        }
    }

    /**
     * Picks the empty-state text and icon for the current path ("-1", the "0" root, or an ordinary
     * folder) and sizes the icon to 125dp, undoing the smaller error icon.
     */
    private void updateEmptyView() {
        String path = getCurrentPath();
        String noFileText;
        int iconResourceId;
        if (path.equals("-1")) {
            iconResourceId = R.drawable.style1_shellcloud;
            noFileText = getString(R.string.current_not_device);
        } else if (path.equals("0")) {
            iconResourceId = R.drawable.disk_empty_icon;
            noFileText = getString(R.string.current_not_disk);
        } else {
            iconResourceId = R.drawable.file_empty_icon;
            noFileText = getString(R.string.no_file_o);
        }

        emptyText.setText(noFileText);
        emptyIcon.setImageResource(iconResourceId);

        int emptyIconSize = DensityUtils.dp2px(125.0F);
        ViewGroup.LayoutParams layoutParams = emptyIcon.getLayoutParams();
        layoutParams.width = emptyIconSize;
        layoutParams.height = emptyIconSize;

        emptyIcon.setLayoutParams(layoutParams);
    }

    private void requestFileList() {
        // Local list for the current path; case 1283 reads such results as an array of the path
        // and the list.
        requestManager.execute(new LoadFileListTask(deviceSn, getCurrentPath(), messageHandler, 0, 0, 3));
    }


    private String getCurrentPath() {
        return folderStack.get(folderStack.size() - 1).filepath;
    }

    private int getLastScrollPosition() {
        return scrollPositions.get(scrollPositions.size() - 1);
    }


    /**
     * Entity3001 replies go to handleFileList; other entity types only reset the request dialog.
     */
    protected void handleEntity(IEntity ety) {
        // 取消网络请求对话
        if (ety.isShowNetReqDialog()) {
            resetBus();
        }

        if (ety instanceof Entity3001) {
            handleFileList((Entity3001) ety);
        }
    }


    /**
     * 处理网络请求 -- 3001
     *
     * @param ety 文件列表实体
     */
    private void handleFileList(Entity3001 ety) {

        // Stopped before the path check, so a stale reply still ends the spinner.
        if (listView != null) {
            listView.stopRefresh();
        }

        // 请求文件列表头部数据大小
        int reqFileListSize = (ety.reqFileList == null ? 0 : ety.reqFileList.size());

        // 请求文件已删除数据大小
        int delListSize = (ety.dellist == null ? 0 : ety.dellist.size());

        // 请求文件列表尾部数据大小
        int fileListSize = (ety.filelist == null ? 0 : ety.filelist.size());

        // 如果返回的数据不等于当前请求的路径
        if (!getCurrentPath().equals(ety.folder_path)) {
            return;
        }

        if (ety.getCode() != 0) { //请求网络有错误码 请求失败
            switch (ety.getCode()) {
                case -9010: //设备不在线
                    errorCode = ety.getCode();
                    fileList = null;
                    adapter.notifyDataSetChanged(fileList);
                    showEmptyError(getString(R.string.device_offline_please_check_status));
                    break;
                case -4006: //返回上一级
                    // Goes up one folder, exactly like the back key.
                    isBackHandled();
                    break;
            }
        } else { //请求成功
            errorCode = 0;

            // The empty view is shown only when the first page is entirely empty.
            if (ety.offset == 0 && reqFileListSize == 0 && fileListSize == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // 1.当文件列表返回size==0或是null，就不需要刷新本地数据源
            if (reqFileListSize == 0 && delListSize == 0 && fileListSize == 0) {
                return;
            }

            // Reloads the local list after any reply that carried rows.
            requestFileList();

            // 2.当已删除列表不为0的时候，不改变偏移量直接重新请求
            if (delListSize == 0) {
                // 3.当头部数据为0且尾部数据小于pageSize，那可以断定本地数据已同步完毕
                if (reqFileListSize == 0 && fileListSize < ety.querynums) {
                    return;
                }
                // 4.当文件列表数据为0但是头部数据小于pageSize 那也同上
                if (fileListSize == 0 && reqFileListSize < ety.querynums) {
                    return;
                }
                // 5.当头部和尾部数据相加小于pageSize 那就可以断定已没有更多数据
                if (reqFileListSize + fileListSize < ety.querynums) {
                    return;
                }
                // 6.否则说明还有更多数据  则在已有的基础上自增一个pageSize
                offset += pageSize;
            }
            loadFiles();
        }
    }

    /**
     * Shows the error text with a 46dp icon; updateEmptyView switches it back to the normal 125dp
     * icon.
     */
    private void showEmptyError(String noFileText) {
        emptyText.setText(noFileText);
        emptyIcon.setImageResource(R.drawable.msg_send_error);

        int emptyIconSize = DensityUtils.dp2px(46.0F);
        ViewGroup.LayoutParams layoutParams = emptyIcon.getLayoutParams();
        layoutParams.width = emptyIconSize;
        layoutParams.height = emptyIconSize;

        emptyIcon.setLayoutParams(layoutParams);

        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles failed requests: with status 8, 3001 requests are resent and others show a timeout
     * tip; without it, every request but 3603 is resent and 3603 only shows the tip.
     */
    protected void dispatchEntity(IEntity ety) {
        // 取消网络请求对话
        if (ety.isShowNetReqDialog()) {
            resetBus();
        }

        if (ety.getSubfunction() == 3001) {
            // 停止列表刷新
            if (listView != null)
                listView.stopRefresh();
        }

        if (ety.containStatus(8)) {
            if (ety.getSubfunction() != 3001) {
                DownloadHelper.showTimeoutTip(activity, ety);
            } else {
                DownloadHelper.resendEntity(ety);
            }
        } else {
            if (ety.getSubfunction() != 3603) {
                DownloadHelper.resendEntity(ety);
            } else {
                // 请求失败时提示用户，不重发
                DownloadHelper.showTimeoutTip(activity, ety);
            }
        }

    }

    /**
     * Counts the ticked rows, writes the count into the confirm label, reports it to the host, and
     * shows or hides the operate bar to match.
     */
    private void updateCheckState() {
        int checkCount = 0;
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo fileInfo = fileList.get(i);
                if (fileInfo.isCheck) {
                    checkCount++;
                }
            }
        }
        // With three rows ticked the label reads the affirm string followed by "(3)".
        String confirmText = String.format("%s(%s)", getString(R.string.affirm), checkCount);
        confirmButton.setText(confirmText);


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();

        // With no ticks the bar is reset and the list fills the space; otherwise the bar slides in
        // and the list keeps a 49dp bottom margin while it shows.
        if (checkCount == 0) {
            ViewAnimUtils.resetTranslation(operateContainer);
            params.bottomMargin = 0;
        } else {
            ViewAnimUtils.slideUpOut(operateContainer);
            params.bottomMargin = DensityUtils.dp2px(49.0F);
        }

        listView.setLayoutParams(params);

        selectListener.setCheckCount(checkCount);
    }

}
