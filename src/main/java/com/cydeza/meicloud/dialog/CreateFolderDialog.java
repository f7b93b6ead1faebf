/*
 * Asks for a new folder name in a dialog that is built on the first show and reused after that.
 * Confirm trims the input and checks it in two steps. An empty name, or one that
 * callback.confirmFile rejects, shows an inline error; otherwise the name goes to callback.onError
 * and the dialog stays open for the caller to dismiss. Typing hides any error being shown.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class CreateFolderDialog implements View.OnClickListener {
    private EditText               inputText;
    private Dialog                 dialog;
    private TextView               errorPrompt;
    private Context                context;
    private String                 tag = "CreateFolderDialog";
    private FileOperationListener  callback;

    public CreateFolderDialog(Context context, FileOperationListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The first call builds and shows the dialog; later calls only show it again. Either way the
     * field is cleared and the keyboard requested, which relies on buildDialog having set
     * inputText.
     */
    public void show() {
        if (dialog == null) {
            buildDialog();
        } else {
            dialog.show();
        }
        inputText.setText("");
        FileUtils.showSoftKeyboard(inputText);
    }

    private void buildDialog() {
        // Reuses the rename layout; the title and hint are replaced below to suit folder creation.
        ViewGroup  contentView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.dialog_rename, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
            android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        TextView  titleText = (TextView) contentView.findViewById(R.id.title);
        titleText.setText(R.string.folder_create);
        inputText = (EditText) contentView.findViewById(R.id.input_text);
        inputText.setHint(R.string.folder_input_promt);

        errorPrompt = (TextView) contentView.findViewById(R.id.error_prompt);

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit hides the error prompt; INVISIBLE keeps its space, so the layout does
                // not shift.
                errorPrompt.setVisibility(View.INVISIBLE);
            }
        });

        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        TextView confirmText = (TextView) contentView.findViewById(R.id.confirm);
        confirmText.setOnClickListener(this);
        confirmText.setOnClickListener(this);

        // Minimum width of 250 dp, converted to pixels for this screen's density.
        contentView.setMinimumWidth(DensityUtils.dpToPx(context, 250));
        dialog.setContentView(contentView);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.confirm:
                // Trimming makes a name of only spaces count as empty; for example, "   " gives
                // length 0 and shows folder_empty_prompt.
                String fileName = inputText.getText().toString().trim();

                if (fileName.length() == 0) {
                    errorPrompt.setVisibility(View.VISIBLE);
                    errorPrompt.setText(R.string.folder_empty_prompt);
                } else if (!callback.confirmFile(null, fileName)) {
                    // Reached when confirmFile, called with null as its first argument, returns
                    // false, meaning the name is rejected.
                    errorPrompt.setVisibility(View.VISIBLE);
                    errorPrompt.setText(R.string.folder_input_error02);
                } else {
                    errorPrompt.setVisibility(View.INVISIBLE);
                    // The accepted name goes to callback.onError; this branch does not dismiss, so
                    // the dialog stays up until the caller calls dismiss.
                    callback.onError(fileName);
                }
                break;
        }
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
