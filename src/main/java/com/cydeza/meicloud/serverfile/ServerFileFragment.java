/*
 * Browses one device's server-side folder tree and lets the user check files, then passes the
 * checked list to the host activity through FileSelectionListener. pathStack and scrollPositions
 * act as parallel stacks: entering a folder pushes its FileInfo and a fresh scroll slot, and going
 * back pops both. Two loads feed the list: requestPage sends paged Entity3001 queries whose
 * replies may trigger more pages and a reload, while loadFiles runs LoadFileListTask, whose result
 * arrives as message 1283 and replaces fileList. Both results come back through the handler, which
 * drops list data for any folder other than the one on top of pathStack.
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

public class ServerFileFragment extends BaseFragment implements View.OnClickListener,XListView.XListViewListener {

    private XListView listView;
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;
    private View operateContainer;
    private Button confirmButton;
    private FileListAdapter adapter;
    /**
     * True while the list shows checkboxes. It is written only by onUserVisibleChanged, and it
     * changes what item clicks, back presses and incoming listings do.
     */
    private boolean checkMode;
    /**
     * Whether every entry of fileList is checked. It is recomputed on each check toggle and pushed
     * to selectListener.
     */
    private boolean checkAll;

    private FileSelectionListener selectListener;

    private String deviceSn;
    /**
     * Entries of the folder on top of pathStack. Message 1283 replaces the whole list and
     * openFolder clears it. The isCheck flags on these objects are the only record of the
     * selection.
     */
    private List<FileInfo> fileList;
    private LazyExecutor requestManager;
    /**
     * Message 1025 carries a reply for handleResponse and 1026 one for handleOperateResponse. 1283
     * carries Object[]{folder path, List<FileInfo>} from LoadFileListTask.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1025:
                    IEntity msgEntity = (IEntity) msg.obj;
                    if (msgEntity == null) return;
                    handleResponse(msgEntity);
                    break;
                case 1026:
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    handleOperateResponse(entity);
                    break;
                case 1283:
                    if (checkMode) return;//全选模式停止刷新
                    Object[] objs = (Object[]) msg.obj;
                    String uploadPath = (String) objs[0];
                    // A listing that finishes after the user has moved to another folder fails
                    // this comparison and is ignored.
                    if (!uploadPath.equals(getCurrentPath())) return;
                    fileList = (List<FileInfo>) objs[1];
                    if (fileList != null && fileList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged(fileList);
                    listView.setSelectionFromTop(getLastScrollPosition(), -1);//保证刷新的时候停留在上次的位置
                    break;
            }
        }
    };

    /**
     * Start index of the next page sent by requestPage. It is reset to 0 in openFolder and
     * advanced by pageSize only after a full page.
     */
    private int offset;
    private int pageSize = 300;
    /**
     * Kept the same length as pathStack. Each slot holds the first visible row of that level, and
     * message 1283 restores the top slot.
     */
    private List<Integer> scrollPositions = new ArrayList<>();
    private List<FileInfo> pathStack = new ArrayList<>();

    /**
     * The serial is passed through the arguments Bundle and read back in onCreate.
     */
    public static ServerFileFragment newInstance(String deviceSn) {
        ServerFileFragment fragment = new ServerFileFragment();
        Bundle args = new Bundle();
        args.putString("device_sn", deviceSn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceSn = getArguments().getString("device_sn");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FileSelectionListener) {//判断context(act)是否包含该接口
            selectListener = (FileSelectionListener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData uses the views found by initViews and sends the first request, so this order
        // must be kept.
        initViews();
        initData();
        initListeners();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_from_server_file;
    }

    private void initViews() {
        listView = (XListView) rootView.findViewById(R.id.from_server_file_listview);
        emptyView = rootView.findViewById(R.id.file_include_empty);
        emptyText = (TextView) rootView.findViewById(R.id.include_folderempty_tv);
        emptyImage = (ImageView) rootView.findViewById(R.id.include_folderempty_iv);
        operateContainer = rootView.findViewById(R.id.operate_container);
        confirmButton = (Button) rootView.findViewById(R.id.operate_btn_confirm);
    }

    private void initData() {
        // Root level with path "0". It is never popped by isBackHandled, because that method
        // returns false while "0" is current.
        FileInfo currentFile = new FileInfo();
        currentFile.filepath = "0";
        pathStack.add(currentFile);
        adapter = new FileListAdapter(activity, fileList, this);
        adapter.setShowMore(false);
        listView.setAdapter(adapter);
        //禁用上拉加载
        listView.setPullLoadEnable(false);

        requestManager = ExecutorPools.getPool2();

        // Scroll slot paired with the root entry just pushed onto pathStack.
        scrollPositions.add(0);
        requestPage();
    }

    private void initListeners() {
        listView.setXListViewListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_device_list_rl_root:
            case R.id.item_file_disk_rl_1:
            case R.id.item_file_disk_rl_2:
                FileInfo diskInfo = (FileInfo) v.getTag(R.id.obj);
                if (diskInfo == null) return;
                handleItemClick(diskInfo);
                break;
            case R.id.item_file_rl_root:
                int pos = (int) v.getTag(R.id.position);
                // The position tag indexes the current fileList, so it is valid only while the
                // adapter shows this same list.
                FileInfo fileInfo = fileList.get(pos);
                if (fileInfo == null) return;
                handleItemClick(fileInfo);
                break;
            case R.id.operate_btn_confirm:
                // Sends only the entries whose isCheck is set, gathered by getCheckedFiles.
                selectListener.selectedServerFile(deviceSn, getCheckedFiles());
                break;
        }
    }

    private ArrayList<FileInfo> getCheckedFiles() {
        ArrayList<FileInfo> list = new ArrayList<>();
        if (fileList == null) return list;
        FileInfo info;
        for (int i = 0; i < fileList.size(); i++) {
            info = fileList.get(i);
            if (info.isCheck) {
                list.add(info);
            }
        }
        return list;
    }

    private void handleItemClick(FileInfo fileInfo) {
        // In check mode a click toggles that entry's selection. Otherwise a folder is entered, and
        // a file switches on check mode and then toggles itself.
        if (checkMode) {
            fileInfo.isCheck = !fileInfo.isCheck;
            //添加文件动态更新checkAll状态
            if (fileInfo.isCheck) {
                //如果checkAll没有选中并且遍历检查全选选中就更新全选按钮
                checkAll = true;
                // Example: with three entries, checking the last unchecked one leaves checkAll
                // true, while any unchecked entry breaks out with false.
                for (int i = 0; i < fileList.size(); i++) {
                    if (!fileList.get(i).isCheck) {
                        checkAll = false;
                        break;
                    }
                }
                selectListener.setCheckAll(checkAll);
            } else {
                //只要文件有任何一个没选就全选取消
                checkAll = false;
                selectListener.setCheckAll(checkAll);
            }
            updateConfirmButton();
            adapter.notifyDataSetChanged();
        } else {
            if (fileInfo.is_file == 0) {
                // Saves the current scroll row into the top slot before pushing, so coming back to
                // this level lands on the same rows.
                int firstPos = listView.getFirstVisiblePosition();
                scrollPositions.set(scrollPositions.size() - 1, firstPos);
                pathStack.add(fileInfo);
                scrollPositions.add(0);
                openFolder(fileInfo);
            } else {
                selectListener.setCheckMode(true);
                // The recursive call takes the check-mode branch only if setCheckMode has already
                // made checkMode true.
                handleItemClick(fileInfo);
            }
        }
    }

    /**
     * Resets the list and paging for the folder now on top of pathStack, then starts both loads.
     * fileInfo is expected to be that top entry, because the loads read getCurrentPath.
     */
    private void openFolder(FileInfo fileInfo) {
        String uploadPath = fileInfo.filepath;
        fileList.clear();
        adapter.notifyDataSetChanged();
        offset = 0;
        updateEmptyView();
        emptyView.setVisibility(View.GONE);
        // Check mode is not offered at the levels "-1" and "0".
        if (uploadPath.equals("-1") || uploadPath.equals("0")) {
            selectListener.setCanEnterCheckMode(false);
        } else {
            selectListener.setCanEnterCheckMode(true);
        }
        loadFiles();
        // At "-1" only loadFiles runs, and no paged request is sent.
        if (!uploadPath.equals("-1")) {
            requestPage();
        }
    }

    private void updateEmptyView() {
        String current = getCurrentPath();
        String text;
        int img;
        if (current.equals("-1")) {
            text = getString(R.string.current_not_device);
            img = R.drawable.style1_shellcloud;
        } else if (current.equals("-1")) {
            text = getString(R.string.current_not_disk);
            img = R.drawable.disk_empty_icon;
        } else {
            text = getString(R.string.no_file_o);
            img = R.drawable.file_empty_icon;
        }
        emptyText.setText(text);
        emptyImage.setImageResource(img);
        // The empty-state image is fixed at 125dp square whatever the drawable's own size.
        int dimensionPixelSize = DensityUtils.dpToPx(125.0F);
        ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
        params.width = dimensionPixelSize;
        params.height = dimensionPixelSize;
        emptyImage.setLayoutParams(params);
    }

    private void loadFiles() {
        requestManager.execute(
                new LoadFileListTask(deviceSn, getCurrentPath(), handler, 0, 0, 3));
    }

    private String getCurrentPath() {
        // The path of the top pathStack entry decides every request and filters every reply.
        return pathStack.get(pathStack.size() - 1).filepath;
    }

    private int getLastScrollPosition() {
        return scrollPositions.get(scrollPositions.size() - 1);
    }

    @Override
    public void onUserVisibleChanged(boolean isVisibleToUser) {
        //重置全选按钮为未选状态
        this.checkMode = isVisibleToUser;
        checkAll = false;
        selectListener.setCheckAll(checkAll);
        adapter.setCheckModel(checkMode);
        // Clears every selection when check mode switches either way, so no stale checks carry
        // over.
        for (FileInfo info : fileList) {
            info.isCheck = false;
        }
        adapter.notifyDataSetChanged();
        updateConfirmButton();
    }

    /**
     * Returns true when the back press was used here. It leaves check mode first, then steps up
     * one folder, and returns false at the root so the host can handle back.
     */
    @Override
    public boolean isBackHandled() {
        if (checkMode) {
            onUserVisibleChanged(false);
            return true;
        } else {
            if (getCurrentPath().equals("0")) {
                return false;
            } else {
                handler.removeMessages(1287);
                if (pathStack.size() > 0) {
                    pathStack.remove(pathStack.size() - 1);
                }
                if (pathStack.size() == 0) {
                    return false;
                }
                // Pops the scroll slot to match the popped path, so the slot for the parent level
                // is on top when its listing arrives.
                scrollPositions.remove(scrollPositions.size() - 1);
                openFolder(pathStack.get(pathStack.size() - 1));
                return true;
            }
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Reloads the current folder each time the fragment becomes visible.
        loadFiles();
    }

    //继续加载
    @Override
    public void onLoadMore() {
        // No paged request exists for "-1", so the footer is stopped straight away.
        if (getCurrentPath().equals("-1")) {
            listView.stopLoadMore();
            return;
        }
        requestPage();
    }

    public void requestPage() {
        // Asks for pageSize entries of the current folder starting at offset, with the sort order
        // kind 3. The reply comes back to this fragment's handler.
        Entity3001 entity3001 = new Entity3001();
        entity3001.meiid = SessionManager.getInstance().getUid();
        entity3001.offset = offset;
        entity3001.querynums = pageSize;
        entity3001.folder_path = getCurrentPath();
        entity3001.order_kind = 3;
        entity3001.setDeviceSn(deviceSn);
        entity3001.setHandler(handler);
        entity3001.setResType(1032);
        SendCompareProtocolTask protocolTask = new SendCompareProtocolTask(entity3001);
        requestManager.execute(protocolTask);
    }

    protected void handleResponse(IEntity msgEntity) {
        if (msgEntity.isShowNetReqDialog()) {
            resetBus();
        }
        if (msgEntity instanceof Entity3001) {
            Entity3001 entity3001 = (Entity3001) msgEntity;
            handleFileListResponse(entity3001);
        }
    }

    private void handleFileListResponse(Entity3001 msgEntity) {
        if (listView != null) {
            listView.stopLoadMore();
        }
        // Counts are taken null-safe, so a missing list counts as 0.
        int reqFileCount = msgEntity.reqFileList == null ? 0 : msgEntity.reqFileList.size();
        int delFileCount = msgEntity.dellist == null ? 0 : msgEntity.dellist.size();
        int fileCount = msgEntity.filelist == null ? 0 : msgEntity.filelist.size();
        // Replies for a folder the user has already left are dropped after the footer is stopped.
        if (!getCurrentPath().equals(msgEntity.folder_path)) return;
        if (msgEntity.getCode() != 0) {
            // On code -4006 the fragment steps back one level as if back were pressed.
            if (msgEntity.getCode() == -4006) {
                isBackHandled();
            }
            return;
        }
        // The empty view is shown only for a first page (offset 0) with no entries in either list.
        if (msgEntity.offset == 0 && reqFileCount == 0 && fileCount == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Any non-empty reply reloads the shown list. The next page is requested only after a full
        // page: with querynums 300, fileCount 300 and reqFileCount 0, offset goes from 0 to 300,
        // while fileCount 120 stops here.
        if (!(reqFileCount == 0 && delFileCount == 0 && fileCount == 0)) {
            loadFiles();
            // with deletions pending the same page is requested again
            if (delFileCount == 0) {
                if (reqFileCount == 0 && fileCount < msgEntity.querynums) return;
                if (fileCount == 0 && reqFileCount < msgEntity.querynums) return;
                if ((reqFileCount + fileCount) < msgEntity.querynums) return;
                offset = offset + pageSize;
            }
            requestPage();
        }
    }

    /**
     * With status 8, 3001 replies are resent and the rest show the timeout tip. Without it, 3603
     * replies show the tip and all others are resent.
     */
    protected void handleOperateResponse(IEntity entity) {
        int subfunction = entity.getSubfunction();
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (subfunction == 3001) {
            if (listView != null) {
                listView.stopLoadMore();
            }
        }
        if (entity.containStatus(8)) {
            if (subfunction != 3001) {
                DownloadHelper.showTimeoutTip(activity, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            if (subfunction != 3603) {
                DownloadHelper.resendEntity(entity);
            } else {
                DownloadHelper.showTimeoutTip(activity, entity);
            }
        }
    }

    /**
     * Counts checked entries to label the button. For example, two checked entries give the
     * "affirm" text followed by "(2)". The panel slides in and the list gains a 49dp bottom margin
     * so the panel does not cover its last rows; at zero checked the panel is reset and the margin
     * removed.
     */
    private void updateConfirmButton() {
        int checkCount = 0;
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                if (fileList.get(i).isCheck) {
                    checkCount++;
                }
            }
        }
        String text = String.format("%s(%s)", getString(R.string.affirm), checkCount);
        confirmButton.setText(text);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        if (checkCount == 0) {//隐藏操作面板
            ViewAnimUtils.resetTranslation(operateContainer);
            params.bottomMargin = 0;
        } else {
            ViewAnimUtils.slideUpOut(operateContainer);
            params.bottomMargin = DensityUtils.dpToPx(49.0F);
        }
        listView.setLayoutParams(params);
    }

}
