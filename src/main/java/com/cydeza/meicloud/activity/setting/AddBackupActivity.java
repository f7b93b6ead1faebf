/*
 * Lets the user pick exactly two non-mirror disks and sends a request to create a mirrored backup
 * from them. On open, initData shows the disk list cached in AppPreferences under a key tied to
 * the session's upload key, then requests a fresh list. A successful list reply is cached and
 * posted to the handler, which replaces disks, toggles the empty view and drops selected paths
 * that no longer exist. Selections live in selectedPaths, which is the same list object the
 * adapter reads, in the order they were picked. Confirm checks the partition, capacity and space
 * rules, then sends the backup request. On success the cache is cleared and a dialog is shown
 * whose confirm closes the screen.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.SelectDiskAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.DiskBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3101;
import com.cydeza.meicloud.protocol.bmodel.Entity3401;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 添加备份界面
 *
 */
public class AddBackupActivity extends BaseTitleAct implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Kept as a field so the callbacks and handlers below can use the activity as a Context.
     */
    private Context context = this;

    //磁盘列表
    private List<DiskBean> disks;

    private String tag = "AddBackupActivity";

    private XListView listView;//磁盘列表

    private View emptyView;//空窗口

    private Button confirmButton;//添加备份按钮

    /**
     * This overlay is shown only while no disks are on screen, and it is hidden on any disk-list
     * reply.
     */
    private View loadingView;//加载中背景

    //磁盘适配器
    private SelectDiskAdapter diskAdapter;

    //选中的磁盘的路径
    public ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEmptyState();
        initView();
        initData();
        bindListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_add_backup);
        initStatusBar();
        emptyView = findViewById(R.id.add_backup_ll_empty);
        listView = (XListView) findViewById(R.id.add_backup_listview);
        loadingView = findViewById(R.id.add_backup_view_loading);
        //确定按钮
        confirmButton = (Button) findViewById(R.id.add_backup_btn_confirm);
    }

    @Override
    public void initData() {
        //装配磁盘列表
        diskAdapter = new SelectDiskAdapter(context, disks, this);
        // The adapter is given the same list object. Changes made in onItemClick and in the
        // handler show up after notifyDataSetChanged without being passed again.
        diskAdapter.mSelectDiskPathList = selectedPaths;
        listView.setAdapter(diskAdapter);
        //从缓存中读取备份信息
        String key = "key_3101_back_info_prefix" +
                SessionManager.getInstance().getUploadKey();
        List<DiskBean> cached = null;
        // The cache key is a fixed prefix plus the session upload key. onDiskListResult writes it
        // and onBackupResult empties it.
        String backJson = AppPreferences.getInstance(context).getString(key, null);
        if (!TextUtils.isEmpty(backJson)) {
            Entity3101 entity = new Entity3101();
            // The cached reply JSON is decoded the same way as a live reply and filtered through
            // parseDisks, so mirror disks never appear from the cache either.
            entity.onDecode(backJson);
            cached = parseDisks(entity);
        }
        // disks stays null when nothing is cached, until the first successful reply reaches the
        // handler.
        disks = cached;
        // The adapter is refreshed only when the cache has disks. The empty view is left as it is
        // until the server answers.
        if (disks != null && disks.size() > 0) {
            diskAdapter.notifyDataSetChanged(disks);
        }
        //请求获取磁盘列表
        requestDiskList();
    }

    private void bindListeners() {
        //绑定添加备份按钮的监听器
        findViewById(R.id.add_backup_iv_back).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        //绑定ListView的ITem的点击监听器
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_backup_iv_back:
            case R.id.dialog_info_tv_iknow:
                finish();
                break;
            //确定按钮
            case R.id.add_backup_btn_confirm:
                //第一块磁盘
                DiskBean firstSelected = null;
                //第二块磁盘
                DiskBean secondSelected = null;
                //查找选中的磁盘
                for (int i = 0; i < selectedPaths.size(); i++) {
                    // Index 0 holds the earlier-picked path and index 1 the later one. The order
                    // matters because the space rule below is measured against the first disk.
                    String pathStr = selectedPaths.get(i);
                    for (DiskBean diskBean : disks) {
                        // Each selected path is matched against the current disks. The break ends
                        // only the inner search for that path.
                        if (pathStr.equals(diskBean.path)) {
                            if (i == 0) {
                                firstSelected = diskBean;
                            } else if (i == 1) {
                                secondSelected = diskBean;
                            }
                            break;
                        }
                    }
                }
                // If either selected path is missing from disks, the button does nothing and shows
                // no message.
                if (firstSelected == null || secondSelected == null) {
                    return;
                }
                //备份需要的条件不满足：
                //- 任一磁盘有多个分区
                //- 选中的磁盘容量差距超过了阈值
                //- 两块磁盘的可用空间相加小于第一块磁盘的总容量
                if (firstSelected.isMultiPartition || secondSelected.isMultiPartition) {
                    // The rules are checked in order, and the first that fails shows its toast. A
                    // multi-partition disk is rejected before capacity and space are checked.
                    ToastUtil.showResId(context, R.string.backup_error_multi_partition);
                } else if (Math.abs(firstSelected.totalSpace - secondSelected.totalSpace) > 5 * 1024 * 1024 * 1024L) {
                    // Reached when the two totals differ by more than 5*1024*1024*1024L =
                    // 5,368,709,120 bytes. The long literal makes the last multiply use long math,
                    // so it does not overflow. Totals of 500e9 and 498e9 bytes differ by 2e9 and
                    // pass this check.
                    ToastUtil.showResId(context, R.string.backup_error_disk_capacity_unlike);
                } else if (firstSelected.usableSpace + secondSelected.usableSpace < firstSelected.totalSpace) {
                    // Example: the first disk totals 1000 GB, its usable space is 300 and the
                    // second's is 600. Then 300 + 600 = 900 < 1000, and the request is refused.
                    ToastUtil.showResId(context, R.string.backup_error_space_insufficient);
                } else {
                    //所有条件符合,发送备份请求
                    submitBackup();
                }
                break;
        }
    }

    /**
     * 请求获取网盘的磁盘列表
     */
    public void requestDiskList() {
        Entity3101 entity = new Entity3101();
        // The loading overlay appears only when no cached disks are already on screen.
        if (disks == null || disks.size() == 0) {
            loadingView.setVisibility(View.VISIBLE);
        }
        entity.meiid = SessionManager.getInstance().getUid();
        // The reply is delivered through the base class's mHandler. The responseSuccess and
        // responseTimeout overrides below handle the results.
        entity.setHandler(mHandler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * 提交磁盘备份
     */
    public void submitBackup() {
        // The size is checked again here even though the confirm button is enabled only when
        // exactly two disks are selected.
        if (selectedPaths.size() != 2) {
            ToastUtil.showResId(context, R.string.please_select_backup_disk);
            return;
        }
        showNetReqDialog();
        Entity3401 entity = new Entity3401();
        // The entity is flagged so that responseSuccess and responseTimeout know to hide the
        // dialog shown just above.
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.first_disk_path = selectedPaths.get(0);
        entity.second_disk_path = selectedPaths.get(1);
        entity.mirror_name = "";
        entity.action_kind = 1;
        entity.setHandler(mHandler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        //隐藏网络请求弹窗
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        if (entity instanceof Entity3101) {
            //获取磁盘列表返回
            loadingView.setVisibility(View.GONE);
            onDiskListResult((Entity3101) entity);
        } else if (entity instanceof Entity3401) {
            //创建备份返回
            onBackupResult((Entity3401) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // When status 8 is present, only a request other than 3101 shows the timeout tip. A 3101
        // disk-list request, and any request without that status, is resent.
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 3101) {
                DownloadHelper.showTimeoutTip(context, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    /**
     * 处理创建备份的返回
     */
    private void onBackupResult(Entity3401 entity) {
        if (entity.getCode() == 0) {
            //添加备份成功后,清除磁盘列表缓存
            String key = "key_3101_back_info_prefix" +
                    SessionManager.getInstance().getUploadKey();
            // The cache is emptied with "" rather than removed. initData's isEmpty check treats
            // that as no cache.
            AppPreferences.getInstance(context).putString(key, "");
            //添加备份成功
            String message = getString(R.string.setting_backup_success);
            InfoDialog2 informDialog = new InfoDialog2(context, false);
            //可以直接关闭Activity
            informDialog.setOnConfirmListener(this);
            // This activity is the confirm listener. Its onClick finishes the screen for the
            // dialog_info_tv_iknow id.
            informDialog.showMessage(message);
        } else {
            String message = FileUtils.getErrorMessage(context, entity.getCode());
            // When no localized message exists for the code, the toast shows the code and the
            // server's message joined by "-".
            if (message == null) {
                message = entity.getCode() + "-" + entity.message;
                ToastUtil.showText(context, message);
            } else {
                ToastUtil.showText(context, message);
            }
        }
    }

    /**
     * 处理获取磁盘列表的返回
     */
    private void onDiskListResult(Entity3101 entity) {
        if (entity.getCode() == 0) {
            //获取磁盘列表成功
            //将磁盘列表保存到本地缓存中
            String key = "key_3101_back_info_prefix" +
                    SessionManager.getInstance().getUploadKey();
            // The raw reply JSON is cached so the next open can show this list before the server
            // answers.
            AppPreferences.getInstance(context).putString(key, entity.mBackJson);
            // The filtered list is handed to the handler under what 1281, and the handler applies
            // it to disks and the adapter.
            List<DiskBean> list = parseDisks(entity);
            //装配数据
            Message.obtain(handler, 1281, list).sendToTarget();
        } else {
            String message = FileUtils.getErrorMessage(context, entity.getCode());
            if (message == null) {
                message = entity.getCode() + "-" + entity.message;
                ToastUtil.showText(context, message);
            } else {
                ToastUtil.showText(context, message);
            }
        }
    }

    /**
     * 从返回的磁盘数据中取出磁盘列表
     * 排除备份盘
     */
    private List<DiskBean> parseDisks(Entity3101 entity) {
        List<DiskBean> list = new ArrayList<DiskBean>();
        if (entity.disklist != null) {
            //排除备份磁盘
            for (DiskBean bean : entity.disklist) {
                // Only disks whose isMirrorDisk is 0 are kept. A null disklist gives an empty
                // list, never null.
                if (bean.isMirrorDisk == 0) {
                    list.add(bean);
                }
            }
        }
        return list;
    }

    /**
     * ListView的ITem点击监听器
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //获取磁盘实体
        int indexBase = position - listView.getHeaderViewsCount();
        // The position counts the list's header rows, so the header count is subtracted before
        // indexing into disks.
        DiskBean disk = disks.get(indexBase);
        // Tapping a selected disk deselects it, and tapping an unselected disk selects it.
        if (selectedPaths.contains(disk.path)) {//若当前选中列表有该元素,则取消选中
            selectedPaths.remove(disk.path);
        } else {//若当前选中列表没有该元素,则添加进去
            // At most two disks stay selected. With A and B selected, tapping C removes A and
            // leaves B and C, so B becomes index 0.
            if (selectedPaths.size() == 2) {//若当前选中列表已经是两个元素，则放弃较旧的一个
                selectedPaths.remove(0);
            }
            //添加进选中列表
            selectedPaths.add(disk.path);
        }
        //刷新列表
        diskAdapter.notifyDataSetChanged();
        // Confirm is enabled only with exactly two selections, and disabled after any tap that
        // leaves fewer.
        if (selectedPaths.size() == 2) {//若选中了两个元素
            //可以点击确定
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1281:
                    disks = (List<DiskBean>) msg.obj;
                    diskAdapter.notifyDataSetChanged(disks);
                    // The empty view shows for a null or empty list and is hidden otherwise.
                    if (disks == null || disks.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    //当磁盘列表刷新后
                    //需要将当前选中列表中在磁盘列表中不存在的去掉
                    if (disks != null && selectedPaths.size() > 0) {
                        //为了防止在遍历的过程中出现并发修改异常
                        //使用迭代器来访问选中列表
                        Iterator<String> tempIterator = selectedPaths.iterator();
                        // selectedPaths is the adapter's list too, so pruning it here also clears
                        // the stale selections on screen.
                        while (tempIterator.hasNext()) {
                            String p = tempIterator.next();
                            boolean match = false;
                            //查找该路径是否仍在磁盘列表中
                            for (DiskBean disk : disks) {
                                if (p.equals(disk.path)) {
                                    match = true;
                                    break;
                                }
                            }
                            //删除这个选中
                            if (!match) {
                                // Removing any selection leaves fewer than two, so confirm is
                                // disabled.
                                confirmButton.setEnabled(false);
                                tempIterator.remove();
                            }
                        }
                    }
                    break;
            }
        }
    };

    private void setupEmptyState() {
    }

    @Override
    public int getStatusBarResource() {
        // Gives the base class the title background colour for the status bar.
        return R.color.title_bkg;
    }


}
