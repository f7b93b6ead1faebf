/*
 * Shows a small dialog with a title, a text field and cancel and confirm buttons. Confirm attaches
 * the entered text to the clicked view as the tag R.id.obj, hands that view to the caller's
 * listener and then closes the dialog. Cancel only closes it. The views are built on the first
 * showInput and reused after that.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class InputDialog implements View.OnClickListener {

    private Dialog dialog;
    private Context context;
    private TextView titleText;
    private EditText inputField;

    private View.OnClickListener listener;

    public InputDialog(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.listener = clickListener;
    }

    public void showInput(String title, String input) {
        if (dialog == null) {
            ViewGroup vvv = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
            vvv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog = new Dialog(context);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
            // The no-title window feature has to be requested before setContentView adds content;
            // Android rejects it afterwards.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(vvv);
            dialog.show();
            // Taps outside the dialog do not close it, so the typed text is not lost by accident.
            dialog.setCanceledOnTouchOutside(false);
            titleText = (TextView) vvv.findViewById(R.id.dialog_input_tv_title);
            FileUtils.setTextSafe(titleText, title);
            inputField = (EditText) vvv.findViewById(R.id.dialog_input_et);
            FileUtils.setTextSafe(inputField, input);
            // The cursor is placed after any prefilled text, so typing appends to it.
            inputField.setSelection(inputField.getText().length());

            vvv.findViewById(R.id.dialog_input_cancel).setOnClickListener(this);
            vvv.findViewById(R.id.dialog_input_confirm).setOnClickListener(this);

            vvv.setMinimumWidth(DensityUtils.dpToPx(context, 250f));
            dialog.setContentView(vvv);
            dialog.show();
            // The keyboard is raised only on the first build; reuse just refills the title and
            // text.
            FileUtils.showSoftKeyboard(inputField);
        } else {
            FileUtils.setTextSafe(titleText, title);
            FileUtils.setTextSafe(inputField, input);
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_input_confirm:
                // The listener reads the entered text with view.getTag(R.id.obj); its value is the
                // field's contents at the moment of the click.
                view.setTag(R.id.obj, inputField.getText().toString());
                // There is no break here, so confirm runs on into the cancel case and the dialog
                // closes after the listener returns.
                listener.onClick(view);
            case R.id.dialog_input_cancel:
                dismiss();
                break;
        }
    }
}
