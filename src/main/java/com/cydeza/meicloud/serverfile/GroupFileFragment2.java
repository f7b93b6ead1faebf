/*
 * Shows the shares one group member posted in a group, read from the local database, and lets the
 * viewer open, download, share or multi-select them. Loading starts in onVisible. loadFiles
 * queries the database on the worker pool and posts the rows to messageHandler, the only place
 * fileList is replaced. loadShares and querySharedFile send server queries whose replies also
 * arrive at messageHandler, where handlers page through each share's files, mark finished shares
 * in the database and reload the list. Selection lives in the isCheck flag of each row's first
 * FileInfo, and every change is mirrored into the host GroupUserFilesActivity through setCheckAll,
 * setCheckCount and setSelectMode.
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
import com.cydeza.meicloud.activity.group.GroupUserFilesActivity;
import com.cydeza.meicloud.activity.group.ShareDetailActivity;
import com.cydeza.meicloud.adapter.GroupFileAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3901;
import com.cydeza.meicloud.protocol.bmodel.Entity3903;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.util.ArrayList;
import java.util.List;

/**
 * 群中某个用户分享的文件列表
 */
public class GroupFileFragment2 extends BaseFragment implements View.OnClickListener, XListView.XListViewListener {
    private XListView listView;
    private GroupFileAdapter adapter;

    /**
     * Worker pool used both for database reads and for sending protocol tasks; it is set in
     * initAdapter, so it stays null until onActivityCreated has run.
     */
    private LazyExecutor taskQueue;
    //空项
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;

    /**
     * Set from the arguments in onCreate; loadFiles, loadShares and querySharedFile read its
     * fields, so newInstance must be given a non-null group and user.
     */
    private GroupBean group;
    // 群中具体用户数据
    private UserDetailBean user;

    // 是否是多选模式
    private boolean checkMode;
    /**
     * True only while every single-file row is checked; onItemClick recomputes it, the check-all
     * button flips it and resetCheckMode clears it.
     */
    private boolean checkAll;
    /**
     * Host activity cast in onAttach; it receives the select-mode flag, the check-all state and
     * the checked count.
     */
    private GroupUserFilesActivity groupUserFilesActivity;

    private List<Integer> checkedPositions = new ArrayList<>();

    /**
     * The cast throws ClassCastException unless the fragment is attached to a
     * GroupUserFilesActivity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        groupUserFilesActivity = (GroupUserFilesActivity) activity;
    }

    /**
     * The bundle keys written here are the ones onCreate reads back; changing one side alone
     * leaves group or user null.
     */
    public static GroupFileFragment2 newInstance(GroupBean group, UserDetailBean user) {
        GroupFileFragment2 fragment = new GroupFileFragment2();
        Bundle args = new Bundle();

        args.putParcelable("GroupBean", group);
        args.putParcelable("UserDetailBean", user);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            group = getArguments().getParcelable("GroupBean");
            user = getArguments().getParcelable("UserDetailBean");
        }
    }

    /**
     * initViews must run before initAdapter, which attaches the adapter to listView; the adapter
     * starts with fileList still null and gets the real list when the first 1283 message arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        initAdapter();

        initListener();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group_file;
    }

    private void initViews() {
        listView = rootView.findViewById(R.id.chat_file_listview);

        // 空项
        emptyView = rootView.findViewById(R.id.file_include_empty);
        emptyText = rootView.findViewById(R.id.include_folderempty_tv);
        emptyImage = rootView.findViewById(R.id.include_folderempty_iv);
    }

    private void initAdapter() {
        adapter = new GroupFileAdapter(activity, fileList, this);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);

        taskQueue = ExecutorPools.getPool2();

        checkedPositions.add(0);
    }

    private void initListener() {
        listView.setXListViewListener(this);
    }

    /**
     * One handler serves row views, the host's select and check-all controls, and PopupFileMore
     * actions, since this fragment is passed to both the adapter and the popups; rows carry their
     * GroupParentFilesBean and popup actions their FileInfo list under the R.id.obj tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_file_iv_more:
                GroupParentFilesBean file = (GroupParentFilesBean) v.getTag(R.id.obj);
                if (file == null) {
                    return;
                }
                showFileMenu(file);
                break;
            case R.id.chat_file_rl_root:
                file = (GroupParentFilesBean) v.getTag(R.id.obj);
                if (file == null) {
                    return;
                }
                onItemClick(file);
                break;
            case R.id.filemore_download: // 下载
                // 多选下载
                List<FileInfo> checkfiles = (List<FileInfo>) v.getTag(R.id.obj);
                for (int i = 0; i < checkfiles.size(); i++) {
                    FileInfo info = checkfiles.get(i);
                    // 放入下载列表
                    DownloadHelper.startDownload(info);
                }

                // The toast and leaving select mode happen only when at least one file was queued;
                // resetCheckMode also clears every check mark.
                if (checkfiles != null && checkfiles.size() > 0) {
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                    if (checkMode) { // 多选状态下退出多选模式
                        checkMode = false;
                        resetCheckMode();
                    }
                }

                break;
            case R.id.group_user_files_tv_checkall:
                // Rows holding more than one file cannot be checked, so only rows with exactly one
                // file take the new checkAll value.
                checkAll = !checkAll;
                groupUserFilesActivity.setCheckAll(checkAll);
                if (fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        GroupParentFilesBean item = fileList.get(i);
                        if (item.fileList != null && item.fileList.size() == 1) {
                            item.fileList.get(0).isCheck = checkAll;
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                updateCheckCount();
                break;
            case R.id.group_user_files_tv_select:
                toggleCheckMode();
                break;
            case R.id.filemore_share:
                checkfiles = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, checkfiles);
                break;
            case R.id.include_option_iv_more: // 多选之后的
                // Nothing is shown when no row is checked, or when getCheckedFiles returns null
                // for an unset or empty list.
                List<FileInfo> checkedFiles = getCheckedFiles();
                if (checkedFiles == null || checkedFiles.size() == 0) {
                    return;
                }

                new PopupFileMore(activity, checkedFiles, this, false, 1).show();

                break;
        }
    }

    /**
     * 获取多选选中的每个item的一个文件 // 返回的文件列表是所有选中的每项文件列表里面的第一个文件
     */
    private List<FileInfo> getCheckedFiles() {
        // Returns null rather than an empty list when fileList is unset or empty, so callers must
        // check both.
        if (fileList == null || fileList.size() == 0) {
            return null;
        }

        List<FileInfo> checkfiles = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            GroupParentFilesBean item = fileList.get(i);
            List<FileInfo> files = item.fileList;
            if (files == null || files.size() == 0) { // 数据不完整状态
                continue;
            }

            FileInfo file = files.get(0);
            if (file.isCheck) { // 选中
                checkfiles.add(file);
            }
        }

        return checkfiles;
    }

    /**
     * The row menu always acts on the first file of the share only, wrapped in a one-element list
     * so the popup receives the same shape as in multi-select.
     */
    private void showFileMenu(GroupParentFilesBean item) {
        List<FileInfo> files = item.fileList;
        if (files == null || files.size() == 0) {
            return;
        }

        List<FileInfo> list = new ArrayList<>();
        list.add(files.get(0));
        new PopupFileMore(activity, list, this, false, 1).show();
    }

    /**
     * Current rows, replaced as a whole on the UI thread by message 1283; null until the first
     * database load finishes.
     */
    private List<GroupParentFilesBean> fileList;

    /**
     * In select mode a tap toggles the row's first file, and rows with several files are ignored.
     * Outside select mode a single entry with is_file 1 is opened directly; any other row,
     * including a one-entry row that is not a file, opens ShareDetailActivity with the share and
     * the group.
     */
    private void onItemClick(GroupParentFilesBean item) {
        if (item.fileList == null || item.fileList.size() == 0) {
            return;
        }

        if (checkMode) { // 多选状态
            if (item.fileList.size() != 1) {
                return;
            }

            FileInfo f = item.fileList.get(0);
            f.isCheck = !f.isCheck;
            if (f.isCheck) { // 选中
                // checkAll is recomputed by scanning single-file rows. With three such rows, two
                // already checked, checking the third leaves it true, while the first unchecked
                // row found turns it false.
                checkAll = true; // 先置为全选
                for (int i = 0; i < fileList.size(); i++) {
                    GroupParentFilesBean file = fileList.get(i);
                    if (file.fileList != null && file.fileList.size() == 1 && !file.fileList.get(0).isCheck) { // 改变当前选项后 检测到有个项次没有选中
                        checkAll = false;
                        break;
                    }
                }
                groupUserFilesActivity.setCheckAll(checkAll);
            } else {
                checkAll = false;
                groupUserFilesActivity.setCheckAll(checkAll);
            }

            adapter.notifyDataSetChanged();
            updateCheckCount();
        } else {
            if (item.fileList.size() == 1 && item.fileList.get(0).is_file == 1) { // 文件
                openFile(item.fileList.get(0));
            } else { // 分享
                Bundle bundle = new Bundle();
                bundle.putParcelable("GroupParentFilesBean", item);
                bundle.putParcelable("GroupBean", group);

                ActivityUtils.startActivity(activity, ShareDetailActivity.class, bundle, false);
            }
        }
    }


    /**
     * With checkAll set the count is the full row count, multi-file rows included; otherwise it
     * counts rows whose first file is checked. A null fileList reports 0.
     */
    public void updateCheckCount() {
        int count = 0;
        if (fileList != null) {
            if (checkAll) {
                count = fileList.size();
            } else {
                if (fileList != null) {
                    count = 0;
                    for (int i = 0; i < fileList.size(); i++) {
                        GroupParentFilesBean item = fileList.get(i);
                        if (item.fileList != null && item.fileList.size() > 0 && item.fileList.get(0).isCheck) {
                            count++;
                        }
                    }
                }
            }
        }

        groupUserFilesActivity.setCheckCount(count);
    }

    private void toggleCheckMode() {
        checkMode = !checkMode;

        resetCheckMode();
    }

    /**
     * Clears checkAll and the check mark on each row's first file, then pushes select mode,
     * check-all false and a count of 0 to the host and redraws, so entering or leaving select mode
     * always starts with nothing checked.
     */
    private void resetCheckMode() {
        checkAll = false;
        groupUserFilesActivity.setSelectMode(checkMode);
        groupUserFilesActivity.setCheckAll(checkAll);
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                GroupParentFilesBean item = fileList.get(i);
                if (item.fileList != null && item.fileList.size() > 0) {
                    item.fileList.get(0).isCheck = false;
                }
            }
        }
        adapter.setCheckModel(checkMode);
        adapter.notifyDataSetChanged();

        groupUserFilesActivity.setCheckCount(0);
    }


    /**
     * Image and video files open in BrowseFileActivity over every media file in this list. The
     * static browseFileList is cleared and refilled before the activity starts, so it holds only
     * this list's media. Other types go to FileUtils.openOrDownloadFile with messageHandler.
     */
    private void openFile(FileInfo fileInfo) {
        if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) { // 用浏览界面预览
            List<FileInfo> files = getMediaFiles();
            List<FileInfo> browseList = BrowseFileActivity.browseFileList;
            browseList.clear();
            int position = 0;
            for (int i = 0; i < files.size(); i++) {
                FileInfo info = files.get(i);
                if (FileUtils.isImageOrVideoType(info.mediatype)) {
                    browseList.add(info);
                    // Matched by identity, so position is the clicked file's index among the media
                    // entries: with media A, B and C and C clicked, position is 2.
                    if (fileInfo == info) {
                        position = browseList.size() - 1;
                    }
                }
            }

            Bundle b = new Bundle();
            b.putInt("position", position); // 当前文件在浏览列表中的位置
            b.putString("fileName", fileInfo.filename);
            b.putInt("ShowMode", 1);
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, b, 1, false);
        } else { // 判断是否下载
            FileUtils.openOrDownloadFile(activity, messageHandler, fileInfo);
        }
    }

    /**
     * Collects image and video files from every file of every row, not just the first, in row
     * order; returns null when fileList is unset or empty.
     */
    private List<FileInfo> getMediaFiles() {
        if (fileList == null || fileList.size() == 0) {
            return null;
        }

        List<FileInfo> checkfiles = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            GroupParentFilesBean item = fileList.get(i);
            if (item.fileList == null || item.fileList.size() == 0) {
                continue;
            }

            for (int j = 0; j < item.fileList.size(); j++) {
                FileInfo file = item.fileList.get(j);
                if (FileUtils.isImageOrVideoType(file.mediatype)) { // 媒体文件
                    checkfiles.add(file);
                }
            }
        }

        return checkfiles;
    }


    /**
     * The empty-state image is sized to a square of 125 dp converted to pixels.
     */
    private void showEmptyView() {
        String text = getString(R.string.no_file_o);
        emptyText.setText(text);
        emptyImage.setImageResource(R.drawable.file_empty_icon);

        int height = DensityUtils.dip2px(125.0F);
        ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
        params.width = height;
        params.height = height;
        emptyImage.setLayoutParams(params);
    }

    /**
     * Reads this member's shares in the group from the database on the worker pool and posts them,
     * possibly null, as message 1283, so fileList is only touched on the UI thread. Shares with
     * status 4 also get a server file query before the post.
     */
    private void loadFiles() {
        taskQueue.execute(new Runnable() {
            @Override
            public void run() {
                long uid = SessionManager.getInstance().getUid();
                List<GroupParentFilesBean> files = ChatDao.queryGroupParentFilesByMsg(activity, uid, group.group_id, 0, 0, user.meiid);
                if (files != null && files.size() > 0) {
                    for (int i = 0; i < files.size(); i++) {
                        GroupParentFilesBean item = files.get(i);
                        if (item.status == 4) { // 状态为4的分享继续读取文件
                            querySharedFile(item.share_id);
                        }
                    }
                }

                Message.obtain(messageHandler, 1283, files).sendToTarget();
            }
        });
    }

    /**
     * Each time the page becomes visible, the stored list is loaded first and then refreshed from
     * the server share list.
     */
    @Override
    public void onVisible() {
        super.onVisible();

        loadFiles();

        loadShares();
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
    }

    public void onPageDestroy() {

    }

    /**
     * Pull-to-refresh only re-queries the server. The list changes when the reply handlers call
     * loadFiles, and they also end the refresh indicator.
     */
    @Override
    public void onRefresh() {
        loadShares();
    }

    /**
     * Receives both protocol replies (1025, 1026) and database results (1283). Any message that
     * arrives after the base class sets destroyed is dropped, so views are not touched once the
     * fragment is gone.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (destroyed) {
                return;
            }

            switch (msg.what) {
                case 1025: // 协议成功
                    IEntity s1 = (IEntity) msg.obj;
                    if (s1 == null) {
                        return;
                    }
                    handleEntity(s1);
                    break;

                case 1026: // 协议失败
                    IEntity s2 = (IEntity) msg.obj;
                    if (s2 == null) {
                        return;
                    }
                    handleError(s2);
                    break;

                case 1283: { // 文件列表
                    fileList = (List<GroupParentFilesBean>) msg.obj;
                    adapter.notifyDataSetChanged(fileList);

                    if (fileList == null || fileList.size() == 0) {
                        showEmptyView();
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                    break;
                }
                default:

                    break;
            }
        }
    };

    /**
     * Maximum number of shares requested by one 3901 query.
     */
    private int pageSize = 300;

    /**
     * Asks the server for the group's share list through an Entity3901, keyed by the viewer's uid
     * and the group rather than by the member shown; the reply reaches handleShareList through
     * messageHandler.
     */
    public void loadShares() {
        Entity3901 entity = new Entity3901();
        long uid = SessionManager.getInstance().getUid();
        entity.meiid = uid;
        entity.querynums = pageSize;
        entity.group_id = group.group_id;

        entity.setHandler(messageHandler);
        entity.setDeviceSn(group.device_sn);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        taskQueue.execute(task);
    }

    /**
     * Requests up to 50 files of one share; handleShareQuery compares the returned count with
     * querynums to decide whether to ask again.
     */
    public void querySharedFile(String share_id) {
        long uid = SessionManager.getInstance().getUid();
        String group_id = group.group_id;

        Entity3903 entity = new Entity3903();
        entity.meiid = uid;
        entity.group_id = group_id;
        entity.share_id = share_id;


        entity.setDeviceSn(group.device_sn);
        entity.querynums = 50;
        entity.setHandler(messageHandler);
        entity.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
        taskQueue.execute(task);
    }

    /**
     * Every reply, success or failure, ends the list's refresh indicator; a non-zero code is
     * otherwise ignored.
     */
    private void handleShareQuery(Entity3903 entity) {
        listView.stopRefreshAll();
        if (entity.getCode() != 0) {

            return;
        }

        int nums = entity.filelist == null ? 0 : entity.filelist.size();
        if (nums > 0) { // 有文件 则这个分享还存在 更新首页列表
            loadFiles();
        }

        // A full page means more may remain. With querynums 50, a reply of 50 files sends the same
        // query again, while 30 or 0 files sets the share's status to 0 in the database.
        if (nums == entity.querynums) { //读取数量等于上限 继续读取
            querySharedFile(entity.share_id);
        } else { //读取到了全部文件 修改分享状态
            ChatDao.updateGroupParentMsgStatus(activity, entity.meiid, entity.group_id, entity.share_id, 0);
        }

    }

    /**
     * Routes successful replies by entity type; when the entity asked for a network-request
     * dialog, resetBus from the base class runs first.
     */
    protected void handleEntity(IEntity entity) {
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
     * For a non-empty share list, it queries the files of each listed share, reloads the local
     * list and requests the share list again; an empty or failed reply ends the chain.
     */
    private void handleShareList(Entity3901 entity) {
        listView.stopRefreshAll();
        if (entity.getCode() != 0) {

            return;
        }

        if (entity.sharelist == null || entity.sharelist.size() == 0) {
            return;
        }

        for (int i = 0; i < entity.sharelist.size(); i++) {
            querySharedFile(entity.sharelist.get(i).share_id);
        }
        loadFiles();
        loadShares();
    }

    /**
     * 处理返回状态码不正常
     */
    protected void handleError(IEntity pro) {
        if (pro.isShowNetReqDialog()) {
            resetBus();
        }

        if (pro.getSubfunction() == 3901 || pro.getSubfunction() == 3903) { // 分享查询失败
            listView.stopRefreshAll();
        }

        // Status flag 0x08 and the subfunction choose between a resend and a timeout tip. With the
        // flag set, only subfunction 0x0BB9 is resent. Without it, every subfunction except 0x0E13
        // is resent.
        if (pro.containStatus(0x08)) {
            if (pro.getSubfunction() != 0x0BB9) {
                DownloadHelper.showTimeoutTip(activity, pro);
            } else {
                DownloadHelper.resendEntity(pro);
            }
        } else {
            if (pro.getSubfunction() != 0x0E13) {
                DownloadHelper.resendEntity(pro);
            } else {
                DownloadHelper.showTimeoutTip(activity, pro);
            }
        }


    }

}
