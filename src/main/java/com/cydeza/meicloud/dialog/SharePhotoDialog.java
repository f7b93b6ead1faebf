/*
 * Lets the user send one local image file to a social platform through ShareSDK. show() refuses a
 * null or missing file with a toast. Otherwise it opens a full-width bottom dialog, hides some
 * items of the layout, and connects five platform buttons and cancel to onClick. Tapping a
 * platform button calls share() with that view id and then closes the dialog. share() builds
 * ShareParams for that platform and starts sharing with this object as the result listener.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.ToastUtil;

import java.io.File;
import java.util.HashMap;

public class SharePhotoDialog implements View.OnClickListener, PlatformActionListener {
    private String TAG = "SharePhotoDialog";
    private Dialog dialog;
    private Context context;
    /**
     * Only show() checks this value; share() assumes it is non-null.
     */
    private File file;

    public SharePhotoDialog(Context context, File file) {
        this.context = context;
        this.file = file;
    }


    public void show() {
        if (file == null || !file.exists()) {
            ToastUtil.showResId(context, R.string.file_nonentity);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup contaner = (ViewGroup) inflater.inflate(R.layout.dialog_share2, null);
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contaner);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Changes the window attributes in place so the bottom panel is as wide as the display.
        dialog.getWindow().getAttributes().width = DensityUtils.getDisplayMetrics(context).widthPixels;
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        TextView cancelButton = (TextView) contaner.findViewById(R.id.share_cancel);
        // INVISIBLE keeps the space of the film and family items, while GONE takes the yunbang row
        // and its divider out of the layout.
        contaner.findViewById(R.id.share_film).setVisibility(View.INVISIBLE);
        contaner.findViewById(R.id.share_family).setVisibility(View.INVISIBLE);
        contaner.findViewById(R.id.yunbang_layout).setVisibility(View.GONE);
        contaner.findViewById(R.id.lineview).setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        contaner.findViewById(R.id.share_weixin).setOnClickListener(this);
        contaner.findViewById(R.id.share_friend).setOnClickListener(this);
        contaner.findViewById(R.id.share_qq).setOnClickListener(this);
        contaner.findViewById(R.id.share_qzone).setOnClickListener(this);
        contaner.findViewById(R.id.share_sina).setOnClickListener(this);
    }

    /**
     * 把图片分享到所点击视图对应的平台
     */
    public void share(int viewId) {
        // Only the absolute path is shared. Each branch first requires the path to contain a dot
        // somewhere, so a path without one shares nothing and gives no feedback.
        String Url = file.getAbsolutePath();
        // Only the five platform ids below do anything; any other id matches no case.
        switch (viewId) {
            case R.id.share_sina://分享至新浪
                if (Url.lastIndexOf(".") < 0) {
                    break;
                }
                // The SinaWeibo, QZone and Wechat branches set the image path, a download URL and
                // share type 2. QQ sets only the image path, and WechatMoments sets the image path
                // and share type 2 but no URL.
                Platform.ShareParams sina = new Platform.ShareParams();
                sina.setImagePath(Url);
                sina.setUrl("http://download.example");
                sina.setShareType(2);
                Platform sinapf = ShareSDK.getPlatform(SinaWeibo.NAME);
                // Registering this object sends the result of the share to the callbacks below.
                sinapf.setPlatformActionListener(this);
                sinapf.share(sina);
                break;
            case R.id.share_qq://分享至QQ
                if (Url.lastIndexOf(".") < 0) {
                    break;
                }
                Platform.ShareParams qq = new Platform.ShareParams();
                qq.setImagePath(Url);
                Platform qpf = ShareSDK.getPlatform(QQ.NAME);
                qpf.setPlatformActionListener(this);
                qpf.share(qq);
                break;
            case R.id.share_qzone://分享至QQ空间
                if (Url.lastIndexOf(".") < 0) {
                    break;
                }
                Platform.ShareParams qzone = new Platform.ShareParams();
                qzone.setImagePath(Url);
                qzone.setUrl("http://download.example");
                qzone.setShareType(2);
                Platform qzonepf = ShareSDK.getPlatform(QZone.NAME);
                qzonepf.setPlatformActionListener(this);
                qzonepf.share(qzone);
                break;
            case R.id.share_weixin://分享至微信
                if (Url.lastIndexOf(".") < 0) {
                    break;
                }
                Platform.ShareParams wpsp = new Platform.ShareParams();
                wpsp.setImagePath(Url);
                wpsp.setUrl("http://download.example");
                wpsp.setShareType(2);
                Platform wechatpf = ShareSDK.getPlatform(Wechat.NAME);
                wechatpf.setPlatformActionListener(this);
                wechatpf.share(wpsp);
                break;
            case R.id.share_friend://分享至朋友圈
                if (Url.lastIndexOf(".") < 0) {
                    break;
                }
                Platform.ShareParams dfp = new Platform.ShareParams();
                dfp.setImagePath(Url);
                dfp.setShareType(2);
                Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
                moments.setPlatformActionListener(this);
                moments.share(dfp);
                break;
        }

    }

    /*---------分享回调开始--------------*/
    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {
        //失败回调
        ToastUtil.showResId(context, R.string.share_error);
    }

    /**
     * Cancellation and completion are ignored; only onError reports back, with a toast.
     */
    @Override
    public void onCancel(Platform platform, int i) {
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
    }

    /*---------分享回调结束--------------*/

    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog; every other connected button shares first and then closes
        // it.
        if (v.getId() != R.id.share_cancel) {
            share(v.getId());
        }
        // Does nothing if there is no dialog or it is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
