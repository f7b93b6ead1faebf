/*
 * Shows a dialog with a single remove action. A tap on it closes the dialog and then calls the
 * caller's listener. The Dialog is built on the first show() and reused after that. An optional
 * tag given at construction is attached to the remove view under R.id.obj, so the listener can
 * read it back from the clicked view with getTag(R.id.obj).
 */
package com.cydeza.meicloud.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cydeza.meicloud.R;

public class RemoveDialog implements View.OnClickListener{
    private Context context;
    private Dialog dialog;
    private View.OnClickListener listener;
    private Object tag;
    public RemoveDialog(Context context, View.OnClickListener listener) {
        this(context,listener,null);
    }


    public RemoveDialog(Context context, View.OnClickListener listener, Object tag) {
        this.context = context;
        this.listener = listener;
        this.tag=tag;
    }
    public void show(){
        if (dialog==null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            @SuppressLint("InflateParams") ViewGroup contaner = (ViewGroup) inflater.inflate(R.layout.dialog_remove, null);
            dialog = new Dialog(context,R.style.alertView);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);

            TextView removeTv = (TextView) contaner.findViewById(R.id.dialog_remove_tv);
            // With no tag, the view carries nothing under R.id.obj.
            if (tag!=null){
                removeTv.setTag(R.id.obj,tag);
            }
            removeTv.setOnClickListener(this);
            dialog.setContentView(contaner);
            dialog.show();
        }else {
            dialog.show();
        }
    }
    @Override
    public void onClick(View v) {
        // The dialog is closed before the listener runs.
        dismiss();
        listener.onClick(v);
    }
    /**
     * Needs an earlier show(), because the dialog is only created there.
     */
    public void dismiss(){
        dialog.dismiss();
    }
}
