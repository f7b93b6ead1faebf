/*
 * Shows a dialog that lets the user pick one disk from diskList to unmount, unmount all of them,
 * or cancel, and passes the tapped view to a caller-supplied listener. The dialog and its rows are
 * built on the first show and reused afterwards. Each tap first closes the dialog and then
 * forwards the view.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.List;

public class UnmountMultiDiskDialog implements OnClickListener {

    private Context context;
    private Dialog dialog;
    private OnClickListener listener;

    /**
     * Read only when the dialog is first built, so changes after the first show do not add or
     * remove rows.
     */
    public List<FileInfo> diskList;

    public UnmountMultiDiskDialog(Context context, OnClickListener listener, List<FileInfo> disks) {
        this.context = context;
        this.listener = listener;
        diskList = disks;
    }

    private void createDialog() {
        View parentView = LayoutInflater.from(context).inflate(R.layout.dialog_unmount_multi_disk,
                null);
        dialog = new Dialog(context, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        RelativeLayout cancelOptionLayout = (RelativeLayout) parentView
                .findViewById(R.id.dialog_unmount_multi_disk_rl_cancel);
        LinearLayout optionsLayout = (LinearLayout) parentView
                .findViewById(R.id.dialog_unmount_multi_disk_ll_container);
        RelativeLayout unmountAll = (RelativeLayout) parentView
                .findViewById(R.id.dialog_unmount_multi_disk_rl_unmountall);
        addDiskOptions(optionsLayout);
        cancelOptionLayout.setOnClickListener(this);
        unmountAll.setOnClickListener(this);
        dialog.setContentView(parentView);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        // Width is set after show and written back with setAttributes, fixing the dialog at 260
        // dp.
        lp.width = DensityUtils.dpToPx(260);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Adds one 45 dp row per disk, labelled with its filename; a null or empty list leaves only
     * the cancel and unmount-all entries. Each row carries its FileInfo as its tag, so the
     * listener can read the chosen disk with getTag.
     */
    private void addDiskOptions(LinearLayout optionsLayout) {
        if (diskList == null || diskList.size() == 0)
            return;
        for (FileInfo disk : diskList) {
            View optionView = View.inflate(context,
                    R.layout.include_unmount_option, null);
            RelativeLayout unmountDiskOption = (RelativeLayout) optionView
                    .findViewById(R.id.include_unmount_option_rl_root);
            TextView name = (TextView) optionView
                    .findViewById(R.id.include_unmount_option_tv_name);
            unmountDiskOption.setOnClickListener(this);
            unmountDiskOption.setTag(disk);
            name.setText(disk.filename);
            optionsLayout.addView(optionView, LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(45));
        }
    }

    public void show() {
        if (dialog == null)
            createDialog();
        else
            dialog.show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        listener.onClick(v);
    }

    /**
     * Requires show to have run at least once, as dialog is null until then.
     */
    public void dismiss() {
        dialog.dismiss();
    }

}
