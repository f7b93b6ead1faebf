/*
 * Builds a two-button confirmation dialog whose wording is chosen by an integer type code from the
 * caller. The constructor builds the dialog at once, and show, dismiss, setConfirmTag and setInfo
 * then act on it. A click on the title, cancel or confirm view dismisses the dialog and passes
 * that view to the caller's listener. The listener can read the type from the R.id.position tag on
 * the confirm and cancel views, and any extra object from the R.id.obj tag on the confirm view.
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

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class ConfirmDialog implements View.OnClickListener {
    //0暂停全部上传任务,
    //1清空全部已上传任务,
    //2清空全部上传中任务,
    //3清空全部已完成下载任务,
    //4清空全部下载中任务,
    //5暂停全部下载中任务,
    //6开启4G传输，
    //7开启4G上传，
    //8取消挂载，
    //9重启，10恢复出厂设置
    public TextView     confirmButton;
    /**
     * Kept so getType can report which confirmation this is; buildDialog also copies it onto both
     * buttons' tags.
     */
    private int         type;
    private Context     context;
    private Dialog      dialog;
    private TextView    infoText;
    private View.OnClickListener   listener;

    public ConfirmDialog(Context context, int type, View.OnClickListener listener) {
        this.type = type;
        this.context = context;
        this.listener = listener;
        buildDialog();
    }

    private void buildDialog() {
        ViewGroup  contentView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.dialog_confirm, null);
        dialog = new Dialog(context, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
            android.R.color.transparent));
        // requestWindowFeature has to come before setContentView, which runs at the end of
        // buildDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);

        TextView   titleText = (TextView) contentView.findViewById(R.id.dialog_confirm_tv_title);
        infoText = (TextView) contentView.findViewById(R.id.dialog_confirm_tv_info);

        TextView    cancelButton = (TextView) contentView.findViewById(R.id.dialog_confirm_tv_cancel);

        confirmButton = (TextView) contentView.findViewById(R.id.dialog_confirm_tv_confirm);

        // The title is clickable too, so tapping it closes the dialog and reaches the listener
        // like a button press; the listener has to check the view id to tell them apart.
        titleText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Both buttons carry the type under R.id.position; for example, in a type 8 dialog the
        // listener reads 8 from whichever button was pressed.
        confirmButton.setTag(R.id.position, type);
        cancelButton.setTag(R.id.position, type);

        // A type with no case, and the title for type 18, keep the text the layout declares; the
        // info line keeps its layout visibility unless a case makes it visible.
        switch(type) {
            case 0:
                titleText.setText(R.string.confirm_pause_all_uploading_task);
                break;

            case 1:
                titleText.setText(R.string.confirm_clear_all_uploaded_task);
                break;

            case 2:
                titleText.setText(R.string.confirm_clear_all_uploading_task);
                break;

            case 3:
                titleText.setText(R.string.confirm_clear_all_downloaded_task);
                break;

            case 4:
                titleText.setText(R.string.confirm_clear_all_downloading_task);
                break;

            case 5:
                titleText.setText(R.string.confirm_pause_all_downloading_task);
                break;

            case 6:
                titleText.setText(R.string.confirm_open_4g_transmit);
                // Type 6 enlarges the title to 19 and renames confirm; type 7 below uses 17,
                // aligns the title left and renames both buttons.
                titleText.setTextSize(19);
                confirmButton.setText(R.string.continue_);
                break;

            case 7:
                titleText.setText(R.string.confirm_addfile_open_4g_upload);
                confirmButton.setText(R.string.now_transmit);
                titleText.setTextSize(17);
                titleText.setGravity(Gravity.LEFT);
                cancelButton.setText(R.string.later_auto_transmit);
                break;

            case 8:
                titleText.setText(R.string.confirm_unmount_disk);
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(R.string.unmounted_error_info);
                break;
            case 9:
                titleText.setText(R.string.confirm_restart_cloudbar);
                break;

            case 10:
                titleText.setText(R.string.confirm_restore_factory_setting);
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(R.string.restore_factory_setting_info);
                infoText.setTextColor(this.context.getResources().getColor(R.color.c757575));
                break;

            case 11:
                titleText.setText(R.string.is_delete_wallet);
                break;

            case 12:
                titleText.setText(R.string.createing_share_space_exit_info);
                break;

            case 13:
                //解散共享组
                titleText.setText(R.string.dissolve_group_confirm);
                break;

            case 14:
                //退出共享组
                titleText.setText(R.string.exit_share_group_error_warning);
                break;

            case 15:
                //删除微信文件
                titleText.setText(R.string.delete_wx_file_title);
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(R.string.delete_wx_file_info);
                confirmButton.setText(R.string.delete);
                break;

            case 16:
                //下载文件
                titleText.setText(R.string.is_download_file);
                break;

            case 17:
                //没有共享组，请用户创建
                titleText.setText(R.string.no_group_user_share);
                confirmButton.setText(R.string.create);
                break;

            case 18:
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(R.string.release_wx_file_info);
                confirmButton.setText(R.string.confirm_release);
                break;

            case 19:
                titleText.setText(R.string.upgrade_tip2);
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(R.string.save_to_local_errror);
                confirmButton.setText(R.string.save_to_shellcloud);
                break;
            case 20:
                titleText.setText(R.string.operates_success);
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(R.string.operate_shellcloud_download_success);
                confirmButton.setText(R.string.check);
                cancelButton.setText(R.string.background_run);
                break;

            case 21:
                //设备离线
                titleText.setText(R.string.device_offline_contact_manager);
                confirmButton.setText(R.string.offline_upload);
                cancelButton.setText(R.string.cancel_share_1);
                break;
        }

        // A minimum width of 200 dp, converted to pixels, keeps short titles from giving a narrow
        // dialog; it is set before the view is attached.
        contentView.setMinimumWidth(DensityUtils.dpToPx(context, 200));
        dialog.setContentView(contentView);
    }

    public void show() {
        if (dialog != null) dialog.show();
    }

    public int getType() {
        return type;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Dismisses before forwarding, so the listener always gets its view from a dialog that is
        // already closing.
        listener.onClick(v);
    }

    public void dismiss() {
        // dialog is always built in the constructor, so it is non-null here.
        dialog.dismiss();
    }

    /**
     * Attaches an extra object to the confirm view under R.id.obj; it has to be set before the
     * confirm click for the listener to see it.
     */
    public void setConfirmTag(Object obj) {
        if (confirmButton == null) return;
        confirmButton.setTag(R.id.obj, obj);
    }

    /**
     * Makes the info line visible and writes the text through FileUtils.setTextSafe, replacing any
     * info text the type chose.
     */
    public void setInfo(String info) {
        if (infoText == null) return;
        infoText.setVisibility(View.VISIBLE);
        FileUtils.setTextSafe(infoText, info);
    }
}
