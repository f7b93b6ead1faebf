/*
 * Checks whether the server offers a newer build than the installed one, then shows either a
 * blocking forced-upgrade dialog or an optional one. Confirming either dialog opens a progress
 * dialog and starts a worker thread that streams the APK into the external "download" folder. The
 * worker posts message codes to a Handler, which updates the progress views and, on completion,
 * checks that the APK's signature matches this app's before launching the system installer.
 * checkUpdate must run first, because isUpdateAvailable fills the fields that the dialogs and the
 * download read: the URL, the force flag, the size and the display version.
 */
package com.cydeza.meicloud.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.protocol.model.Cloud118Entity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检查软件更新，并下载安装
 */
public class AppUpdateManager {
	/** 当前APK版本号 */
	private int localVersion;
	/** 显示的版本号 */
	private String displayVersion;
	/** 版本号 */
	private int innerVersion;
	/** 是否强制更新 1：是 0：否 */
	private int forceFlag;
	/** 文件的下载URL */
	private String apkUrl;
	/** 文件大小 */
	private int fileSize;
	/** 文件已经下载字节数 */
	private int downloadedBytes;
	/** APK文件名 */
	private String apkFileName = "meiphoto.apk";
	/** 下载保存地址 */
	private String savePath;
	/** 进度值 */
	private int progressValue;
	/** 标志着下载是否取消 */
	private boolean cancelled = false;
	/** 标志着下载是否完成 */
	private boolean downloadFinished = false;
	/** 软件更新提示框 */
	private Dialog upgradeDialog;
	/** 显示进度条的提示框 */
	private Dialog downloadDialog;

	private Dialog forceUpgradeDialog;
	private ProgressBar progressBar;
	private TextView percentText;
	private Context context;
	/**
	 * Message codes: 1 refreshes the bar and percentage from downloadedBytes, 2 installs, and 3
	 * sets the bar from progressValue. The no-arg Handler binds to the looper of the thread that
	 * builds the manager, and handleMessage touches views, so the manager must be built on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				downloadFinished = false;
				progressBar.setProgress(downloadedBytes);

				// Float division keeps fractions from truncating to 0: 2,500,000 of 10,000,000
				// bytes gives 0.25 * 100 = 25, shown as "25%".
				int currentProgress = (int) ((((float) downloadedBytes / (float) fileSize)) * 100);
				percentText.setText(String.valueOf(currentProgress) + "%");

				break;
			case 2:
				downloadedBytes = 0;
				downloadFinished = true;
				// Runs on the Handler's thread, after the worker has closed the file.
				installApk();
				break;
			case 3:
				downloadFinished = false;
				progressBar.setProgress(progressValue);
				break;
			}
		}
	};

	/**
	 * onNoUpdate is called by checkUpdate when the server version is not newer; onInstall is
	 * called after the installer activity is started.
	 */
	public interface UpdateCallback {
		public abstract void onNoUpdate(); // 无更新

		public abstract void onInstall(); // 安装更新后的APK
	}

	/**
	 * Invoked from the optional dialog's skip button, and from the worker thread when a download
	 * ends without completing while the optional dialog exists.
	 */
	public interface SkipListener {
		public void onSkip();
	}

	private UpdateCallback callback;
	private Cloud118Entity entity;
	private SkipListener skipListener;
	/**
	 * Unboxed in the skip handler, so it must not be null once the optional dialog is shown.
	 */
	private Boolean dismissOnSkip;
	/**
	 * Backing rows for the update-message list; cleared on skip and when the download thread ends.
	 */
	List<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();

	public AppUpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * If forceFlag holds any value other than 0 or 1, no dialog appears and no callback runs.
	 */
	public void checkUpdate(Cloud118Entity cloudEntity, Boolean dismissOnSkip, SkipListener skiplistener, UpdateCallback updateCallback) {
		entity = cloudEntity;
		this.dismissOnSkip=dismissOnSkip;
		this.skipListener = skiplistener;
		this.callback = updateCallback;
		// 如果需要更新
		
				
		if (isUpdateAvailable(cloudEntity)) {
				if (forceFlag==1) {
					showForceUpgradeDialog();
				}else if (forceFlag==0) {
					showUpgradeDialog();
				}
		} else {
			// updateCallback must be non-null on this path.
			updateCallback.onNoUpdate();
		}
	}

	private void showForceUpgradeDialog() {
		View viewDialog = LayoutInflater.from(this.context).inflate(R.layout.dialog_forceupgrade, null);
		// -2 is WRAP_CONTENT for both width and height.
		viewDialog.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
		forceUpgradeDialog = new Dialog(this.context);
		forceUpgradeDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.R.color.transparent));
		// Window features must be requested before setContentView, or Android throws.
		forceUpgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		forceUpgradeDialog.setContentView(viewDialog);
		forceUpgradeDialog.show();
		// With cancellation off, the back key cannot close the dialog; confirming is the only way
		// forward.
		forceUpgradeDialog.setCancelable(false);
		((TextView) viewDialog.findViewById(R.id.forceupgrade_confirm))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						cancelled = false;
						showDownloadDialog();
					}
				});
	}

	private void showUpgradeDialog() {
		Log.d("HomeUpdateManager", "显示软件更新对话框"); // 显示软件更新对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		View view = LayoutInflater.from(this.context).inflate(R.layout.m_upgrade_dialog, null);
		TextView versionCodeText = (TextView) view.findViewById(R.id.upgrade_txt_dialog_versionCode);
		ListView contentListView = (ListView) view.findViewById(R.id.upgrade_lVi_dialog);
		Button confirmButton = (Button) view.findViewById(R.id.button1);// 升级确定按钮
		Button skipButton = (Button) view.findViewById(R.id.button2);// 取消升级按钮

		versionCodeText.setText(MeiApp.appContext.getResources()
				.getString(R.string.update_manager2) + " V" + displayVersion);
		String updateMsg = entity.getUpdatemsg();
		String from[] = { "updateContent" };
		int to[] = { R.id.upgrade_txt_content };
		adapterData.clear();
		// Runs once, so the list always shows exactly one row holding the whole update message.
		for (int i = 0; i < 1; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("updateContent", updateMsg);
			adapterData.add(map);
		}
		SimpleAdapter mAdapter = new SimpleAdapter(this.context, adapterData,
				R.layout.m_upgrade_dialog_list_item, from, to);
		contentListView.setAdapter(mAdapter);
		builder.setView(view);
		upgradeDialog = builder.create();
		upgradeDialog.setCanceledOnTouchOutside(false);
		upgradeDialog.show();

		// 立即更新
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelled = false;
				showDownloadDialog();
			}
		});
		// 取消升级
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When true, the dialog is cleared and closed before the listener runs; otherwise
				// it stays open and only the listener is told.
				if(dismissOnSkip){
					adapterData.clear();
					upgradeDialog.dismiss();
					skipListener.onSkip();
				}else if(!dismissOnSkip){
					skipListener.onSkip();
				}
			}
		});
	}

	/**
	 * 显示软件下载进度条对话框
	 */
	public void showDownloadDialog() {
		Log.d("HomeUpdateManager", "显示软件下载对话框"); // 显示软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.m_upgrade_dialog_progress, null);
		percentText = (TextView) view.findViewById(R.id.percentage);
		percentText.setText("0/%");
		progressBar = (ProgressBar) view
				.findViewById(R.id.upgrade_lcb_dialog_progress);
		progressBar.setProgress(0);
		Button no = (Button) view.findViewById(R.id.upgrade_btn_dialog_no);
		// For a forced update the cancel button is hidden, so the dialog stays until the download
		// thread ends.
		if (forceFlag == 1)
			no.setVisibility(View.GONE);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadDialog.dismiss();
				// The worker reads this flag after writing each chunk, so it stops once its
				// current read returns.
				cancelled = true;
			}
		});
		builder.setView(view);
		downloadDialog = builder.create();
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
		startDownload();
	}

	/**
	 * A new thread starts only when none exists or the last one is not running. running is set
	 * false when a thread's run ends, so a later call can start a new one.
	 */
	private void startDownload() {
		Log.d("HomeUpdateManager", "下载apk文件");
		if (downloadThread == null||!downloadThread.running) {
			downloadThread = new DownloadThread();
			downloadThread.start();
		}
	}

	private DownloadThread downloadThread;

	/**
	 * Streams apkUrl into savePath/apkFileName, overwriting any earlier file of that name.
	 */
	private class DownloadThread extends Thread {
		private volatile boolean running = true;
		@Override
		public void run() {
			super.run();
			boolean completed = false;
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String root = Environment.getExternalStorageDirectory()
							+ "/";
					savePath = root + "download";
					Log.d("HomeUpdateManager", "apkURL>>>>>>>>>>>>>>>>>>>>" + apkUrl);
					URL url = new URL(apkUrl);
					Log.d("HomeUpdateManager", apkUrl);
					Log.d("HomeUpdateManager", "创建连接》》》》》》》》》》》》》》》》》》》》》》");
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					Log.d("HomeUpdateManager", "连接后》》》》》》》》》》》》》》》》");
					int length = conn.getContentLength();
					// Replaces the size from the server entity with the HTTP Content-Length, which
					// is -1 when the server does not send one.
					fileSize = length;
					InputStream input = conn.getInputStream();

					File file = new File(savePath);
					Log.d("HomeUpdateManager", "判断文件目录是否存在");
					if (!file.exists()) {
						Log.d("HomeUpdateManager", "不存在");
						file.mkdir();
					}
					Log.d("HomeUpdateManager", "=====================" + apkFileName);
					File apkFile = new File(savePath, apkFileName);

					FileOutputStream fos = new FileOutputStream(apkFile);
					// The bar's maximum is the byte count, so progress is set in raw bytes rather
					// than percent.
					progressBar.setMax(length);
					Log.d("HomeUpdateManager", String.valueOf(length));
					byte[] buffer = new byte[65536];
					downloadedBytes = 0;
					do {
						int numread = input.read(buffer);
						downloadedBytes += numread; // 显示下载已经进度条
						Log.d("HomeUpdateManager", "progress>>>>>>>>>>>>>"
								+ String.valueOf(downloadedBytes));
						handler.sendEmptyMessage(1); // 更新进度
						// read returns -1 at end of stream; this is the only place completed
						// becomes true and message 2 is posted.
						if (numread <= 0) {
							downloadFinished = true;
							completed = true;
							handler.sendEmptyMessage(2); // 下载完成
							break;
						}
						fos.write(buffer, 0, numread);
					} while (!cancelled);
					fos.close();
					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			downloadDialog.dismiss(); // 取消下载进度条对话框
			if(upgradeDialog!=null){
				upgradeDialog.dismiss();
				// completed is checked right after message 2 is posted. It was set true on
				// this thread before the post, so skip fires only for a cancelled or failed
				// download.
				if (completed==false) {
					skipListener.onSkip();
				}
			}
			adapterData.clear();
			// Lets startDownload launch a fresh thread on the next request.
			running = false;
		};
	}

	/**
	 * Copies the entity's fields into this manager as a side effect. It is true only when
	 * innerVersion is strictly greater: server 12 against local 11 gives true, and 11 against 11
	 * gives false.
	 */
	public boolean isUpdateAvailable(Cloud118Entity cloudEntity) {
		localVersion = FileUtils.getVersionCode();
		displayVersion = cloudEntity.getDisplayversion();
		innerVersion = cloudEntity.getInnerversion();
		forceFlag = cloudEntity.getForceflag();
		apkUrl = cloudEntity.getUrl();
		fileSize = cloudEntity.getFilesize();
		return (innerVersion > localVersion) ? true : false;
	}

	/*
	 * 收到message==02后安装apk
	 */
	private void installApk() {
		File file = new File(savePath, apkFileName);
		if (!file.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(file)) {
			file.delete();
			return;
		}
		Intent intent = new Intent("android.intent.action.VIEW");
		Uri data = FileUtils.buildFileUri(this.context, file);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(data, type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		this.context.startActivity(intent);
		
		// Called as soon as the installer activity has been requested, not after installation
		// finishes.
		this.callback.onInstall();
	}

	/**
	 * Returns true only when the archive's package name equals this app's and its signature array
	 * equals the installed one; missing data or any exception gives false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = this.context.getPackageManager();
			String packageName = this.context.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !packageName.equals(archive.packageName)) {
				return false;
			}
			// Arrays.equals compares element by element, so the signature count and order must
			// both match.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}
}
