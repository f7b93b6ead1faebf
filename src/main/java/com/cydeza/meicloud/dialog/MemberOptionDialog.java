/*
 * Offers three actions in a sheet pinned to the bottom of the window, as wide as the screen and
 * with a slide animation: cancel, transfer admin and remove member. The Dialog is inflated on the
 * first show and reused afterwards. Every button click goes to the one listener given to the
 * constructor, which tells the buttons apart by view id, and then the sheet closes.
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

public class MemberOptionDialog implements android.view.View.OnClickListener{
    private Context context;
    private Dialog dialog;
    private View contentView;
    /**
     * Called directly on each click, so it must not be null.
     */
    private View.OnClickListener listener;

    @SuppressLint("InflateParams")
    public MemberOptionDialog(Context context, View.OnClickListener l){
        this.context = context;
        this.listener = l;
    }

    private void initDialog(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.dialog_memberoption, null);

        contentView.findViewById(R.id.dialog_memberoption_btn_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_memberoption_btn_transferadmin).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_memberoption_btn_removemember).setOnClickListener(this);

        dialog.setContentView(contentView);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Screen width makes the sheet span the bottom edge; its height stays as the layout gives
        // it.
        lp.width = AlertDialogs.getScreenWidth(context);

        //设置显示位置
        dialogWindow.setGravity(Gravity.BOTTOM);
        //设置动画
        dialogWindow.setWindowAnimations(R.style.dialogAnim);
        dialogWindow.setAttributes(lp);

    }
    public void show(){
        if(dialog == null){
            initDialog();

        }
        dialog.show();
    }
    public void dismiss(){
        // The isShowing check makes repeated calls harmless, for example when the listener has
        // already closed the sheet before onClick does.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, so it still sees the dialog as showing.
        listener.onClick(v);
        dismiss();
    }
}
