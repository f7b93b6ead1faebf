/*
 * Shows a bottom-anchored option sheet as wide as the screen, with cancel, clear-all, retry-error
 * and clear-error actions. Every tap dismisses the sheet and then passes the tapped view to the
 * caller's listener, which tells the actions apart by view id. The dialog is built in the
 * constructor, so show() and dismiss() can be called repeatedly.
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

public class UploadOptionDialog implements View.OnClickListener {

    private Dialog dialog;

    private View.OnClickListener listener;
    private View contentView;
    /**
     * Read inside initView, so it must be assigned before initView runs, as the constructor does.
     */
    private boolean hideClearAll;

    public UploadOptionDialog(Context context, View.OnClickListener listener, boolean hideClearAll) {
        this.listener = listener;
        this.hideClearAll = hideClearAll;
        initView(context, listener);
    }

    private void initView(Context context, View.OnClickListener listener) {
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.dialog_upload_option, null);
        dialog.setContentView(contentView);

        contentView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
        View clearAllBtn = contentView.findViewById(R.id.dialog_upload_option_tv_clear_all);
        clearAllBtn.setOnClickListener(this);
        contentView.findViewById(R.id.dialog_upload_option_tv_retry_error).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_upload_option_tv_clear_error).setOnClickListener(this);

        // GONE rather than INVISIBLE, so the hidden button takes no space in the sheet.
        clearAllBtn.setVisibility(hideClearAll ? View.GONE : View.VISIBLE);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = AlertDialogs.getScreenWidth(context);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialogAnim);
        dialogWindow.setAttributes(lp);
    }

    public void dismiss() {
        // Only a dialog that is showing is dismissed, so calling this again after the sheet has
        // closed does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        listener.onClick(v);
    }


    public void show() {
        if (dialog != null) dialog.show();
    }
}
