/*
 * Shows a transfer list as a pinned-header expandable list of up to two groups, built from two
 * lists that LoadUploadDataTask loads in the background (argument 0 and argument 1). Each task
 * reports back through the handler with message 1281, and the handler rebuilds the shared groups
 * list and refreshes the adapter. A DownloadObserver attached to DownloadManager either triggers a
 * full reload or posts message 1319 to update a single row. Clicks all pass through onClick: most
 * open a ConfirmDialog, and when that dialog is confirmed its type number picks the action.
 * selectedBean is shared between long clicks, item clicks and dialog confirmation, and the
 * observer stays attached from onActivityCreated until onDestroy.
 */
package com.cydeza.meicloud.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.adapter.DownloadExpandableAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.task.LoadUploadDataTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.popup.MoreMenuPopup;
import com.cydeza.meicloud.widget.expandablelistview.PinnedHeaderExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OldDownloadFragment extends BaseFragment implements View.OnLongClickListener,AdapterView.OnItemLongClickListener,ExpandableListView.OnChildClickListener,PinnedHeaderExpandableListView.OnHeaderUpdateListener{

    private String logTag = "OldDownloadFragment";
    /**
     * Runs the argument-1 loading task and the database delete jobs; loadExecutor runs only the
     * argument-0 task, so the two loads can finish in either order.
     */
    private LazyExecutor backgroundExecutor;
    private LazyExecutor loadExecutor;//加载任务线程池
    private List<DownloadBean> uploadList;
    private List<DownloadBean> downloadList;

    /**
     * Passed to the adapter and mutated in place, so the adapter sees every rebuild. It holds only
     * non-empty lists, with uploadList first and then downloadList, so which list sits at index 0
     * depends on whether uploadList is empty.
     */
    private List<List<DownloadBean>> groups = new ArrayList<List<DownloadBean>>();
    private DownloadExpandableAdapter adapter;
    private View emptyView;

    private PinnedHeaderExpandableListView listView;


    /**
     * Holds the dialog shown most recently; on confirm, its getType value (3, 4, 5 or 6) picks the
     * action, and each new dialog replaces the previous one.
     */
    private ConfirmDialog operateDialog;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.debug(logTag, "onActivityCreated");
        // The order matters: initAdapter needs listView from initViews and queues the first load
        // after it assigns the executors, and initListeners attaches the observer, whose callbacks
        // call loadData and so need those executors.
        initViews();
        initAdapter();
        initListeners();
    }

    private void initViews() {

        View view = getView();
        emptyView = view.findViewById(R.id.download_ll_empty);

        listView = (PinnedHeaderExpandableListView) view.findViewById(R.id.download_listview);

    }

    private void initAdapter() {

        backgroundExecutor = ExecutorPools.getPool2();
        loadExecutor = ExecutorPools.getSinglePool();
        adapter = new DownloadExpandableAdapter(getActivity() , groups , this , this);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        loadData();
    }

    private void initListeners() {

        listView.setOnHeaderUpdateListener(this);
        // Returning true consumes every group tap, so a tap cannot collapse a group; together with
        // the expandGroup loop after each refresh, this keeps every group expanded.
        listView.setGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        }, false);
        listView.setOnChildClickListener(this);

        observer = new DownloadObserver();
        DownloadManager.getInstance().mObservers.attach(observer);
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs the fragment; the loading tasks and worker runnables report back through it.
     */
    private Handler handler = new Handler(){

        // Each flag becomes true once its loader has reported, and neither is ever reset, so the
        // empty view is only reapplied after both loads have arrived at least once.
        private boolean downloadLoaded , uploadLoaded;

        @Override
        public void handleMessage(Message msg) {

            // Drops messages that arrive after the fragment is detached, because every case below
            // touches the activity, the adapter or the list view.
            if(!isAdded())return;

            switch(msg.what){

                // Messages 1025 and 1026 both end by dismissing the wait dialog through resetBus;
                // a null result is ignored and the dialog stays up.
                case 1025:
                    IEntity result = (IEntity) msg.obj;
                    if(result == null)return;
                    handleResult(result);
                    break;
                case 1026:
                    result = (IEntity) msg.obj;
                    if(result == null)return;
                    onRequestFinished(result);
                    break;

                case 1281:

                    // arg1 matches the last constructor argument used in loadData. Any other arg1
                    // value changes neither list but still rebuilds the groups from the current
                    // fields.
                    if(msg.arg1 == 0){
                        uploadLoaded = true;
                        uploadList = (List<DownloadBean>) msg.obj;
                    }else if(msg.arg1 == 1){
                        downloadLoaded = true;
                        downloadList = (List<DownloadBean>) msg.obj;
                    }
                    // Rebuilt from both fields every time, so the arrival order does not matter.
                    // For example, if uploadList has 2 items and downloadList is empty, groups
                    // becomes [uploadList] and group 0 is the upload list.
                    groups.clear();

                    if(uploadList != null && uploadList.size() > 0) {
                        groups.add(uploadList);
                    }

                    if(downloadList != null && downloadList.size() > 0) {
                        groups.add(downloadList);
                    }

                    adapter.notifyDataSetChanged(groups);

                    // The pause-all flag is refreshed on every reload; the group operate button
                    // reads it through adapter.isPauseAll in onClick.
                    adapter.setPauseAll(DownloadManager.getInstance().isPauseAllUpload());
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        listView.expandGroup(i);
                    }

                    if(groups.size() == 0){
                        if(downloadLoaded && uploadLoaded) {
                            listView.setEmptyView(emptyView);
                        }
                    }else{
                        // Logs only the size of the first group.
                        Logger.debug(logTag, "刷新数据个数为:" + groups.get(0).size());
                    }
                    break;

                // Message 1304 compares the id only against the head of the first group. For
                // example, with [A, B] and id A the group becomes [B]; with [A] the group becomes
                // empty and is removed from groups as well.
                case 1304:
                    String fileid = (String) msg.obj;
                    if(TextUtils.isEmpty(fileid))return;
                    Logger.debug(logTag, "已上传完成的fileid;" + fileid);
                    if(groups == null || groups.size() == 0)return;
                    List<DownloadBean> group = groups.get(0);
                    if(group == null || group.size() == 0)return;
                    DownloadBean downloadBean = group.get(0);
                    if(fileid.equals(downloadBean.file_id)){
                        Logger.debug(logTag, "匹配到列表中的数据");
                        group.remove(0);
                        if(group.size() == 0)groups.remove(0);
                        Logger.debug(logTag, "集合中的数据个数为:" + group.size());
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case 1303:
                    // Reloads both lists and then shows the text carried in obj; the clear and
                    // delete jobs post this message after they finish.
                    loadData();
                    ToastUtil.showText(activity, (String)msg.obj);
                    break;

                case 1319:
                    // arg1 is the row index the observer found with indexOf, which can be -1 when
                    // the bean is not in the first group.
                    DownloadBean bean = (DownloadBean) msg.obj;
                    adapter.updateTransmitingItem(msg.arg1 , bean);
                    break;

            }

        }

    };

    protected void handleResult(IEntity entity){
        // Removes any queued 1287 message before dismissing the wait dialog.
        handler.removeMessages(1287);
        resetBus();
        Logger.debug(logTag, "返回了功能号:" + entity.getSubfunction() + "---返回码为:" + entity.getCode());
    }

    protected void onRequestFinished(IEntity entity){
        resetBus();
    }

    /**
     * Posts two tasks to different executors, so they run concurrently; each one reports to the
     * handler separately as message 1281.
     */
    private void loadData() {
        loadExecutor.execute(new LoadUploadDataTask(activity, handler, 0));
        backgroundExecutor.execute(new LoadUploadDataTask(activity, handler, 1));
    }


    private DownloadObserver observer;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching here balances the attach in initListeners, so DownloadManager stops calling
        // into this fragment.
        DownloadManager.getInstance().mObservers.detach(observer);
    }

    @Override
    public void onClick(View v) {

        Logger.debug(logTag, "onClick:" + v.getId());
        switch (v.getId()) {

            case R.id.transmitlist_iv_more:
                MoreMenuPopup moreMenuPopup = new MoreMenuPopup(activity , v , false , this);
                moreMenuPopup.show();
                // The error buttons are enabled only when hasFailedItems finds a failed row in the
                // first group.
                moreMenuPopup.setErrorButtonsEnabled(hasFailedItems());
                break;

            case R.id.popup_transmitlist_rl_clear_all:
                // Shows the type-4 clear-all confirmation 200 ms later rather than immediately.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        operateDialog = new ConfirmDialog(activity ,4 , OldDownloadFragment.this);
                        operateDialog.show();
                    }
                }, 200);
                break;

            case R.id.popup_transmitlist_rl_clear_all_error://清除所有失败项

                DownloadManager.getInstance().exeCmd(1335);
                break;

            case R.id.popup_transmitlist_rl_retry_error:
                DownloadManager.getInstance().exeCmd(1336);
                break;

            case R.id.group_transmitlist_tv_operates:
                TextView tvOperates = (TextView) v;
                DownloadBean item = (DownloadBean) v.getTag();
                // A finished item leads to the type-3 dialog, which deletes the finished records.
                // For an unfinished item, if pause-all is on, every download restarts at once,
                // possibly after the type-6 dialog; otherwise the type-5 dialog asks to pause all.
                if(item.isSuccess){
                    operateDialog = new ConfirmDialog(activity ,3, this);
                }else{

                    if(adapter.isPauseAll()){
                        // Clearing selectedBean makes a later type-6 confirmation take the
                        // group-wide branch instead of restarting a single item.
                        selectedBean = null;
                        if(showCellularWarning())return;
                        DownloadManager.getInstance().restartAllDownload();
                        return;
                    }

                    operateDialog = new ConfirmDialog(activity ,5, this);
                    // The operate TextView is stored as the confirm button's tag.
                    operateDialog.confirmButton.setTag(tvOperates);
                }

                operateDialog.show();
                break;

            case R.id.dialog_confirm_tv_confirm:
                if(operateDialog == null)return;
                switch(operateDialog.getType()){

                    case 3:
                        final String successText = getString(R.string.operates_success);
                        // The delete runs off the calling thread, and message 1303 then triggers
                        // the reload and the toast. The text is read beforehand because getString
                        // needs the fragment to still be attached.
                        backgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                DownloadDao.getInstance().deleteDownloadedForUser();//删除所有已下载完成
                                Message msg = Message.obtain(handler, 1303);
                                msg.obj = successText;
                                msg.sendToTarget();
                            }
                        });
                        break;
                    case 4:
                        clearAllDownloads();
                        break;

                    case 5:
                        DownloadManager.getInstance().pauseAllDownload();
                        break;

                    case 6:

                        // With an item selected, type 6 flags that item as is4GTransmit and starts
                        // it. Otherwise it flags every item in the first group and restarts all
                        // downloads, unless the first item of that group has already finished.
                        if(selectedBean != null){
                            selectedBean.is4GTransmit = true;
                            DownloadManager.getInstance().startDownload(selectedBean);
                        }else{
                            if(groups != null && groups.size() > 0){
                                List<DownloadBean> download = groups.get(0);
                                if(download != null && download.size() > 0){
                                    DownloadBean first = download.get(0);
                                    if(first.isSuccess)return;
                                    for (int i = 0; i < download.size(); i++) {
                                        DownloadBean item2 = download.get(i);
                                        item2.is4GTransmit = true;
                                    }
                                    DownloadManager.getInstance().restartAllDownload();

                                }
                            }
                        }

                        break;
                }

                break;


            case R.id.child_transmitlist_progressbutton://暂停和开始

                DownloadBean bean = (DownloadBean) v.getTag();
                handleItemClick(bean);
                break;

            case R.id.dialog_remove_tv://删除任务

                // selectedBean was set by onLongClick before the RemoveDialog was shown.
                if(selectedBean != null){
                    DownloadManager.getInstance().removeDownload(selectedBean);
                }

                break;

            case R.id.child_transmitlist_rl_root:

                // Tapping the row root and tapping the progress button both reach handleItemClick;
                // the row stores its bean under the R.id.obj tag key instead of the plain tag.
                bean = (DownloadBean) v.getTag(R.id.obj);
                handleItemClick(bean);
                break;
        }
    }

    /**
     * Scans only the first group. A row counts as failed when its code is neither 0 nor -9007; for
     * example, codes [0, -9007, 5] return true at the third row.
     */
    private boolean hasFailedItems(){

        if(groups == null || groups.size() == 0)return false;
        List<DownloadBean> download = groups.get(0);
        if(download == null || download.size() == 0)return false;

        for (int i = 0; i < download.size(); i++) {
            DownloadBean bean = download.get(i);
            if(bean.code != 0 && bean.code != -9007){
                return true;
            }
        }

        return false;
    }

    /**
     * Always returns false. A finished item opens its saved file, or shows a toast when the path
     * is empty or the file is gone. An unfinished item toggles: a paused item, or one with a
     * nonzero code, is started again, and anything else is paused.
     */
    private boolean handleItemClick(DownloadBean bean){

        if(bean.isSuccess){
            if(!TextUtils.isEmpty(bean.savepath)){
                File file = new File(bean.savepath);
                if(file.exists()){
                    // Media types 1 and 3 open in BrowseFileActivity as a single-item list at
                    // position 0; other types go to FileUtils.openFile.
                    if(bean.mediatype == 1 || bean.mediatype == 3){
                        // browseFileList is a static list shared with BrowseFileActivity; it is
                        // emptied and refilled with just this file so that position 0 in the
                        // Bundle points to it.
                        List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
                        browseFileList.clear();
                        FileInfo toFileInfo = toFileInfo(bean);
                        browseFileList.add(toFileInfo);
                        Bundle data = new Bundle();
                        data.putInt("position", 0);
                        data.putString("fileName", bean.filename);
                        data.putBoolean("isSingleBrowse" , true);
                        data.putBoolean("isFullscreen" , true);
                        ActivityUtils.startActivity(activity, BrowseFileActivity.class, data, 1, false);
                    }else{
                        FileUtils.openFile(activity, file);
                    }
                    return false;
                }
            }

            ToastUtil.showResId(activity, R.string.file_nonentity_or_deleted);
            return false;
        }

        // For example, a bean with isPauseed false and code -9007 still takes the resume branch
        // because its code is nonzero.
        if(bean.isPauseed || bean.code != 0){
            selectedBean = bean;
            // When the dialog is shown, the item is left untouched; selectedBean lets type-6
            // confirmation start it later.
            if(showCellularWarning())return false;
            bean.isPauseed = false;
            // code is reset to 0 on both branches, so the next tap toggles on isPauseed alone.
            bean.code = 0;
            DownloadManager.getInstance().startDownload(bean);
        }else{
            bean.isPauseed = true;
            bean.code = 0;
            DownloadManager.getInstance().pauseDownload(bean);
        }


        return false;
    }

    private DownloadBean selectedBean;
    /**
     * Returns true, after showing the type-6 dialog, only when isCurrentDeviceReachable is true
     * and the first group is non-empty with an unfinished head item. In every other case it
     * returns false and the caller goes ahead immediately.
     */
    private boolean showCellularWarning(){

        if(SessionManager.getInstance().isCurrentDeviceReachable()){

            if(groups == null || groups.size() == 0)return false;
            final List<DownloadBean> download = groups.get(0);
            if(download == null || download.size() == 0)return false;
            if(download.get(0).isSuccess)return false;
            operateDialog = new ConfirmDialog(activity ,6 , this);
            operateDialog.show();
            return true;
        }

        return false;
    }



    /**
     * Copies the fields the file browser reads; transmitSize is filled from downloadedSize and
     * localpath from savepath.
     */
    public FileInfo toFileInfo(DownloadBean bean) {
        FileInfo info = new FileInfo();
        info.fileid = bean.file_id;
        info.filepath = bean.filepath;
        info.localpath = bean.savepath;
        info.displayPath = "";
        info.filename = bean.filename;
        info.transmitSize = bean.downloadedSize;
        info.mediatype = bean.mediatype;
        info.filesize = bean.filesize;
        return info;
    }

    public void clearAllDownloads(){

        final String successText = getString(R.string.operates_success);
        // Unfinished records are deleted from the database before DownloadManager clears its
        // queue, and only then does message 1303 trigger the reload and the toast.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DownloadDao.getInstance().deleteUnfinishedForUser();
                DownloadManager.getInstance().clearAllDownload();
                Message msg = Message.obtain(handler, 1303);
                msg.obj = successText;
                msg.sendToTarget();
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resetBus() {
        // Called after the result messages 1025 and 1026.
        SessionManager.getInstance().dismissWaitDialog();
    }

    @Override
    public View getHeaderView() {

        // Each call inflates a new header view, giving it AbsListView layout params with full
        // width and wrap-content height.
        View view = View.inflate(activity , R.layout.item_group_transmitlist , null);
        view.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Logger.debug(logTag, "返回的view为:" + view);
        return view;
    }

    @Override
    public void onHeaderUpdate(View header, int groupPosition) {

        if(groups == null || groups.size() == 0)return;
        List<DownloadBean> list = groups.get(groupPosition);
        if(list == null || list.size() == 0)return;
        DownloadBean item = list.get(0);
        if(item == null)return;

        ImageView arrowImageView = (ImageView) header.findViewById(R.id.group_transmitlist_iv_arrow);
        TextView tvInfo = (TextView) header.findViewById(R.id.group_transmitlist_tv_info);
        TextView tvOperates = (TextView) header.findViewById(R.id.group_transmitlist_tv_operates);
        boolean expanded = listView.isGroupExpanded(groupPosition);
        adapter.setGroupInfo(groupPosition , expanded , arrowImageView, tvInfo, tvOperates, item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug(logTag, "position:" + position);
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        selectedBean = (DownloadBean) v.getTag(R.id.obj);
        RemoveDialog removeDialog = new RemoveDialog(activity , this);
        removeDialog.show();
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    /**
     * A DownloadBean with download_status 4 triggers a full reload. Any other bean becomes message
     * 1319, but only while the first group is non-empty and its head item is unfinished. An update
     * whose object is not a DownloadBean also reloads.
     */
    public class DownloadObserver implements Observer {


        @Override
        public void update(Object o) {

            if(o instanceof DownloadBean){

                DownloadBean bean = (DownloadBean) o;
                if(bean.download_status == 4) {
                    Logger.debug(logTag, "下载完成");
                    loadData();
                    return;
                }

                if(groups == null || groups.size() == 0)return;
                List<DownloadBean> downloadList = groups.get(0);
                if(downloadList.size() == 0)return;
                if(downloadList.get(0).isSuccess)return;
                // indexOf relies on DownloadBean's equals method and returns -1 when no row
                // matches; the index travels to the handler as arg1.
                int index = downloadList.indexOf(bean);
                Message msg = Message.obtain(handler, 1319, index, 0, bean);
                msg.sendToTarget();

            }else{
                Logger.debug(logTag, "更新列表");
                loadData();
            }

        }

    }

    @Override
    public int getLayoutId() {
        // Supplies the layout that initViews searches for the list and the empty view.
        return R.layout.fragment_old_download;
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }
}
