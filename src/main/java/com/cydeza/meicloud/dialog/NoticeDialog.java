/*
 * Shows a notice's title and content in a centered 300dp dialog with an acknowledge button and a
 * checkbox. The dialog is built on the first show and reused, so its texts always come from the
 * notice passed to the constructor. Toggling the checkbox writes to ChatDao on a pool thread:
 * checking saves the whole notice, and unchecking deletes it by notice_id. From the layout, only
 * the acknowledge button closes the dialog; touching outside does nothing.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.NoticeBean;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class NoticeDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private Context context;
    /**
     * May be null; then the layout's default texts stay and checkbox changes are ignored.
     */
    private NoticeBean notice;

    private Dialog dialog;
    private TextView contentText, titleText;
    private CheckBox checkBox;

    public NoticeDialog(Context context, NoticeBean notice) {
        this.context = context;
        this.notice = notice;
    }

    public void show() {
        if (dialog == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new Dialog(context, R.style.DialogStyle);
            View view = inflater.inflate(R.layout.dialog_notice, null);

            view.findViewById(R.id.dialog_notice_btn_iknow).setOnClickListener(this);
            contentText = (TextView) view.findViewById(R.id.dialog_notice_tv_content);
            titleText = (TextView) view.findViewById(R.id.dialog_notice_tv_title);

            // The texts are set only here, at build time, so later shows display the same notice.
            if (notice != null) {
                FileUtils.setTextSafe(titleText, notice.title);
                FileUtils.setTextSafe(contentText, notice.notice_content);
            }

            checkBox = (CheckBox) view.findViewById(R.id.dialog_notice_checkbox);
            // The listener is attached after inflation has set the box's initial state, so
            // building the dialog triggers no database write.
            checkBox.setOnCheckedChangeListener(this);
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = DensityUtils.dpToPx(context, 300);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            dialog.show();

        } else {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // This listener is set only on the acknowledge button, but the id check keeps other views
        // from closing the dialog if they are wired to it later.
        if (v.getId() == R.id.dialog_notice_btn_iknow) {
            dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (notice == null) return;
        // Database work stays off the UI thread; the final isChecked value is captured, so each
        // task applies the state of its own toggle.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                if (isChecked) {
                    ChatDao.saveNotice(context, notice);
                } else {
                    ChatDao.deleteNotice(context, notice.notice_id);
                }
            }
        });
    }
}
