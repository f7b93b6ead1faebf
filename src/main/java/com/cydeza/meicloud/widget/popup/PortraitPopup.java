/*
 * Constructing the object immediately shows a non-cancelable dialog pinned to the bottom of the
 * screen at full screen width. It offers select, photograph and cancel buttons, plus a
 * restore-default button and its message line when showRestore is true. Each button click reports
 * its view id to the OptionSelectedListener and then dismisses the dialog, so the listener must
 * also expect the cancel button's id.
 */
package com.cydeza.meicloud.widget.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;

public class PortraitPopup extends PopupWindow implements View.OnClickListener {

    private View contentView;
    private OptionSelectedListener listener;
    private Dialog dialog;
    private Button selectButton, photographButton, cancelButton;

    public PortraitPopup(Context context, OptionSelectedListener listener) {
        // Leaves the restore button and its message line hidden.
        this(context, listener, false);
    }

    public PortraitPopup(final Context context, OptionSelectedListener listener, boolean showRestore) {
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        // With cancel disabled, the back key and outside taps do not close the dialog; only a
        // button click does.
        dialog.setCancelable(false);
        contentView = inflater.inflate(R.layout.popup_centre_portrait, null);
        dialog.setContentView(contentView);

        selectButton = (Button) contentView.findViewById(R.id.popup_btn_select);
        photographButton = (Button) contentView.findViewById(R.id.popup_btn_photograph);
        cancelButton = (Button) contentView.findViewById(R.id.popup_btn_cancel);
        Button resButton = (Button) contentView.findViewById(R.id.popup_btn_restore_default);
        TextView resMessage = (TextView) contentView.findViewById(R.id.portrait_tv_line2);
        resMessage.setVisibility(showRestore ? View.VISIBLE : View.GONE);
        resButton.setVisibility(showRestore ? View.VISIBLE : View.GONE);
        resButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        photographButton.setOnClickListener(this);

        // The width is changed on the window's attributes and then written back with
        // setAttributes, so the dialog spans the screen width that AlertDialogs reports.
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = AlertDialogs.getScreenWidth(context);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(params);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss is called, so the dialog is still showing while it
        // handles the choice.
        listener.onOptionSelected(v.getId());
        dialog.dismiss();
    }

    /**
     * Callback given the id of the tapped button, for example R.id.popup_btn_cancel when cancel is
     * pressed.
     */
    public interface OptionSelectedListener {
        public void onOptionSelected(int buttonId);
    }

}
