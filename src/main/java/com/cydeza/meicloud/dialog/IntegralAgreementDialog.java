/*
 * Shows a full-width, animated bottom sheet with disagree, consent and agreement-link controls.
 * All three clicks go straight to the caller's listener, and the sheet never closes itself, so the
 * caller decides when to call dismiss(). The dialog is built in the constructor and only displayed
 * by show().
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

/**
 * 积分协议Dialog
 */

public class IntegralAgreementDialog {
    private Context context;
    private View contentView;
    private Dialog dialog;
    private View.OnClickListener listener;

    public IntegralAgreementDialog(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.listener = clickListener;
        initView();
    }

    /**
     * The caller's listener is wired directly to all three views, so it must tell them apart by
     * view id.
     */
    private void initView() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = layoutInflater.inflate(R.layout.dialog_integral_agreement, null);
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.dialog_integral_agreement_btn_disagree).setOnClickListener(listener);
        contentView.findViewById(R.id.dialog_integral_agreement_btn_consent).setOnClickListener(listener);
        contentView.findViewById(R.id.dialog_integral_agreement_tv_agreement).setOnClickListener(listener);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The sheet takes the full screen width; setAttributes below applies this width along with
        // the gravity.
        layoutParams.width = AlertDialogs.getScreenWidth(context);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(layoutParams);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        // The isShowing check makes a repeated dismiss call do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
