/*
 * Lists the signed-in user's mirror (dual backup) relations, shows their overall completion, and
 * lets one relation be relieved. requestMirrorList sends an Entity3402 on create and on
 * pull-to-refresh. Its reply goes through responseSuccess to handleMirrorListResponse, which posts
 * the list as message 1281 to the local handler. The handler updates the adapter, the percentage
 * text and the empty view together. Relieving sends an Entity3401 chosen from a row's menu dialog,
 * and a successful reply triggers a fresh list request. On timeout, each request is either resent
 * or answered with a tip, depending on its status and subfunction.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.CheckBackupAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.BackupRelationBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.BackupMenuDialog;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.bmodel.Entity3401;
import com.cydeza.meicloud.protocol.bmodel.Entity3402;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.List;

public class CheckBackupActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.XListViewListener {
    private String tag = CheckBackupActivity.class.getSimpleName();
    private Context context = this;

    private XListView listView;
    private View loadingView;
    private View emptyView;
    private TextView progressText;
    private CheckBackupAdapter adapter;
    /**
     * Replaced as a whole by each list reply. It is null before the first reply, and also when a
     * reply carries no list.
     */
    private List<BackupRelationBean> backupRelations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initExtras();
        initView();
        initData();
        bindClickListeners();
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_check_backup);
        initStatusBar();

        listView = (XListView) findViewById(R.id.check_backup_listview);
        progressText = (TextView) findViewById(R.id.check_backup_tv_progress);
        loadingView = findViewById(R.id.check_backup_view_loading);
        emptyView = findViewById(R.id.check_backup_tv_empty);
    }

    @Override
    public void initData() {
        // Shown only for the first request, since onRefresh does not show it again.
        // handleMirrorListResponse hides it on every reply, whether success or error.
        loadingView.setVisibility(View.VISIBLE);
        requestMirrorList();

        adapter = new CheckBackupAdapter(context, backupRelations, this);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
    }

    private void bindClickListeners() {
        findViewById(R.id.check_backup_iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_backup_iv_back:
                finish();
                break;
            case R.id.item_check_backup_iv_menu:
                // The row's menu icon carries its list index under R.id.position, and that index
                // points into the current backupRelations.
                int position = (int) v.getTag(R.id.position);
                BackupRelationBean backupRelation = backupRelations.get(position);

                BackupMenuDialog dialog = new BackupMenuDialog(context, CheckBackupActivity.this, backupRelation);
                dialog.showDialog();

                break;
            case R.id.dialog_backup_menu_tv_relieve:
                // For the relieve choice, the relation object travels on the clicked view's
                // R.id.obj tag rather than as a position.
                BackupRelationBean backupRelation1 = (BackupRelationBean) v.getTag(R.id.obj);
                relieveBackup(backupRelation1);
                break;
        }
    }

    /**
     * 更新进度
     */
    private void updateProgress() {
        // An empty or missing list clears the text instead of showing a percentage.
        if (backupRelations == null || backupRelations.size() == 0) {
            progressText.setText("");
            return;
        }

        long completeSize = 0, totalSize = 0;
        for (BackupRelationBean backupRelation : backupRelations) {
            completeSize += backupRelation.sync_completed_size;
            totalSize += backupRelation.sync_underway_size;
        }

        // The total includes both parts. Example: completed sizes 300 and 200 with underway sizes
        // 100 and 400 give completeSize 500 and underway 500, so totalSize becomes 1000 and
        // percent is 500/1000*100 = 50. A ratio of 333/1000 yields 33, because the cast truncates.
        // If every size is 0, the float division gives NaN, and the int cast turns it into 0, so
        // the text reads 0%.
        totalSize += completeSize;
        int percent = (int) (completeSize * 1.0f / totalSize * 100);
        String sPercent = percent + "%";

        // backup_info_1 is a format string that receives the percentage text, e.g. "50%".
        String info = String.format(getString(R.string.backup_info_1), sPercent);
        progressText.setText(info);
    }

    /**
     * 请求镜像列表
     */
    public void requestMirrorList() {
        Entity3402 entity = new Entity3402();
        // The query is keyed only by the session uid. It uses the same mHandler and response type
        // 1025 as the relieve request.
        entity.meiid = SessionManager.getInstance().getUid();
        entity.setHandler(mHandler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * 请求断开镜像列表
     */
    public void relieveBackup(BackupRelationBean o) {
        // The progress dialog is opened here, and the entity is flagged so that responseSuccess or
        // responseTimeout closes it. requestMirrorList does not set the flag, so its replies leave
        // the dialog state alone.
        showNetReqDialog();
        Entity3401 entity = new Entity3401();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        // The relation is identified to the server by its two disk paths; the mirror name is sent
        // empty.
        entity.first_disk_path = o.first_disk_path;
        entity.second_disk_path = o.second_disk_path;
        entity.mirror_name = "";
        entity.action_kind = 0;
        entity.setHandler(mHandler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        // Only requests that opened the progress dialog close it, which at present means the
        // relieve request.
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }

        if (entity instanceof Entity3402) {
            handleMirrorListResponse((Entity3402) entity);
        } else if (entity instanceof Entity3401) {
            handleRelieveResponse((Entity3401) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }

        // With status 8 set, a list request (3402) is resent, while any other request, such as the
        // relieve Entity3401, shows a timeout tip. Without status 8, every request is resent.
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 3402) {
                DownloadHelper.showTimeoutTip(context, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    private void handleRelieveResponse(Entity3401 entity) {
        // A non-zero code shows the localized error text if FileUtils knows the code. Otherwise it
        // shows the raw code and the server message joined by a hyphen. In both cases the list
        // stays as it was.
        if (entity.getCode() != 0) {
            String errorText = FileUtils.getErrorMessage(context, entity.getCode());
            if (errorText == null)
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            else
                ToastUtil.showText(context, errorText);
            return;
        }

        // 解除备份成功, 再请求更新列表
        new InfoDialog2(context, false).showMessage(getString(R.string.relieve_backup_success));
        // The list is requested again rather than the row being removed locally, so the rows and
        // the progress text follow the server.
        requestMirrorList();
    }

    /**
     * 处理请求列表响应
     */
    private void handleMirrorListResponse(Entity3402 entity) {
        // The loading view and the pull-to-refresh state are cleared before the code is checked,
        // so an error reply also ends both.
        loadingView.setVisibility(View.GONE);

        //刷新完成
        listView.stopRefresh();

        if (entity.getCode() != 0) {
            String error = FileUtils.getErrorMessage(context, entity.getCode());
            if (error == null)
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            else
                ToastUtil.showText(context, error);
            return;
        }

        // size is computed only for the log line; a null list is still passed on to the handler.
        int size = entity.mirror_list != null ? entity.mirror_list.size() : 0;
        Logger.debug(tag, "返回的集合大小为:" + size);

        // The list is handed over by message, so the adapter, progress text and empty view are all
        // updated on the handler's thread.
        Message msg = Message.obtain(handler, 1281);
        msg.obj = entity.mirror_list;
        msg.sendToTarget();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1281) {
                backupRelations = (List<BackupRelationBean>) msg.obj;
                adapter.notifyDataSetChanged(backupRelations);

                updateProgress();
                // Uses the same null-or-empty test as updateProgress, so the empty view appears
                // exactly when the progress text is cleared.
                emptyView.setVisibility(backupRelations == null || backupRelations.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the list request, and its reply ends the refresh through
        // listView.stopRefresh.
        requestMirrorList();
    }

    @Override
    public void onLoadMore() {

    }

    private void initExtras() {

    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
