/*
 * Shows the disks of one device with used and total space for each. The first list and the device
 * entity come from the intent; every onResume sends an Entity3101 request for a fresh list through
 * ClientConnectFactory. Replies arrive in responseSuccess and timeouts in responseTimeout. Rename
 * results returned under requestCode 1 patch the matching disk's name in place.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.MbkBaseAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.DiskBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3101;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class StorageSpaceActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String tag = "StorageSpaceActivity";
    private ArrayList<DiskBean> diskList;
    private DiskAdapter diskAdapter;
    private Context context = this;
    /**
     * 列表控件
     */
    private ListView listView;

    /**
     * Taken from the intent; it decides both whether list rows react to clicks and whether the row
     * arrow is shown.
     */
    private boolean alterNameSupported;
    private YunbangEntity yunbangEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentData();
        // Without the device entity there is no serial to address requestDiskList to, so the
        // screen closes before any view is built.
        if (yunbangEntity == null) {
            finish();
            return;
        }
        initView();
        initData();
        bindListeners();
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        // May be null when the extra is absent; onActivityResult checks for this before walking
        // it.
        diskList = intent.getParcelableArrayListExtra("disklist");
        alterNameSupported = intent.getBooleanExtra("isSupportAlterName", false);
        yunbangEntity = intent.getParcelableExtra("YunbangEntity");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_storagespace);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.storagespace_listview);
    }

    @Override
    public void initData() {
        diskAdapter = new DiskAdapter(this, diskList);
        listView.setAdapter(diskAdapter);
        FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), getString(R.string.storage_space));
    }

    private void bindListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        if (alterNameSupported) {
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, so space figures are current after returning from other
        // screens.
        requestDiskList();
    }

    public void requestDiskList() {
        Entity3101 entity = new Entity3101();
        entity.meiid = SessionManager.getInstance().getUid();
        // The reply is routed back through mHandler, and the device is addressed by the main
        // serial of the entity passed in.
        entity.setHandler(mHandler);
        entity.setDeviceSn(yunbangEntity.mainsn);
        entity.setResType(1025);//读取磁盘列表
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity entity) {
        // The progress dialog is closed only for entities flagged as having shown it.
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        if (entity instanceof Entity3101) {
            handleDiskList((Entity3101) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }

        // A timed-out disk-list request (subfunction 3101) is resent in every case. Other entities
        // get the timeout tip when they carry status 8 and are resent otherwise.
        if (entity.containStatus(8)) {
            if (entity.getSubfunction() != 3101) {
                /* 设置超时提示框 */
                DownloadHelper.showTimeoutTip(context, entity);
            } else {
                DownloadHelper.resendEntity(entity);
            }
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    private void handleDiskList(Entity3101 entity) {
        // A non-zero code keeps the rows already on screen.
        if (entity.getCode() != 0) {
            return;
        }
        //磁盘列表
        List<DiskBean> disklist = entity.disklist;
        diskAdapter.notifyDataSetChanged(disklist);
    }

    @Override
    public void onClick(View v) {
        //获取控件的资源id
        switch (v.getId()) {
            //当控件id为iv_back
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A rename result needs a non-empty path and name. The first disk whose path matches gets
        // the new name, and the list is redrawn.
        if (requestCode == 1) {
            if (data == null) return;
            String diskPath = data.getStringExtra("diskPath");
            String name = data.getStringExtra("name");
            if (TextUtils.isEmpty(diskPath) || TextUtils.isEmpty(name)) return;
            if (diskList == null) return;
            for (DiskBean bean : diskList) {
                if (diskPath.equals(bean.path)) {
                    bean.name = name;
                    diskAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Binds one disk per row, reusing recycled rows through the view holder stored in the view
     * tag.
     */
    private class DiskAdapter extends MbkBaseAdapter<DiskBean> {

        public DiskAdapter(Context context, List<DiskBean> mDatas) {
            super(context, mDatas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StorageSpaceViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new StorageSpaceViewHolder();
                convertView = View.inflate(mContext, R.layout.item_storage_space, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_storage_space_tv_name);
                viewHolder.infoView = (TextView) convertView.findViewById(R.id.item_storage_space_tv_info);
                viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.item_storage_space_iv_arrow);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (StorageSpaceViewHolder) convertView.getTag();
            }

            viewHolder.arrowView.setVisibility(alterNameSupported ? View.VISIBLE : View.INVISIBLE);
            DiskBean diskBean = mDatas.get(position);
            viewHolder.nameView.setText(diskBean.name);
            // Used space is total minus usable, and both values are formatted with one digit. For
            // example, total 1000 and usable 400 give used 600 and the row text "600/1000" in
            // formatted units.
            String used = FileUtils.formatFileSizeDigits(diskBean.totalSpace - diskBean.usableSpace, 1);
            String total = FileUtils.formatFileSizeDigits(diskBean.totalSpace, 1);
            String usableInfo = String.format("%s/%s", used, total);
            viewHolder.infoView.setText(usableInfo);
            return convertView;
        }
    }

    /**
     * Caches a row's three child views so getView avoids repeated findViewById calls.
     */
    private class StorageSpaceViewHolder {
        public TextView nameView;
        public TextView infoView;
        public ImageView arrowView;
    }
}
