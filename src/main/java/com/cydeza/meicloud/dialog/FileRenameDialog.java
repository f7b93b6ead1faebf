/*
 * Shows a modal dialog for renaming one FileInfo and reports the result to a
 * FileOperationListener. The input starts with the current name; for entries whose is_file is not
 * 0, the part after the last dot is left out. On confirm, a blank trimmed input shows an inline
 * error. Otherwise the listener's confirmFile decides whether the name is valid, and only on true
 * is the original extension added back and onFileSaved called before the dialog closes. Each
 * show() builds a new Dialog and stores it in the field that dismiss() uses, so dismiss() closes
 * only the most recent one.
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
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileOperationListener;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class FileRenameDialog {

    private Context context;
    private Dialog dialog;
    /**
     * The listener is called twice on a successful confirm: first confirmFile with the bare
     * trimmed name, then onFileSaved with the final name.
     */
    private FileOperationListener operationListener;

    public FileRenameDialog(Context context, FileOperationListener operationListener) {
        this.context = context;
        this.operationListener = operationListener;
    }

    /**
     * Requires fileInfo and its filename to be non-null. Touching outside the dialog does not
     * close it, so only cancel or an accepted confirm do.
     */
    public void show(final FileInfo fileInfo) {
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

        final EditText text = (EditText) contaner.findViewById(R.id.input_text);
        text.setHint(R.string.folder_input_promt);

        // Folders (is_file 0) show their full name. For them, mediatype 20 changes only the hint
        // text.
        if (fileInfo.is_file == 0) {//文件夹
            text.setText(fileInfo.filename);
            if (fileInfo.mediatype == 20) {
                text.setHint(R.string.please_input_disk_name);
            }
        } else {
            // Only the part before the last dot can be edited, so "a.b.jpg" shows "a.b". A name
            // with no dot shows unchanged, and a name starting with its only dot, such as
            // ".nomedia", shows as empty.
            if (fileInfo.filename.lastIndexOf(".") >= 0) {
                text.setText(fileInfo.filename.substring(0, fileInfo.filename.lastIndexOf(".")));
            } else {
                text.setText(fileInfo.filename);
            }
        }

        final TextView errorPrompt = (TextView) contaner.findViewById(R.id.error_prompt);

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides an error left by an earlier rejected confirm.
                errorPrompt.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView cancelButton = (TextView) contaner.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView confirmButton = (TextView) contaner.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the input is trimmed, text made only of spaces counts as empty.
                String fileNewName = text.getText().toString().trim();
                if (fileNewName.length() == 0) {//为空的时候
                    errorPrompt.setVisibility(View.VISIBLE);
                    if (fileInfo.mediatype == 20) {
                        errorPrompt.setText(R.string.input_disk_name_info);
                    } else {
                        errorPrompt.setText(R.string.folder_input_error01);
                    }
                } else {
                    // Checking the name is left entirely to the listener, and the dialog stays
                    // open when it returns false.
                    boolean valid = operationListener.confirmFile(fileInfo, fileNewName);
                    if (valid) {
                        errorPrompt.setVisibility(View.INVISIBLE);
                        // The extension is added back only for is_file 1 and is taken from the old
                        // name, not from the input. For example, renaming "a.b.jpg" to "c" saves
                        // "c.jpg".
                        if (fileInfo.is_file == 1) {
                            int lastDotIndex = fileInfo.filename.lastIndexOf(".");
                            if (lastDotIndex >= 0) {
                                fileNewName = fileNewName+fileInfo.filename.substring(lastDotIndex);
                            }
                        }
                        operationListener.onFileSaved(fileInfo,fileNewName);
                        dialog.dismiss();
                    } else {
                        // For mediatype 20, a rejected name leaves the dialog open and this dialog
                        // shows no message.
                        if (fileInfo.mediatype == 20) {
                            return;
                        }
                        errorPrompt.setVisibility(View.VISIBLE);
                        if (fileInfo.is_file == 0) {//文件夹
                            errorPrompt.setText(R.string.folder_input_error02);
                        } else {//文件
                            errorPrompt.setText(R.string.folder_input_error03);
                        }
                    }
                }
            }

        });
        contaner.setMinimumWidth(DensityUtils.dpToPx(context,250.0F));
        // Puts the cursor after the pre-filled text.
        text.setSelection(text.getText().length());

        dialog.setContentView(contaner);
        dialog.show();
        FileUtils.showSoftKeyboard(text);
    }

    /**
     * Does nothing if show() has never been called.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
