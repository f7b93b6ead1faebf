/*
 * Shows a screen-wide menu dialog anchored to the bottom of the screen for one backup relation,
 * with a relieve entry and a cancel button. A click on either entry closes the dialog and then
 * passes the clicked view to the caller's listener. The relieve view carries the
 * BackupRelationBean under the R.id.obj tag, so the listener can tell which relation was chosen.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.BackupRelationBean;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;

public class BackupMenuDialog implements View.OnClickListener {
	private Dialog                 dialog;
	private View                   menuView;
	private View.OnClickListener   listener;
	private BackupRelationBean   backupRelation;

	/**
	 * 备份配置项选择
	 * @param context
	 * @param listener
	 */
	public BackupMenuDialog(Context  context, View.OnClickListener  listener,
		BackupRelationBean  backupRelation)
	{
		this.listener = listener;
		// backupRelation must be assigned before initDialog runs, because initDialog copies it
		// into the relieve view's tag.
		this.backupRelation = backupRelation;
		initDialog(context, listener);
	}


	private void initDialog(Context context, View.OnClickListener   listener) {
		this.listener = listener;
		// 拿到LayoutInflater
		LayoutInflater  inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 用LayoutInflater拿到view
		dialog = new Dialog(context, R.style.DialogStyle);
		menuView = inflater.inflate(R.layout.dialog_backup_menu, null);
		dialog.setContentView(menuView);

		TextView  relieveText = (TextView) menuView.findViewById(R.id.dialog_backup_menu_tv_relieve);
		//监听
		menuView.findViewById(R.id.dialog_backup_menu_btn_cancel).setOnClickListener(this);
		relieveText.setOnClickListener(this);

		relieveText.setTag(R.id.obj, backupRelation);

		//获取对话框的窗体
		Window  window = dialog.getWindow();

		//获取布局高度和宽度的属性
		WindowManager.LayoutParams  lp = window.getAttributes();

		// Sets the width to the full screen width; the change takes effect only when setAttributes
		// is called at the end of this method.
		lp.width = AlertDialogs.getScreenWidth(context);

		//设置dialog 在布局中的位置
		window.setGravity(Gravity.BOTTOM);

		//设置dialog 弹出时的动画效果
		window.setWindowAnimations(R.style.dialogAnim);

		window.setAttributes(lp);
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		//先关闭自己
		dismissDialog();
		// The dialog closes first, then the listener gets the clicked view itself, so it can check
		// the view id and read the R.id.obj tag.
		listener.onClick(v);
	}

	public void showDialog() {
		if (dialog != null) dialog.show();
	}


}
