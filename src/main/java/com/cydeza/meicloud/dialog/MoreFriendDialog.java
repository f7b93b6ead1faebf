/*
 * Shows a bottom action sheet for a contact with cancel, remark and delete buttons, and hides
 * delete when the person is not a friend. The constructor only stores the context, the type and
 * one listener; the view is created on the first show and kept. Each button click is handed to
 * that listener, which tells the buttons apart by view id, and the sheet then closes.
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

public class MoreFriendDialog implements android.view.View.OnClickListener{
    private Context context;
    private Dialog dialog;
    private View contentView;
    /**
     * Read only on the first show, because the built dialog is cached; showing a different
     * relationship needs a new instance.
     */
    private int type;
    private View.OnClickListener listener;

    /**
     * type 为 1 时是好友，此时会显示删除好友按钮
     * type 为 2 时非好友
     * */
    public MoreFriendDialog(Context context, int type, View.OnClickListener l){
        this.context = context;
        this.listener = l;
        this.type = type;
    }

    /**
     * Type 1 calls createView(false), so delete is visible; type 2 calls createView(true), so
     * delete is hidden.
     */
    private void initDialog(){
        switch (type){
            case 1:
                //好友
                createView(false);
                break;
            case 2:
                //非好友
                createView(true);
                break;
            default:
                break;
        }
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = AlertDialogs.getScreenWidth(context);

        //设置显示位置
        dialogWindow.setGravity(Gravity.BOTTOM);
        //设置动画
        dialogWindow.setWindowAnimations(R.style.dialogAnim);
        dialogWindow.setAttributes(lp);

    }
    private void createView(boolean isStranger){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.dialog_more_friend, null);

        contentView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);

        View deleteBtn = contentView.findViewById(R.id.dialog_more_friend_btn_delete);
        contentView.findViewById(R.id.dialog_more_friend_btn_remark).setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        // GONE rather than INVISIBLE, so the hidden button takes no space and the remaining
        // buttons close up.
        deleteBtn.setVisibility(isStranger ? View.GONE : View.VISIBLE);
        dialog.setContentView(contentView);

    }

    public void show(){
        if(dialog == null){
            initDialog();

        }
        dialog.show();
    }
    public void dismiss(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The listener must be non-null; it runs before the sheet is dismissed, and every button,
        // cancel included, closes the sheet afterwards.
        listener.onClick(v);
        dismiss();
    }
}
