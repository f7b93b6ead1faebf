/*
 * Shows a blocking wait dialog with an optional message. The dialog is created and shown on the
 * first show() and reused on later calls.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cydeza.meicloud.R;

public class WaitDialog {
	
	private Context context;
	
	private Dialog dialog;
	
	/**
	 * Read only when the dialog is first built, so changing it after the first show() has no
	 * visible effect.
	 */
	public String message;
	
	public int mode;

	public WaitDialog(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	private void createDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_wait, null);
		TextView messageTextView = (TextView) view.findViewById(R.id.dialogwait_tv_info);
		// An empty or null message hides the text view entirely rather than showing a blank line.
		if(TextUtils.isEmpty(message)){
			messageTextView.setVisibility(View.GONE);
		} else {
			messageTextView.setVisibility(View.VISIBLE);
			messageTextView.setText(message);
		}
		dialog = new Dialog(context, R.style.DialogTransparentStyle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Outside touches do not close it, but the back key still can, because setCancelable is
		// left at the Dialog default.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		dialog.show();
	}

	public void show() {
		if (dialog == null) {
			createDialog();
		} else dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
