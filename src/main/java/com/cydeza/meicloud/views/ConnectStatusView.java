/*
 * A banner that reports the main device's connection state and hides itself after a successful
 * connection. updateStatus first checks MbkServiceManager.netType, then looks up the main device's
 * status code in SessionManager and picks the text, icon and background colour for codes 3, 0 and
 * 1. show cancels any pending hide before making the view visible, so a delayed hide from an
 * earlier connected state never hides a later state. Any other status code leaves the banner
 * exactly as it was.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.widget.service.MbkServiceManager;

/**
 * 主界面 - 连接状态栏
 */
public class ConnectStatusView extends RelativeLayout {
    private View mainLayout;  //主视图
    private ImageView iconView;  //图标
    private TextView statusText;  //状态显示栏
    /**
     * Kept as one shared instance so show can cancel it with removeCallbacks; a fresh Runnable on
     * each post could not be removed.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public ConnectStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 基本初始化
     */
    private void initView(Context context) {
        View view = inflate(context, R.layout.view_connect_status, this);
        mainLayout = view.findViewById(R.id.view_connect_status_rl_main);
        iconView = (ImageView) view.findViewById(R.id.view_connect_status_iv_icon);
        statusText = (TextView) view.findViewById(R.id.view_connect_status_tv_status);
    }

    /**
     * 更新状态
     */
    public void updateStatus() {
        // netType 0 takes priority over any device status and returns early, so the device lookup
        // below is skipped.
        if (MbkServiceManager.netType == 0) {
            show();//显示
            statusText.setText(R.string.connect_status_info_1);
            iconView.setBackground(null);
            iconView.setImageResource(R.drawable.help_icon);
            mainLayout.setBackgroundResource(R.color.c_ff5454);
            return;
        }
        //当前设备状态
        SessionManager session = SessionManager.getInstance();
        // Status of the device whose serial is the session's main serial.
        int status = session.getDeviceStatusCode(session.getMainSn());
        switch (status) {
            case 3:
                show();//显示
                String info2 = String.format("%s %s", session.getYunbangName(),
                        getContext().getString(R.string.connect_status_info_2));
                statusText.setText(info2);
                iconView.setBackground(null);
                iconView.setImageResource(R.drawable.help_icon);
                mainLayout.setBackgroundResource(R.color.c_ff5454);
                break;
            //正在连接
            case 0:
                show();//显示
                mainLayout.setBackgroundResource(R.color.c_8894ae);
                String info3 = String.format("%s %s", session.getYunbangName(),
                        getContext().getString(R.string.connect_status_info_3));
                statusText.setText(info3);
                // The background is set before the cast below, and the cast only works if
                // dialog_progress_round is an animation-list drawable.
                iconView.setBackgroundResource(R.drawable.dialog_progress_round);
                // Clears the foreground image so only the animated background shows.
                iconView.setImageBitmap(null);
                ((AnimationDrawable) iconView.getBackground()).start();
                break;
            //已连接
            case 1:
                // Does not call show. A banner that is already hidden stays hidden, and a visible
                // one disappears 3000 ms later unless show runs first.
                hideDelayed();//3秒后隐藏
                // The connecting state leaves its animation in the background, so the other states
                // clear it before setting a foreground icon.
                iconView.setBackground(null);
                iconView.setImageResource(R.drawable.wifi_connected_icon);
                mainLayout.setBackgroundResource(R.color.c_6ed24e);
                String info4 = String.format("%s %s", session.getYunbangName(),
                        getContext().getString(R.string.connect_status_info_4));
                statusText.setText(info4);
                break;
        }
    }

    public void show() {
        removeCallbacks(hideRunnable);
        this.setVisibility(View.VISIBLE);
    }

    private void hideDelayed() {
        // Repeated calls can queue several hides; removeCallbacks in show drops all of them, and
        // any that run just set GONE again.
        postDelayed(hideRunnable, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
