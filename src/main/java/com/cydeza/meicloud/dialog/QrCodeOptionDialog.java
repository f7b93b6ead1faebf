/*
 * Shows a full-width bottom sheet with cancel, save and share buttons and forwards every tap to
 * one listener supplied by the caller. The Dialog is built on the first show() and reused
 * afterward, so later calls show the same views again. Each tap, cancel included, reaches the
 * listener first and then closes the dialog; the listener tells the buttons apart by view id.
 */
package com.cydeza.meicloud.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;

public class QrCodeOptionDialog implements View.OnClickListener{
    private Context context;
    private Dialog dialog;
    private View contentView;
    private View.OnClickListener listener;

    public QrCodeOptionDialog(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    private void createDialog() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.dialog_qr_code_option, null);
        contentView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_qr_code_btn_save).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_qr_code_btn_share).setOnClickListener(this);
        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Sets the window to the full screen width, placed at the bottom with the dialogAnim
        // animations. setAttributes is what applies the changed width.
        lp.width = AlertDialogs.getScreenWidth(context);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialogAnim);
        dialogWindow.setAttributes(lp);
    }

    public void show() {
        if (dialog == null) {
            createDialog();
        }
        dialog.show();
    }

    public void dismiss() {
        // Because of this check, calling dismiss() before the first show(), or calling it twice,
        // does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
        dismiss();
    }
}
