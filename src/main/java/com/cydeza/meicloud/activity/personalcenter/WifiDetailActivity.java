/*
 * Shows the details of one Wi-Fi connection, received in the launching intent under the key
 * wifibean, as a list of label and value rows. Labels come in order from a string array resource,
 * and each index from 0 to 6 is paired with one field of the bean. The SSID becomes the page
 * title, and the back button finishes the screen.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.WifiDetailAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.MapBean;
import com.cydeza.meicloud.bean.WifiBean;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.util.ArrayList;

/**
 * WIFI详情页面
 */
public class WifiDetailActivity extends BaseTitleAct implements View.OnClickListener {
    private Context context = this;

    private View backButton;
    private ListView listView;
    private TextView titleText;

    private WifiDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        initView();
        initData();
        bindBackButton();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_wifidetail);
        initStatusBar();
        backButton = findViewById(R.id.sweep_back);
        listView = (ListView) findViewById(R.id.wifi_detail_listview);
        titleText = (TextView) findViewById(R.id.tv_title);
    }

    @Override
    public void initData() {
        // The extra is required, since its ssid is read on the next line.
        WifiBean wifiBean = (WifiBean) getIntent().getSerializableExtra("wifibean");
        /**设置标题**/
        titleText.setText(wifiBean.ssid);
        String[] array = getResources().getStringArray(R.array.wifidetail_array);
        ArrayList<MapBean> dataList = new ArrayList<>();
        // The label at index i decides which bean field becomes that row's value.
        for (int i = 0; i < array.length; i++) {
            MapBean bean = new MapBean();
            bean.key = array[i];
            switch (i) {
                case 0:// 已连接
                    // Row 0 always shows the connected text, whatever the bean contains.
                    bean.value = getString(R.string.connect_state_y);
                    break;
                case 1:// wifi信号
                    // Level 2 or more shows the maximum text, exactly 1 the middle text, and
                    // anything else, such as 0, the minimum; for example, level 3 shows the
                    // maximum.
                    bean.value = wifiBean.signal_level >= 2 ? getString(R.string.level_max) : (wifiBean.signal_level == 1 ? getString(R.string.level_middle) :
                            getString(R.string.level_min));
                    break;
                case 2:// ip 地址
                    bean.value = wifiBean.ip;
                    break;
                case 3:// 子网掩码
                    bean.value = wifiBean.subnet_mask;
                    break;
                case 4:// 默认网关
                    bean.value = wifiBean.gateway;
                    break;
                case 5:// DNS服务
                    bean.value = wifiBean.dns;
                    break;
                case 6:// MAC地址
                    bean.value = wifiBean.mac;
                    break;
                default:
                    // Labels past index 6 are skipped without adding a row, so the list has at
                    // most seven rows, and fewer if the array is shorter.
                    continue;
            }
            dataList.add(bean);
        }
        adapter = new WifiDetailAdapter(context, dataList);
        listView.setAdapter(adapter);
    }

    private void bindBackButton() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sweep_back:
                finish();
                break;
        }
    }

    @Override
    public void responseSuccess(IEntity iEntity) {
        // Closes the network request dialog when a response arrives.
        hideNetReqDialog();
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        // A timed-out request also closes the network request dialog after the base class handles
        // it.
        hideNetReqDialog();
    }

    @Override
    public int getStatusBarResource() {
        // Supplies the title background colour for the status bar.
        return R.color.title_bkg;
    }
}
