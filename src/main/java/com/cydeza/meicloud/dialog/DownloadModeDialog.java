/*
 * Offers a choice between saving the given files to the local device or to a shell-cloud device.
 * It shows a bottom sheet, and a click routes either to a DownloadToLocalDialog or to the
 * save-location screen. The file list comes from the DownloadToShellCloudBean, so a null bean or
 * an empty list means show() does nothing. If any entry is a folder, the local option is hidden,
 * because only the cloud path is offered for folders.
 */
package com.cydeza.meicloud.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.NoDeviceActivity;
import com.cydeza.meicloud.activity.group.SelectSaveLocationActivity;
import com.cydeza.meicloud.bean.DownloadToShellCloudBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.List;

public class DownloadModeDialog implements View.OnClickListener {

    /**
     * The file list is taken from the bean once, in the constructor; the bean itself is kept so it
     * can be handed on by saveToShellCloud.
     */
    private Activity activity;
    private Dialog dialog;
    private List<FileInfo> fileList;
    private View.OnClickListener clickListener;
    private DownloadToShellCloudBean shellCloudBean;

    public DownloadModeDialog(Activity activity, View.OnClickListener clickListener, DownloadToShellCloudBean downloadToShellCloudBean) {
        this.activity = activity;
        this.shellCloudBean = downloadToShellCloudBean;
        this.clickListener = clickListener;
        if (shellCloudBean != null) {
            this.fileList = shellCloudBean.fileList;
        }
    }

    public void show() {
        // This also guarantees that hasFolder, which is called below and from onClick, never sees
        // a null list.
        if (fileList == null || fileList.size() == 0)
            return;
        ViewGroup vvv = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_download_mode, null);
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(vvv);
        View localView = vvv.findViewById(R.id.dialog_download_mode_ll_local);

        // Local download handles plain files only, so a single folder entry hides the local row
        // for the whole selection.
        if (hasFolder()) {
            localView.setVisibility(View.GONE);
        }

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().getAttributes().width = DensityUtils.getDisplayMetrics(activity).widthPixels;
        dialog.show();
        // Only the cancel row or one of the two option rows closes the sheet; a tap outside it
        // does not.
        dialog.setCanceledOnTouchOutside(false);

        vvv.findViewById(R.id.dialog_tv_cancel).setOnClickListener(this);
        localView.setOnClickListener(this);
        vvv.findViewById(R.id.dialog_download_mode_ll_shellcloud).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The sheet is closed before any branch runs, so a new dialog or screen opened below never
        // stacks on top of it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        switch (view.getId()) {
            case R.id.dialog_download_mode_ll_local:
                if (hasFolder()) {
                    // This dialog is the confirm dialog's listener, so its confirm click comes
                    // back into this method and falls into the shell-cloud case below.
                    new ConfirmDialog(activity, 19, this).show();
                    return;
                }
                new DownloadToLocalDialog(activity, fileList);
                break;
            case R.id.dialog_download_mode_ll_shellcloud:
            // The confirm button of the ConfirmDialog opened above shares this branch with the
            // shell-cloud row.
            case R.id.dialog_confirm_tv_confirm:
                saveToShellCloud();
                break;
        }
    }

    /**
     * An entry counts as a folder when is_file is 0; the scan stops at the first one it finds.
     */
    private boolean hasFolder() {
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).is_file == 0) {
                return true;
            }
        }
        return false;
    }

    private void saveToShellCloud() {
        // The bound-device count is read from the local database, so the work runs on the cached
        // pool rather than the calling thread.
        ExecutorPools.getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                // With no device bound to the current uid there is nowhere to save, so the user is
                // sent to NoDeviceActivity instead.
                if (BindYunbangManager.getInstance().countByMasterMeiid(SessionManager.getInstance().getUid()) <= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", activity.getString(R.string.save_to_shellcloud));
                    ActivityUtils.startActivity(activity, NoDeviceActivity.class, false);
                    return;
                }
                // The bean is put into the session soft cache before the activity starts, so it is
                // already in place when the save-location screen opens.
                SessionManager.getInstance().putSoftCache("DownloadToShellCloudBean", shellCloudBean);
                ActivityUtils.startActivityForResult(activity, SelectSaveLocationActivity.class, 1, false);
            }
        });
    }
}
