/*
 * Presents a bottom-anchored share sheet for a group space and, on a tap, builds share parameters
 * and hands them to ShareSDK for the chosen platform. showDialog creates a new dialog on each call
 * and wires the cancel, WeChat and QQ entries to onClick. onClick passes the tapped view id to
 * shareTo and then closes the sheet. For the WeChat and QQ cases the link points to the share
 * page, with the title, a description built from the group name, the encrypted user id and the
 * encrypted group id in its query; the other cases link to the app download address. This object
 * registers itself as the platform listener for each share.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.EncryptUtils;
import com.cydeza.meicloud.util.MediaFileUtil;

import java.util.HashMap;

public class ShareDialog implements OnClickListener, PlatformActionListener {
    private String tag = "SharePhotoDialog";
    private Dialog dialog;
    private Context context;
    /**
     * Supplies group_name for the share text and group_id for the link.
     */
    private GroupBean group;

    public ShareDialog(Context context, GroupBean group) {
        this.context = context;
        this.group = group;
    }

    public void showDialog() {
        View parentView = LayoutInflater.from(context).inflate(R.layout.dialog_share,
                null);
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(parentView);
        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);
        LayoutParams params = win.getAttributes();
        // Sets the width in the window attributes to the screen width in pixels, with the window
        // placed at the bottom.
        params.width = DensityUtils.getDisplayMetrics(context).widthPixels;
        dialog.show();
        // Set after show; tapping outside is ignored, so the cancel entry, a share entry or the
        // back key close the sheet.
        dialog.setCanceledOnTouchOutside(false);

        TextView canel = (TextView) parentView.findViewById(R.id.share_cancel);
        canel.setOnClickListener(this);
        parentView.findViewById(R.id.share_weixin).setOnClickListener(this);
        parentView.findViewById(R.id.share_qq).setOnClickListener(this);
    }

    /**
     * 按点击的视图id分享到对应的平台
     */
    @SuppressWarnings("deprecation")
    public void shareTo(int shareType) {
        MediaFileUtil.saveLogoFile();//存储图标供分享使用
        String filePath = StoragePaths.shellCloudDir + "cydeza_logo.png";
        // The group name is filled into a format string; WeChat and QQ send it as the text and as
        // the link's subTitle.
        String desc = String.format(context.getString(R.string.share_space_space_name), group.group_name);
        Platform p;
        ShareParams sp = new ShareParams();
        switch (shareType) {
            case R.id.share_weixin:
                String name = context.getString(R.string.share_space_wx_title);
                sp.setTitle(name);
                // WeChat takes the link through setUrl, while the QQ case below takes it through
                // setTitleUrl.
                sp.setUrl(buildShareUrl(name, desc));
                sp.setText(desc);
                sp.setImagePath(filePath);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                p = ShareSDK.getPlatform(Wechat.NAME);
                p.setPlatformActionListener(this); // 设置分享事件回调
                // 执行图文分享
                p.share(sp);
                break;
            case R.id.share_friend:// 朋友圈只能分享到朋友圈
                sp.setTitle(context.getString(R.string.mei_cast_pic_act26) + " , "
                        + context.getString(R.string.mei_cast_pic_act25));
                // 调用分享之前，增加官方网址
                sp.setUrl(context.getString(R.string.download_app_address));
                sp.setText("");
                sp.setImagePath(filePath);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                p = ShareSDK.getPlatform(WechatMoments.NAME);
                p.setPlatformActionListener(this); // 设置分享事件回调
                // 执行图文分享
                p.share(sp);
                break;
            case R.id.share_qq:
                String title = context.getString(R.string.share_space_qq_title);
                sp.setTitle(title);
                sp.setTitleUrl(buildShareUrl(title, desc));
                sp.setText(desc);
                sp.setImagePath(filePath);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                p = ShareSDK.getPlatform(QQ.NAME);
                p.setPlatformActionListener(this); // 设置分享事件回调
                // 执行图文分享
                p.share(sp);
                break;
            case R.id.share_sina:
                sp.setTitle(context.getString(R.string.mei_cast_pic_act25));
                // 调用分享之前，增加官方网址
                sp.setTitleUrl(context.getString(R.string.download_app_address));
                sp.setText(context.getString(R.string.mei_cast_pic_act26));
                sp.setImagePath(filePath);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                p = ShareSDK.getPlatform(SinaWeibo.NAME);
                p.setPlatformActionListener(this); // 设置分享事件回调
                // 执行图文分享
                p.share(sp);
                break;
            case R.id.share_qzone:
                sp.setTitle(context.getString(R.string.mei_cast_pic_act25));
                // 调用分享之前，增加官方网址
                sp.setTitleUrl(context.getString(R.string.download_app_address));
                sp.setText(context.getString(R.string.mei_cast_pic_act26));
                sp.setImagePath(filePath);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                p = ShareSDK.getPlatform(QZone.NAME);
                p.setPlatformActionListener(this); // 设置分享事件回调
                // 执行图文分享
                p.share(sp);
                break;
        }

    }
    /**
     * Each value goes through Uri.encode before it is placed into the query, so spaces or & in a
     * title cannot split parameters; for example a title of "My space" becomes My%20space. The uid
     * is made a string by concatenation and, like group_id, encrypted with the config key before
     * encoding. The fourth parameter is named card_id but carries the encrypted group id.
     */
    private String buildShareUrl(String title,String subTitle){
        String meiid = "" + SessionManager.getInstance().getUid();
        meiid = EncryptUtils.encryptWithConfigKey(context, meiid);
        String groupId = EncryptUtils.encryptWithConfigKey(context, group.group_id);
        String link = context.getString(R.string.share_page_url) + "?title=%s&subTitle=%s&meiid=%s&card_id=%s";
        link = String.format(link, Uri.encode(title), Uri.encode(subTitle), Uri.encode(meiid), Uri.encode(groupId));
        return link;
    }

    @Override
    public void onClick(View v) {
        // Every tap other than cancel starts a share for that view id; the sheet is dismissed in
        // all cases, after shareTo returns.
        if (v.getId() != R.id.share_cancel) {
            shareTo(v.getId());
        }
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onCancel(Platform platform, int action) {

    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {

    }

}
