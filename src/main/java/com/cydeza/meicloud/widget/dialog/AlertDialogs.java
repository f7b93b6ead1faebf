/*
 * Static helpers that build and show three custom dialogs from inflated layouts: a message dialog
 * with a variable set of buttons, an input dialog with a filtered text field and a cancel/confirm
 * pair, and a one-button warning dialog. Buttons are created in code, sized in pixels through the
 * density conversion, and report to the caller through DialogCallback before they dismiss the
 * dialog. A static Handler runs a countdown that reads and updates four static fields, so all
 * callers share those fields.
 */
package com.cydeza.meicloud.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("InflateParams")
public class AlertDialogs {

    /**
     * Countdown state read by countdownHandler: the seconds left, the text put after the number,
     * the dialog to close at zero and the label to update. All four must be set before the handler
     * gets its first message, or it throws NullPointerException on the label or the dialog.
     */
    private static int remainingSeconds;
    private static String countdownSuffix;
    private static Dialog countdownDialog;
    private static TextView countdownTextView;

    /**
     * Returns the default display's width in pixels. The Context is cast to Activity, so passing
     * any other kind of Context throws ClassCastException.
     */
    public static int getScreenWidth(Context activity) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) activity).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Builds, shows and returns a dialog. The cancel button labelled titleBtnStr is added only
     * when canCancel is true. Each entry of ArrayBtnStr becomes its own button, and clicking it
     * passes that label to callback.confirm.
     */
    public static Dialog createAlertDialog(final Context context, int drawableId, String titleStr, String message,
                                           String titleBtnStr, final String[] ArrayBtnStr,
                                           final DialogCallback callback,
                                           boolean canCancel) {
        final Dialog dialog = new Dialog(context, R.style.alertView);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_view, null);
        TextView titleTextView = (TextView) layout.findViewById(R.id.titleTextView);
        TextView mTextView = (TextView) layout.findViewById(R.id.messageTextView);

        ImageView imageView = (ImageView) layout.findViewById(R.id.titileicon);
        // A drawableId of 0 means there is no icon, so the image view is removed from the layout
        // with GONE instead of being left blank.
        if (drawableId != 0) {
            imageView.setBackgroundResource(drawableId);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // A null or empty title or message hides its view. Comparing with equalsIgnoreCase against
        // an empty string is only a test for emptiness.
        if (titleStr != null && !titleStr.equalsIgnoreCase("")) {
            titleTextView.setText(titleStr);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        if (message != null && !message.equalsIgnoreCase("")) {
            mTextView.setText(message);
        } else {
            mTextView.setVisibility(View.GONE);
        }

        Button cancelButton = new Button(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 44), 1);
        cancelButton.setLayoutParams(params);
        cancelButton.setTextColor(context.getResources().getColor(R.color.tab_selector_tv_color_ffffff));

        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.buttonLayout);

        // The cancel background depends on how many buttons follow it. With none, it is the only
        // button and takes the bottom style in a vertical column. With one, it is the left half of
        // a horizontal row. With two or more, it tops a vertical stack and takes the middle style.
        if (ArrayBtnStr == null || ArrayBtnStr.length == 0) {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            cancelButton.setBackgroundResource(R.drawable.alert_bottom_button);
        } else if (ArrayBtnStr != null && ArrayBtnStr.length == 1) // 左边按钮
        {
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            cancelButton.setBackgroundResource(R.drawable.alert_left_button);
        } else {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            cancelButton.setBackgroundResource(R.drawable.alert_middle_button);
        }
        cancelButton.setText(titleBtnStr);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.cancel();
                }
                dialog.dismiss();
            }
        });
        // When canCancel is false the cancel button is built but never added. An empty ArrayBtnStr
        // then leaves the button row empty.
        if (canCancel) {
            linearLayout.addView(cancelButton);
        }

        if (ArrayBtnStr != null && ArrayBtnStr.length > 0) {
            for (int i = 0; i < ArrayBtnStr.length; i++) {
                final int index = i;
                Button button = new Button(context);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(context, 44), 1);
                params1.weight = 1;
                button.setLayoutParams(params1);
                button.setText(ArrayBtnStr[i]);
                button.setTextColor(context.getResources().getColor(R.color.tab_selector_tv_color_ffffff));
                // Each button's background follows its position. A single button is the right half
                // of a row. Otherwise every button but the last is a middle piece and the last is
                // the bottom piece; for example, three labels give middle, middle, bottom.
                if (1 == ArrayBtnStr.length) {
                    button.setBackgroundResource(R.drawable.alert_right_button);
                } else {
                    if (i < (ArrayBtnStr.length - 1)) {
                        button.setBackgroundResource(R.drawable.alert_middle_button);
                    } else {
                        button.setBackgroundResource(R.drawable.alert_bottom_button);
                    }
                }
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.confirm(ArrayBtnStr[index]);
                        }
                        dialog.dismiss();
                    }
                });

                linearLayout.addView(button);
            }
        }
        // The minimum width is 250 dp converted to pixels, so a dialog with short text still has
        // at least that width.
        layout.setMinimumWidth(dpToPx(context, 250));

        // Touches outside this dialog are ignored, so it closes through its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    /**
     * Converts dp to whole pixels with rounding. At density 2.0, 44 dp gives 44*2+0.5 = 88.5,
     * truncated to 88. At density 1.5, 250 dp gives 375.5, truncated to 375.
     */
    private static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Receives the result of a dialog button. The cancel button calls cancel(). Other buttons call
     * confirm with the clicked button's label in createAlertDialog, or with the field's text in
     * createEditDialog.
     */
    public interface DialogCallback {
        void cancel();

        void confirm(String message);
    }

    /**
     * Builds and shows an input dialog with exactly two buttons: ArrayBtnStr[0] labels cancel and
     * ArrayBtnStr[1] labels confirm. The array must hold at least two entries, or an
     * ArrayIndexOutOfBoundsException is thrown. When canEdit is false the field is hidden, yet
     * confirm still reports its text, which may hold the prefilled hint.
     */
    public static Dialog createEditDialog(final Context context, String titleStr, String message, String hint,
                                          final String[] ArrayBtnStr, final DialogCallback callback,
                                          boolean canEdit) {
        final Dialog dialog = new Dialog(context, R.style.alertView);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_editview, null);
        TextView titleTextView = (TextView) layout.findViewById(R.id.titleTextView);
        TextView mTextView = (TextView) layout.findViewById(R.id.messageTextView);
        final EditText mEditText = (EditText) layout.findViewById(R.id.messageEditView);

        // The pattern ends in $ and is used with find(), so only the last character of the trimmed
        // text is tested. It must be an ASCII letter or digit, a character in the given Unicode
        // range, or one from the bracketed punctuation set.
        String regexStr = "([a-z]|[A-Z]|[0-9]|[\u2E80-\u9FFF]|[~!@#$%*()-_=+\\[\\]{};:,.?])$";
        final Pattern patternHex = Pattern.compile(regexStr);

        // Rejects an edit whose last character fails the pattern. The text before the change is
        // saved, onTextChanged raises flag when the match fails, and afterTextChanged puts back
        // the saved text, trimmed, with the cursor at its end.
        mEditText.addTextChangedListener(new TextWatcher() {
            private boolean flag = false;
            private String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    Matcher matcherHex = patternHex.matcher(s.toString().trim());
                    if (!matcherHex.find()) {
                        flag = true;
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                old = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (flag) {
                    // The flag is cleared before setText, because setText runs this watcher again
                    // on the restored text.
                    flag = false;
                    mEditText.setText(old.trim());
                    mEditText.setSelection(mEditText.getText().length());
                }
            }
        });
        // The hint is put in as editable text, with the cursor after it, only when the title
        // equals the rename-album string. For any other title it is shown as a placeholder.
        if (context.getResources().getString(R.string.fmt_photo_rename_album).equals(titleStr)) {
            mEditText.setText(hint);
            mEditText.setSelection(mEditText.getText().length());
        } else {
            mEditText.setHint(hint);
        }

        if (titleStr != null && !titleStr.equalsIgnoreCase("")) {
            titleTextView.setText(titleStr);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        if (message != null && !message.equalsIgnoreCase("")) {
            mTextView.setText(message);
        } else {
            mTextView.setVisibility(View.GONE);
        }

        Button cancelButton = new Button(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 44), 1);
        cancelButton.setLayoutParams(params);
        cancelButton.setTextColor(context.getResources().getColor(R.color.tab_selector_tv_color_ffffff));

        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.buttonLayout);

        cancelButton.setText(ArrayBtnStr[0]);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        cancelButton.setBackgroundResource(R.drawable.alert_left_button);
        cancelButton.setTextColor(context.getResources().getColor(R.color.tab_selector_tv_color_ffffff));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.cancel();
                }
                dialog.dismiss();
            }
        });
        linearLayout.addView(cancelButton);

        final Button button = new Button(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 44), 1);
        params1.weight = 1;
        button.setLayoutParams(params1);
        button.setText(ArrayBtnStr[1]);
        button.setBackgroundResource(R.drawable.alert_right_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.confirm(mEditText.getText().toString());
                }
                dialog.dismiss();
            }
        });
        linearLayout.addView(button);

        // With canEdit set, the confirm label starts light gray, even over a prefilled name. The
        // second watcher below turns it white once the field holds text and gray again when the
        // field is emptied. The colour is only a cue, because confirm stays clickable either way.
        if (canEdit) {
            mEditText.setVisibility(View.VISIBLE);
            button.setTextColor(context.getResources().getColor(R.color.light_gray));
        } else {
            mEditText.setVisibility(View.GONE);
            button.setTextColor(context.getResources().getColor(R.color.tab_selector_tv_color_ffffff));
        }

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mEditText.getText().toString().length() != 0) {
                    button.setTextColor(context.getResources().getColor(R.color.tab_selector_tv_color_ffffff));
                } else {
                    button.setTextColor(context.getResources().getColor(R.color.light_gray));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        layout.setMinimumWidth(dpToPx(context, 250));

        // Unlike createAlertDialog, a touch outside closes this dialog. No listener is set for
        // that, so the callback hears nothing in this case.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a one-button warning dialog and keeps no reference to it; its confirm view only
     * dismisses it.
     */
    @SuppressLint("InflateParams")
    public static void showWarmDialog(Context context, String message) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_warm, null);
        final Dialog dialog = new Dialog(context, R.style.alertView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        // The window feature must be requested before setContentView, because Dialog rejects
        // feature requests once its content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        TextView warmTextView = (TextView) view.findViewById(R.id.warn_prompt);
        warmTextView.setText(message);
        TextView confirmButton = (TextView) view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 设置弹出的提示框最小宽度
        view.setMinimumWidth(DensityUtils.dpToPx(context, 250));
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Countdown driver, bound to the Looper of the thread that first loads AlertDialogs. Any
     * message other than 0 starts the ticks after one second. Each message 0 with time left
     * subtracts one, shows the number plus the suffix and schedules the next tick; a tick at zero
     * dismisses the dialog. Starting from 3, the label shows 2, 1 and 0 a second apart, and the
     * dialog closes one second after 0.
     */
    static Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                if (remainingSeconds > 0) {
                    remainingSeconds--;
                    countdownTextView.setText(remainingSeconds + countdownSuffix);
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    countdownDialog.dismiss();
                    countdownHandler.removeMessages(0);
                }
            } else {
                countdownHandler.sendEmptyMessageDelayed(0, 1000);
            }

            super.handleMessage(msg);
        }
    };

}
