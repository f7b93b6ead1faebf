/*
 * Shows a non-cancelable upload progress dialog with a title, a speed line and a progress bar,
 * which the caller updates through setTitle, setSpeed and setProgress. The cancel and background
 * buttons both dismiss the dialog and then forward the click to the caller's listener, which tells
 * them apart by view id. All views are created in the constructor, so the setters work whether or
 * not the dialog is showing.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class UploadProgressDialog implements View.OnClickListener {

	private Context context;

	private Dialog dialog;

	private TextView titleText,speedText;
	private ProgressBar progressBar;
	private View.OnClickListener listener;

	public UploadProgressDialog(Context context,View.OnClickListener listener){
		this.context=context;
		this.listener = listener;
		initView();
	}

	private void initView() {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_upload_progress,null);
		dialog = new Dialog(context, R.style.alertView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		titleText = (TextView) rootView.findViewById(R.id.upload_progress_tv_title);
		speedText = (TextView)rootView.findViewById(R.id.upload_progress_tv_speed);
		progressBar = (ProgressBar) rootView.findViewById(R.id.upload_progress_progressbar);

		rootView.findViewById(R.id.upload_progress_btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.upload_progress_btn_backstage).setOnClickListener(this);
		// The 300 dp minimum width is converted to pixels for the current screen density.
		rootView.setMinimumWidth(DensityUtils.dip2px(context, 300.0F));
		dialog.setContentView(rootView);
	}

	public void show() {
		if (dialog != null) dialog.show();
	}

	@Override
	public void onClick(View v) {
		dismiss();
		listener.onClick(v);
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setTitle(String title){
		if(titleText != null) FileUtils.setTextSafe(titleText, title);
	}

	public void setSpeed(String speed){
		if(speedText != null) FileUtils.setTextSafe(speedText, speed);
	}
	public void setProgress(int progress){
		// The value goes straight to the bar, which clamps it to its own 0..max range.
		if(progressBar != null) progressBar.setProgress(progress);
	}
}
