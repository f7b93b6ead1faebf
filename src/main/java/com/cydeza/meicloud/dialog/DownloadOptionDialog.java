/*
 * Builds a full-width bottom sheet with cancel, clear-all, retry-failed and clear-failed buttons.
 * Every tap closes the sheet and is then handed, unchanged, to the caller's listener, which tells
 * the buttons apart by view id. The dialog is built in the constructor, so show() can be called
 * any number of times.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;

public class DownloadOptionDialog implements View.OnClickListener {

    private Dialog dialog;
    private View contentView;
    private View.OnClickListener listener;

    public DownloadOptionDialog(Context context, View.OnClickListener clickListener) {
        this.listener = clickListener;
        init(context, clickListener);
    }

    /**
     * Layout and window setup run once here, so show() only has to display the dialog that already
     * exists.
     */
    private void init(Context context, View.OnClickListener clickListener) {
        this.listener = clickListener;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = layoutInflater.inflate(R.layout.dialog_download_option, null);
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_download_option_tv_clear_all).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_download_option_tv_retry_error).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_download_option_tv_clear_error).setOnClickListener(this);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The sheet takes the full screen width; setAttributes at the end applies this width along
        // with the gravity.
        layoutParams.width = AlertDialogs.getScreenWidth(context);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(layoutParams);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // The sheet closes first, so a dialog the listener opens appears on its own rather than
        // above this one.
        dismiss();
        listener.onClick(view);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
