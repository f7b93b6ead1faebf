/*
 * Shows the signed-in user's avatar, name and account with a QR code whose text is a JSON object
 * holding the user's uid, and lets the user share or save a snapshot of that card. onCreate runs
 * initView, initData and bindClickListeners in that order, because the later two look up views in
 * the layout that initView sets. The more button opens a QrCodeOptionDialog with this activity as
 * its click listener, so the dialog's share and save buttons arrive back in onClick. Share and
 * save capture and write the image on a pool thread and report back through the handler, which
 * shows toasts or the share dialog on the main thread.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.QrCodeOptionDialog;
import com.cydeza.meicloud.dialog.SharePhotoDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.MediaFileUtil;
import com.cydeza.meicloud.util.QrCodeUtil;
import com.cydeza.meicloud.util.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的二维码
 * <p>
 * 类名：MyQRCodeActivity
 */
public class MyQRCodeActivity extends BaseTitleAct implements View.OnClickListener {
    /**
     * Kept as a field so the handler and the worker runnables can reach the activity as a Context.
     */
    private Context context = this;
    /**
     * Built with the no-argument constructor on the activity's thread, so messages sent from pool
     * threads are handled on the main thread. Code 1369 carries toast text and 1376 carries the
     * path of a written JPEG to share; a null obj is ignored for both.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops every message once isRunning is false, so a capture that finishes after the
            // activity stops shows no toast or dialog.
            if(!isRunning) return;
            switch (msg.what) {
                case 1369:// 提示信息
                    String msgText = (String) msg.obj;
                    if (msgText == null) return;
                    ToastUtil.showText(context, msgText);
                    break;
                case 1376:
                    String qrPhotoPath = (String) msg.obj;
                    if (qrPhotoPath == null) return;
                    SharePhotoDialog dialog = new SharePhotoDialog(context, new File(qrPhotoPath));
                    dialog.show();
                    break;
            }
        }
    };
    /**
     * The card view that is captured as an image for both sharing and saving.
     */
    private LinearLayout qrContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_my_qr_code);
        initStatusBarDarkFont();
        qrContainer = (LinearLayout) findViewById(R.id.my_qr_code_ll_container);
    }

    @Override
    public void initData() {
        UserDetailBean user = SessionManager.getInstance().getUserDetail();
        FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title),getString(R.string.my_qr_code));
        // 设置用户的头像
        ImageLoader2.getInstance().loadHeadIcon(context, user.faceurl, (ImageView) findViewById(R.id.my_qr_code_iv_icon));
        // 用户名称
        FileUtils.setTextSafe((TextView) findViewById(R.id.my_qr_code_tv_name), user.username);
        // 用户账号
        FileUtils.setTextSafe((TextView) findViewById(R.id.my_qr_code_tv_id), user.account_number);
        // 二维码图片
        int qrSize = DensityUtils.dp2px(190.f);
        // The code is 190 dp square, converted to pixels for this screen, and is drawn with the
        // launcher icon decoded from resources.
        String qrCodeContent = buildQrContent();
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap qrCodeBitmap = QrCodeUtil.createQrCode(qrCodeContent, qrSize,iconBitmap);
        ((ImageView) findViewById(R.id.my_qr_code_iv_qr)).setImageBitmap(qrCodeBitmap);
    }

    /**
     * Builds the QR text as a one-key JSON object such as {"meiid":<uid>}; if put throws, the
     * exception is only printed and the object is serialized without the key.
     */
    private String buildQrContent() {
        JSONObject object = new JSONObject();
        try {
            object.put("meiid", SessionManager.getInstance().getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.activity_iv_more).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:// 返回
                finish();
                break;
            case R.id.activity_iv_more:// 更多操作
                QrCodeOptionDialog dialog = new QrCodeOptionDialog(context, this);
                dialog.show();
                break;
            case R.id.dialog_qr_code_btn_share:
                shareQrCode();
                break;
            case R.id.dialog_qr_code_btn_save:
                saveQrCode();
                break;
        }
    }

    /**
     * 分享二维码
     */
    private void shareQrCode() {
        // Capture, file write and result check all run off the main thread; only the messages sent
        // through the handler touch the UI.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = FileUtils.captureView(qrContainer);
                // A failed capture reports the save error text and returns before any file is
                // written.
                if (bitmap == null) {
                    showToastMessage(getString(R.string.save_error));
                    return;
                }
                // The same file name is passed on every share, and this absolute path is what
                // message 1376 hands to SharePhotoDialog.
                String path = FileUtils.getShareFile(MyQRCodeActivity.this, "mbkqrcode.jpg").getAbsolutePath();
                boolean isSucceed = FileUtils.saveBitmapAsJpeg(path, bitmap);
                if (isSucceed) {// 可以进行分享了
                    Message.obtain(handler, 1376, path).sendToTarget();
                } else {
                    showToastMessage(getString(R.string.save_error));
                }
            }
        });
    }

    /**
     * 保存二维码
     */
    private void saveQrCode() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = FileUtils.captureView(qrContainer);
                if (bitmap == null) {
                    showToastMessage(getString(R.string.save_error));
                    return;
                }
                String path = FileUtils.buildDownloadPath("mbkqrcode", ".jpg");
                boolean isSucceed = FileUtils.saveBitmapAsJpeg(path, bitmap);
                if (isSucceed) {
                    File file = new File(path);
                    // Tells the user the folder rather than the file, as the localized prefix
                    // followed by the parent directory of path.
                    String msg = String.format("%s%s", getString(R.string.photo_save_to), file.getParent());
                    showToastMessage(msg);
                    // 刷新相册
                    MediaFileUtil.scanMedia(context, path);
                } else {
                    showToastMessage(getString(R.string.save_error));
                }
            }
        });
    }

    /**
     * 显示提示信息
     */
    private void showToastMessage(String msg) {
        // Routes toast text from worker threads to the handler as message 1369.
        Message.obtain(handler, 1369, msg).sendToTarget();
    }
}
