/*
 * Base activity that turns messages on its handler into overridable callbacks, keeps itself in the
 * application's activity stack, and maps numeric error codes to toasts, a broadcast or a dialog.
 * onCreate pushes the activity and registers mHandler with the CommandObserver singleton, and
 * onDestroy undoes both. finish and defaultFinish remove the activity from the stack before it is
 * destroyed. While the activity is resumed, superHandler points at its handler and
 * SessionManager's ready flag is true. onPause clears that flag.
 */
package com.cydeza.meicloud.base;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.CommandBean;
import com.cydeza.meicloud.callback.CommandObserver;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;

@SuppressLint("NewApi")
public abstract class BaseAct extends FragmentActivity implements IBaseAct {

	/**
	 * UI是否在继续执行
	 */
	protected boolean isRunning = true;
	public static boolean isActive = false;
	/**
	 * Static, so it holds the handler of whichever activity resumed last; onResume sets it and
	 * nothing here clears it.
	 */
	public static Handler superHandler = null;
	/**
	 * Static, so one dialog is shared across activities; showDialogLogined checks it so a second
	 * copy is not stacked on top.
	 */
	public static Dialog mOtherLoginInfoDialog = null;
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// After onDestroy sets isRunning to false, late messages are dropped, so callbacks
			// never run on a destroyed activity.
			if (!isRunning) {
				return;
			}
			switch (msg.what) {
				// Codes 1025 and 1026 carry an IEntity in msg.obj; a null payload is skipped
				// rather than passed on.
				case 1025:
					IEntity ie = (IEntity) msg.obj;
					if (null == ie) {
						break;
					}
					responseSuccess(ie);
					break;
				case 1026:
					IEntity ie2 = (IEntity) msg.obj;
					if (null == ie2) {
						break;
					}
					responseTimeout(ie2);
					break;
				// Code 3005 carries no payload; responseCodeError turns it into the dialog from
				// showDialogLogined.
				case 3005:
					responseCodeError(3005, "");
					break;
				case 1376:
					CommandBean commandBean = (CommandBean) msg.obj;
					if (commandBean == null) {
						return;
					}
					exeCommand(commandBean);
					break;
				default:
					break;
			}
		}
	};


	/**
	 * 后台命令执行
	 *
	 * @param commandBean
	 */
	protected void exeCommand(CommandBean commandBean) {

	}

	public MeiApp getKdsApplication() {
		return ((MeiApp) getApplication());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any setContentView call; subclasses such as BaseTitleAct set their
		// content only after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MeiApp.getActivityStack().push(this);
		// Lets the observer post messages to this activity's handler; onDestroy removes it again.
		CommandObserver.getInstance().addHandler(mHandler);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
		System.gc(); // do tell the gc to kick in
		// Clears queued messages so nothing posted before destruction is delivered afterwards.
		mHandler.removeCallbacksAndMessages(null);
		MeiApp.getActivityStack().remove(this);
		CommandObserver.getInstance().removeHandler(mHandler);
	}

	@Override
	public void finish() {
		MeiApp.getActivityStack().remove(this);
		super.finish();
		// Applies the slide-out animation to this finish; defaultFinish finishes without it.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void defaultFinish() {
		MeiApp.getActivityStack().remove(this);
		super.finish();
	}

	public void finishActivity(Class<?> cls) {
		MeiApp.getActivityStack().finishActivitiesUntil(cls);
	}

	/**
	 * 显示网络请求对话框
	 */
	public void showNetReqDialog() {
		SessionManager.getInstance().showWaitDialog(this);
	}

	/**
	 * 隐藏网络请求对话框
	 */
	public void hideNetReqDialog() {
		SessionManager.getInstance().dismissWaitDialog();
	}

	public void responseSuccess(IEntity ie) {
	}

	protected void responseTimeout(IEntity ie) {
	}

	/**
	 * -10002 only dismisses the wait dialog, each listed 1xxx–3001 code shows a toast from its
	 * matching string resource, 3003 sends a broadcast, 3005 opens the dialog, and any other code
	 * does nothing.
	 */
	public void responseCodeError(int errorCode, String msg) {
		switch (errorCode) {
			case -10002:
				SessionManager.getInstance().dismissWaitDialog();
				break;
			case 1001:
				showToast(getResources().getString(
						R.string.error_code_1001));
				break;
			case 1002:
				showToast(getResources().getString(
						R.string.error_code_1002));
				break;
			case 1003:
				showToast(getResources().getString(
						R.string.error_code_1003));
				break;
			case 1100:
				showToast(getResources().getString(
						R.string.error_code_1100));
				break;
			case 1101:
				showToast(getResources().getString(
						R.string.error_code_1101));
				break;
			case 2001:
				showToast(getResources().getString(
						R.string.error_code_2001));
				break;
			case 2002:
				showToast(getResources().getString(
						R.string.error_code_2002));
				break;
			case 2003:
				showToast(getResources().getString(
						R.string.error_code_2003));
				break;
			case 3001:
				showToast(getResources().getString(
						R.string.error_code_3001));
				break;
			case 3003:

				// Sent through the application context with extra islogin set to "3003", so any
				// receiver registered for this action is reached, not only this activity.
				Intent intent = new Intent("com.network.prompt");
				intent.putExtra("islogin", "3003");
				MeiApp.appContext.sendBroadcast(intent);
				break;
			case 3005:
				showDialogLogined(this);
				break;
			default:
				break;
		}
	}

	public void showDialogLogined(Context context) {
		if (mOtherLoginInfoDialog != null && mOtherLoginInfoDialog.isShowing()) {
			return;
		}
		// The cancel callback logs out through FileUtils.logout, and confirm does nothing.
		mOtherLoginInfoDialog = AlertDialogs.createAlertDialog(context, 0, null,
				context.getResources().getString(R.string.error_code_3005), "", null,
				new AlertDialogs.DialogCallback() {

					@Override
					public void confirm(String editText) {

					}

					@Override
					public void cancel() {
						FileUtils.logout(BaseAct.this);
					}

				}, true);
	}

	public void showToast(String s) {
		ToastUtil.showText(this, s);
	}

	/**
	 * HTTP failures go through the same code-to-message mapping as responseCodeError.
	 */
	public void responseHttpFail(int error, String msg) {
		responseCodeError(error, msg);
	}



	/**
	 * 屏蔽系统字体大小设置
	 */
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		// A fresh default Configuration has fontScale 1.0, so each call resets the scale and the
		// system font-size setting does not change text size.
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return resources;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// On API 23 and later, when the activity is brought back with
		// FLAG_ACTIVITY_REORDER_TO_FRONT and is not the task root, the whole task is moved to the
		// front.
		boolean flag = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
		if (flag && Build.VERSION.SDK_INT >= 23) {
			if (!isTaskRoot()) {
				ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		superHandler = mHandler;
		// Marks the session ready only while this activity is in the foreground.
		SessionManager.getInstance().ready = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		SessionManager.getInstance().ready = false;
	}
}
