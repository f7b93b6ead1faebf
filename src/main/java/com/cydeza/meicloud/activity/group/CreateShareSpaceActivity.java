/*
 * Two-step wizard that creates a shared space on a chosen device. The pager cannot be swiped.
 * onDeviceSelected stores the device and moves from page 0 to page 1. onNameConfirmed on page 1
 * sends an Entity1117 with group_type 1 and the name to that device's mainsn. Back on page 1
 * returns to page 0 instead of closing. A good reply shows a toast and finishes; errors and
 * timeouts show a toast.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.CreateShareSpacePagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity1117;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.serverfile.SelectDeviceFragment;
import com.cydeza.meicloud.serverfile.ShareSpaceNameFragment;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;

/** 创建共享空间：先选设备，再填名称，然后向设备发送 1117（group_type 1） */
public class CreateShareSpaceActivity extends BaseTitleAct implements View.OnClickListener,
        SelectDeviceFragment.OnDeviceSelectListener, ShareSpaceNameFragment.ShareSpaceNameCallback {

    private Context context = this;
    private BounceBackViewPager viewPager;
    /**
     * Set by onDeviceSelected. onNameConfirmed reads it, and page 1 is reached only through
     * onDeviceSelected.
     */
    private YunbangEntity device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_create_share_space);
        initStatusBarDarkFont();
        viewPager = (BounceBackViewPager) findViewById(R.id.create_share_space_viewpager);
        // With swiping off, the only way forward is onDeviceSelected.
        viewPager.setScrollable(false);
        findViewById(R.id.create_share_space_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        viewPager.setAdapter(new CreateShareSpacePagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onDeviceSelected(YunbangEntity deviceEntity, int totalSize) {
        device = deviceEntity;
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onNameConfirmed(String spaceName) {
        // Hidden again in responseSuccess or responseTimeout, which check the flag set on the
        // entity below.
        showNetReqDialog();
        Entity1117 entity = new Entity1117();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.password = SessionManager.getInstance().getPassword();
        entity.group_name = spaceName;
        entity.group_type = 1;
        // The request goes to the chosen device, not to the session's main device.
        entity.setDeviceSn(device.mainsn);
        entity.setHandler(mHandler);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void responseSuccess(IEntity ie) {
        if (ie.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        if (!(ie instanceof Entity1117)) {
            return;
        }
        Entity1117 entity = (Entity1117) ie;
        if (entity.getCode() != 0) {
            String message = FileUtils.getErrorMessage(context, entity.getCode());
            ToastUtil.showText(context, message == null ? entity.getCode() + "-" + entity.message : message);
            return;
        }
        ToastUtil.showResId(context, R.string.create_share_space_success);
        finish();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        DownloadHelper.showTimeoutTip(context, entity);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.create_share_space_iv_back) {
            // Goes through onBackPressed so the top back button also steps back one page.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // On the name page, back returns to device selection, and the chosen device stays stored
        // until another is picked.
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
            return;
        }
        super.onBackPressed();
    }
}
