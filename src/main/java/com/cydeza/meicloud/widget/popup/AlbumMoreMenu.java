/*
 * Album "more" menu shown as a top-right, screen-wide Dialog and not through the PopupWindow it
 * extends. Every tap on one of its five items or on the container layout is forwarded to the
 * caller's listener, which tells the taps apart by view id, and then the dialog is dismissed.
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

/**
 * Subclasses PopupWindow, but display and dismissal both go through the inner dialog.
 */
public class AlbumMoreMenu extends PopupWindow implements View.OnClickListener {
    private View contentView;
    private Dialog dialog;
    private View.OnClickListener clickListener;

    private RelativeLayout containerLayout;
    private RelativeLayout albumSelectLayout;
    private RelativeLayout addPhotoLayout;
    private RelativeLayout renameLayout;
    private RelativeLayout deleteLayout;
    private RelativeLayout shareLayout;

    @SuppressLint("InflateParams")
    public AlbumMoreMenu(Context context, View.OnClickListener listener) {
        this.clickListener = listener;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCancelable(true);
        contentView = inflater.inflate(R.layout.popup_album_top, null);

        dialog.setContentView(contentView);


        containerLayout = (RelativeLayout) contentView.findViewById(R.id.container_layout);

        albumSelectLayout = (RelativeLayout) contentView.findViewById(R.id.album_select);
        addPhotoLayout = (RelativeLayout) contentView
                .findViewById(R.id.add_photo);
        renameLayout = (RelativeLayout) contentView
                .findViewById(R.id.album_rename);
        deleteLayout = (RelativeLayout) contentView
                .findViewById(R.id.delete_album);
        shareLayout = (RelativeLayout) contentView.findViewById(R.id.share_album);

        // The container gets the same listener, so a tap on it also reaches clickListener before
        // dismissing.
        containerLayout.setOnClickListener(this);
        albumSelectLayout.setOnClickListener(this);
        addPhotoLayout.setOnClickListener(this);
        renameLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);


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
        // Forwards before dismissing. clickListener must be non-null, since it is called
        // unconditionally.
        clickListener.onClick(v);
        dialog.dismiss();
    }
}
