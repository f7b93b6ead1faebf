/*
 * Shows a centred, 260 dp wide message dialog with one acknowledge button. The dialog is built on
 * the first show call and reused after that. A click closes it and then notifies the optional
 * listener, which can be given to the constructor or replaced later.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;

public class InfoDialog2 implements View.OnClickListener {

    private TextView infoText;
    private TextView knowButton;
    private Dialog dialog;
    private Context context;
    private View.OnClickListener listener;
    private boolean hideTitle;

    public InfoDialog2(Context context, boolean hideTitle) {
        this(context, null, hideTitle);
    }

    public InfoDialog2(Context context, View.OnClickListener listener, boolean hideTitle) {
        this.context = context;
        this.hideTitle = hideTitle;
        this.listener = listener;
    }

    /**
     * Both shorter forms pass null for what they leave out, so the layout's own title and button
     * text remain.
     */
    public void showMessage(String content) {
        showTitledMessage(null, content);
    }

    public void showTitledMessage(String title, String content) {
        showWithButtonText(title, content, null);
    }

    /**
     * Only the first call builds the views; later calls change only the content and, if given, the
     * button text.
     */
    public void showWithButtonText(String title, String content, String button) {
        if (dialog == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new Dialog(context, R.style.DialogStyle);
            View contentView = layoutInflater.inflate(R.layout.dialog_info, null);
            infoText = (TextView) contentView.findViewById(R.id.dialog_info_tv_info);
            // A scrolling movement method lets long content scroll inside the text view.
            infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
            knowButton = (TextView) contentView.findViewById(R.id.dialog_info_tv_iknow);

            // hideTitle removes the title and its separator line. Otherwise an empty title keeps
            // whatever text the layout provides.
            if (hideTitle) {
                contentView.findViewById(R.id.dialog_info_tv_title).setVisibility(View.GONE);
                contentView.findViewById(R.id.dialog_info_tv_line).setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(title) == false) {
                TextView titleText = (TextView) contentView.findViewById(R.id.dialog_info_tv_title);
                titleText.setText(title);
            }

            if (button != null)
                knowButton.setText(button);
            infoText.setText(content);
            knowButton.setOnClickListener(this);
            dialog.setContentView(contentView);
            // The dialog closes only through its button; back presses are ignored.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DensityUtils.dpToPx(context, 260f);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
            dialog.show();
        } else {
            // On reuse the title is not touched, so the one set when the dialog was first built
            // stays.
            if (button != null) {
                knowButton.setText(button);
            }
            infoText.setText(content);
            dialog.show();
        }
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The dialog closes before the listener runs, so a listener can show the next dialog
        // straight away.
        dismiss();
        if (listener != null) {
            listener.onClick(view);
        }
    }

    /**
     * It needs an earlier show call, because that is where the dialog is created.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
