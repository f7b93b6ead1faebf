/*
 * Shows download-task figures for one device as list rows plus a status line, fetched with a 3916
 * message through ClientConnectFactory. requestInfo sends the entity with mHandler attached;
 * replies come back as message 1025 (received) or 1026 (failed) and are dropped once the fragment
 * is destroyed. A successful reply is stored in infoEntity, and refreshItems rebuilds the rows
 * from it. reload switches the device, clears the stored reply and requests again, and the refresh
 * button row repeats the request.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ItemAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3916;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 3916消息：获取云心下载任务，信息描述任务。
 */

public class ShellCloudTaskInfoFragment extends BaseFragment implements View.OnClickListener {
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // destroyed comes from BaseFragment; replies that arrive after teardown are ignored,
            // so views are not touched.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1026: {
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    onRequestFailed(entity);
                }
                break;

                case 1025: {
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    onEntityReceived(entity);
                }
                break;
            }
        }
    };

    private ListView listView;
    private ItemAdapter adapter;
    private List<ItemBean> list = new ArrayList<>();
    /**
     * The initial device comes from the "device_sn" argument; reload replaces it.
     */
    private String deviceSn;

    private FileSelectionListener hostCallback;
    private TextView tvInfo;
    /**
     * Set only by a successful reply in onInfoReceived and cleared by reload; null means no reply
     * yet.
     */
    private Entity3916 infoEntity;				// 3916返回的信息

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceSn = getArguments().getString("device_sn");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_shell_cloud_task_info;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host callback is kept only when the activity implements FileSelectionListener;
        // otherwise it stays null.
        if (context instanceof FileSelectionListener) {
            hostCallback = (FileSelectionListener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initAdapter();
        setupData();
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.shell_cloud_task_info_listview);
        tvInfo = (TextView) rootView.findViewById(R.id.shell_cloud_task_info_tv_info);
    }

    private void initAdapter() {
        adapter = new ItemAdapter(activity, list, this);
        listView.setAdapter(adapter);
    }

    /**
     * reload ui for device switched
     */
    public void reload(String sn) {
        deviceSn = sn;
        infoEntity = null;
        // The request is sent before the rows are rebuilt, so the page shows the requesting text
        // until message 1025 or 1026 arrives.
        requestInfo();
        refreshItems();
    }

    private void refreshItems() {
        list.clear();
        // Three states: no reply yet, a reply with total_size above 0, and a reply with no task
        // (total_size 0 or less). Example: total 1000 with 1000 downloaded shows the all-completed
        // text, while 400 downloaded shows the refresh text with the current time.
        if (infoEntity != null && infoEntity.total_size > 0) {
            list.add(ItemBean.getNormalItemBean(0, getString(R.string.total_download_size), FileUtils.formatFileSizeDigits(infoEntity.total_size, 2), false));
            list.add(ItemBean.getNormalItemBean(0, getString(R.string.downloaded_size), FileUtils.formatFileSizeDigits(infoEntity.downloaded_size, 2), false));
            if (infoEntity.total_size == infoEntity.downloaded_size) {
                //   任务全部完成，显示下载所有文件完成
                tvInfo.setText(R.string.shell_cloud_download_all_completed);
            } else {
                tvInfo.setText(getString(R.string.refresh_success) + (DateUtils.formatTime(System.currentTimeMillis(), "   HH:mm:ss")));
            }
        } else if (infoEntity != null) {
            //   当前没有任务
            tvInfo.setText(R.string.not_download_task);
        } else {
            //   首次打开页面，信息未返回
            tvInfo.setText(R.string.req_data_ing);
        }
        // The refresh button row is appended in every state, with R.id.refresh as its action so
        // that handleButtonAction can match it.
        list.add(ItemBean.getBtnItemBean(R.id.refresh, getString(R.string.refresh), -1, DensityUtils.dpToPx(49.0F), R.drawable.selector_white_bkg, 15, R.color.c_222222));
        adapter.notifyDataSetChanged(list);
    }

    private void setupData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_btn_rl_root: {
                int action = (int) v.getTag(R.id.id);
                // A row whose tag action is 0 does nothing.
                if (action == 0) {
                    return;
                }
                handleButtonAction(action);
            }
            break;

            case R.id.item_icon_btn_rl_root: {
                handleIconClick(v);
            }
            break;
        }
    }

    private void handleButtonAction(int action) {
        switch (action) {
            case R.id.refresh: {
                //  点击刷新，重新查询下载任务信息
                tvInfo.setText(R.string.refreshing);
                requestInfo();
            }
            break;

        }
    }

    private void handleIconClick(View v) {
        int action = (int) v.getTag(R.id.id);
        switch (action) {

        }
    }

    private void requestInfo() {
        Entity3916 infoEntity = new Entity3916();
        infoEntity.meiid = SessionManager.getInstance().getUid();
        // The handler and the device sn are set on each new entity before sendEntity, so its reply
        // reaches mHandler as message 1025 or 1026.
        infoEntity.setHandler(mHandler);
        infoEntity.setDeviceSn(deviceSn);
        infoEntity.setResType(1032);

        ClientConnectFactory.getInstance().sendEntity(infoEntity);
    }

    private void onRequestFailed(IEntity entity) {
        // The dialog flag decides whether resetBus runs, on failure just as on success.
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }

        // Only a failed 3916 changes the status line; the rows keep their previous content.
        switch (entity.getSubfunction()) {
            case 3916: {
                tvInfo.setText(getString(R.string.request_timeout));
            }
        }
    }

    private void onEntityReceived(IEntity entity) {
        if (entity.isShowNetReqDialog()) {
            resetBus();
        }

        if (entity instanceof Entity3916) {
            onInfoReceived((Entity3916) entity);
        }
    }

    private void onInfoReceived(Entity3916 info) {
        // A non-zero code shows the mapped error text and keeps the previous infoEntity and rows.
        if (info.code != 0) {
            tvInfo.setText(FileUtils.getErrorMessage(activity, info.code));
            return;
        }
        this.infoEntity = info;
        refreshItems();
    }
}
