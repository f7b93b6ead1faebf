/*
 * Shows the score program agreement: an info line with the agreement's name highlighted, and the
 * full text read from an asset file. The text is read on a background thread and passed to the
 * main thread through a Handler message, which sets it into the content view. Consent and disagree
 * both finish with result code 2 and an "is_consent" boolean. The back icon finishes without
 * setting a result. Every finish replaces the exit transition with the empty animation.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 积分协议界面
 */
public class IntegralAgreementActivity extends BaseTitleAct implements View.OnClickListener {

    private String tag = "IntegralAgreementActivity";
    private TextView infoText, contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEmpty();
        // initView must run before initData, because the reading thread's message sets text on
        // contentText, which initView looks up.
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_integral_agreement);
        initStatusBar();
        contentText = findViewById(R.id.integral_agreement_tv_content);
        infoText = findViewById(R.id.integral_agreement_tv_info);
    }

    @Override
    public void initData() {
        String prefix = getString(R.string.integral_agreement_info_prefix);
        String agreement = getString(R.string.shell_integral_user_agreement_text);
        String total = prefix + agreement;
        // The agreement's name appears at the end of total and is the keyword passed for
        // highlighting, so only that part of the line takes the file_tab_selected colour.
        FileUtils.highlightKeyword(this, infoText, total, agreement, R.color.file_tab_selected);

        //读取协议内容txt
        Thread thread = new Thread() {
            @Override
            public void run() {
                AssetManager assetManager = getAssets();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;
                InputStream input = null;
                try {
                    input = assetManager.open("shell_integral_user_agreement.txt");
                    // The file is read in 1024-byte chunks until read returns 0 or less. On an
                    // IOException the bytes read so far are kept, so a partial or empty text is
                    // still delivered.
                    while ((bytesRead = input.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(input);
                }
                // The bytes are decoded with the platform default charset.
                String res = new String(byteArrayOutputStream.toByteArray());
                // The message's what value must match the case in the handler below, or the text
                // is dropped.
                Message.obtain(handler, 1283, res).sendToTarget();
            }
        };
        thread.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. This
     * runs the setText in handleMessage on that thread rather than on the reading thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1283:
                    if (msg.obj != null) {
                        contentText.setText(msg.obj.toString());
                    }
                    break;
            }
        }
    };

    private void bindClickListeners() {
        findViewById(R.id.integral_agreement_iv_back).setOnClickListener(this);
        findViewById(R.id.integral_agreement_btn_disagree).setOnClickListener(this);
        findViewById(R.id.integral_agreement_btn_consent).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.integral_agreement_btn_consent://同意
                Intent intentTrue = new Intent();
                intentTrue.putExtra("is_consent", true);
                // Both answer buttons use result code 2; the caller tells them apart only by the
                // "is_consent" extra.
                setResult(2, intentTrue);
                finish();
                break;
            case R.id.integral_agreement_btn_disagree://不同意
                Intent intentFalse = new Intent();
                intentFalse.putExtra("is_consent", false);
                setResult(2, intentFalse);
                finish();
                break;
            case R.id.integral_agreement_iv_back:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.empty, R.anim.empty);
    }

    private void setupEmpty() {
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
