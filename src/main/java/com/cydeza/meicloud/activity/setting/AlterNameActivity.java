/*
 * Renames either a device (mode 0) or a disk (mode 1) from one input screen. onCreate reads the
 * intent extras, prefills the field for the chosen mode, and wires the back, clear and save
 * buttons. Save trims the text and checks it, then sends Entity1115 for a device or Entity3106 for
 * a disk through ClientConnectFactory. responseSuccess dispatches on the entity class. A
 * successful disk rename hands the new name back to the caller and updates the local file
 * database; a successful device rename only shows a toast and closes.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.protocol.bmodel.Entity1115;
import com.cydeza.meicloud.protocol.bmodel.Entity3106;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;

/**
 * 修改名称,包括设备名称和磁盘名称
 */
public class AlterNameActivity extends BaseTitleAct implements View.OnClickListener {

    //模式;设备模式;磁盘名模式
    private int mode;
    /**
     * Directory path of the disk being renamed; required in mode 1, sent as Entity3106.path and
     * returned in the result intent.
     */
    private String diskPath;
    private String diskName;
    /**
     * Device taken from the intent. onCreate finishes without it in every mode, because both
     * requests read its mainsn and mode 0 also shows its yunbangname.
     */
    private YunbangEntity device;
    private Handler handler = new Handler() { };
    private Context context = this;
    private EditText nameInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before the device check and before initData, which switches on mode.
        readIntentExtras();
        if (device == null) {
            finish();
            return;
        }
        // initView must run before initData, because initData writes to nameInput, which initView
        // assigns.
        initView();
        initData();
        bindClickListeners();
    }

    /**
     * 读取传递参数
     */
    private void readIntentExtras() {
        // A missing "mode" extra defaults to 0, the device rename.
        mode = getIntent().getIntExtra("mode", 0);
        diskPath = getIntent().getStringExtra("diskPath");
        diskName = getIntent().getStringExtra("diskName");
        device = getIntent().getParcelableExtra("YunbangEntity");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_alter_name);
        initStatusBarDarkFont();
        nameInput = (EditText) findViewById(R.id.alter_name_et);
    }

    @Override
    public void initData() {
        // Mode 0 prefills the current device name. Mode 1 requires a disk path and prefills the
        // old disk name when one was passed. Any other mode closes the screen.
        switch (mode) {
            case 0:
                //修改设备名
                FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), getString(R.string.alter_device_name));
                nameInput.setHint(R.string.please_input_device_name);
                nameInput.setText(device.yunbangname);
                break;
            case 1:
                //修改磁盘名
                if (TextUtils.isEmpty(diskPath)) {
                    finish();
                    return;
                }
                FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), getString(R.string.alter_disk_name));
                nameInput.setHint(R.string.please_input_disk_name);
                // A null diskName leaves the field empty so the hint shows instead.
                if (diskName != null) {
                    nameInput.setText(diskName);
                }
                break;
            default:
                finish();
                break;
        }
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.alter_name_btn_save).setOnClickListener(this);
        findViewById(R.id.alter_name_iv_clear).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back://返回
                finish();
                break;
            case R.id.alter_name_iv_clear://清空输入框
                nameInput.setText("");
                break;
            case R.id.alter_name_btn_save://保存修改的名称
                // Save is routed by the same mode that initData used; any mode other than 0 or 1
                // sends nothing.
                switch (mode) {
                    case 0:
                        submitDeviceName();
                        break;
                    case 1:
                        submitDiskName();
                        break;
                }
                break;
        }
    }

    /**
     * 上传修改设备名字
     */
    private void submitDeviceName() {
        String device_name = nameInput.getText().toString();
        if (device_name != null) {
            device_name = device_name.trim();
        }
        // Trimming first means input of only spaces, such as "   ", becomes "" and gets the
        // empty-name prompt instead of being sent.
        if (TextUtils.isEmpty(device_name)) {
            ToastUtil.showResId(context, R.string.please_input_device_name);
            return;
        }
        /**名字不能超过12个字符***/
        if (device_name.length() > 12) {
            ToastUtil.showResId(context, R.string.input_device_name_info);
            return;
        }
        // Reached only for a trimmed name of 1 to 12 characters; "Living room" (11 chars) passes,
        // "Living room 2" (13) is rejected above.
        sendDeviceNameRequest(device_name);
    }

    /**
     * 上传修改磁盘名字
     */
    private void submitDiskName() {
        String disk_name = nameInput.getText().toString();
        if (disk_name != null) {
            disk_name = disk_name.trim();
        }
        if (TextUtils.isEmpty(disk_name)) {
            ToastUtil.showResId(context, R.string.please_input_disk_name);
            return;
        }
        /**名字不能超过12个字符***/
        if (disk_name.length() > 12) {
            ToastUtil.showResId(context, R.string.input_disk_name_info);
            return;
        }
        // Same rules as the device name: trimmed, non-empty, at most 12 characters.
        sendDiskNameRequest(disk_name);
    }

    /*** 1115 发送设备名 ***/
    public void sendDeviceNameRequest(String device_name) {
        // The dialog is closed again in responseSuccess or responseTimeout, which check the flag
        // set on the next line.
        showNetReqDialog();
        Entity1115 entity = new Entity1115();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();//用户id
        // Only the device request carries the session password; the disk request sends just the
        // user id and path.
        entity.password = SessionManager.getInstance().getPassword();
        entity.device_name = device_name;//要修改设备名
        entity.setDeviceSn(device.mainsn);
        entity.setHandler(mHandler);
        // Both requests use response type 1032, so responseSuccess tells their replies apart by
        // entity class, not by type.
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /*** 3106 发送磁盘名 ***/
    public void sendDiskNameRequest(String disk_name) {
        showNetReqDialog();
        Entity3106 entity = new Entity3106();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();//用户id
        entity.path = diskPath;//目录路径
        entity.disk_name = disk_name;//要修改的磁盘名
        entity.setDeviceSn(device.mainsn);
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity Rentity) {
        // Both send methods set this flag, so the dialog opened before sending is always closed
        // here.
        if (Rentity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        if (Rentity instanceof Entity1115) {//设备名修改
            handleDeviceNameResponse((Entity1115) Rentity);
        } else if (Rentity instanceof Entity3106) {//磁盘名修改
            handleDiskNameResponse((Entity3106) Rentity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // Status 8 shows a timeout tip to the user; any other timeout resends the same entity
        // object unchanged.
        if (entity.containStatus(8)) {
            DownloadHelper.showTimeoutTip(context, entity);
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    /**
     * 磁盘名修改返回
     *
     * @param entity
     */
    private void handleDiskNameResponse(final Entity3106 entity) {
        // A non-zero code shows the localized text from FileUtils.getErrorMessage. When there is
        // none, it shows the code joined to the server message, e.g. code 5 with message "fail"
        // shows "5fail". The screen stays open so the user can retry.
        if (entity.getCode() != 0) {//不等于0将code上报给用户
            String message = FileUtils.getErrorMessage(context, entity.getCode());
            if (message == null) {
                ToastUtil.showText(context, entity.getCode() + entity.getMessage());
            } else {
                ToastUtil.showText(context, message);
            }
            return;
        }
        ToastUtil.showResId(context, R.string.personal_info_activity2);
        Intent intent = new Intent();
        intent.putExtra("diskPath", diskPath);
        intent.putExtra("name", entity.disk_name);
        // Result code 2 carries the disk path and the name confirmed in the reply, so the calling
        // screen can update that disk's label.
        setResult(2, intent);
        // The database write runs on its own thread so it doesn't block the UI; finish() below
        // does not wait for it.
        new Thread() {
            @Override
            public void run() {
                SpaceFilesDbManager.updateDisplayName(diskPath, entity.disk_name);
            }
        }.start();

        finish();
    }

    /**
     * 设备名修改返回
     *
     * @param entity
     */
    private void handleDeviceNameResponse(final Entity1115 entity) {
        // Error handling matches the disk case. On success no result is set, so the caller gets no
        // new name back.
        if (entity.getCode() != 0) {//不等于0将code上报给用户
            String message = FileUtils.getErrorMessage(context, entity.getCode());
            if (message == null) {
                ToastUtil.showText(context, entity.getCode() + entity.getMessage());
            } else {
                ToastUtil.showText(context, message);
            }
            return;
        }
        ToastUtil.showResId(context, R.string.personal_info_activity2);
        finish();
    }

}
