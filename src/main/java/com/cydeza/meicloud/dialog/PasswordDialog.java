/*
 * Builds a password prompt whose title, message and hint depend on mode, and hands every button
 * click to the caller's listener. Cancel also closes the dialog; confirm leaves it open, so the
 * caller can read getPassword() and then either dismiss it or report a problem with
 * setErrorText(). The dialog is built in the constructor and only displayed by show().
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.R;

/**
 * 密码确认Dialog
 */

public class PasswordDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;
    private EditText passwordField;
    private TextView errorText;
    private View.OnClickListener listener;
    /**
     * The layout is chosen from this value once, during construction; changing it later does not
     * alter the views.
     */
    public int mode;

    public PasswordDialog(Context context, View.OnClickListener clickListener, int mode) {
        this.context = context;
        this.listener = clickListener;
        // mode has to be assigned before initView, because the switch there reads it.
        this.mode = mode;
        initView();
    }

    public void show() {
        dialog.show();
    }

    private void initView() {
        ViewGroup vvv = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_input_password, null);
        vvv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView confirmText = (TextView) vvv.findViewById(R.id.dialog_input_password_tv_confirm);
        TextView cancelText = (TextView) vvv.findViewById(R.id.dialog_input_password_tv_cancel);
        errorText = (TextView) vvv.findViewById(R.id.dialog_input_password_tv_error);
        TextView titleText = (TextView) vvv.findViewById(R.id.dialog_input_password_tv_title);
        passwordField = (EditText) vvv.findViewById(R.id.dialog_input_password_et_password);
        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);

        // Mode 1 uses the message line for the factory-reset notice. Mode 2 hides it and changes
        // the title, the confirm text and the hint. Any other value keeps the layout's defaults.
        switch (mode) {
            case 1:
                errorText.setText(R.string.restore_factory_setting_info);
                titleText.setText(R.string.restore_leave_factory_setting);
                break;
            case 2:
                errorText.setVisibility(View.GONE);
                titleText.setText(R.string.unbind_password_check);
                confirmText.setText(R.string.comuser_confirm);
                passwordField.setHint(R.string.please_input_login_password);
                break;
        }
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(vvv);
        // Outside taps are ignored, so the dialog closes only through cancel or the caller.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view) {
        // Confirm does not close the dialog here; that is left to the listener once it has checked
        // the password.
        if (view.getId() == R.id.dialog_input_password_tv_cancel) {
            dismiss();
        }
        // Both buttons are forwarded, so the listener also learns about cancel, after the dialog
        // has already closed.
        listener.onClick(view);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public String getPassword() {
        if (passwordField == null) {
            return null;
        }
        return passwordField.getText().toString();
    }

    public void setPassword(String password) {
        if (passwordField == null) {
            return;
        }
        passwordField.setText(password);
    }

    /**
     * Only the text changes, not the visibility, so in mode 2, where the line is hidden, the
     * message stays unseen; a null message is ignored.
     */
    public void setErrorText(String errorText) {
        if (this.errorText == null || errorText == null) {
            return;
        }
        this.errorText.setText(errorText);
    }
}
