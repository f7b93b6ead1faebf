/*
 * Builds and immediately shows a naming dialog with an input field, an error line and
 * cancel/confirm buttons, and undoes any edit whose trimmed text ends in a disallowed character.
 * The TextWatcher callbacks work together through lastText and changed: the text before each edit
 * is saved, the edit is checked, and a rejected edit is rolled back once the change completes.
 * Cancel and confirm clicks go straight to the caller's listener, which reads getText(), may call
 * showError() and decides when to dismiss.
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
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameDialog implements TextWatcher, View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private EditText inputEdit;
    private TextView errorText;
    private View.OnClickListener listener;
    private Pattern namePattern;
    private int type;
    String lastText = "";
    boolean changed = false;

    public RenameDialog(Context context, View.OnClickListener listener, int type) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        initView();
    }

    private void initView() {
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_rename, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) rootView.findViewById(R.id.title)).setText((type == 1) ? R.string.album_tip2 : R.string.fmt_photo_rename_album);
        inputEdit = (EditText) rootView.findViewById(R.id.input_text);
        inputEdit.setHint(R.string.film_ablum_activity_tip4);
        errorText = (TextView) rootView.findViewById(R.id.error_prompt);

        // With find() and the trailing $, only the last character of the trimmed text is tested.
        // It must be an ASCII letter or digit, a character in U+2E80..U+9FFF, or one of the listed
        // symbols.
        String pattern = "([a-z]|[A-Z]|[0-9]|[\u2E80-\u9FFF]|[~!@#$%*()-_=+\\[\\]{};:,.?])$";
        namePattern = Pattern.compile(pattern);

        inputEdit.addTextChangedListener(this);

        ((TextView) rootView.findViewById(R.id.cancel)).setOnClickListener(listener);
        ((TextView) rootView.findViewById(R.id.confirm)).setOnClickListener(listener);
        rootView.setMinimumWidth(DensityUtils.dip2px(context, 250.0F));
        dialog.setContentView(rootView);
    }

    public void setText(String text) {
        if (inputEdit == null) return;

        if (text == null) {
            inputEdit.setText("");
        } else {
            inputEdit.setText(text);
            // Puts the cursor after the new text; a null text just clears the field.
            inputEdit.setSelection(text.length());
        }
    }

    public String getText() {
        return inputEdit.getText().toString();
    }

    /**
     * Codes 1 and 2 pick specific messages; any other code shows the error line with empty text.
     */
    public void showError(int error) {
        errorText.setVisibility(View.VISIBLE);
        switch (error) {
            case 1:
                errorText.setText(R.string.film_abluma_pictures_activity5);
                break;
            case 2:
                errorText.setText(R.string.exists_album_name);
                break;
            default:
                errorText.setText("");
                break;
        }
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
        FileUtils.showSoftKeyboard(inputEdit);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        listener.onClick(v);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    //TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit hides an error shown earlier by showError.
        errorText.setVisibility(View.INVISIBLE);
        if (!s.toString().equals("")) {
            Matcher matcher = namePattern.matcher(s.toString().trim());
            // Example: typing '&' after "ab" gives "ab&". '&' is outside the class, so changed is
            // set and afterTextChanged restores "ab". Empty text is never checked.
            if (!matcher.find()) {
                changed = true;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (changed) {
            // The flag is cleared before setText because setText fires this watcher again. The
            // restored text passes the check, so the rollback does not repeat.
            changed = false;
            inputEdit.setText(lastText.trim());
            inputEdit.setSelection(inputEdit.getText().length());
        }
    }
}
