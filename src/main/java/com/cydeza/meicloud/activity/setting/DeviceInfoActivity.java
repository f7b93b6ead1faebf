/*
 * Shows the name, serial, model, system version and LAN address of one bound device. Values come
 * from one of two sources: the string extras when the lan_ip extra is non-empty, otherwise the
 * fields of the YunbangEntity extra. onCreate closes the screen if that entity is missing. On
 * every resume an Entity3101 query for the entity's serial is sent. A successful reply overwrites
 * the five cached strings and calls bindDeviceInfo again, which applies the same source rule.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3101;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import org.apache.http.util.TextUtils;

public class DeviceInfoActivity extends BaseTitleAct implements View.OnClickListener {
    private String tag = DeviceInfoActivity.class.getSimpleName();
    private Context context = this;
    private TextView nameText;
    private TextView snText;
    private TextView modelText;
    private TextView versionText;
    private TextView ipText;
    /**
     * Cached display values. They start from the intent extras and are overwritten by each
     * successful Entity3101 reply.
     */
    private String deviceName;
    private String deviceSn;
    private String model;
    private String versionName;
    private String lanIp;
    private YunbangEntity entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentData();
        if (entity == null) {
            finish();
            return;
        }
        initView();
        initData();
        bindClickListeners();
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("device_name");
        deviceSn = intent.getStringExtra("mainsn");
        model = intent.getStringExtra("model");
        versionName = intent.getStringExtra("version_name");
        lanIp = intent.getStringExtra("lan_ip");

        entity = intent.getParcelableExtra("YunbangEntity");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_deviceinfo);
        initStatusBarDarkFont();

        nameText = (TextView) findViewById(R.id.deviceinfo_tv_name);
        snText = (TextView) findViewById(R.id.deviceinfo_tv_sn);
        modelText = (TextView) findViewById(R.id.deviceinfo_tv_model);
        versionText = (TextView) findViewById(R.id.deviceinfo_tv_version);
        ipText = (TextView) findViewById(R.id.deviceinfo_tv_ip);
    }

    @Override
    public void initData() {
        bindDeviceInfo();

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(tvTitle, getString(R.string.binding_device_info));
    }

    private void bindDeviceInfo() {
        // The LAN IP alone decides the source for all five fields at once. When lanIp is null or
        // empty, the stored entity values are shown even if the other cached strings are set.
        if (TextUtils.isEmpty(lanIp)) {
            FileUtils.setTextSafe(nameText, entity.yunbangname);
            FileUtils.setTextSafe(snText, entity.mainsn);
            FileUtils.setTextSafe(modelText, entity.model);
            FileUtils.setTextSafe(versionText, entity.meios_versionname);
            FileUtils.setTextSafe(ipText, entity.inner_ip);

        } else {
            FileUtils.setTextSafe(nameText, deviceName);
            FileUtils.setTextSafe(snText, deviceSn);
            FileUtils.setTextSafe(modelText, model);
            FileUtils.setTextSafe(versionText, versionName);
            FileUtils.setTextSafe(ipText, lanIp);
        }
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestDeviceInfo();
    }

    public void requestDeviceInfo() {
        // The local entity shadows the field, so the device serial is read through this.entity.
        // The null check in onCreate ends the activity before onResume can reach this call with a
        // null field.
        Entity3101 entity = new Entity3101();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.setHandler(mHandler);
        entity.setDeviceSn(this.entity.mainsn);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity entity) {
        // Only Entity3101 replies are handled here; other entity types are ignored.
        if (entity instanceof Entity3101) {
            handleDeviceInfoResponse((Entity3101) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }

        // With status 8 set, an Entity3101 is resent and any other subfunction gets a timeout tip.
        // Without status 8 the entity is always resent. As a result, a timed-out device query is
        // resent in both branches.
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

    private void handleDeviceInfoResponse(Entity3101 entity) {
        // A failed reply keeps whatever values are already shown and gives no message.
        if (entity.getCode() != 0) {
            return;
        }

        // All five strings are replaced together, so the next bindDeviceInfo call decides its
        // source from the reply's lan_ip.
        deviceName = entity.device_name;
        deviceSn = entity.mainsn;
        model = entity.model;
        versionName = entity.version_name;
        lanIp = entity.lan_ip;

        bindDeviceInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
