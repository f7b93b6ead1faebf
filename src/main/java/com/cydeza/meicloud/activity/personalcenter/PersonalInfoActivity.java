/*
 * Shows the signed-in user's profile screen and lets the user replace the avatar, open the
 * account, name and password editors, or sign out. onResume refreshes the shown ID, name and
 * avatar from the session each time the screen returns, and asks the server whether the account ID
 * may be changed. A new avatar passes through three activity results in turn: a gallery pick
 * (request 1) or a camera capture (request 2), then the system crop (request 3). The crop writes a
 * fixed file, which is decoded, Base64-encoded into faceBase64 and posted to the server. A
 * successful upload writes the returned URL into the session user and the local database, and
 * reports result 1282 to the caller.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.protocol.model.Cloud116Entity;
import com.cydeza.meicloud.protocol.model.Cloud627Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.popup.PortraitPopup;
import com.cydeza.meicloud.widget.service.MbkServiceManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class PersonalInfoActivity extends BaseTitleAct implements View.OnClickListener, PortraitPopup.OptionSelectedListener {

    /**
     * Refers to this activity; it stands in for the Context inside the anonymous listeners below.
     */
    private Context context = this;

    /**头像图片**/
    private RelativeLayout headIconLayout;
    private ImageView headIconImage;

    /**用户ID和名字**/
    private TextView userIdText;
    private TextView nameText;

    /**更改名字**/
    private RelativeLayout changeNameLayout;

    /**更改密码**/
    private RelativeLayout changePasswordLayout;

    /**退出登录**/
    private RelativeLayout signOutLayout;

    /**用户名**/
    private String userName;

    /**是否可以更改账号**/
    private boolean userIdEnabled = false;

    /**头像URL**/
    private String faceUrl;

    //上传数据
    private String faceBase64;
    /**
     * Sent as faceid with every avatar upload; nothing in this class changes it from 0.
     */
    private int faceId = 0;
    /**
     * Sent as the extension of the uploaded avatar file.
     */
    private String extendName = ".jpg";
    /**
     * Holds the upload request entity, and after a reply the server's response entity, because
     * handleUploadResponse overwrites it.
     */
    private Cloud116Entity uploadEntity;


    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        initView();

        initData();

        // Must run after initView, which assigns the layouts these listeners are attached to.
        bindClickListeners();
    }

    @Override
    public void initView() {
        initStatusBarDarkFont();
        // The content view has to be set before any findViewById call below can find its views.
        setContentView(R.layout.activity_personalinfo);

        headIconLayout = (RelativeLayout) findViewById(R.id.personalinfo_headicon);
        headIconImage = (ImageView) findViewById(R.id.personalinfo_headiconimg);

        userIdText = (TextView) findViewById(R.id.personalinfo_userid);
        changeNameLayout = (RelativeLayout) findViewById(R.id.personalinfo_changename);
        nameText = (TextView) findViewById(R.id.personalinfo_name);
        changePasswordLayout = (RelativeLayout) findViewById(R.id.personalinfo_changepassword);
        signOutLayout = (RelativeLayout) findViewById(R.id.personalinfo_signout);
    }

    @Override
    public void initData() {
        FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), context.getString(R.string.personal_info_activity1));
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        headIconLayout.setOnClickListener(this);
        changeNameLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
        signOutLayout.setOnClickListener(this);

        if (userIdEnabled) {
            findViewById(R.id.personalinfo_rl_userid).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the last stored answer at once. fetchUserIdEnabled may change and persist the flag
        // when the server replies, but the arrow visibility set below is only recomputed on the
        // next onResume.
        userIdEnabled = PreferenceUtils.isCanAlterAccountNumber();
        fetchUserIdEnabled();
        findViewById(R.id.personal_info_account_iv_arrow).setVisibility(userIdEnabled ? View.VISIBLE : View.INVISIBLE);

        // Read again on every resume, so values changed in the session while another screen was
        // open appear when the user comes back.
        UserDetailBean userDetailBean = SessionManager.getInstance().getUserDetail();
        faceUrl = userDetailBean.faceurl;
        userName = userDetailBean.username;

        // A username stored as the text null wrapped in literal quote marks is shown as plain
        // null, without the quotes.
        if (userName.equals("\"null\"")) {
            userName = "null";
        }
        /**用户信息设置到控件**/
        userIdText.setText(userDetailBean.account_number);
        nameText.setText(userName);
        ImageLoader2.getInstance().loadHeadIcon(PersonalInfoActivity.this, faceUrl, headIconImage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.personalinfo_headicon:
                // Anchored to the bottom centre of the root layout; the user's choice comes back
                // through onOptionSelected.
                PortraitPopup indexPopupWindow = new PortraitPopup(PersonalInfoActivity.this, this);
                indexPopupWindow.showAtLocation((View) findViewById(R.id.personalinfo_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.personalinfo_rl_userid:
                // Checked again here, because the listener stays attached even if a later server
                // reply turns the flag off.
                if (!userIdEnabled) return;
                ActivityUtils.startActivity(PersonalInfoActivity.this, ChangeAccountActivity.class, false);
                break;
            case R.id.personalinfo_changename:
                ActivityUtils.startActivity(PersonalInfoActivity.this, ChangeNameActivity.class, false);
                break;
            case R.id.personalinfo_changepassword:
                ActivityUtils.startActivity(PersonalInfoActivity.this, ChangePasswordActivity.class, false);
                break;
            case R.id.personalinfo_signout://退出登录
                showSignOutDialog();
                break;
        }
    }

    @Override
    public void onOptionSelected(int id) {
        switch (id) {
            case R.id.popup_btn_select:
                // Opens an image picker; the chosen image returns under request code 1.
                Intent intentSelect = new Intent(Intent.ACTION_PICK, null);// 选择图片
                intentSelect.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intentSelect, 1);
                break;
            case R.id.popup_btn_photograph:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera saves the full photo into the head image file. Request 2 rebuilds the
                // same URI in onActivityResult, because the capture writes to that file rather
                // than returning the image in the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.buildFileUri(PersonalInfoActivity.this, FileUtils2.getHeadImageFile(PersonalInfoActivity.this)));
                // Lets the camera app read and write the file URI passed in EXTRA_OUTPUT.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // 添加读写权限
                startActivityForResult(intent, 2);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //调用相册
        switch (requestCode) {
            case 1: {
                // -1 is Activity.RESULT_OK, so a cancelled pick does nothing.
                if (resultCode == -1) {
                    Uri uriSelect = data.getData();
                    cropImage(uriSelect);
                }
                break;
            }
//                调用相机
            case 2: {
                if (resultCode == -1) {
                    Uri uriCapture = FileUtils.buildFileUri(PersonalInfoActivity.this, FileUtils2.getHeadImageFile(PersonalInfoActivity.this));
                    cropImage(uriCapture);
                }
                break;
            }
//            裁剪文件
            case 3: {
                // With netType 0 the cropped image is neither decoded nor uploaded, and the method
                // returns before reaching super.onActivityResult.
                if (MbkServiceManager.netType == 0) {
                    showToast(getResources().getString(R.string.no_network_updatefail));
                    return;
                } else {
                    if (data != null) {
                        // Reads back the file the crop intent was told to write in cropImage. The
                        // bitmap is shown right away, before the upload finishes.
                        Bitmap bitmap = BitmapFactory.decodeFile(StoragePaths.shellCloudDir + "small.jpg");
                        faceBase64 = encodeBitmapToBase64(bitmap);
                        headIconImage.setImageBitmap(bitmap);
                        uploadFaceImage();// 上传头像
                    }
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Asks the system crop for a 300 by 299 image written to small.jpg in shellCloudDir. The
     * result returns under request code 3, where that same path is decoded.
     */
    public void cropImage(Uri uri) {

        Logger.debug("PersonalInfoActivity", "uri:---" + uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 300);
        intent.putExtra("aspectY", 299);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 299);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("output",
                Uri.parse("file:///" + StoragePaths.shellCloudDir + "small.jpg"));

        startActivityForResult(intent, 3);
    }

    /**
     * 图片转换成base64字符串
     */
    public String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                baos);// 使用PNG格式压缩，质量为100%
        byte[] bytes = baos.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * 更新个人头像
     */
    protected void uploadFaceImage() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        // A fresh entity for each upload; the response listener later replaces it with the
        // server's reply.
        uploadEntity = new Cloud116Entity();

        GsonRequest<Cloud116Entity> gsonRequest = new GsonRequest<Cloud116Entity>(
                Request.Method.POST, ServerUrl.defaultUrl,
                Cloud116Entity.class, createUploadListener(), FileUtils.getErrorListener(context, true),
                uploadEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // These fields are filled in getParams, which Volley calls when it builds the
                // request body. faceBase64 and the session values are therefore read at send time,
                // not when the request is created.
                uploadEntity.setMeiid(SessionManager.getInstance().getUid());
                uploadEntity.setSessionkey(SessionManager.getInstance().getSessionKey());
                uploadEntity.setFaceimg(faceBase64);
                uploadEntity.setFaceid(faceId);
                uploadEntity.setExtendname(extendName);

                return uploadEntity.getParams();
            }
        };
        requestQueue.add(gsonRequest);
    }

    /**
     * 获取Volley返回监听器。
     * @return 返回监听器
     */
    private Response.Listener<Cloud116Entity> createUploadListener() {
        return new Response.Listener<Cloud116Entity>() {
            @Override
            public void onResponse(Cloud116Entity response) {
                handleUploadResponse(response);
            }

            /**
             * 处理Volley返回的结果。
             */
            public void handleUploadResponse(Cloud116Entity result) {

                // Counts as success only when the reply carries a non-empty face URL; any other
                // reply updates nothing and shows no message.
                uploadEntity = result;
                if (uploadEntity.getFaceurl() != null
                        && !uploadEntity.getFaceurl().equals("")) {
                    // Updates the in-memory session user first, so the next onResume loads the new
                    // avatar URL.
                    SessionManager.getInstance().getUserDetail().faceurl = uploadEntity.getFaceurl();
                    showToast(getResources().getString(R.string.personal_info_activity2));
                    //保存服务器返回的头像URL
                    UserDetailDao.getInstance().updateFaceUrl(SessionManager.getInstance().getUid(), uploadEntity.getFaceurl());
                    faceUrl = result.getFaceurl();
                    ImageLoader2.getInstance().loadHeadIcon(context, faceUrl, headIconImage);
                    // Result code 1282 tells the launching screen that the avatar changed.
                    setResult(1282);
                }
            }
        };
    }

    /**
     * 获取是否可以更改账号
     */
    private void fetchUserIdEnabled() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        // Only meiid is set; the entity is final so the anonymous request below can read it in
        // getParams.
        final Cloud627Entity cloudEntity = new Cloud627Entity();
        cloudEntity.meiid = SessionManager.getInstance().getUid();

        GsonRequest<Cloud627Entity> gsonRequest = new GsonRequest<Cloud627Entity>(
                Request.Method.POST, ServerUrl.defaultUrl,
                Cloud627Entity.class, createEnableListener(), FileUtils.getErrorListener(this, true),
                cloudEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return cloudEntity.getParams();
            }
        };
        requestQueue.add(gsonRequest);
    }

    /**
     * 获取Volley返回监听器
     * @return 返回监听器
     */
    private Response.Listener<Cloud627Entity> createEnableListener() {
        return new Response.Listener<Cloud627Entity>() {
            @Override
            public void onResponse(Cloud627Entity response) {
                handleEnableResponse(response);
            }

            /**
             * 处理Volley返回的结果。
             */
            public void handleEnableResponse(final Cloud627Entity result) {
                // Code 0 means success. Only enable == 1 allows changing the account ID; any other
                // value stores false.
                if (result.getCode() == 0) {
                    userIdEnabled = result.enable == 1;
                    PreferenceUtils.setCanAlterAccountNumber(userIdEnabled);
                    if (userIdEnabled) {
                        // The user-ID row's listener is attached only here, once the server allows
                        // the change, and it is never removed.
                        findViewById(R.id.personalinfo_rl_userid).setOnClickListener(PersonalInfoActivity.this);
                    }
                } else {
                    // Any non-zero code is turned into a readable message for a toast.
                    ToastUtil.showText(context, FileUtils.getErrorMessage(context, result.code));
                }
            }
        };
    }

    /**
     * 退出登录
     */
    @SuppressLint("InflateParams")
    private void showSignOutDialog() {
        // Inflated with no parent, so its layout params are set explicitly on the next line.
        ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_signout, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.show();
        // Touches outside do not close the dialog; only the cancel or confirm button does.
        dialog.setCanceledOnTouchOutside(false);
        root.findViewById(R.id.signout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.signout_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed first, and logout runs 500 ms later on this thread's
                // looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.logout(PersonalInfoActivity.this);
                    }
                }, 500);
            }
        });
    }
}
