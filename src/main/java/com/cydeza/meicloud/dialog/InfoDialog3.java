/*
 * Shows a centered, 260dp-wide message dialog and forwards clicks on its single button to a
 * listener supplied by the caller. The title is always the permission_apply string. The Dialog and
 * its views are built on the first show call and kept, so later calls only swap the message and,
 * when one is given, the button label. The button never closes the dialog by itself; the listener
 * or the caller has to call dismiss.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;

public class InfoDialog3 implements android.view.View.OnClickListener {
    private Context context;
    /**
     * Read at click time, so setListener may be called before or after show; with no listener a
     * button click does nothing.
     */
    private View.OnClickListener listener;

    private Dialog dialog;
    private TextView contentText, okButton;

    public InfoDialog3(Context context) {
        this.context = context;
    }

    public void show(String message, String btnName) {
        // Built only once; a second show reuses the same views and window settings.
        if (dialog == null) {

            String title = context.getString(R.string.permission_apply);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new Dialog(context, R.style.DialogStyle);
            View view = inflater.inflate(R.layout.dialog_info, null);

            contentText = (TextView) view.findViewById(R.id.dialog_info_tv_info);
            okButton = (TextView) view.findViewById(R.id.dialog_info_tv_iknow);

            TextView titleText = (TextView) view.findViewById(R.id.dialog_info_tv_title);
            titleText.setText(title);
            // A null label keeps whatever text the button already has: the layout default on the
            // first show, or the last label passed.
            if (btnName != null) {
                okButton.setText(btnName);
            }
            contentText.setText(message);
            okButton.setOnClickListener(this);
            dialog.setContentView(view);
            // Touching outside does not close the dialog, so only dismiss or the back key, which
            // Dialog allows by default, does.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = DensityUtils.dpToPx(context, 260);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            dialog.show();

        } else {
            if (btnName != null) {
                okButton.setText(btnName);
            }
            contentText.setText(message);
            dialog.show();
        }
    }

    public void setListener(View.OnClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onClick(v);
    }

    /**
     * Does nothing if show has never run.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
