/*
 * Lets the user pick photos to add to an album. The album comes from the launching intent, a local
 * media load fills the sticky-header photo list, and protocol 3628 requests page through the
 * server-side file list in steps of pageSize using the shared offset. Replies to 3628 that arrive
 * while paused, or for another offset, are dropped, and onResume restarts paging from offset zero.
 * Tapping items or group headers toggles FileInfo.isCheck and refreshes the count in the title.
 * The complete button sends the checked file ids in a 3205 request, and a successful reply returns
 * result code 1 with the added count.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.PhotoAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.task.LoadMediaFileTask;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.AlbumListEntity;
import com.cydeza.meicloud.protocol.bmodel.Entity3205;
import com.cydeza.meicloud.protocol.bmodel.Entity3628;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddAlbumFilesActivity extends BaseTitleAct implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        initView();
        initData();
        bindClickListeners();
    }

    private AlbumListEntity album;
    private StickyListHeadersListView listView;
    private View emptyView;
    private TextView selectCountView;
    private PhotoAdapter adapter;
    private LazyExecutor requestSender;

    private Context context = this;

    /**
     * Current photo list, replaced whole by each 1283 message; selection lives on its FileInfo
     * objects, so getCheckedFileIds and updateSelectCount both read from here.
     */
    private List<FileInfo> files = new ArrayList<>();
    /**
     * Paging position for 3628: advanced by pageSize, reset to 0 at end of data or on resume, and
     * matched against each reply's offset.
     */
    private int offset;
    private int pageSize = 300;
    /**
     * Local load limit: 500 only for the first requestPhotos call, which then sets it to 0 for
     * every later call.
     */
    private int limit = 500;
    private boolean checkMode = true;
    private String albumId;
    private int orderKind = 1;
    private int queryType = 5;

    private boolean isResumed;

    private void readIntent() {
        // Requires a parcelable "album" extra in the launching intent; without it album is null
        // and the next line throws.
        album = (AlbumListEntity) getIntent().getParcelableExtra("album");
        albumId = album.albumid;
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_addalbumfiles);
        initStatusBar();
        listView = (StickyListHeadersListView) findViewById(R.id.addalbumfiles_listview);
        emptyView = findViewById(R.id.addalbumfiles_ll_empty);
        selectCountView = (TextView) findViewById(R.id.addalbumfiles_tv_title);
    }

    @Override
    public void initData() {
        requestSender = ExecutorPools.getSecondaryPool();
        adapter = new PhotoAdapter(context, this, null);
        adapter.setCheckModel(checkMode);
        listView.setAdapter(adapter);
        listView.setAreHeadersSticky(true);
        listView.setSelector(R.color.transparent);
        // Queues the first local load; onResume, which follows onCreate, queues another through
        // reloadFromStart.
        requestPhotos();
    }

    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        handler.removeMessages(1287);
        if (entity instanceof Entity3628) {
            handleFileListResult((Entity3628) entity);
        } else if (entity instanceof Entity3205) {
            handleAddResult((Entity3205) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // With status 8, a timed-out 3628 page is resent and any other subfunction shows a timeout
        // tip; without status 8 the entity is always resent.
        if (entity.containStatus(8)) {
            switch (entity.getSubfunction()) {
                case 3628:
                    DownloadHelper.resendEntity(entity);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(context, entity);
            }
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    private void handleAddResult(Entity3205 entity3205) {
        hideNetReqDialog();
        // A nonzero code is an error: show the localized message from FileUtils, or "code-message"
        // when it has none, and stay on this screen.
        if (entity3205.getCode() != 0) {
            String tipMsg = FileUtils.getErrorMessage(context, entity3205.getCode());
            if (tipMsg == null) {
                ToastUtil.showText(context, entity3205.getCode() + "-" + entity3205.message);
            } else {
                ToastUtil.showText(context, tipMsg);
            }
        } else {
            // On success, report the size of the reply's imagelist under "add_count" with result
            // code 1, then close.
            Intent intent = new Intent();
            intent.putExtra("add_count", entity3205.imagelist.size());
            setResult(1, intent);
            finish();
        }
    }

    private void handleFileListResult(Entity3628 entity) {
        if (entity.getCode() != 0) {
            String tipMsg = FileUtils.getErrorMessage(context, entity.getCode());
            if (tipMsg == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, tipMsg);
            }
            return;
        }
        // Replies that arrive while paused are ignored; onResume restarts paging from offset 0
        // anyway.
        if (!isResumed)
            return;
        // Only a reply for the current offset is used, so a late reply for an older page cannot
        // move paging.
        if (offset != entity.offset) {
            return;
        }
        listView.setEmptyView(emptyView);

        int delCount = (entity.dellist == null) ? 0 : entity.dellist.size();
        int filelistCount = (entity.filelist == null) ? 0 : entity.filelist.size();
        int reqfilelistCount = (entity.reqFilelist == null) ? 0 : entity.reqFilelist.size();
        Logger.debug("AddAlbumFilesActivity", "3628返回offset:" + offset + "---reqCount:" + reqfilelistCount + "---delCount:" + delCount
                + "---fileCount:" + filelistCount);
        // End of data: no deletions, no files and fewer than pageSize requested entries resets
        // paging to 0 and stops. The first clause is already covered by the second, since 0 is
        // below 300.
        if ((delCount == 0 && filelistCount == 0 && reqfilelistCount == 0)
                || (delCount == 0 && filelistCount == 0 && reqfilelistCount < pageSize)) {
            offset = 0;
            return;
        }//如果以上三个均为0则offset=0，或者如果返回的数据为0并且集合中其他的数据小于pageSize也是offset =0
        // A page with deletions keeps its offset and is asked for again; without deletions paging
        // moves on, e.g. offset 0 becomes 300.
        if (delCount == 0) {//如果删除的数量等于0则offset=offset+page
            offset += pageSize;
        }
        // No deletions and no files but at least pageSize requested entries: wait 3 seconds
        // through message 1288 before the next page. Any other case reloads the local list and
        // requests the next page at once.
        if (delCount == 0 && filelistCount == 0) {//如果删除和文件都没有则handle应该做一个3秒的休息时间
            handler.sendEmptyMessageDelayed(1288, 3 * 1000);
        } else if ((delCount != 0 && filelistCount == 0) || filelistCount > 0) {//否则删除和文件数量不等于0，则pageSize，offset分页显示并且进行下一页请求
            requestPhotos();
            requestFiles();
        }
    }

    public void requestFiles() {
        // Drops a pending delayed 1288 retry so the same page is not requested twice.
        handler.removeMessages(1288);

        Entity3628 entity3628 = new Entity3628();
        entity3628.meiid = SessionManager.getInstance().getUid();
        entity3628.offset = offset;
        entity3628.querynums = pageSize;
        entity3628.querytype = queryType;
        entity3628.order_kind = orderKind;
        entity3628.setHandler(mHandler);
        entity3628.setResType(1032);
        SendCompareProtocolTask task = new SendCompareProtocolTask(entity3628);
        requestSender.execute(task);
    }

    private void requestPhotos() {
        // Passes handler and message id 1283, the id whose handler case takes msg.obj as the new
        // file list.
        LoadMediaFileTask mediaFileTask = new LoadMediaFileTask(context,
                handler, 0, limit, queryType, 1283);
        requestSender.execute(mediaFileTask);
        // Only the first call, with limit 500, zeroes the limit and schedules message 1315 on
        // mHandler after 3 seconds; the 1315 case in handler calls this method again.
        if (limit > 0) {
            limit = 0;
            mHandler.sendEmptyMessageDelayed(1315, 3000);
        }
    }

    private void reloadFromStart() {
        // Paging is reset before both loads so the 3628 request starts at the first page.
        offset = 0;
        requestPhotos();
        requestFiles();
    }

    private void bindClickListeners() {
        findViewById(R.id.addalbumfiles_iv_back).setOnClickListener(this);
        findViewById(R.id.addalbumfiles_tv_complete).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addalbumfiles_iv_back:
                finish();
                break;
            case R.id.addalbumfiles_tv_complete:
                // Completing with nothing checked just closes without sending a request.
                List<String> fileids = getCheckedFileIds();
                if (fileids.size() > 0) {
                    addFilesToAlbum(fileids);
                } else {
                    finish();
                }
                break;
            case R.id.item_photo_head_tv_select:
                // The header view's tag holds its group index.
                int groupPos = (Integer) v.getTag();
                toggleGroupCheck(groupPos);
                break;
            case R.id.view_photo_item_rl_root:
                FileInfo fileInfo = (FileInfo) v.getTag();
                // Item views carry the FileInfo as the plain tag and an index under R.id.position,
                // which is used to look up its group.
                int position = (Integer) v.getTag(R.id.position);
                if (fileInfo == null)
                    return;
                toggleItemCheck(fileInfo, position);
                break;
        }
    }

    private void addFilesToAlbum(List<String> imagelist) {
        // The dialog stays up until handleAddResult or responseTimeout hides it.
        showNetReqDialog();
        Entity3205 addEntity = new Entity3205();
        // Marks the entity so responseTimeout also hides the dialog.
        addEntity.setShowNetReqDialog(true);
        addEntity.imagelist = imagelist;
        addEntity.albumid = albumId;
        addEntity.setHandler(mHandler);
        addEntity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(addEntity);
    }

    /**
     * 获取已选文件ID
     */
    private List<String> getCheckedFileIds() {
        List<String> fileIds = new ArrayList<String>();
        for (FileInfo fileinfo : files) {
            if (fileinfo.isCheck) {
                fileIds.add(fileinfo.fileid);
            }
        }
        return fileIds;
    }

    /**
     * 头部日期选择依当前日期内容
     *
     * @param groupPos 头部数据索引
     */
    private void toggleGroupCheck(int groupPos) {
        PhotoAdapter.PhotoGroupBean group = adapter.getGroupBean(groupPos);
        // Flips the group flag and copies it to every file in the group, so a second tap clears
        // the whole group.
        group.isCheckAll = !group.isCheckAll;
        for (FileInfo file : group.list) {
            file.isCheck = group.isCheckAll;
        }
        adapter.notifyDataSetChanged();
        updateSelectCount();
    }

    /**
     * 项目的文件选择依当前用户选择内容
     *
     * @param fileInfo 文件信息
     */
    private void toggleItemCheck(FileInfo fileInfo, int index) {

        // checkMode is set true at construction and is not changed anywhere in this class.
        if (checkMode) {
            fileInfo.isCheck = !fileInfo.isCheck;
            PhotoAdapter.PhotoGroupBean group = adapter.getGroupBean(index);
            // Checking an item sets the group's select-all flag only when every item is now
            // checked; unchecking always clears it. E.g. with 3 of 4 checked, checking the 4th
            // gives isCheckAll true.
            if (fileInfo.isCheck) {
                group.isCheckAll = true;
                for (int i = 0; i < group.list.size(); i++) {
                    if (!group.list.get(i).isCheck) {
                        group.isCheckAll = false;
                        break;
                    }
                }
            } else {
                group.isCheckAll = false;
            }
            adapter.notifyDataSetChanged();
            updateSelectCount();
        }
    }

    /**
     * 更新头部已选择内容数
     */
    public void updateSelectCount() {
        int count = 0;
        if (files != null) {
            for (FileInfo file : files) {
                if (file.isCheck) {
                    count++;
                }
            }
        }

        // The count is formatted into the select_photo_count string resource.
        selectCountView.setText(String.format(getString(R.string.select_photo_count), count));
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1288:
                    requestFiles();
                    break;

                case 1283:
                    // Replaces the list reference rather than merging, so counts and checked ids
                    // follow the latest load.
                    files = (List<FileInfo>) msg.obj;
                    adapter.notifyDataSetChanged(files);
                    break;
                case 1315:
                    requestPhotos();
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before reloadFromStart so replies to the new requests pass the resume check.
        isResumed = true;
        reloadFromStart();
        updateSelectCount();
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
