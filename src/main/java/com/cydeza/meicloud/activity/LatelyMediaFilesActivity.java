/*
 * Shows a grid of recent photos and videos for one LatelyItemBean, which is read from the
 * launching intent, and lets the user select items and run file operations on them. onResume
 * submits a LoadLatelyMediaFilesTask to a pooled executor. The task posts its list to dataHandler,
 * which replaces fileList and, after the first result, schedules one more load three seconds
 * later. Selection lives in each FileInfo's isCheck flag plus the allChecked field, and edit mode
 * toggles it; the more button hands the checked files to PopupFileMore, whose option clicks come
 * back to onClick. Move, delete, rename and collect requests go out as entities through
 * ClientConnectFactory, and their replies land in responseSuccess or responseTimeout.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.SelectShareSpaceActivity;
import com.cydeza.meicloud.adapter.AlbumFilesAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.FileRenameDialog;
import com.cydeza.meicloud.dialog.ShareProgressDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadLatelyMediaFilesTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DeletePopup;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.popup.PopupFileMore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**最近照片/视频界面
 */
public class LatelyMediaFilesActivity extends BaseTitleAct implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        FileOperationListener {

    /**
     * Holds this activity as a Context for the adapter, dialogs, toasts and the load task.
     */
    private Context context = this;
    /**
     * Obtained from ExecutorPools in initData; loadFiles submits each load task to it, so it must
     * be set before the first onResume.
     */
    private LazyExecutor requestManager;

    private TextView titleText;
    private TextView infoText;
    private ImageView backButton;
    private TextView checkAllText;
    private TextView selectText;
    private RelativeLayout optionLayout;
    private ImageView moreButton;
    private GridView gridView;

    private AlbumFilesAdapter adapter;

    /**
     * True while the grid shows check boxes; it is only assigned in setEditMode, which also syncs
     * the title bar, option bar and adapter.
     */
    private boolean editMode;
    /**
     * Set when every file is checked; getCheckedCount trusts it and returns the list size without
     * scanning, so it must be cleared whenever any item is unchecked.
     */
    private boolean allChecked;
    /**
     * Passed to the load task as its last argument; the first result resets it to 0 and schedules
     * one reload, so later results schedule nothing more.
     */
    private int refreshPending = 300;

    /**最近照片视频对象*/
    private LatelyItemBean latelyItem;

    /**
     * Current grid data, replaced wholesale by each load result; its FileInfo objects carry the
     * isCheck selection flags.
     */
    private List<FileInfo> fileList = new ArrayList<>();

    /**
     * Files chosen for Move, held while SelectFolderActivity is open and read back in
     * onActivityResult for request code 257.
     */
    private List<FileInfo> pendingMoveList;
    private FileRenameDialog renameDialog;
    /**
     * Created during construction on the UI thread, so messages posted by the load task are
     * handled on the main looper and may touch views.
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1283) {
                //当前有选中项时不处理
                if (getCheckedCount() > 0) {
                    return;
                }
                // Swaps in the new list and hands it to the adapter; an empty result closes the
                // screen.
                fileList = (List<FileInfo>) msg.obj;
                adapter.notifyDataSetChanged(fileList);
                if (fileList.size() == 0) {
                    finish();
                    return;
                }
                // Only the first result triggers this: refreshPending drops to 0, and the load
                // posted 3000 ms later carries that 0, so the chain stops after one extra load.
                if (refreshPending > 0) {
                    refreshPending = 0;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFiles();
                        }
                    }, 3000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: latelyItem must be read before initData calls updateTitle, and views must
        // exist before data and listeners are attached.
        readIntentExtras();
        initView();
        initData();
        setListeners();
    }

    /**获取传递过来的intent额外参数*/
    private void readIntentExtras() {
        // updateTitle and every load dereference this object.
        latelyItem = (LatelyItemBean) getIntent().getParcelableExtra("LatelyItemBean");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_lately_mediafiles);
        initStatusBarDarkFont();

        gridView = (GridView) findViewById(R.id.lately_mediafiles_gridview);

        backButton = (ImageView) findViewById(R.id.lately_mediafiles_iv_back);
        checkAllText = (TextView) findViewById(R.id.lately_mediafiles_tv_checkall);
        titleText = (TextView) findViewById(R.id.lately_mediafiles_tv_title);
        selectText = (TextView) findViewById(R.id.lately_mediafiles_tv_select);

        optionLayout = (RelativeLayout) findViewById(R.id.include_option_rl);
        moreButton = (ImageView) findViewById(R.id.include_option_iv_more);
        infoText = (TextView) findViewById(R.id.include_option_tv_info);
    }

    @Override
    public void initData() {
        requestManager = ExecutorPools.getPool2();
        // The adapter starts on the same empty list instance; dataHandler later passes replacement
        // lists through notifyDataSetChanged(List).
        adapter = new AlbumFilesAdapter(context, fileList);
        gridView.setAdapter(adapter);

        updateTitle();
    }

    private void updateTitle() {
        String title = "";

        // Title is date text, two spaces, device type name and action name, the last two joined
        // with no separator; an item added today starts with the today string.
        if (DateUtils.isToday(latelyItem.lastDateAdded)) {
            title = context.getString(R.string.today);
        } else if (DateUtils.isYesterday(latelyItem.lastDateAdded)) {
            title = context.getString(R.string.yesterday);
        } else {
            title = DateUtils.formatTime(latelyItem.lastDateAdded, "yyyy/MM/dd");
        }
        title += "  ";
        title += FileUtils.getDeviceTypeName(context, latelyItem.deviceType);
        title += FileUtils.getActionName(context, latelyItem.actionKind);

        titleText.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first after onCreate and each return from a child
        // screen.
        loadFiles();
    }

    private void loadFiles() {
        // Arguments are the context, the result handler, the group to load, 0, and the current
        // refreshPending value.
        LoadLatelyMediaFilesTask loadFilesTask = new LoadLatelyMediaFilesTask(context, dataHandler, latelyItem, 0, refreshPending);
        requestManager.execute(loadFilesTask);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and clears checks; only a press outside edit mode
        // closes the screen.
        if (editMode) {
            setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void responseSuccess(IEntity entity) {
        // Move and collect requests set this flag, so their dialog is closed before the reply is
        // handled; rename requests do not set it.
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }

        if(entity instanceof Entity3603){
            handleMoveResponse((Entity3603) entity);
        }else if(entity instanceof Entity3602){//重命名
            handleRenameResponse((Entity3602) entity);
        }else if(entity instanceof Entity3301){
            handleCollectResponse((Entity3301) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // Status 8 goes straight to a tip without resending, ahead of the per-subfunction choice.
        if (entity.containStatus(8)) {
            DownloadHelper.showTimeoutTip(context, entity);
            return;
        }

        // Move/delete, rename and collect requests are sent again through DownloadHelper; any
        // other subfunction only shows the tip.
        switch (entity.getSubfunction()) {
            case 3603://移动文件
            case 3602://重命名
            case 3301: //批量收藏
                DownloadHelper.resendEntity(entity);
                break;
            default:
                DownloadHelper.showTimeoutTip(context, entity);
                break;
        }
    }

    //批量收藏
    private void handleCollectResponse(Entity3301 entity) {
        // On a nonzero code the localized error text is shown if FileUtils has one, else
        // code-dash-message, e.g. code 5 with message x shows 5-x.
        if (entity.getCode() != 0) {
            String operate_tag = FileUtils.getErrorMessage(context, entity.getCode());
            if (operate_tag == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, operate_tag);
            }
        } else {
            // operate_kind 1 marks each returned file as collected and 0 as not collected.
            if (entity.filelist != null) {
                for (FileInfo fileInfo : entity.filelist) {
                    fileInfo.alreadyCollect = entity.operate_kind == 1;
                }
            }

            if (entity.operate_kind == 0) {
                ToastUtil.showResId(context, R.string.collection_showToast_cancel);
            } else if (entity.operate_kind == 1) {
                ToastUtil.showResId(context, R.string.fmt_photo_collect_success);
            }

            // Leaving edit mode clears all checks once the batch action has finished.
            if (editMode) {
                setEditMode(false);
            }
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        checkAllText.setOnClickListener(this);
        selectText.setOnClickListener(this);

        moreButton.setOnClickListener(this);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Handles the title and option bar buttons as well as option views from PopupFileMore and
        // DeletePopup, which both receive this activity as listener; the target files are read
        // back from the clicked view's tag.
        switch (v.getId()) {
            case R.id.lately_mediafiles_iv_back:
                finish();
                break;
            case R.id.lately_mediafiles_tv_checkall:
                toggleCheckAll();
                break;
            case R.id.lately_mediafiles_tv_select:
                setEditMode(!editMode);
                break;
            case R.id.include_option_iv_more:
                // The popup gets a new list of the checked files, not fileList itself.
                List<FileInfo> fileList = getCheckedFiles();
                new PopupFileMore(context, fileList, this, false).show();
                break;
            case R.id.filemore_share:
                List<FileInfo> fileList2 = (List<FileInfo>) v.getTag(R.id.obj);
                new ShareProgressDialog(context, fileList2);
                break;
            case R.id.filemore_rename:
                // Created once and reused; handleRenameResponse later dismisses this same
                // instance.
                if(null == renameDialog){
                    renameDialog = new FileRenameDialog(this, this);
                }
                // Only the first file of the tagged list is renamed.
                FileInfo fileInfo = ((List<FileInfo>) v.getTag(R.id.obj)).get(0);
                renameDialog.show(fileInfo);
                break;
            case R.id.filemore_detail:
                List<FileInfo> list = (List<FileInfo>) v.getTag(R.id.obj);
                // Details open only for exactly one file; any other count is ignored.
                if (list.size() != 1) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("fileinfo", list.get(0));
                ActivityUtils.startActivity(this, FileDetailActivity.class, bundle, 1, false);
                break;
            case R.id.filemore_delete:
                List<FileInfo> deleteFiles = (List<FileInfo>) v.getTag(R.id.obj);
                // Confirm text is tip10, the count, then tip11, e.g. three files put 3 between the
                // two strings.
                title = getString(R.string.film_ablum_activity_tip10) + deleteFiles.size()
                        + getString(R.string.film_ablum_activity_tip11);
                // The confirm view of this popup returns as popwindow_tv_delete below, with the
                // list in its plain tag.
                DeletePopup.show(context, this, gridView, title, deleteFiles);
                break;
            case R.id.filemore_download:
                List<FileInfo> downloadList = (List<FileInfo>) v.getTag(R.id.obj);
                // Each file is queued for download one by one; the toast and leaving edit mode
                // happen only when the list was non-empty.
                for (FileInfo f : downloadList) {
                    DownloadHelper.startDownload(f);
                }
                if(null != downloadList && downloadList.size() > 0) {
                    ToastUtil.showResId(context, R.string.downloadprompt);
                    if(editMode) setEditMode(false);
                }
                break;
            case R.id.filemore_move:
                // Kept in a field because the target folder only arrives later, in
                // onActivityResult with request code 257.
                pendingMoveList = (List<FileInfo>) v.getTag(R.id.obj);
                ActivityUtils.startActivity(this, SelectFolderActivity.class, null, 257, false);
                break;
            case R.id.popwindow_tv_delete:
                List<FileInfo> deletelist = (List<FileInfo>) v.getTag();
                // Delete is a 3603 request with action_kind 3 and no target folder.
                sendMoveRequest(null,deletelist, 3);
                break;
            case R.id.filemore_share_group://分享到群组
                List<FileInfo> shareList = (List<FileInfo>) v.getTag(R.id.obj);
                // The selection reaches SelectShareSpaceActivity through SessionManager's soft
                // cache under file_list rather than the intent; request code 263 routes the result
                // back.
                SessionManager.getInstance().putSoftCache("file_list", shareList);
                ActivityUtils.startActivityForResult(this, SelectShareSpaceActivity.class, 263, false);
                break;
            case R.id.filemore_collect:
                List<FileInfo> selectList = (List<FileInfo>) v.getTag(R.id.obj);
                // If every selected file is already collected this sends a cancel (operate_kind
                // 0); if any is not, it collects all of them (operate_kind 1).
                sendCollectRequest(!(FileUtils.allCollected(selectList)), selectList);
                break;
            default:
                break;
        }
    }

    /**
     * 全选 取消全选
     */
    private void toggleCheckAll() {
        // Flips the shared flag and applies it to every file, so the same button both selects and
        // deselects all.
        allChecked = !allChecked;

        if (fileList != null) {
            for (FileInfo node : fileList) {
                node.isCheck = allChecked;
            }
            adapter.notifyDataSetChanged();
        }
        // Label and count refresh even when fileList is null.
        updateCheckInfo();
    }

    /**
     * @return 选中状态的文件
     */
    private List<FileInfo> getCheckedFiles() {
        // Fresh list, empty when nothing is checked or fileList is null.
        List<FileInfo> list = new ArrayList<>();
        if (fileList == null) {
            return list;
        }

        for (FileInfo node : fileList) {
            if (node.isCheck) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * 子界面返回
     *
     * @param requestCode 当前请求碼
     * @param resultCode  状态码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择文件夹
        if (requestCode == 257) {
            if (data == null) {
                return;
            }
            String folder_path = data.getStringExtra("folder_path");
            if (TextUtils.isEmpty(folder_path)) {
                return;
            }
            Logger.debug("LatelyMediaFilesActivity", "选择的文件夹为:" + folder_path);
            if (pendingMoveList == null || pendingMoveList.size() == 0) {
                return;
            }
            sendMoveRequest(folder_path, pendingMoveList, 1);
        } else if (requestCode == 263) { //分享到群组成功的返回
            // Share-to-group result data goes to FileUtils together with mHandler.
            FileUtils.handleShareIntent(context, mHandler, data);
        }
    }

    private void handleMoveResponse(Entity3603 entity) {
        // Same error display as the other handlers; on code 0 the branch depends on the
        // action_kind in the reply.
        if (entity.getCode() != 0) {
            String operate_tag = FileUtils.getErrorMessage(context, entity.getCode());
            if (operate_tag == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, operate_tag);
            }
        } else {
            List<String> faillist = entity.faillist;
            int action_kind = entity.action_kind;
            // 文件夹移动
            if (action_kind == 1) {
                if (editMode) {
                    setEditMode(false);
                }
                // Failures are reported by the first failed path's file name: one failure quotes
                // it before move_fail, several use the multy_move_fail format with that name.
                if (faillist != null && faillist.size() > 0) {
                    String name = new File(faillist.get(0)).getName();
                    if (faillist.size() > 1) {
                        ToastUtil.showText(context, String.format(getString(R.string.multy_move_fail), name));
                    } else {
                        ToastUtil.showText(context, "\"" + name + "\"" + getString(R.string.move_fail));
                    }
                } else {
                    ToastUtil.showResId(context, R.string.folder_move_success);
                }
                // Reloads the group so the grid reflects the move.
                loadFiles();

            }else if (action_kind == 3) {//删除文件/文件夹
                // Drops failed paths from the entity's filelist so only deleted paths remain, e.g.
                // sent [a, b, c] with faillist [b] leaves [a, c].
                if(faillist != null && faillist.size()>0) {
                    for (String path : faillist) {
                        entity.filelist.remove(path);
                    }
                }
                // Removes the deleted files from fileList right away so the grid updates before
                // the reload arrives; with [a, c] deleted, a grid of a, b, c keeps only b.
                Iterator<FileInfo> iterator = fileList.iterator();
                while (iterator.hasNext()) {
                    FileInfo fileInfo = iterator.next();
                    if (entity.filelist.contains(fileInfo.filepath)) {
                        iterator.remove();
                    }
                }

                // setEditMode already notifies the adapter, so an explicit refresh is needed only
                // outside edit mode.
                if (editMode) {
                    setEditMode(false);
                }else{
                    adapter.notifyDataSetChanged();//刷新
                }
                loadFiles();
                ToastUtil.showResId(context, R.string.delete_success);
            }
        }
    }

    public void sendMoveRequest(String targetFpath, List<FileInfo> pendingMoveList, int action_kind) {
        SessionManager.getInstance().showWaitDialog(context);
        Entity3603 entity = new Entity3603();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.action_kind = action_kind;
        entity.target_folder_path = targetFpath;
        // Only file paths are sent, in list order; in this class action_kind 1 moves to
        // targetFpath and 3 deletes with a null target.
        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < pendingMoveList.size(); i++) {
            fileList.add(pendingMoveList.get(i).filepath);
        }
        entity.filelist = fileList;
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    //批量收藏请求
    private void sendCollectRequest(boolean isCollect, List<FileInfo> pendingCollectList) {
        // A null or empty selection sends nothing and shows no dialog.
        if (pendingCollectList == null || pendingCollectList.size() == 0) {
            return;
        }

        showNetReqDialog();

        Entity3301 entity = new Entity3301();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.operate_kind = isCollect ? 1 : 0;
        // The FileInfo objects themselves go into the request, unlike move, which sends only
        // paths.
        entity.filelist = pendingCollectList;
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private void setEditMode(boolean edit) {
        editMode = edit;

        // Edit mode shows check boxes, check-all and the option bar and hides back; leaving it
        // reverses each.
        adapter.setCheckModel(edit);
        adapter.notifyDataSetChanged();

        selectText.setText(edit ? R.string.cancel : R.string.select);

        checkAllText.setVisibility(edit ? View.VISIBLE : View.GONE);

        backButton.setVisibility(edit ? View.GONE : View.VISIBLE);

        optionLayout.setVisibility(edit ? View.VISIBLE : View.GONE);

        // Leaving edit mode resets every isCheck and allChecked, so no stale selection remains and
        // dataHandler, which skips results while anything is checked, accepts updates again.
        if (!edit) {
            if (fileList != null) {
                for (FileInfo node : fileList) {
                    node.isCheck = false;
                }
            }

            allChecked = false;
        }
        updateCheckInfo();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openFile(position);
    }

    private void updateCheckInfo() {
        checkAllText.setText(getString(allChecked ? R.string.cancel_check_all : R.string.check_all));
        // Count shown through the select_photo_count format, e.g. two checked files render it with
        // 2.
        infoText.setText(String.format(getString(R.string.select_photo_count), getCheckedCount()));
    }

    private int getCheckedCount() {
        if (fileList == null) {
            return 0;
        }

        // This shortcut relies on toggleCheckAll, openFile and setEditMode keeping allChecked in
        // sync.
        if (allChecked) {
            return fileList.size();
        }

        int c = 0;
        for (FileInfo node : fileList) {
            if (node.isCheck) {
                c++;
            }
        }
        return c;
    }

    private void openFile(int position) {
        FileInfo fileInfo = fileList.get(position);

        if (editMode) {
            fileInfo.isCheck = !fileInfo.isCheck;

            // Checking an item sets allChecked only if every file is now checked; unchecking
            // always clears it, e.g. with three files and two checked, tapping the third sets it
            // true.
            if (fileInfo.isCheck) {
                allChecked = true;
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo file = fileList.get(i);
                    if (!file.isCheck) {
                        allChecked = false;
                        break;
                    }
                }
            } else {
                allChecked = false;
            }
            adapter.notifyDataSetChanged();
            updateCheckInfo();
        } else {
            // Outside edit mode only image or video files open, in BrowseFileActivity.
            if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
                // The static browseFileList is cleared and refilled with the image/video files in
                // grid order; a grid of photo, non-media file, video with the video tapped gives
                // two entries and browsePosition 1.
                List<FileInfo> list = BrowseFileActivity.browseFileList;
                list.clear();
                int browsePosition = 0;
                for(int i = 0; i < fileList.size(); i++){
                    FileInfo file = fileList.get(i);
                    if(FileUtils.isImageOrVideoType(file.mediatype)){
                        list.add(file);
                        // Compares by reference to find the tapped FileInfo itself.
                        if(fileInfo == file){
                            browsePosition = list.size() - 1;
                        }
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("position", browsePosition);
                bundle.putString("fileName", fileInfo.filename);
                ActivityUtils.startActivity(this, BrowseFileActivity.class, bundle, 1, false);
            }
        }
    }

    //文件重命名
    private void handleRenameResponse(Entity3602 entity){
        // Dismisses the dialog created in onClick before reporting either outcome.
        renameDialog.dismiss();
        if (entity.getCode() != 0) {
            String operate_tag = FileUtils.getErrorMessage(context, entity.getCode());
            if (operate_tag == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, operate_tag);
            }
        } else {
            if (editMode) {
                setEditMode(false);
            }

            // Reload fetches the list with the renamed entry.
            loadFiles();
            ToastUtil.showResId(context, R.string.folder_rename_success);
        }
    }

    //重命名请求
    private void sendRenameRequest(FileInfo fileInfo, String newname) {
        // Sends the old path, the new name and the is_file flag; no net-request dialog flag is
        // set.
        Entity3602 entity = new Entity3602();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.filepath = fileInfo.filepath;
        entity.newname = newname;
        entity.is_file  = fileInfo.is_file;
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Outside edit mode a long press pre-checks the pressed file, enters edit mode and
        // consumes the event; in edit mode it returns false.
        if (!editMode) {
            FileInfo fileInfo = fileList.get(position);
            fileInfo.isCheck = true;

            setEditMode(true);
            return true;
        }
        return false;
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public boolean confirmFile(FileInfo fileInfo, String newName) {
        // Accepts every file and name.
        return true;
    }

    @Override
    public void onFileSaved(FileInfo fileInfo, String newName) {
        // Called through the rename dialog listener with the entered name, which is sent as a 3602
        // request.
        sendRenameRequest(fileInfo, newName);
    }
}
