/*
 * Lets the user set three deletion-animation durations and a delete-sound toggle, kept in
 * AppPreferences, and switch or blink two LEDs by sending Entity3105 requests through
 * ClientConnectFactory. onCreate runs initView, initData, then bindListeners. Because listeners
 * are bound last, the setChecked and setProgress calls in initData reach no listener and send no
 * LED commands. initData ends by sending cmd_type 0. Its reply arrives in responseSuccess, and
 * handleLedResponse copies each LED state from ledlist onto the red and white switches. Switch
 * changes send cmd_type 1, the blink button sends cmd_type 2, and every seek bar change rewrites
 * its stored duration.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.LedBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3105;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.switchbutton.SwitchButton;

/**
 * 声音设置 activity
 */
public class SoundSettingActivity extends BaseTitleAct implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SwitchButton.OnCheckedChangeListener {

    private String logTag = "SoundSettingActivity";
    private ImageView backButton;
    private SwitchButton deleteSoundSwitch;//删除音效开关
    private SwitchButton redLedSwitch;//红灯开关
    private SwitchButton whiteLedSwitch;//白灯开关
    private SeekBar scaleSeekBar;//删除收缩动画时间设置
    private SeekBar intervalSeekBar;//删除间隔时间设置
    private SeekBar translationSeekBar;//删除飞出动画时间设置
    private TextView scaleText;
    private TextView intervalText;
    private TextView translationText;

    /**
     * Durations held in seek bar units, that is the stored milliseconds divided by scaleFactor.
     */
    private long scaleDuration;
    private long intervalDuration;
    private long translationDuration;

    /**
     * Milliseconds per seek bar step: with a max of 100, the bars cover 0 to 1000 ms in 10 ms
     * steps.
     */
    private int scaleFactor = 10;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindListeners();
    }

    @Override
    public void initView() {
        this.setContentView(R.layout.activity_sound_setting);
        initStatusBar();
        backButton = (ImageView) findViewById(R.id.sweep_back);
        deleteSoundSwitch = (SwitchButton) findViewById(R.id.soundsetting_switchbutton_deletesound);
        redLedSwitch = (SwitchButton) findViewById(R.id.soundsetting_switchbutton_redled);
        whiteLedSwitch = (SwitchButton) findViewById(R.id.soundsetting_switchbutton_whiteled);
        scaleSeekBar = (SeekBar) findViewById(R.id.soundsetting_seekbar_scale);
        intervalSeekBar = (SeekBar) findViewById(R.id.soundsetting_seekbar_interval);
        translationSeekBar = (SeekBar) findViewById(R.id.soundsetting_seekbar_translation);
        scaleText = (TextView) findViewById(R.id.soundsetting_tv_scale);
        intervalText = (TextView) findViewById(R.id.soundsetting_tv_interval);
        translationText = (TextView) findViewById(R.id.soundsetting_tv_translation);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        deleteSoundSwitch.setOnCheckedChangeListener(this);
        redLedSwitch.setOnCheckedChangeListener(this);
        whiteLedSwitch.setOnCheckedChangeListener(this);
        scaleSeekBar.setOnSeekBarChangeListener(this);
        intervalSeekBar.setOnSeekBarChangeListener(this);
        translationSeekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.soundsetting_btn_blink).setOnClickListener(this);
    }

    @Override
    public void initData() {
        AppPreferences regedit = AppPreferences.getInstance(SoundSettingActivity.this);
        boolean deleteSoundToggle = regedit.getBoolean("key_single_delete_sound_toggle", true);
        // Integer division truncates, so a stored 385 becomes 38. Since updateDurationLabel below
        // writes back progress * 10, the preference is then saved as 380. The default 380 gives
        // progress 38 with no loss.
        scaleDuration = regedit.getLong(
                "key_single_delete_scale_dueration", 380L) / scaleFactor;
        intervalDuration = regedit.getLong(
                "key_single_delete_interval_duration", 50L) / scaleFactor;
        translationDuration = regedit.getLong(
                "key_single_delete_translation_duration", 150L) / scaleFactor;
        deleteSoundSwitch.setChecked(deleteSoundToggle);
        scaleSeekBar.setMax(100);
        // SeekBar clamps progress to 0..max, but updateDurationLabel gets the unclamped value. A
        // stored 1500 therefore shows a full bar while the label and preference keep 1500.
        scaleSeekBar.setProgress((int) scaleDuration);
        updateDurationLabel(scaleSeekBar, scaleDuration);
        intervalSeekBar.setMax(100);
        intervalSeekBar.setProgress((int) intervalDuration);
        updateDurationLabel(intervalSeekBar, intervalDuration);
        translationSeekBar.setMax(100);
        translationSeekBar.setProgress((int) translationDuration);
        updateDurationLabel(translationSeekBar, translationDuration);

        // Both LED switches start off and no command is sent here, because the switch listeners
        // are not bound yet.
        redLedSwitch.setChecked(false);
        whiteLedSwitch.setChecked(false);
        // The all-zero cmd_type 0 request shows no progress dialog; its reply is what sets the two
        // switches.
        sendLedCommand(0, 0, 0, 0, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sweep_back:
                finish();
                break;
            case R.id.soundsetting_btn_blink:
                EditText openText = (EditText) findViewById(R.id.soundsetting_et_opentime);
                EditText closeText = (EditText) findViewById(R.id.soundsetting_et_closetime);
                // Command type 2 with LED 1 uses the two edit texts as open and close times;
                // Long.valueOf throws on empty or non-numeric text, and then nothing is sent.
                try {
                    sendLedCommand(2, 1, 0,
                            Long.valueOf(openText.getText().toString()),
                            Long.valueOf(closeText.getText().toString()));
                } catch (NumberFormatException e) {
                    // invalid time input, nothing to send
                }
                break;
        }
    }

    @Override
    public void responseSuccess(IEntity entity) {
        super.responseSuccess(entity);
        hideNetReqDialog();
        // Entities other than Entity3105 only get the base handling and the dialog hidden.
        if (entity instanceof Entity3105) {
            handleLedResponse((Entity3105) entity);
        }
    }

    private void handleLedResponse(Entity3105 entity3105) {
        int ecode = entity3105.getCode();
        // A non-zero code is only reported for cmd_type 1, and errors for the other types are
        // dropped silently. After a failed switch, a fresh cmd_type 0 request brings the switches
        // back in line with the device.
        if (ecode != 0) {
            //接口返回错误时，按情况给出提示
            if (entity3105.cmd_type == 1) {
                String errormsg = FileUtils.getErrorMessage(context, ecode);
                // Codes with no known message fall back to the code and server message joined by a
                // dash, for example 7-<server message>.
                if (errormsg == null) {
                    ToastUtil.showText(context, ecode + "-" + entity3105.message);
                } else {
                    ToastUtil.showText(context, errormsg);
                }
                sendLedCommand(0, 0, 0, 0, 0);
            }
            return;
        }

        if (entity3105.cmd_type == 0) {
            // An empty or missing ledlist leaves both switches as they are.
            if (entity3105.ledlist == null || entity3105.ledlist.size() <= 0) {
                return;
            }
            for (LedBean led : entity3105.ledlist) {
                // LED numbers other than 1 and 2 are ignored; a status of 1 checks the switch and
                // any other value unchecks it.
                switch (led.led_number) {
                    case 1://红
                        redLedSwitch.setChecked(led.led_status == 1);
                        break;
                    case 2://白
                        whiteLedSwitch.setChecked(led.led_status == 1);
                        break;
                }
            }
        } else if (entity3105.cmd_type == 1) {
            hideNetReqDialog();
            StringBuilder sb = new StringBuilder();
            switch (entity3105.led_number) {
                case 1://红
                    sb.append(getString(R.string.red_light));
                    break;
                case 2://白
                    sb.append(getString(R.string.white_light));
                    break;
            }

            switch (entity3105.led_status) {
                case 0://关闭
                    sb.append(getString(R.string.close));
                    break;
                case 1://开启
                    sb.append(getString(R.string.open));
                    break;
            }
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        // The dialog is only hidden when the request asked for it, which sendLedCommand does for
        // cmd_type 1 and 2.
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // LED requests (subfunction 3105) go to DownloadHelper.resendEntity on timeout with no
        // tip; every other request shows the timeout tip instead.
        if (entity.getSubfunction() != 3105) {
            DownloadHelper.showTimeoutTip(context, entity);
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }

    /**
     * Builds and sends one Entity3105. cmd_type 0 with all zeros is the request whose reply
     * carries ledlist, 1 sets ledNumber to ledStatus, and 2 blinks with openTime and closeTime.
     * Only types 1 and 2 show the progress dialog. The request carries the session uid and this
     * activity's mHandler.
     */
    public void sendLedCommand(int cmd_type, int ledNumber, int ledStatus, long openTime, long closeTime) {
        Entity3105 entity3105 = new Entity3105();
        if (cmd_type == 1 || cmd_type == 2) {
            showNetReqDialog();
            // Marking the entity lets responseTimeout know it must hide the dialog.
            entity3105.setShowNetReqDialog(true);
        }
        entity3105.meiid = SessionManager.getInstance().getUid();
        entity3105.cmd_type = cmd_type;
        entity3105.led_number = ledNumber;
        entity3105.led_status = ledStatus;
        entity3105.open_time = openTime;
        entity3105.close_time = closeTime;
        entity3105.setHandler(mHandler);
        entity3105.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity3105);
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean checked) {
        // The sound toggle is only saved locally. The LED switches send cmd_type 1, with LED 1 for
        // red, LED 2 for white, and status 1 for on or 0 for off.
        if (view == deleteSoundSwitch) {
            AppPreferences regedit = AppPreferences.getInstance(SoundSettingActivity.this);
            regedit.putBoolean("key_single_delete_sound_toggle", checked);
        } else if (view == redLedSwitch) {
            sendLedCommand(1, 1, (checked) ? 1 : 0, 0, 0);
        } else if (view == whiteLedSwitch) {
            sendLedCommand(1, 2, (checked) ? 1 : 0, 0, 0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called for user drags and for programmatic setProgress once the listener is bound, so
        // the label and preference are rewritten on every step.
        updateDurationLabel(seekBar, progress);
    }

    /**
     * Converts a seek bar value back to milliseconds (progress 15 gives 150), shows it in the
     * matching label and stores it under the key initData reads. An unknown seek bar does nothing.
     */
    private void updateDurationLabel(SeekBar seekBar, long progress) {
        long value = progress * scaleFactor;
        AppPreferences regedit = AppPreferences.getInstance(SoundSettingActivity.this);
        if (seekBar == scaleSeekBar) {
            scaleText.setText(getString(R.string.delete_animation_scale_time) + ":" + value);
            regedit.putLong("key_single_delete_scale_dueration", value);
        } else if (seekBar == intervalSeekBar) {
            intervalText.setText(getString(R.string.delete_animation_interval_time) + ":" + value);
            regedit.putLong("key_single_delete_interval_duration", value);
        } else if (seekBar == translationSeekBar) {
            translationText.setText(getString(R.string.delete_animation_translation_time) + ":" + value);
            regedit.putLong("key_single_delete_translation_duration", value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
