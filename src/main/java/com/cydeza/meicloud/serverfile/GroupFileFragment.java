/*
 * Shows a group's shared files, lets the user open, download, share or multi-select them, and
 * keeps the local list in step with the server. onVisible calls loadFiles, which reads
 * GroupParentFilesBean rows from GroupFileDao on the executor and posts them to messageHandler,
 * and requestShares, whose reply comes back through the same handler. A share-list reply starts
 * per-share detail queries, which page until a short page arrives and reload the local list
 * whenever files come back. Selection lives in each group's first FileInfo.isCheck together with
 * checkMode and checkAll, and is mirrored to the hosting ChatActivity.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.activity.group.ShareDetailActivity;
import com.cydeza.meicloud.adapter.GroupFileAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.db.GroupFileDao;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3901;
import com.cydeza.meicloud.protocol.bmodel.Entity3903;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupFileFragment extends BaseFragment implements View.OnClickListener, XListView.XListViewListener {
    private XListView listView;
    private View emptyView;//空布局
    private TextView emptyText;//文字提示
    private ImageView emptyIcon;//空图标
    private GroupBean group;//聊天对象
    private GroupFileAdapter adapter;
    private boolean checkMode;//选择模式(非选择模式，选择模式)
    private boolean checkAll;//选择模式是否全选
    private LazyExecutor executor;
    private ChatActivity chatActivity;
    /**
     * Replaced as a whole by each 1283 message on the UI thread and null until the first load
     * arrives, so readers check for null before use.
     */
    private List<GroupParentFilesBean> fileList;
    private List<Integer> checkedPositions = new ArrayList<>();
    /**
     * Share ids whose detail query was started from loadFiles; add() returns false for an id
     * already present, which keeps loadFiles from starting a second query for it. Ids are added on
     * the executor thread and removed on the UI thread, hence the synchronized wrapper.
     */
    private final Set<String> pendingShares = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the fragment to be hosted by ChatActivity; any other host throws
        // ClassCastException here at attach time.
        chatActivity = (ChatActivity) context;  // 获取 Activity 引用
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group_file;
    }

    /**
     * 构造群聊天对象Fragment
     */
    public static GroupFileFragment newInstance(GroupBean detailModle) {
        // The group travels in the arguments under the key "GroupBean", which onCreate reads back,
        // so it is restored when the system re-creates the fragment.
        GroupFileFragment fragment = new GroupFileFragment();
        Bundle args = new Bundle();
        args.putParcelable("GroupBean", detailModle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // group stays null without arguments, and loadFiles, requestShares and querySharedFile
            // all read group fields, so the fragment has to be built through newInstance.
            group = getArguments().getParcelable("GroupBean");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be looked up before initAdapter attaches the adapter to listView, and before
        // initListener registers on it.
        initViews();
        initAdapter();
        initListener();
    }

    private void initViews() {
        listView = rootView.findViewById(R.id.chat_file_listview);
        emptyView = rootView.findViewById(R.id.file_include_empty);
        emptyText = rootView.findViewById(R.id.include_folderempty_tv);
        emptyIcon = rootView.findViewById(R.id.include_folderempty_iv);
    }

    private void initAdapter() {
        // fileList is still null at this point; the adapter receives the real list later through
        // notifyDataSetChanged(fileList) in the 1283 handler case.
        adapter = new GroupFileAdapter(activity, fileList, this);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        // One executor runs both the local DAO loads and the network send tasks.
        executor = ExecutorPools.getPool2();
        checkedPositions.add(0);
    }

    private void initListener() {
        listView.setXListViewListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filemore_download:
                // Download, share and per-row clicks carry their payload in the clicked view's
                // R.id.obj tag, so a null or empty tag does nothing.
                List<FileInfo> list = (List<FileInfo>) v.getTag(R.id.obj);
                if (list != null && list.size() > 0) {
                    for (FileInfo fileInfo : list) {
                        DownloadHelper.startDownload(fileInfo);
                    }
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    // After downloading a multi-selection, select mode is turned off and every
                    // check is cleared.
                    if (checkMode) {
                        checkMode = false;
                        resetCheckMode();
                    }
                }
                break;
            case R.id.filemore_share:
                List<FileInfo> clist = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, clist);
                break;
            case R.id.include_option_iv_more:
                // The more button acts on all checked files together and quietly returns when none
                // are checked.
                List<FileInfo> files = getCheckedFiles();
                if (files == null || files.size() == 0) {
                    //没有选中的
                    return;
                }
                PopupFileMore popup = new PopupFileMore(activity, files, this, false, 1);
                popup.show();
                break;
            case R.id.chat_file_iv_more:
                GroupParentFilesBean mfiles = (GroupParentFilesBean) v.getTag(R.id.obj);
                if (mfiles == null) {
                    return;
                }
                showFileMenu(mfiles);
                break;
            case R.id.chat_file_rl_root:
                GroupParentFilesBean parentFilesBean = (GroupParentFilesBean) v.getTag(R.id.obj);
                if (parentFilesBean == null) {
                    return;
                }
                onItemClick(parentFilesBean);
                break;
            case R.id.chat_tv_select:
                toggleCheckMode();
                break;
            case R.id.group_space_tv_checkall:
                //全选
                checkAll = !checkAll;
                chatActivity.setCheckAll(checkAll);
                if (fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        GroupParentFilesBean files1 = fileList.get(i);
                        if (files1.fileList != null && files1.fileList.size() == 1) {
                            files1.fileList.get(0).isCheck = checkAll;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                updateCheckCount();
                break;

        }
    }



    /**
     * Returns null when there is no list; otherwise only the first file of each group is
     * considered, because selection is stored there. Example: groups [A] and [B, C] with A and B
     * checked give [A, B].
     */
    private List<FileInfo> getCheckedFiles() {
        if (fileList == null || fileList.size() == 0) {
            return null;
        }

        List<FileInfo> files = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            GroupParentFilesBean sFiles = fileList.get(i);
            List<FileInfo> list = sFiles.fileList;
            if (list == null || list.size() == 0) {
                continue;
            }
            FileInfo file = list.get(0);
            if (file.isCheck) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The row menu always offers only the group's first file, even when the group holds several.
     */
    private void showFileMenu(GroupParentFilesBean files) {
        List<FileInfo> list = files.fileList;
        if (list == null || list.size() == 0) {
            return;
        }
        List<FileInfo> filel = new ArrayList<>();
        filel.add(list.get(0));
        PopupFileMore popup = new PopupFileMore(activity, filel, this, false, 1);
        popup.show();
    }

    /**
     * In select mode, only single-file groups toggle, and multi-file taps are ignored. Unchecking
     * clears checkAll; checking sets it only if no other single-file group is unchecked. Outside
     * select mode, one entry with is_file == 1 opens directly, and anything else opens
     * ShareDetailActivity with the bean and the group.
     */
    private void onItemClick(GroupParentFilesBean files) {
        if (files.fileList == null || files.fileList.size() == 0) {
            return;
        }

        if (checkMode) {
            //处于选择模式中的
            int size = files.fileList.size();
            if (size == 1) {
                FileInfo fileInfo = files.fileList.get(0);
                fileInfo.isCheck = !fileInfo.isCheck;

                if (!fileInfo.isCheck) {
                    checkAll = false;
                    chatActivity.setCheckAll(checkAll);
                } else {
                    checkAll = true;
                    if (fileList != null) {
                        for (int i = 0; i < fileList.size(); i++) {
                            GroupParentFilesBean files1 = fileList.get(i);
                            if (files1.fileList != null && files1.fileList.size() == 1) {
                                if (!files1.fileList.get(0).isCheck) {
                                    checkAll = false;
                                    break;
                                }
                            }
                        }
                    }
                    chatActivity.setCheckAll(checkAll);
                }
                adapter.notifyDataSetChanged();
                updateCheckCount();
            }
        } else {
            if (files.fileList.size() == 1 && files.fileList.get(0).is_file == 1) {
                openFile(files.fileList.get(0));
            } else {
                Bundle extras = new Bundle();
                extras.putParcelable("GroupParentFilesBean", files);
                extras.putParcelable("GroupBean",group);//聊天对象
                ActivityUtils.startActivity(activity, ShareDetailActivity.class, extras, false);
            }
        }

    }

    /**
     * 赋值选中的个数
     */
    public void updateCheckCount() {
        // With checkAll set, the count is fileList.size() without scanning. Otherwise it counts
        // groups whose first file is checked: three groups checked, unchecked, checked give 2.
        int checkCount = 0;
        if (fileList != null) {
            if (checkAll) {
                checkCount = fileList.size();
            } else {
                if (fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        GroupParentFilesBean files = fileList.get(i);
                        if (files.fileList != null) {
                            FileInfo fileInfo = files.fileList.get(0);
                            if (fileInfo.isCheck) {
                                checkCount++;
                            }
                        }
                    }
                }
            }
        }
        chatActivity.setCheckCount(checkCount);
    }

    private void toggleCheckMode() {
        checkMode = !checkMode;
        resetCheckMode();

    }

    /**
     * Callers set checkMode first. This then clears checkAll and every group's first-file check,
     * pushes the mode to the activity and the adapter, and resets the shown count to 0.
     */
    private void resetCheckMode() {
        // 重置选择状态
        checkAll = false;
        chatActivity.setSelectMode(checkMode);
        chatActivity.setCheckAll(checkAll);

        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                GroupParentFilesBean files = fileList.get(i);
                if (files.fileList != null) {
                    FileInfo fileInfo = files.fileList.get(0);
                    fileInfo.isCheck = false;
                }
            }
        }
        adapter.setCheckModel(checkMode);
        adapter.notifyDataSetChanged();
        chatActivity.setCheckCount(0);
    }


    /**
     * 跳转查看文件
     */
    private void openFile(FileInfo file) {
        // Image and video files open in BrowseFileActivity through its static browseFileList,
        // which is refilled from every media file in every group. The start index is found by
        // reference identity: for media M1, M2, M3 with M2 tapped, the index is 1. Other types go
        // to FileUtils.openOrDownloadFile with messageHandler.
        if (FileUtils.isImageOrVideoType(file.mediatype)) {
            //是否是多媒体
            int index = 0;//索引
            List<FileInfo> fileList = getMediaFiles();
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            browseFileList.clear();

            for (int i = 0; i < fileList.size(); i++) {
                FileInfo fileInfo = fileList.get(i);
                if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                    browseFileList.add(fileInfo);
                    if (file == fileInfo) index = browseFileList.size() - 1;
                }
            }

            Bundle extras = new Bundle();
            extras.putInt("position", index);
            extras.putString("fileName", file.filename);
            extras.putInt("ShowMode", 1);
            ActivityUtils.startActivityForResult(activity, BrowseFileActivity.class, extras, 1, false);
        } else {
            FileUtils.openOrDownloadFile(activity, messageHandler, file);
        }
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the fragment. Everything is ignored once destroyed is set.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1283:
                    // While selecting, a freshly loaded list is dropped so the rows and checks
                    // stay as the user sees them. The dropped list is not retried; the next
                    // loadFiles call brings a new one.
                    if (checkMode) {
                        // 检查是否处于选择模式
                        return;
                    }
                    //设置adapter
                    fileList = (List<GroupParentFilesBean>) msg.obj;
                    adapter.notifyDataSetChanged(fileList);
                    if (fileList == null || fileList.size() == 0) {
                        // showEmptyView sets the text and icon before the empty layout becomes
                        // visible.
                        showEmptyView();
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                    break;
                case 1025:
                    // Messages 1025 and 1026 carry an IEntity, routed to handleEntity and
                    // handleError respectively; a null entity is ignored.
                    IEntity changedEntity = (IEntity) msg.obj;
                    if (changedEntity == null) return;
                    handleEntity(changedEntity);
                    break;
                case 1026:
                    IEntity errorEntity = (IEntity) msg.obj;
                    if (errorEntity == null) return;
                    handleError(errorEntity);
                    break;
            }
        }
    };

    /**
     * 获取媒体文件
     */
    private List<FileInfo> getMediaFiles() {
        // Unlike getCheckedFiles, this walks every file of every group, not only the first, and
        // keeps the image and video types.
        if (fileList == null || fileList.size() == 0) {
            return null;
        }

        List<FileInfo> files = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            GroupParentFilesBean sFiles = fileList.get(i);
            List<FileInfo> list = sFiles.fileList;
            if (list == null || list.size() == 0) {
                continue;
            }
            for (int j = 0; j < list.size(); j++) {
                FileInfo file = list.get(j);
                if (FileUtils.isImageOrVideoType(file.mediatype)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private void showEmptyView() {
        String tx = getString(R.string.no_file_o);
        emptyText.setText(tx);
        emptyIcon.setImageResource(R.drawable.file_empty_icon);
        // The empty icon is forced to a 125dp square, converted to pixels for the current density.
        int im = DensityUtils.dp2px(125.0F);
        ViewGroup.LayoutParams l = emptyIcon.getLayoutParams();
        l.width = im;
        l.height = im;
        emptyIcon.setLayoutParams(l);
    }

    /**
     * 读取分享文件列表并刷新界面
     */
    private void loadFiles() {
        // The DAO query runs off the UI thread. The result is posted as 1283 even when it is null
        // or empty, so the handler can show the empty view.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long f = SessionManager.getInstance().getUid();
                List<GroupParentFilesBean> filesBeans = GroupFileDao.queryParentFiles(activity, f, group.group_id, 0, 0);
                if (filesBeans != null && filesBeans.size() > 0) {
                    for (int i = 0; i < filesBeans.size(); i++) {
                        GroupParentFilesBean files = filesBeans.get(i);
                        // Shares whose stored status is 4 are queried on a local load unless a
                        // query for them is already running, besides the ones named by the server
                        // list. Their results arrive later through messageHandler as 1025 messages.
                        if (files.status == 4 && pendingShares.add(files.share_id)) {
                            String shareId = files.share_id;
                            querySharedFile(shareId);
                        }
                    }
                }
                Message.obtain(messageHandler, 1283, filesBeans).sendToTarget();
            }
        });
    }

    @Override
    public void onVisible() {
        // Each time the fragment becomes visible, it reloads the stored list, asks the server for
        // shares and shows the activity's panel.
        super.onVisible();
        loadFiles();
        requestShares();
        chatActivity.setPanelVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only asks the server; the local list is reloaded when replies bring
        // data, and handleShareList or handleShareQuery stop the spinner.
        requestShares();
    }

    /**
     * Number of shares asked for in one share-list request.
     */
    private int pageSize = 300;

    /**
     * 请求分享列表
     */
    public void requestShares() {
        // Builds an Entity3901 from the user id, group id, device serial and page size, and sends
        // it on the executor. Because of setHandler, its reply or error comes back to
        // messageHandler as 1025 or 1026.
        long meiid = SessionManager.getInstance().getUid();
        String group_id = group.group_id;
        Entity3901 entity = new Entity3901();
        entity.meiid = meiid;
        entity.querynums = pageSize;
        entity.group_id = group_id;
        entity.setHandler(messageHandler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        SendCompareProtocolTask sendTask = new SendCompareProtocolTask(entity);
        executor.execute(sendTask);
    }

    private void handleShareList(Entity3901 entity) {
        // The spinner stops on every reply. A nonzero code or an empty share list ends processing,
        // which is the only way this request cycle stops.
        listView.stopRefresh();
        int code = entity.getCode();
        if (code != 0) return;
        if (entity.sharelist == null || entity.sharelist.size() == 0) return;//无数据

        // Every listed share gets a detail query, but these ids are not added to pendingShares, so
        // a loadFiles running at the same time may also query them.
        for (int i = 0; i < entity.sharelist.size(); i++) {
            querySharedFile(entity.sharelist.get(i).share_id);
        }
        loadFiles();
        // Another share-list request follows each non-empty reply, so requests continue until a
        // reply is empty or fails.
        requestShares();//递归请求
    }

    /**
     * 获取分享详情列表
     */
    public void querySharedFile(String shareId) {
        // Asks for one share's files, 50 per page; repeated calls for the same share id page
        // through it via handleShareQuery.
        long meiid = SessionManager.getInstance().getUid();
        String group_id = group.group_id;

        Entity3903 entity_3903 = new Entity3903();
        entity_3903.meiid = meiid;
        entity_3903.group_id = group_id;
        entity_3903.share_id = shareId;
        entity_3903.setDeviceSn(group.device_sn);
        entity_3903.querynums = 50;
        entity_3903.setHandler(messageHandler);
        entity_3903.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity_3903);
        executor.execute(task);
    }

    /**
     * A nonzero code frees the share so a later loadFiles may query it again. Any non-empty page
     * reloads the local list. A full page (50 of 50) asks for the share again; a short page (12,
     * or 0) stores share state 0 through GroupFileDao and frees the id.
     */
    private void handleShareQuery(Entity3903 entity) {
        listView.stopRefresh();
        int code = entity.getCode();
        if (code != 0) {
            pendingShares.remove(entity.share_id);
            return;
        }
        int size = 0;
        if (entity.filelist != null) size = entity.filelist.size();
        if (size > 0) {
            loadFiles();
        }
        int querynums = entity.querynums;
        if (size == querynums) {
            querySharedFile(entity.share_id);
        } else {
            GroupFileDao.updateShareState(activity, entity.meiid, entity.group_id, entity.share_id, 0);
            pendingShares.remove(entity.share_id);
        }
    }

    /**
     * 接收消息时回调
     */
    protected void handleEntity(IEntity entity) {
        // When the entity asked for a request dialog, resetBus runs first. Only Entity3901 and
        // Entity3903 are dispatched; other entity types are ignored here.
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (entity instanceof Entity3901) {
            handleShareList((Entity3901) entity);
        } else if (entity instanceof Entity3903) {
            handleShareQuery((Entity3903) entity);
        }
    }

    /**
     * 错误回调
     */
    protected void handleError(IEntity entity) {
        // Stops the spinner for subfunctions 3901 and 3903. With status 8, a 3903 frees its share
        // id, subfunction 3001 is resent and others show a timeout tip. Without status 8, every
        // subfunction except 3603 is resent, and 3603 shows the tip.
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }
        if (entity.getSubfunction() == 3901 || entity.getSubfunction() == 3903) {
            listView.stopRefresh();
        }
        if (entity.containStatus(8)) {
            if (entity instanceof Entity3903) {
                pendingShares.remove(((Entity3903) entity).share_id);
            }
            if (entity.getSubfunction() != 3001) {
                DownloadHelper.showTimeoutTip(activity, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
            return;
        }
        if (entity.getSubfunction() != 3603) {
            DownloadHelper.resendEntity(entity);
            return;
        }
        DownloadHelper.showTimeoutTip(activity, entity);

    }

}
