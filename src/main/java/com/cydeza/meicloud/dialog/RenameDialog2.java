/*
 * Asks for a name in a modal dialog and hands the trimmed text, together with the public tag
 * field, to RenameCallback.onConfirm. It uses the same dialog_rename layout but shows no inline
 * error; an empty result shows a toast and leaves the dialog open. Cancel and confirm both go
 * through onClick, which tells them apart by view id. Each show() creates a new Dialog and
 * EditText and replaces the fields that onClick and dismiss() read.
 */
package com.cydeza.meicloud.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;

public class RenameDialog2 implements View.OnClickListener{
    private Context context;
    private Dialog dialog;
    private RenameCallback callback;
    private EditText inputText;
    /**
     * Set by the caller and passed back unchanged as the second argument of onConfirm.
     */
    public Object tag;
    public RenameDialog2(Context context, RenameCallback callback) {
        this.context = context;
        this.callback=callback;
    }
    @SuppressLint("InflateParams")
    public void show(String content){
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup contaner = (ViewGroup) inflater.inflate(R.layout.dialog_rename, null);
        contaner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contaner);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        TextView title = (TextView) contaner.findViewById(R.id.title);
        title.setText(R.string.film_abluma_pictures_activity6);
        inputText = (EditText) contaner.findViewById(R.id.input_text);
        if (!TextUtils.isEmpty(content)){
            inputText.setText(content);
            inputText.setSelection(content.length());
        }
        TextView cancelButton = (TextView) contaner.findViewById(R.id.cancel);
        TextView confirmButton = (TextView) contaner.findViewById(R.id.confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        contaner.setMinimumWidth(DensityUtils.dpToPx(context,250.0F));
        inputText.setSelection(inputText.getText().length());
        dialog.setContentView(contaner);
        dialog.show();
        FileUtils.showSoftKeyboard(inputText);
    }
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel:
                dismiss();
                break;
            case R.id.confirm:
                String fileNewName = inputText.getText().toString().trim();
                // Input made only of spaces trims to empty and is rejected here, so onConfirm
                // never receives an empty name.
                if (TextUtils.isEmpty(fileNewName)){//为空的时候
                    ToastUtil.showResId(context, R.string.please_input_name);
                } else {
                    // Closes the dialog before the callback runs.
                    dismiss();
                    callback.onConfirm(fileNewName,tag);
                }
                break;
        }
    }
     /**
      * Receives the trimmed, non-empty name and the tag set on the dialog at the moment of the
      * tap.
      */
     public interface RenameCallback{
        void onConfirm(String name, Object tag);
    }
}
