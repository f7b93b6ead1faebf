/*
 * Shows one device's cloud space: a header of per-category file counts, plus a list that holds
 * either recent items or favourites under a title with the space name. When the screen becomes
 * visible it rebuilds the list from local databases on a single-thread executor, recounts the
 * categories, and starts paged 3628, 3629 and 3302 requests. Replies reach the handler as 1025
 * (result) or 1026 (error) messages, and dispatchEntity routes them by entity type. Each paging
 * handler keeps its own offset, moves it forward by one page when a reply has no deletions, and
 * asks again until an empty reply resets it to zero. File actions picked from popups (move,
 * rename, delete, collect, share, download) go through onClick and come back through the same
 * handler.
 */
package com.cydeza.meicloud.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.FavoritesActivity;
import com.cydeza.meicloud.activity.FileActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.LatelyMediaFilesActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.activity.WXActivity;
import com.cydeza.meicloud.activity.group.SelectShareSpaceActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.activity.upload.UploadPhotoActivity;
import com.cydeza.meicloud.adapter.CloudSpaceAdapter;
import com.cydeza.meicloud.bean.FavoriteInfo;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.TransmitObserver;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.FavoriteDao;
import com.cydeza.meicloud.db.LatelyManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.fragment.home.PriCloudFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3302;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3628;
import com.cydeza.meicloud.protocol.bmodel.Entity3629;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.views.ConnectStatusView;
import com.cydeza.meicloud.widget.listview.XListView;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudSpaceFragment extends BaseFragment implements View.OnClickListener, FileOperationListener, XListView.XListViewListener {
    //数据统计
    private TextView photoCountView;
    /**
     * This and the other count labels are found inside headerView, not rootView, and are only
     * written by showSpaceCounts on the handler thread.
     */
    private TextView videoCountView;
    private TextView docCountView;
    private TextView fileCountView;
    private TextView musicCountView;
    private TextView favoriteCountView;
    private TextView wxCountView;

    //常量
    private int pageSize = 200;
    private int batchSize = 50;

    /**
     * Offset of the next 3629 file-list page. updateEntity restores it from preferences and
     * handleFileListResult moves it forward by pageSize. It drops back to 0 when a page comes back
     * empty, and replies carrying any other offset do not move it.
     */
    private int fileOffset;
    /**
     * Offset of the next 3628 sync page. It follows the same rules as fileOffset, but
     * handleFileSync is the method that keeps it.
     */
    private int syncOffset;
    /**
     * Offset of the next 3302 favourites page. It moves forward by the reply's querynums (300)
     * instead of pageSize, and onRefresh resets it to 0 when the favourites tab is active.
     */
    private int favoriteOffset;

    //其他
    private LoginStateReceiver loginReceiver;
    /**
     * Set only when the host activity is a HomeActivity. While it is null, the add and upload
     * buttons do nothing.
     */
    private HomeActivity homeActivity;
    /**
     * The space whose mainsn tags sync requests, opens the category screens and filters the
     * counts. reloadList swaps it for the database copy when one exists.
     */
    private YunbangEntity spaceEntity;
    /**
     * Created lazily on the first rename click and reused afterwards. handleRenameResult dismisses
     * it when the rename reply arrives.
     */
    private FileRenameDialog renameDialog;
    /**
     * A single worker thread, so database loads and protocol sends run one at a time, in the order
     * they were submitted, away from the main thread.
     */
    private ExecutorService executor;
    /**
     * Holds the files chosen for a move between the move click and the folder picker's result
     * under request code 257.
     */
    private List<FileInfo> moveFileList;

    //控件
    private XListView listView;
    private View headerView;
    private ImageView taskIconView;
    private TextView taskCountView;
    private View redDotView;
    private ConnectStatusView connectStatusView;

    //Adapter
    private CloudSpaceAdapter adapter;
    /**
     * Replaced wholesale by each 1281 message. openFile scans it to build the media browse list,
     * so it always matches what the adapter was last given.
     */
    private List<Object> itemList;

    /**
     * The entity is stored under the "YunbangEntity" key, which onCreate reads back and
     * updateEntity rewrites.
     */
    public static CloudSpaceFragment newInstance(YunbangEntity spaceEntity) {
        CloudSpaceFragment fragment = new CloudSpaceFragment();
        Bundle args = new Bundle();
        args.putParcelable("YunbangEntity", spaceEntity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_cloud_space;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, spaceEntity stays null until updateEntity is called. requestFileSync
        // returns early in that case, but the click handlers do not check for it.
        if (getArguments() != null) {
            spaceEntity = getArguments().getParcelable("YunbangEntity");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves homeActivity null rather than failing the cast.
        if (context instanceof HomeActivity) {
            homeActivity = (HomeActivity) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before initAdapter because the adapter is set on listView.
        // bindClickListeners also attaches the transfer observer that onDestroy detaches.
        initViews();
        initAdapter();
        bindClickListeners();
        registerLoginReceiver();
    }

    private void registerLoginReceiver() {
        // Prevents a second registration if the activity is created again. onDestroy sets the
        // field to null so a later call can register afresh.
        if (loginReceiver != null) {
            return;
        }
        loginReceiver = new LoginStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.login.state");
        activity.registerReceiver(loginReceiver, filter);
    }

    private void initViews() {
        // A non-null listView means the views were already looked up. Returning here keeps the
        // header from being added to the list twice.
        if (listView != null) {
            return;
        }
        listView = (XListView) rootView.findViewById(R.id.cloud_space_listview);
        taskIconView = (ImageView) rootView.findViewById(R.id.cloud_space_iv_task);
        taskCountView = (TextView) rootView.findViewById(R.id.cloud_space_tv_taskcount);
        redDotView = rootView.findViewById(R.id.cloud_space_view_red_dot);
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
        headerView = View.inflate(activity, R.layout.header_cloud_space, null);
        photoCountView = (TextView) headerView.findViewById(R.id.cloud_space_tv_count_photo);
        videoCountView = (TextView) headerView.findViewById(R.id.cloud_space_tv_count_video);
        docCountView = (TextView) headerView.findViewById(R.id.cloud_space_tv_count_doc);
        fileCountView = (TextView) headerView.findViewById(R.id.cloud_space_tv_count_file);
        musicCountView = (TextView) headerView.findViewById(R.id.cloud_space_tv_count_music);
        favoriteCountView = (TextView) headerView.findViewById(R.id.cloud_space_tv_count_favorite);
        wxCountView = (TextView) headerView.findViewById(R.id.cloud_space_tv_count_wx);
        // The header is added here, before initAdapter sets the adapter, so the count rows sit
        // above every list item.
        listView.addHeaderView(headerView);
        connectStatusView = (ConnectStatusView) rootView.findViewById(R.id.cloud_space_connectstatus_view);
    }

    /**
     * Switches the fragment to another space. The new entity is written back into the arguments so
     * a recreated fragment keeps it, and the saved offsets are restored before both paging
     * requests are sent.
     */
    public void updateEntity(YunbangEntity yunBangEntity) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("YunbangEntity", yunBangEntity);
        setArguments(arguments);
        spaceEntity = yunBangEntity;
        //请求刷新
        syncOffset = AppPreferences.getInstance(activity).get3628Offset(2, 0);
        // The 3629 key matches the one handleFileListResult writes with setPreOffset.
        fileOffset = AppPreferences.getInstance(activity).getPreOffset(3629);
        requestFileSync();
        requestFileListPage(fileOffset);
    }

    private void initAdapter() {
        // itemList may still be null here. Each 1281 message later hands the real list to the
        // adapter through notifyDataSetChanged.
        adapter = new CloudSpaceAdapter(activity, itemList, this);
        listView.setAdapter(adapter);
        // All request and load methods submit work to this executor, so they depend on
        // onActivityCreated having already run.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the observer attached in bindClickListeners, so transfer updates stop posting
        // 1313 to this fragment's handler.
        TransmitObserver.getInstance().detach(serverObserver);
        if (loginReceiver != null) {
            // Unregisters the receiver and clears the field so registerLoginReceiver can register
            // again later.
            activity.unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
    }

    private void bindClickListeners() {
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        taskIconView.setOnClickListener(this);
        taskCountView.setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_tv_name).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_iv_add).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_photo).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_video).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_doc).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_file).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_music).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_favorites).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_wx).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_ll_upload).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_tv_wx_backup).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_tv_photo_video_backup).setOnClickListener(this);
        rootView.findViewById(R.id.cloud_space_tv_release_local_space).setOnClickListener(this);
        // From here on, every transfer notification posts a 1313 message to the handler.
        TransmitObserver.getInstance().attach(serverObserver);
        listView.setXListViewListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cases that start an activity with no extras leave bundle null.
        Bundle bundle = null;
        int viewId = v.getId();
        switch (viewId) {
            case R.id.iv_back:
                isBackHandled();
                break;
            case R.id.cloud_space_iv_task:
            case R.id.cloud_space_tv_taskcount:
                bundle = new Bundle();
                // The task list is opened with UploadPrior set to -1.
                bundle.putInt("UploadPrior", -1);
                ActivityUtils.startActivity(activity, TaskListActivity.class, bundle, false);
                break;
            case R.id.cloud_space_ll_photo:
                bundle = new Bundle();
                // Each category row opens FileActivity with its own ShowMode value (photo 1, video
                // 2, doc 3, all files 0, music 4) and the current space's device serial.
                bundle.putInt("ShowMode", 1);
                bundle.putString("DeviceSn", spaceEntity.mainsn);
                ActivityUtils.startActivity(activity, FileActivity.class, bundle, false);
                break;
            case R.id.cloud_space_ll_video:
                bundle = new Bundle();
                bundle.putInt("ShowMode", 2);
                bundle.putString("DeviceSn", spaceEntity.mainsn);
                ActivityUtils.startActivity(activity, FileActivity.class, bundle, false);
                break;
            case R.id.cloud_space_ll_doc:
                bundle = new Bundle();
                bundle.putInt("ShowMode", 3);
                bundle.putString("DeviceSn", spaceEntity.mainsn);
                ActivityUtils.startActivity(activity, FileActivity.class, bundle, false);
                break;
            case R.id.cloud_space_ll_file:
                bundle = new Bundle();
                bundle.putInt("ShowMode", 0);
                bundle.putString("DeviceSn", spaceEntity.mainsn);
                ActivityUtils.startActivity(activity, FileActivity.class, bundle, false);
                break;
            case R.id.cloud_space_ll_music:
                bundle = new Bundle();
                bundle.putInt("ShowMode", 4);
                bundle.putString("DeviceSn", spaceEntity.mainsn);
                ActivityUtils.startActivity(activity, FileActivity.class, bundle, false);
                break;
            case R.id.cloud_space_ll_wx:
            case R.id.cloud_space_tv_wx_backup:
                bundle = new Bundle();
                // The chat-backup screen gets the session's current space instead of spaceEntity,
                // with upload mode turned off.
                bundle.putParcelable("YunbangEntity", SessionManager.getInstance().getYunbang());
                bundle.putBoolean("isUploadMode", false);
                ActivityUtils.startActivity(activity, WXActivity.class, bundle, false);
                break;
            case R.id.cloud_space_iv_add:
            case R.id.cloud_space_ll_upload:
                // The add-file animation belongs to HomeActivity, so under any other host these
                // clicks are ignored.
                if (homeActivity != null) {
                    homeActivity.showAddFileAnimation();
                }
                break;
            case R.id.cloud_space_ll_favorites:
                ActivityUtils.startActivity(activity, FavoritesActivity.class, false);
                break;
            case R.id.view_cloud_space_indicator_tv_lately:
                // Switching tabs first posts a list holding only the header, so the old tab's rows
                // disappear at once. reloadList then fills in the new tab's rows in the
                // background.
                tabMode = 0;
                postPlaceholderItems();
                reloadList();
                break;
            case R.id.view_cloud_space_indicator_tv_collect:
                tabMode = 1;
                postPlaceholderItems();
                reloadList();
                break;
            case R.id.view_latelymedia_iv_file:
                //预览图片
                openLatelyPreview(v);
                break;
            case R.id.view_latelymedia_tv_file_number:
                // List item views carry their bean under the R.id.obj tag key.
                LatelyItemBean latelyBean = (LatelyItemBean) v.getTag(R.id.obj);
                openLatelyMediaList(latelyBean);
                break;
            case R.id.item_latelyfile_rl_root:
                openLatelyFile(v);
                break;
            case R.id.item_latelyfile_iv_more:
                LatelyItemBean itemBean = (LatelyItemBean) v.getTag(R.id.obj);
                // A recent-item row with no files has nothing to act on, so the popup is not
                // shown.
                if (itemBean.fileList == null || itemBean.fileList.size() == 0) {
                    return;
                }
                // Only the row's first file is offered to the popup, and only as a one-item
                // selection.
                FileInfo fileinfo = itemBean.fileList.get(0);
                if (fileinfo == null) {
                    return;
                }
                List<FileInfo> selectedList = new ArrayList<>();
                selectedList.add(fileinfo);
                // The popup receives this fragment as its listener.
                new PopupFileMore(activity, selectedList, this, false).show();
                break;
            case R.id.item_file_iv_more:
                FileInfo moreItem = (FileInfo) v.getTag(R.id.obj);
                List<FileInfo> moreList = new ArrayList<>();
                moreList.add(moreItem);
                new PopupFileMore(activity, moreList, this, false).show();
                break;
            case R.id.item_file_rl_root://文件收藏
                // A missing tag means the row has no file bound to it, so the tap is ignored.
                FileInfo item = (FileInfo) v.getTag(R.id.obj);
                if (item == null) {
                    return;
                }
                openFile(item);
                break;
            case R.id.popwindow_tv_delete:
                // This view stores the list as its plain tag rather than under R.id.obj. Action
                // kind 3 is the delete branch of handleMoveResult.
                List<FileInfo> list = (List<FileInfo>) v.getTag();
                moveOrDeleteFiles(null, list, 3);
                break;
            case R.id.filemore_rename:
                if (renameDialog == null) {
                    renameDialog = new FileRenameDialog(activity, this);
                }
                List<FileInfo> selectedList2 = (List<FileInfo>) v.getTag(R.id.obj);
                // Renaming acts only on the first selected file.
                FileInfo fileInfo3 = selectedList2.get(0);
                renameDialog.show(fileInfo3);
                break;
            case R.id.filemore_detail:
                List<FileInfo> selectedList3 = (List<FileInfo>) v.getTag(R.id.obj);
                // Details are shown only when exactly one file is selected.
                if (selectedList3.size() != 1) {
                    return;
                }
                bundle = new Bundle();
                bundle.putParcelable("fileinfo", selectedList3.get(0));
                ActivityUtils.startActivity(activity, FileDetailActivity.class, bundle, 1, false);
                break;
            case R.id.filemore_move:
                // The selection is kept in moveFileList until the folder picker returns under code
                // 257.
                moveFileList = (List<FileInfo>) v.getTag(R.id.obj);
                // Request code 257 matches the move branch of onActivityResult.
                ActivityUtils.startActivity(activity, SelectFolderActivity.class, null, 257, false);
                break;
            case R.id.filemore_download:
                List<FileInfo> downloadFileList = (List<FileInfo>) v.getTag(R.id.obj);
                for (FileInfo entity : downloadFileList) {
                    DownloadHelper.startDownload(entity);
                }
                if (downloadFileList != null && downloadFileList.size() > 0) {
                    ToastUtil.showResId(activity, R.string.downloadprompt);
                }
                break;
            case R.id.filemore_collect:
                List<FileInfo> fileList = (List<FileInfo>) v.getTag(R.id.obj);
                // Files are collected unless every one is already collected, in which case all are
                // uncollected. For example, with two files of which only one is collected,
                // allCollected is false, operate_kind is true and both get collected.
                boolean operate_kind = !FileUtils.allCollected(fileList);
                collectFiles(operate_kind, fileList);
                break;
            case R.id.filemore_share:
                List<FileInfo> fileList4 = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(activity, fileList4);
                break;
            case R.id.filemore_share_group:
                List<FileInfo> fileList5 = (List<FileInfo>) v.getTag(R.id.obj);
                // The selection is put in the session's soft cache under "file_list" before the
                // space picker starts with request code 263.
                SessionManager.getInstance().putSoftCache("file_list", fileList5);
                ActivityUtils.startActivityForResult(activity, SelectShareSpaceActivity.class, 263, false);
                break;
            case R.id.filemore_delete:
                List<FileInfo> selectedList5 = (List<FileInfo>) v.getTag(R.id.obj);
                // The confirm popup takes this fragment as its listener.
                DeletePopup.showDeleteConfirm(activity, this, FileUtils.getContentView(activity), selectedList5);
                break;
            case R.id.cloud_space_tv_photo_video_backup:
                ActivityUtils.startActivity(activity, UploadPhotoActivity.class, false);
                break;
            case R.id.cloud_space_tv_release_local_space:
                ActivityUtils.startActivity(activity, ReleaseActivity.class, false);
                break;
        }
    }

    /**
     * Builds a list holding only the mode-5 header item and posts it as message 1281, which blanks
     * the rows while reloadList works.
     */
    private void postPlaceholderItems() {
        List<Object> tempList = new ArrayList<>();
        ItemBean headerObj = new ItemBean();
        headerObj.mode = 5;
        tempList.add(headerObj);
        Message.obtain(handler, 1281, tempList).sendToTarget();
    }

    /**
     * For an image or video, builds BrowseFileActivity's shared list from the FavoriteInfo entries
     * in itemList that are images or videos, then opens the browser at the tapped file. Any other
     * type goes to openOrDownloadFile. Example: itemList holds the header, a favourite document,
     * photo A and photo B; tapping B gives a browse list of A and B and position 1.
     */
    private void openFile(FileInfo fileInfo) {
        if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
            List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
            // The shared static list is cleared first, so it never keeps entries from an earlier
            // screen.
            browseFileList.clear();
            int index = 0;
            for (int i = 0; i < itemList.size(); i++) {
                Object object = itemList.get(i);
                // Header beans and recent items are skipped, so only favourite rows can end up in
                // the browser.
                if (!(object instanceof FavoriteInfo)) {
                    continue;
                }
                FileInfo fileInfo1 = (FileInfo) object;
                if (FileUtils.isImageOrVideoType(fileInfo1.mediatype)) {
                    browseFileList.add(fileInfo1);
                    // This compares references, so the tapped object must be the same instance
                    // that sits in itemList. If it is not found, position stays 0.
                    if (fileInfo == fileInfo1) {
                        index = browseFileList.size() - 1;
                    }
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("position", index);
            bundle.putString("fileName", fileInfo.filename);
            ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
        } else {
            FileUtils.openOrDownloadFile(activity, handler, fileInfo);
        }
    }

    /**
     * Sends one 3603 request for every file path. operateKind 1 moves the files into
     * targetFolderPath, and 3 deletes them with a null target. The reply reaches handleMoveResult
     * through the handler, with result type 1032 like every request in this class.
     */
    public void moveOrDeleteFiles(String targetFolderPath, List<FileInfo> fileList, int operateKind) {
        // The wait dialog is shown before sending, and resetBus runs when a reply with the
        // net-request flag arrives.
        SessionManager.getInstance().showWaitDialog(activity);
        Entity3603 entity3603 = new Entity3603();
        entity3603.setShowNetReqDialog(true);
        entity3603.meiid = SessionManager.getInstance().getUid();
        entity3603.action_kind = operateKind;
        entity3603.target_folder_path = targetFolderPath;
        List<String> fullPathList = new ArrayList<>();
        // The server is given only the full paths. A null fileList would throw here.
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo fileInfo = fileList.get(i);
            fullPathList.add(fileInfo.filepath);
        }
        entity3603.filelist = fullPathList;
        entity3603.setHandler(handler);
        entity3603.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3603);
    }

    /**
     * An empty or null selection sends nothing. Otherwise one 3301 request carries the whole list,
     * with operate_kind 1 for collect and 0 for uncollect.
     */
    private void collectFiles(boolean operate_kind, List<FileInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        releaseBus();
        Entity3301 entity3301 = new Entity3301();
        entity3301.setShowNetReqDialog(true);
        entity3301.meiid = SessionManager.getInstance().getUid();
        entity3301.operate_kind = operate_kind ? 1 : 0;
        entity3301.filelist = list;
        entity3301.setHandler(handler);
        entity3301.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3301);
    }

    /**
     * A recent row opens its first file, or starts downloading it, through FileUtils.
     */
    private void openLatelyFile(View view) {
        LatelyItemBean item = (LatelyItemBean) view.getTag(R.id.obj);
        if (item == null || item.fileList == null || item.fileList.size() == 0) {
            return;
        }
        FileInfo fileInfo = item.fileList.get(0);
        FileUtils.openOrDownloadFile(activity, handler, fileInfo);
    }

    /**
     * Opens the media browser at the tapped thumbnail of a recent group. Groups with more than
     * four files open the full list screen instead.
     */
    private void openLatelyPreview(View view) {
        LatelyItemBean latelyBean = (LatelyItemBean) view.getTag(R.id.obj);
        // The child position tag is unboxed to int, so the view must carry it.
        int index = (int) view.getTag(R.id.child_position);
        List<FileInfo> browseList = BrowseFileActivity.browseFileList;
        // The shared browse list is cleared before the early returns, so an empty group also
        // leaves it empty.
        browseList.clear();
        if (latelyBean.fileList == null || latelyBean.fileList.size() == 0) {
            return;
        }
        // The check uses totalFileNumber, the group's total count, not the size of fileList.
        if (latelyBean.totalFileNumber > 4) {
            openLatelyMediaList(latelyBean);
            return;
        }
        int position = 0;
        String fileName = null;
        for (int i = 0; i < latelyBean.fileList.size(); i++) {
            FileInfo fileInfo = latelyBean.fileList.get(i);
            if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                browseList.add(fileInfo);
                // position is the index in browseList. If non-media files come before the tapped
                // one, it differs from the index in fileList.
                if (i == index) {
                    position = browseList.size() - 1;
                    // If the tapped index holds a non-media file, fileName stays null and position
                    // stays 0.
                    fileName = fileInfo.filename;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("fileName", fileName);
        ActivityUtils.startActivity(activity, BrowseFileActivity.class, bundle, 1, false);
    }

    /**
     * Passes the whole group to LatelyMediaFilesActivity, which is started with request code 1. A
     * null bean opens nothing.
     */
    private void openLatelyMediaList(LatelyItemBean latelyBean) {
        if (latelyBean == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("LatelyItemBean", latelyBean);
        ActivityUtils.startActivity(activity, LatelyMediaFilesActivity.class, bundle, 1, false);
    }

    /**
     * Returns the first PriCloudFragment in the fragment manager's list. A null entry ends the
     * search early with null, even if a match comes later in the list.
     */
    private PriCloudFragment findFileFragment() {
        FragmentManager fm = getFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null) {
                return null;
            }
            if (fragment instanceof PriCloudFragment) {
                PriCloudFragment fileFragment = (PriCloudFragment) fragment;
                return fileFragment;
            }
        }
        return null;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        Logger.debug("CloudSpaceFragment", "onVisible");
        // The lists and sync run only while the PriCloudFragment exists and is marked visible.
        // Otherwise the fragment treats itself as invisible and returns.
        PriCloudFragment fileFragment = findFileFragment();
        if (fileFragment == null || !(fileFragment.visible)) {
            onInvisible();
            return;
        }
        // The local list and counts load first, then 3629 is asked for page 0 and for the saved
        // page, followed by the 3628 sync. When fileOffset is 0, both 3629 calls ask for page 0.
        reloadList();
        loadCounts();
        requestFileListPage(0);
        requestFileListPage(fileOffset);
        requestFileSync();
        connectStatusView.updateStatus();
        // Posting 1313 runs the transfer-status step once when the fragment appears.
        handler.sendEmptyMessage(1313);//更新传输列表状态
    }

    @Override
    public void onInvisible() {
        super.onInvisible();
        Logger.debug("CloudSpaceFragment", "onInvisible");
    }

    /**
     * Chooses which rows reloadList builds: 0 for recent items, 1 for favourites. Any other value
     * leaves only the header.
     */
    private int tabMode;//0：最近模式，1：收藏模式

    /**
     * Refreshes spaceEntity from the bound-space database by user id and serial, sets the title,
     * then builds the current tab's rows on the executor and posts them as 1281.
     */
    private void reloadList() {
        YunbangEntity yunbang = BindYunbangManager.getInstance().queryBySn(SessionManager.getInstance().getUid(),
                spaceEntity.mainsn);
        if (yunbang != null) {
            spaceEntity = yunbang;
        }
        TextView spaceNameView = (TextView) rootView.findViewById(R.id.cloud_space_tv_name);
        // A space named "Home" is shown as "[Home]".
        String showName = String.format("[%s]", spaceEntity.yunbangname);
        FileUtils.setTextSafe(spaceNameView, showName);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Object> tempList = new ArrayList<>();
                // The mode-5 header bean always comes first, so the list keeps its header row even
                // when the tab has no rows.
                ItemBean headerObj = new ItemBean();
                headerObj.mode = 5;
                tempList.add(headerObj);
                if (tabMode == 0) {
                    addLatelyItems(tempList);
                } else if (tabMode == 1) {
                    addFavoriteItems(tempList);
                }
                // The list is built off the main thread, and the handler swaps it into itemList
                // and the adapter.
                Message.obtain(handler, 1281, tempList).sendToTarget();
            }

            private void addLatelyItems(List<Object> tempList) {
                List<LatelyItemBean> tempList2 = LatelyManager.getInstance().getLatelyItems(0, 0);
                // A null result from the recent-items query leaves only the header.
                if (tempList2 != null) {
                    tempList.addAll(tempList2);
                }
            }

            private void addFavoriteItems(List<Object> tempList) {
                List<FavoriteInfo> tempList2 = FavoriteDao.getInstance().queryFavorites(0, 0);
                // A null result from the favourites query leaves only the header.
                if (tempList2 != null) {
                    tempList.addAll(tempList2);
                }
            }
        });
    }

    /**
     * Refreshes the connection indicator whenever the "com.login.state" broadcast arrives.
     */
    private class LoginStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only this action, so the check fails only if another action is
            // delivered.
            if (action.equals("com.login.state")) {
                connectStatusView.updateStatus();
            }
        }
    }

    /**
     * A snapshot of the header counts, built on the executor and handed to the handler inside
     * message 1376.
     */
    private class SpaceCounts {
        public String deviceSn;
        public int photoCount;
        public int videoCount;
        public int docCount;
        public int fileCount;
        public int musicCount;
        public int favoriteCount;
        public int wxCount;
    }

    /**
     * Queries each category count for the current space's serial on the executor, then posts them
     * as 1376. Favourite and chat-file counts are not filtered by serial.
     */
    private void loadCounts() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SpaceCounts spaceCounts = new SpaceCounts();
                // spaceEntity is read when the task runs, so a space switched after submission is
                // the one that gets counted.
                String mainsn = spaceEntity.mainsn;
                spaceCounts.deviceSn = mainsn;
                spaceCounts.photoCount = SpaceFilesDbManager.countMedia(1, mainsn);
                spaceCounts.videoCount = SpaceFilesDbManager.countMedia(4, mainsn);
                spaceCounts.docCount = SpaceFilesDbManager.countMedia(8, mainsn);
                spaceCounts.fileCount = SpaceFilesDbManager.countMedia(0, mainsn);
                spaceCounts.musicCount = SpaceFilesDbManager.countMedia(2, mainsn);
                spaceCounts.favoriteCount = FavoriteDao.getInstance().countFavorites();
                spaceCounts.wxCount = ChatDao.getFileCount();
                // Message.obtain leaves arg1 at 0, which passes the arg1 check in the 1376 handler
                // case.
                Message.obtain(handler, 1376, spaceCounts).sendToTarget();
            }
        });
    }

    /**
     * Sends one 3628 sync page of pageSize (200) entries from syncOffset, tagged with the device
     * serial so handleFileSync can drop replies meant for another space. Nothing is sent while
     * spaceEntity is null.
     */
    public void requestFileSync() {
        if (spaceEntity == null) {
            return;
        }
        Entity3628 entity3628 = new Entity3628();
        entity3628.meiid = SessionManager.getInstance().getUid();
        entity3628.offset = syncOffset;
        entity3628.querynums = pageSize;
        entity3628.querytype = 0;
        entity3628.order_kind = 2;
        entity3628.setHandler(handler);
        entity3628.setDeviceSn(spaceEntity.mainsn);
        entity3628.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity3628);
        // The send runs on the shared executor, behind any database loads already queued there.
        executor.execute(task);
    }

    /**
     * Handles a 3628 reply. A reply with an error code, one arriving while hidden, one for another
     * device, or one for an offset other than syncOffset ends with only the refresh spinner
     * stopped.
     */
    private void handleFileSync(Entity3628 response) {
        // The spinner is stopped before the guards, so a pull-to-refresh ends even when the reply
        // is then ignored.
        listView.stopRefresh();
        if (response.getCode() != 0) {
            return;
        }
        if (visible == false) {
            return;
        }
        if (spaceEntity == null) {
            return;
        }
        if (!response.getDeviceSn().equals(spaceEntity.mainsn)) {
            return;
        }
        if (syncOffset != response.offset) {
            return;
        }
        // Saves the offset that was just answered, which here equals syncOffset, not the next one.
        AppPreferences.getInstance(activity).set3628Offset(response.offset, response.order_kind, response.querytype);
        int delCount = response.dellist == null ? 0 : response.dellist.size();
        int fileCount = response.filelist == null ? 0 : response.filelist.size();
        int reqCount = response.reqFilelist == null ? 0 : response.reqFilelist.size();
        Logger.debug("CloudSpaceFragment", "3628返回offset:" + syncOffset + "---reqCount:" + reqCount + "---delCount:" + delCount + "---fileCount:" + fileCount);
        // An empty reply ends the pass and sets the offset back to 0 for the next sync.
        if (delCount == 0 && fileCount == 0 && reqCount == 0) {
            syncOffset = 0;
            return;
        }
        // Example: at offset 0 a reply with 200 files and no deletions moves the offset to 200 and
        // asks again. If the reply has deletions, the same offset is requested again.
        if (delCount == 0) {
            syncOffset += pageSize;
        }
        requestFileSync();
        // Every non-empty page also refreshes the header counts.
        loadCounts();
    }

    /**
     * Sends one 3629 page of pageSize entries starting at offset. It cancels any 1288 message that
     * handleFileListResult queued when it finished a pass.
     */
    public void requestFileListPage(int offset) {
        handler.removeMessages(1288);
        Entity3629 entity3629 = new Entity3629();
        entity3629.meiid = SessionManager.getInstance().getUid();
        entity3629.offset = offset;
        entity3629.querynums = pageSize;
        entity3629.setHandler(handler);
        entity3629.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity3629);
        executor.execute(task);
    }

    /**
     * Created during field initialisation, so it runs on the looper of the thread that constructs
     * the fragment. Once destroyed is set, every message is dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1281://列表刷新，包括收藏列表和最近列表
                    // Keeping the posted list in itemList lets openFile search exactly what the
                    // adapter shows.
                    itemList = (List<Object>) msg.obj;
                    adapter.notifyDataSetChanged(itemList);
                    break;
                case 1313:
                    SessionManager.getInstance().getTransferCount();
                    boolean animRunning = ViewAnimUtils.running;
                    if (taskIconView.getVisibility() == View.GONE) {
                        return;
                    }
                    if (taskIconView.getAnimation() != null) {
                        return;
                    }
                    break;
                case 1026:
                    // 1026 carries a failed or timed-out entity. Null payloads are ignored.
                    IEntity errorEntity = (IEntity) msg.obj;
                    if (errorEntity == null) {
                        return;
                    }
                    handleEntityResponse(errorEntity);
                    break;
                case 1025:
                    // 1025 carries a reply entity, which is routed by its type.
                    IEntity iEntity = (IEntity) msg.obj;
                    if (iEntity == null) {
                        return;
                    }
                    dispatchEntity(iEntity);
                    break;
                case 1376:
                    // Only messages with arg1 at 0 update the counts, which loadCounts always
                    // supplies.
                    if (msg.arg1 != 0) {
                        return;
                    }
                    showSpaceCounts(msg);
                    break;
                default:
                    break;
            }

        }

        // Copies every count into its header label. A null payload leaves the labels as they were.
        private void showSpaceCounts(Message msg) {
            SpaceCounts spaceCounts = (SpaceCounts) msg.obj;
            if (spaceCounts == null) {
                return;
            }
            FileUtils.setTextIntSafe(photoCountView, spaceCounts.photoCount);
            FileUtils.setTextIntSafe(videoCountView, spaceCounts.videoCount);
            FileUtils.setTextIntSafe(docCountView, spaceCounts.docCount);
            FileUtils.setTextIntSafe(fileCountView, spaceCounts.fileCount);
            FileUtils.setTextIntSafe(musicCountView, spaceCounts.musicCount);
            FileUtils.setTextIntSafe(favoriteCountView, spaceCounts.favoriteCount);
            FileUtils.setTextIntSafe(wxCountView, spaceCounts.wxCount);
        }
    };

    @Override
    public boolean isBackHandled() {
        PriCloudFragment fileFragment = findFileFragment();
        if (fileFragment != null) {
            fileFragment.showEmptyPage();
        }
        connectStatusView.show();
        return true;
    }

    // 收到传输通知时发送1313
    private Observer serverObserver = new Observer() {
        @Override
        public void update(Object o) {
            handler.sendEmptyMessage(1313);
        }
    };

    @Override
    public void initImmersionBar() {
        // Dark status-bar icons on a white bar for this screen.
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public boolean confirmFile(FileInfo fileInfo, String targetFullPath) {
        return false;
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String targetFolderPath) {

    }

    public void onFolderChanged() {

    }

    /**
     * Pull-to-refresh. On the recent tab it asks 3629 for page 0 and the saved page; on the
     * favourites tab it restarts 3302 from 0. The 3628 sync runs on every tab, and each reply
     * handler stops the spinner.
     */
    @Override
    public void onRefresh() {
        if (tabMode == 0) {
            requestFileListPage(0);
            requestFileListPage(fileOffset);
        } else if (tabMode == 1) {
            favoriteOffset = 0;
            requestFavoritePage(favoriteOffset);
        }
        requestFileSync();
    }

    /**
     * Handles failed requests. The wait dialog is released first if the request showed one. With
     * status 8, only 3629 is resent and every other type shows a timeout tip. Without it, 3602,
     * 3603, 3629 and 3301 are resent and any other type shows the tip.
     */
    protected void handleEntityResponse(IEntity response) {
        if (response.isShowNetReqDialog()) {
            resetBus();
        }
        if (response.containStatus(8)) {
            if (response.getSubfunction() != 3629) {
                DownloadHelper.showTimeoutTip(activity, response);
            } else {
                DownloadHelper.resendEntity(response);
            }
        } else {
            switch (response.getSubfunction()) {
                case 3602:
                case 3603:
                case 3629:
                case 3301:
                    DownloadHelper.resendEntity(response);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(activity, response);
                    break;
            }
        }
    }

    /**
     * Routes a reply to its handler by entity class and releases the wait dialog for requests that
     * showed one. Types not listed here are ignored.
     */
    public void dispatchEntity(IEntity baseEntity) {
        if (baseEntity.isShowNetReqDialog()) {
            resetBus();
        }
        if (baseEntity instanceof Entity3629) {
            Entity3629 entity = (Entity3629) baseEntity;
            handleFileListResult(entity);
        } else if (baseEntity instanceof Entity3603) {
            Entity3603 entity = (Entity3603) baseEntity;
            handleMoveResult(entity);
        } else if (baseEntity instanceof Entity3602) {
            Entity3602 entity = (Entity3602) baseEntity;
            handleRenameResult(entity);
        } else if (baseEntity instanceof Entity3301) {
            Entity3301 entity = (Entity3301) baseEntity;
            handleCollectResult(entity);
        } else if (baseEntity instanceof Entity3302) {
            Entity3302 entity = (Entity3302) baseEntity;
            handleFavoriteResult(entity);
        } else if (baseEntity instanceof Entity3628) {
            Entity3628 entity = (Entity3628) baseEntity;
            handleFileSync(entity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The folder picked for a move (257) and the share-to-space result (263) are handled here.
        if (requestCode == 257) {
            // A cancelled picker returns null data and nothing is moved. An empty path or an empty
            // saved selection also stops the move.
            if (data == null) return;
            String folderPath = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folderPath) || moveFileList == null || moveFileList.size() == 0) return;
            // Action kind 1 is the move branch of handleMoveResult.
            moveOrDeleteFiles(folderPath, moveFileList, 1);
        } else if (requestCode == 263) {
            FileUtils.handleShareIntent(activity, handler, data);
        }
    }

    /**
     * Shows the result of a 3603 move or delete. Errors show the mapped message, or else
     * "code-message", such as "12-busy" for code 12 with message "busy".
     */
    private void handleMoveResult(Entity3603 entity) {
        if (entity.getCode() != 0) {
            String message = FileUtils.getErrorMessage(activity, entity.getCode());
            if (message == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, message);
            }
            return;
        }
        List<String> failList = entity.faillist;
        switch (entity.action_kind) {
            case 1:
                if (failList != null && failList.size() > 0) {
                    // Only the first failed path is named. For example, "/a/b.jpg" gives "b.jpg".
                    File file = new File(failList.get(0));
                    String fileName = file.getName();
                    if (failList.size() > 1) {
                        // With more than one failure, the first name is filled into the
                        // multi-failure format.
                        ToastUtil.showText(activity, String.format(getString(R.string.multy_move_fail), fileName));
                    } else {
                        ToastUtil.showText(activity, "\"" + fileName + "\"" + getString(R.string.move_fail));
                    }
                } else {
                    ToastUtil.showResId(activity, R.string.folder_move_success);
                }
                // The list is reloaded whether or not some moves failed.
                reloadList();
                break;
            case 3:
                if (failList != null && failList.size() > 0) {
                    // Failed paths are removed from the reply's filelist, leaving only the deleted
                    // ones. The success toast is then shown.
                    for (String filePath : failList) {
                        entity.filelist.remove(filePath);
                    }
                }
                reloadList();
                ToastUtil.showResId(activity, R.string.delete_success);
                break;
        }
    }

    /**
     * Handles a 3629 page. Deletions or files reload the local list even when the offset no longer
     * matches, but only a matching reply advances the paging.
     */
    private void handleFileListResult(Entity3629 entity) {
        listView.stopRefresh();
        if (entity.getCode() != 0) {
            return;
        }
        if (visible == false) {//后台回调
            return;
        }
        int delCount = entity.dellist == null ? 0 : entity.dellist.size();
        int fileCount = entity.filelist == null ? 0 : entity.filelist.size();
        int reqCount = entity.reqFilelist == null ? 0 : entity.reqFilelist.size();
        if (delCount != 0 || fileCount != 0) {
            reloadList();
        }
        // A reply for another offset, such as the extra page-0 call from onVisible, stops here
        // after any reload.
        if (fileOffset != entity.offset) {//页码不一致
            return;
        }
        AppPreferences.getInstance(activity).setPreOffset(3629, fileOffset);
        Logger.debug("CloudSpaceFragment", "3629返回offset:" + fileOffset + "---reqCount:" + reqCount + "---delCount:" + delCount + "---fileCount:" + fileCount);
        // An empty page ends the pass: the offset returns to 0 and is saved, and 1288 is queued
        // for one second later, where the next requestFileListPage cancels it.
        if (delCount == 0 && fileCount == 0 && reqCount == 0) {
            fileOffset = 0;
            AppPreferences.getInstance(activity).setPreOffset(3629, fileOffset);
            handler.sendEmptyMessageDelayed(1288, 1000);
            return;
        }
        if (delCount == 0) {//有删除的时候，已经触发了reloadList
            fileOffset += pageSize;
        }
        requestFileListPage(fileOffset);
    }

    /**
     * The dialog is closed before the result is checked, so failures also close it. Success
     * reloads the list and shows a toast.
     */
    private void handleRenameResult(Entity3602 entity) {
        renameDialog.dismiss();
        if (entity.getCode() != 0) {
            String message = FileUtils.getErrorMessage(activity, entity.getCode());
            if (message == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, message);
            }
            return;
        }
        reloadList();
        ToastUtil.showResId(activity, R.string.folder_rename_success);
    }

    /**
     * Shows the outcome of a 3301 collect request. On success, each returned file's alreadyCollect
     * is set to match operate_kind.
     */
    private void handleCollectResult(Entity3301 entity) {
        if (entity.getCode() != 0) {
            String message = FileUtils.getErrorMessage(activity, entity.getCode());
            if (message == null) {
                ToastUtil.showText(activity, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(activity, message);
            }
            return;
        }
        if (entity.filelist != null) {
            for (FileInfo fileInfo : entity.filelist) {
                // alreadyCollect becomes true only when operate_kind is 1.
                fileInfo.alreadyCollect = entity.operate_kind == 1;
            }
        }
        if (entity.operate_kind == 0) {
            ToastUtil.showResId(activity, R.string.collection_showToast_cancel);
        } else if (entity.operate_kind == 1) {
            ToastUtil.showResId(activity, R.string.fmt_photo_collect_success);
        }
    }

    /**
     * Handles a 3302 favourites page. Unlike the other pagers, a reply for another offset reloads
     * the list instead of being dropped silently.
     */
    private void handleFavoriteResult(Entity3302 entity) {
        listView.stopRefresh();
        if (entity.getCode() != 0) {
            return;
        }
        if (favoriteOffset != entity.offset) {//页码不一致,直接重加载
            reloadList();
            return;
        }
        AppPreferences.getInstance(activity).setPreOffset(3302, favoriteOffset);
        int delCount = entity.dellist == null ? 0 : entity.dellist.size();
        int fileCount = entity.filelist == null ? 0 : entity.filelist.size();
        int reqCount = entity.reqFilelist == null ? 0 : entity.reqFilelist.size();
        // The pass also ends on a short page. For example, with querynums 300, a reply with no
        // deletions or files and 120 requested entries resets the offset to 0.
        if ((delCount == 0 && fileCount == 0 && reqCount == 0) ||
                (delCount == 0 && fileCount == 0 && reqCount < entity.querynums)) {//没有满页
            favoriteOffset = 0;
            return;
        }
        // Advances by the page size sent in the request. After deletions the same offset is asked
        // again, and each page reloads both the list and the counts.
        if (delCount == 0) {
            favoriteOffset += entity.querynums;
        }
        reloadList();
        requestFavoritePage(favoriteOffset);
        loadCounts();
    }

    /**
     * Sends one favourites page of a fixed 300 entries from offset, not pageSize, on the shared
     * executor. The reply reaches handleFavoriteResult.
     */
    public void requestFavoritePage(int offset) {
        Entity3302 entity3302 = new Entity3302();
        entity3302.meiid = SessionManager.getInstance().getUid();
        entity3302.offset = offset;
        entity3302.querynums = 300;
        entity3302.setHandler(handler);
        entity3302.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity3302);
        executor.execute(task);
    }
}
