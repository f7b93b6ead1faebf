/*
 * Shows a fixed-width, non-cancelable, centred information dialog whose text embeds an icon.
 * Tapping its single acknowledge button closes it, then passes that click to the caller's
 * listener. The dialog and its views are built lazily on the first show() and reused afterwards,
 * so dismiss() needs show() to have run at least once before it.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;

public class InfoDialog implements View.OnClickListener {
	
	private Context context;
	
	private Dialog dialog;
	
	private TextView titleText;
	
	private TextView knowText;
	
	private View.OnClickListener listener;

	public InfoDialog(Context context, View.OnClickListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public void show(){
		if(dialog == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialog =  new Dialog(context, R.style.DialogStyle);
			View view = inflater.inflate(R.layout.dialog_info, null);
			titleText = (TextView) view.findViewById(R.id.dialog_info_tv_info);
			ImageSpan imageSpan = new ImageSpan(context, R.drawable.task_icon);
			SpannableString taskS = new SpannableString(context.getString(R.string.background_info_check_task));
			// Replaces the single character at index 20 of the string resource with the drawable.
			// The resource text must be at least 21 characters long, or setSpan throws.
			taskS.setSpan(imageSpan, 20, 21, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			titleText.setText(taskS);
			knowText = (TextView) view.findViewById(R.id.dialog_info_tv_iknow);
			knowText.setOnClickListener(this);
			dialog.setContentView(view);
			// Because it is not cancelable, the back key does not close it; only the acknowledge
			// button does.
			dialog.setCancelable(false);
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	        lp.width = DensityUtils.dip2px(context, 290.0F);
	        dialogWindow.setGravity(Gravity.CENTER);
	        dialogWindow.setAttributes(lp);
			dialog.show();
		} else dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Dismisses before notifying, so the listener sees the dialog already closed. A null
		// listener is allowed.
		dismiss();
		if(listener != null) listener.onClick(v);
	}
	
	public void dismiss(){
		dialog.dismiss();
	}

}
