/*
 * Band "more" menu shown as a top-right, screen-wide Dialog holding three items. A tap on any item
 * reports only the tapped view's id through OnMenuItemClickListener and then closes the dialog.
 * The PopupWindow it extends is not used for display.
 */
package com.cydeza.meicloud.widget.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;

public class MoreMenuDialog extends PopupWindow implements View.OnClickListener {
    private View contentView;
    private Dialog dialog;
    /**
     * Receives only view ids, so callers match them against the R.id values of the three menu
     * layouts.
     */
    private OnMenuItemClickListener listener;

    private RelativeLayout bandMenuLayout;
    private RelativeLayout setupUploadLayout;
    private RelativeLayout remoteBindingLayout;

    @SuppressLint("InflateParams")
    public MoreMenuDialog(Context context, OnMenuItemClickListener listener) {
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCancelable(true);
        contentView = inflater.inflate(R.layout.popup_band_more, null);

        dialog.setContentView(contentView);

        bandMenuLayout = (RelativeLayout) contentView.findViewById(R.id.band_menu);
        setupUploadLayout = (RelativeLayout) contentView.findViewById(R.id.setupload_menu);
        remoteBindingLayout = (RelativeLayout) contentView.findViewById(R.id.remotebinding_menu);

        bandMenuLayout.setOnClickListener(this);
        setupUploadLayout.setOnClickListener(this);
        remoteBindingLayout.setOnClickListener(this);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Full screen width, anchored top-right by the gravity below.
        lp.width = AlertDialogs.getScreenWidth(context);
        dialogWindow.setGravity(Gravity.RIGHT | Gravity.TOP);
        dialogWindow.setAttributes(lp);
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Reports the id first and dismisses afterwards. The listener must be non-null.
        listener.onMenuItemClick(v.getId());
        dialog.dismiss();
    }

    /**
     * Callback carrying only the id of the tapped menu item.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int id);
    }
}
