/*
 * Shows a confirm/cancel dialog and, after closing itself, forwards the tapped button to a
 * caller-supplied listener. The dialog is built on the first show and reused by later calls.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.cydeza.meicloud.R;

public class UnbindInfoDialog implements OnClickListener {
    private Context context;
    private Dialog dialog;
    private OnClickListener listener;

    public UnbindInfoDialog(Context context, OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The first call builds and shows the dialog; later calls reshow the same instance.
     */
    public void show() {
        if (dialog == null) {
            createDialog();
        } else
            dialog.show();
    }

    private void createDialog() {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.dialog_unbind_info, null);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        TextView confirm = (TextView) contentView.findViewById(R.id.dialog_unbind_info_tv_confirm);
        TextView quxiao = (TextView) contentView.findViewById(R.id.dialog_unbind_info_tv_cancel);
        quxiao.setOnClickListener(this);
        confirm.setOnClickListener(this);

        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        listener.onClick(v);
    }

    /**
     * Does nothing before the first show, while dialog is still null.
     */
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }
}
