/*
 * Static helpers shared across the app: they locate downloaded files and check them against
 * FileInfo.filesize, pick a way to play a video, build URIs so other apps can open local files,
 * format sizes, decimals and durations, read image EXIF and video metadata into FileInfo, and run
 * small UI tasks such as keyboards, popups, toasts, spans and the clipboard. Shared state is read
 * from singletons rather than held here: SessionManager supplies the current uid, main device and
 * status codes, DownloadDao supplies saved paths by key, and MbkServiceManager.netType supplies
 * the network type. Most file checks follow one pattern: find a path, then require that it exists
 * and that its length equals filesize. Methods that touch views or start activities are meant for
 * the UI thread. openOrDownloadFile is the exception: it does its lookups on ExecutorPools' single
 * pool and posts the result back through the caller's Handler.
 */
package com.cydeza.meicloud.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.P2PVideoPlayActivity;
import com.cydeza.meicloud.activity.VideoPlayActivity;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.setting.InitUploadSettingActivity;
import com.cydeza.meicloud.activity.splash.SplashActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseAct;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.ContactsBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.NotifyBean;
import com.cydeza.meicloud.callback.ToastErrorListener;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;
import com.cydeza.meicloud.common.clientconnect.msgmgr.NotifyObserver;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.dialog.AddFilesProgressDialog;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.DownloadToLocalDialog;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.dialog.UploadToDeviceDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.task.WsConnectThread;
import com.cydeza.meicloud.widget.service.MbkServiceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 工具类
 * 
 */

public class FileUtils {

	/**
	 * 是否是主线程
	 */
	static public boolean isMainThread() {
		// Compares the main looper's thread with the calling thread, so this is true only on the
		// UI thread.
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * 获取版本号
	 */
	static public int getVersionCode() {
		Context context = MeiApp.appContext;
		// Any failure returns 1 instead of throwing, so callers always get a number.
		try {
			return context.getPackageManager().getPackageInfo(context
					.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * 获取版本名
	 */
	public static String getVersionName() {
		Context context = MeiApp.appContext;
		String version = "";
		// On NameNotFoundException the stack trace is printed and the empty string set above is
		// returned.
		try {
			version = context.getPackageManager().getPackageInfo(context
					.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 根据文件名获取分享文件存放路径
	 * 
	 * @param fileName
	 * @return
	 */
	public static File getShareFile(Context context, String fileName) {
		// Delegates to FileUtils2.getCacheFile with the "share_file" subfolder, so the exact
		// location depends on that method.
		return FileUtils2.getCacheFile(context, "share_file", fileName);
	}

	/***
	 * 隐藏软件盘
	 * 
	 * @param activity
	 */
	static public void hideSoftKeyboardInActivity(Activity activity) {
		// getCurrentFocus returns null when no view has focus; the resulting exception is
		// swallowed by the empty catch, so calling this with nothing focused does nothing.
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	/**
	 * 弹出输入法
	 * 
	 * @param editText
	 */
	static public void showSoftKeyboard(final EditText editText) {
		// The request is posted to the EditText's own message queue and runs on the UI thread 300
		// ms later, after the field has had time to be laid out and focused.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 300);
	}

	/**
	 * 隐藏输入法
	 * 
	 * @param editText
	 */
	static public void hideSoftKeyboard(EditText editText) {
		// Uses the EditText's window token, so it hides the IME for whichever window holds that
		// field; the flag 0 places no condition on hiding.
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 播放视频
	 * @param context
	 * @param title 用于查询下载记录的文件标识
	 * @param localFilePath 本地下载文件路径
	 * @param localThumbPath 本地缩略图路径
	 * @param fmt 文件名，用于判断是否为P2P播放支持的格式
	 * @param urlPath 用于局域网播放的服务器文件路径
	 * @param deviceSn 用于P2P传输的云棒SN
	 */
	static public void playVideo(Context context, String title,
								 String localFilePath, String localThumbPath, String fmt,
								 String urlPath, String deviceSn) {

		// 首先尝试播放本地视频
		if (!TextUtils.isEmpty(localFilePath)
				&& new File(localFilePath).exists()) {
			// First choice: a non-empty local path that exists is played as-is, and the download
			// records are not consulted.
			String path = localFilePath;
			Logger.debug("MbkUtils", "本地视频文件存在，播放本地视频:" + path);
			startVideoPlayActivity(context, path);
			return;
		}

		// 尝试从本地下载目录中，获取下载的文件播放
		String path =  null;
		// Second choice: the download record keyed by title. A recorded path that still exists is
		// played; a missing record or missing file falls through to network playback.
		DownloadDao dao = DownloadDao.getInstance();
		path =  dao.querySavePath(context, title);
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			// The check looks for a dot anywhere in the path, directories included. So
			// '/sdcard/dir/video' shows R.string.pager_item2 and stops without trying LAN or P2P,
			// while '/sdcard/a.b/video' passes on to playback.
			if (!path.contains(".")) {
				ToastUtil.showResId(context, R.string.pager_item2);
				return;
			}
			Logger.debug("MbkUtils", "本地已下载的路径为:" + path);
			startVideoPlayActivity(context, path);
			return;
		}

		UdpEntity udpEntity = SessionManager.getInstance().findUdpEntity(deviceSn);
		if (udpEntity != null) {
			path =  String.format("http://%s:8899/?mediaType=video&thumb_level=0&path=%s",
					udpEntity.getYunbangIp(), UrlEncodeUtils.encode(urlPath));
			Logger.debug("MbkUtils", "播放云棒的视频，路径为:" + path);
			startVideoPlayActivity(context, path);
			return;
		} 
		
		// Last choice is P2P, used only when fmt ends in .mp4 or .mov in any letter case. Any
		// other name shows an info dialog and an empty fmt shows a toast, so in both cases nothing
		// plays.
		if (!TextUtils.isEmpty(fmt)) {
			String format = fmt.toLowerCase();
			if (format.endsWith(".mp4") || format.endsWith(".mov")) {
				startP2PVideoPlayActivity(context, urlPath, deviceSn);
			} else {
				new InfoDialog2(context, false).showMessage(context.getString(R.string.p2p_player_support_format));
			}
		} else {
			ToastUtil.showResId(MeiApp.appContext, R.string.online_play_video);
		}
	}

	/**
	 * Puts the path in the 'path' extra; it can be a local file path or an http URL. No NEW_TASK
	 * flag is added, so context is expected to be an Activity.
	 */
	static public void startVideoPlayActivity(Context context, String path) {
		Intent intent = new Intent(context, VideoPlayActivity.class);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

	/**
	 * Same launch pattern as startVideoPlayActivity, with deviceSn added as the 'deviceSn' extra
	 * next to the path.
	 */
	static public void startP2PVideoPlayActivity(Context context, String p2pPath, String deviceSn) {
		Intent intent = new Intent(context, P2PVideoPlayActivity.class);
		intent.putExtra("path", p2pPath);
		intent.putExtra("deviceSn", deviceSn);
		context.startActivity(intent);
	}

	/**
	 * 获取安卓设备型号
	 * 
	 * @return
	 */
	static public String getDeviceModel() {
		return android.os.Build.MODEL;
	}
	
	/**
	 * 拼装下载路径
	 * @param name
	 * @param extension
	 * @return
	 */
	static public String buildDownloadPath(String name, String extension) {
		// The current millisecond time goes between name and extension, so repeated calls give
		// distinct names. For example, 'mbkexport' with '.jpg' at time 12345 gives
		// 'mbkexport12345.jpg'. No dot is inserted, so extension must carry its own, and a null
		// extension becomes empty.
		String fileName = String.format("%s%s%s", name,System.currentTimeMillis(), extension == null ? "" : extension);
		Logger.debug("MbkUtils", "获取到的下载名称为：" + fileName);
		File file = new File(StoragePaths.shellCloudExternalDir, fileName);
		// The export directory is created on demand; the result of mkdirs is not checked.
		if (!file.getParentFile().exists()) 
			file.getParentFile().mkdirs();
		return file.getAbsolutePath();
	}
	
	/**
	 * 获取导出文件的输出路径
	 * @param transMode
	 * @param fileName
	 * @return
	 */
	static public String getExportFilePath(int transMode, String fileName) {
		// transMode 1 or 3 gets a unique timestamped name. Any other mode keeps fileName as given
		// in the same directory, so two exports with the same name resolve to the same path.
		boolean isLanOrP2pDown = transMode == 1 || transMode == 3;
		if (isLanOrP2pDown) {
			return buildDownloadPath("mbkexport", FileTypes.getFileExtension(fileName));
		} else {
			File file = new File(StoragePaths.shellCloudExternalDir, fileName);
			if (!file.getParentFile().exists()) 
				file.getParentFile().mkdirs();
			return file.getAbsolutePath();
		}
	}
	
	/**
	 * Downloads without a chosen path are saved under their own name in the download directory
	 * (see isInDownloadDir).
	 */
	static public String getSavePath(int mediaType, String fileName) {
		// mediaType is not used; mode 0 always selects the plain-name branch of getExportFilePath.
		return getExportFilePath(0, fileName);
	}

	static public String getCacheFilePath(String fileid) {
		// Cache files are named by fileid alone under StoragePaths.path, so entries that share a
		// fileid share one cache file.
		return new File(StoragePaths.path, fileid).getAbsolutePath();
	}

	/**
	 * 判断文件是否下载过，本地文件或者缓存目录或者下载记录目录中已经存在
	 * @param context
	 * @param file
	 * @return
	 */
	static public boolean isFileDownloaded(Context context, FileInfo file) {
		// Checks three places in order: the FileInfo's own localpath, the cache file named by
		// fileid, then the download record. The first two require the length to equal filesize,
		// but the download-record branch only requires the file to exist, so a recorded file of
		// any size counts as downloaded.
		if (isLocalFileValid(file))
			return true;
		
		// 首先从缓存目录中查找是否已经下载了该文件到缓存中
		String cacheFile = getCacheFilePath(file.fileid);
		if (!TextUtils.isEmpty(cacheFile)) {
			File f = new File(cacheFile);
			if (f.exists() && f.isFile() && f.length() == file.filesize) 
				return true;
		}
			
		// 从下载记录中查找路径
		String path = DownloadDao.getInstance().querySavePath(context, file.fileid);
		if (path != null && new File(path).exists()) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Unlike isFileDownloaded, this looks only at the download record and requires the recorded
	 * file's length to equal filesize. An empty record, a missing file or a size mismatch gives
	 * false.
	 */
	static public boolean hasCompleteLocalFile(Context context, FileInfo file) {
		// 从下载记录中查找路径
		String path = DownloadDao.getInstance().querySavePath(context, file.fileid);
		if (TextUtils.isEmpty(path))
			return false;
		
		File f = new File(path);
		if (f.exists() && f.length() == file.filesize)
			return true;
		else
			return false;
	}
	
	/**
	 * Same test as hasCompleteLocalFile, but it returns the File itself, or null when there is no
	 * record, no file, or a size mismatch.
	 */
	static public File getLocalFile(Context context, FileInfo file) {
		// 从下载记录中查找路径
		String path = DownloadDao.getInstance().querySavePath(context, file.fileid);
		if (TextUtils.isEmpty(path))
			return null;

		File f = new File(path);
		if (f.exists() && f.length() == file.filesize)
			return f;
		else
			return null;
	}
	
	/**
	 * A directory at localpath never matches because of isFile. A zero-byte file matches only a
	 * FileInfo whose filesize is also 0.
	 */
	static public boolean isLocalFileValid(FileInfo file) {
		if (!TextUtils.isEmpty(file.localpath)) {
			File f = new File(file.localpath);
			if (f.exists() && f.isFile() && f.length() == file.filesize) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * 显示删除确认PopupWindow
	 * @param context
	 * @param onClickListener
	 * @param view
	 */
	static public void showDeleteConfirmPopup(Context context,final View.OnClickListener onClickListener, View view, String str) {
		// Inflates popupwindow_delete and puts str in its title. The popup is 344 dp wide and
		// wraps its content in height.
		View contentView = View.inflate(context, R.layout.popupwindow_delete, null);
		TextView text =  (TextView) contentView.findViewById(R.id.popwindow_tv_title);
		TextView cancel =  (TextView) contentView.findViewById(R.id.popwindow_tv_cancel);
		TextView delete =  (TextView) contentView.findViewById(R.id.popwindow_tv_delete);
		text.setText(str);
		// The final true makes the popup focusable. Together with the outside-touchable flag and
		// the background drawable set below, this lets a touch outside the popup dismiss it.
		final PopupWindow popupWindow = new PopupWindow(contentView, DensityUtils.dp2px(context, 344.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);
		// 设置按钮的点击事件
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel and delete share this listener. The popup is always dismissed first; the
				// caller's listener then receives the clicked view and must tell
				// popwindow_tv_cancel from popwindow_tv_delete by its id.
				popupWindow.dismiss();
				onClickListener.onClick(v);
			}
		};
		cancel.setOnClickListener(clickListener);
		delete.setOnClickListener(clickListener);
		// Anchored at the bottom of the window that holds view, with no offset, using the
		// anim_menu_bottombar animation.
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

	}
	

	/**
	 * 格式化文件大小，显示X.Y位，KB, MB, GB
	 * 
	 * @param size
	 * @return
	 */
	static public String formatFileSizeDigits(long size, int decimalDigits) {
		// detail is fixed to true, so units come out as 'KB', 'MB' or 'GB'.
		return formatFileSizeUnit(size, decimalDigits, true);
	}

	/**
	 * 格式化文件大小，显示X.Y位，KB, MB, GB
	 * 
	 * @param size
	 * @return
	 */
	static public String formatFileSize(long size) {
		// One decimal digit, truncated: 1536 bytes gives '1.5KB' and 1,048,575 bytes gives
		// '1023.9KB'.
		return formatFileSizeUnit(size, 1, true);
	}

	/**
	 * 格式化小数位，不进位
	 * 
	 * @param value
	 * @param decimalDigits
	 * @return
	 */
	static public String formatDecimalDigits(double value, int decimalDigits) {
		// Builds a pattern such as '##0.00' for 2 digits; zero or negative digits give '##0'.
		// Rounding mode DOWN truncates toward zero, so 2.999 with 2 digits gives '2.99' and -2.999
		// gives '-2.99'. The decimal separator follows the default locale.
		int scale = decimalDigits;
		String format = "##0";
		if (scale > 0) {
			format =  format + ".";
			for (int i = 0; i < scale; i++) {
				format = format + "0";
			}
		}
		
		DecimalFormat df = new DecimalFormat(format);
		df.setRoundingMode(RoundingMode.DOWN);
		
		return df.format(value);
	}
	
	/**
	 * 格式化小数位，不进位
	 * 
	 * @param value
	 * @return
	 */
	static public String formatDecimal(double value) {
		// Truncates to at most MbkConstants.INTEGRAL_MAX_DECIMALS places.
		return formatDecimalRounded(value, RoundingMode.DOWN);
	}
	

	static public String formatDecimalRounded(double value, RoundingMode rounded) {
		// The '#' digits drop trailing zeros, unlike the '0' digits in formatDecimalDigits. With a
		// scale of 2, 1.50 gives '1.5' and 3.0 gives '3'.
		int scale = MbkConstants.INTEGRAL_MAX_DECIMALS;
		String format = "##0";
		if (scale > 0) {
			format =  format + ".";
			for (int i = 0; i < scale; i++) {
				format = format + "#";
			}
		}

		DecimalFormat df = new DecimalFormat(format);
		df.setRoundingMode(rounded);

		return df.format(value);
	}
	
	
	/**
	 * Unit thresholds are binary. Zero or negative sizes show 0, 1 to 1023 bytes show a whole 1
	 * KB, sizes below 2^20 show in KB, below 2^30 in MB, and anything larger in GB. Values are
	 * truncated, so 1,572,863 bytes (1.4999… MB) with 1 digit gives '1.4MB'. detail=false gives
	 * the short units K, M and G.
	 */
	static public String formatFileSizeUnit(long size, int decimalDigits, boolean detail) {
		int scale = decimalDigits;
		String format = "##0";
		if (scale > 0) {
			format =  format + ".";
			for (int i = 0; i < scale; i++) {
				format = format + "0";
			}
		}
		
		DecimalFormat df = new DecimalFormat(format);
		df.setRoundingMode(RoundingMode.DOWN);
		
		// 放大的倍数，避免除法后精度丢失，再将结果缩小
		double roundNumber = Math.pow(10, decimalDigits);
		double floatNum = 0;

		StringBuilder sb = new StringBuilder();
		if (size <= 0) {
			sb.append(detail ? "0KB" : "0K");
		} else if (size < 1024) { 
			// Sizes of 1 to 1023 bytes are never shown in bytes; they all read as 1 KB.
			sb.append(detail ? "1KB" : "1K");
		} else if (size < (1 << 20)) { 
			floatNum = size * 1.0 / 1024;
			floatNum = roundNumber * floatNum;
			sb.append(df.format(floatNum / roundNumber));
			sb.append(detail ? "KB" : "K");
		} else if (size < (1 << 30)) { 
			floatNum =  size * 1.0 / (1 << 20);
			floatNum = roundNumber * floatNum;
			sb.append(df.format(floatNum / roundNumber));
			sb.append(detail ? "MB" : "M");
		} else {
			floatNum = size * 1.0 / (1 << 30);
			floatNum = roundNumber * floatNum;
			sb.append(df.format(floatNum / roundNumber));
			sb.append(detail ? "GB" : "G");
		} 
		
		return sb.toString();
	}
	
	
	/**
	 * Same thresholds and truncation as formatFileSizeUnit, but the number and the unit come back
	 * as two separate strings. For example, 5,242,880 bytes with 0 digits and detail true gives
	 * {'5', 'MB'}.
	 */
	static public String[] splitFileSize(long size, int decimalDigits, boolean detail) {
		int scale = decimalDigits;
		String format = "##0";
		if (scale > 0) {
			format =  format + ".";
			for (int i = 0; i < scale; i++) {
				format = format + "0";
			}
		}
		
		DecimalFormat df = new DecimalFormat(format);
		df.setRoundingMode(RoundingMode.DOWN);
		
		// 放大的倍数，避免除法后精度丢失，再将结果缩小
		double roundNumber = Math.pow(10, decimalDigits);
		double floatNum = 0;

		String [] strs = new String[2];
		// Matches formatFileSizeUnit: zero or negative gives {'0', unit} and 1 to 1023 bytes gives
		// {'1', unit}.
		if (size <= 0) {
			strs[0] = "0";
			strs[1] = detail ? "KB" : "K";
		} else if (size < 1024) { 
			strs[0] = "1";
			strs[1] = detail ? "KB" : "K";
		} else if (size < (1 << 20)) { 
			floatNum = size * 1.0 / 1024;
			floatNum = roundNumber * floatNum;
			strs[0] = df.format(floatNum / roundNumber);
			strs[1] = detail ? "KB" : "K";
		} else if (size < (1 << 30)) { 
			floatNum =  size * 1.0 / (1 << 20);
			floatNum = roundNumber * floatNum;
			strs[0] = df.format(floatNum / roundNumber);
			strs[1] = detail ? "MB" : "M";
		} else {
			floatNum = size * 1.0 / (1 << 30);
			floatNum = roundNumber * floatNum;
			strs[0] = df.format(floatNum / roundNumber);
			strs[1] = detail ? "GB" : "G";
		} 
		
		return strs;
	}
	
	
	/**
	 * 获取全部外置存储路径
	 * @return
	 */
	public static List<String> getStorageVolumePaths(Context context) {
		// StorageManager.getVolumePaths is not public API, so it is called through reflection. If
		// the method is missing or fails, the exception is logged and whatever was collected so
		// far (an empty list) is returned. Only non-empty paths that currently exist are kept.
		List<String> paths = new ArrayList<String>();
		try {
			StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			Method method = StorageManager.class.getMethod("getVolumePaths");
			String[] result = (String[]) method.invoke(storageManager);
			if (result != null) {
				for (String path : result) {
					if (!TextUtils.isEmpty(path) && new File(path).exists())
						paths.add(path);
				}
			}
		} catch (Exception e) {
			Log.e("MbkUtils", "getSecondaryStoragePath() failed", e);
		}
		
		return paths;
	}


	/**
	 * 生成去掉横线的大写UUID
	 */
	static public String generateUuid() {
		// 获取UUID
		String uuid = UUID.randomUUID().toString();
		// The 36-character UUID string loses its four dashes and becomes 32 upper-case hex
		// characters.
		return uuid.replaceAll("-", "").toUpperCase(Locale.getDefault());
	}

	/**
	 * 显示绑定云棒名称
	 * 
	 * @param textView
	 */
	public static void showYunbangName(Context context, TextView textView) {
		// Shows the state of the session's main device.
		String mainSn = SessionManager.getInstance().getMainSn();
		showYunbangState(context, textView, mainSn);
	}

	/**
	 * 显示云棒云棒工作状态
	 * 
	 * @param context
	 * @param textView
	 * @param deviceSn
	 */
	public static void showYunbangState(Context context, TextView textView,
			String deviceSn) {
		// Returns without touching textView when context or deviceSn is missing, or when the
		// device is not bound to the current uid, so any earlier text stays in place.
		if (context == null || TextUtils.isEmpty(deviceSn)) {
			// 异常情况不应该出现
			return;
		}

		String yunbangName = null;
		YunbangEntity yunbang = BindYunbangManager.getInstance().queryBySn(
				SessionManager.getInstance().getUid(), deviceSn);
		if (yunbang == null) {
			return;
		}
		yunbangName = yunbang.yunbangname;

		String text = null;

		// The finally block writes text on every path through the try, including the early return
		// when there is no network. text is either 'name(label)' or null, and setTextSafe shows
		// null as an empty string.
		try {
			// 无网络状态直接显示离线
			if (MbkServiceManager.netType == 0) {
				// netType 0 selects the offline label. This return still runs the finally block,
				// so the label is displayed.
				text = String.format("%s(%s)", yunbangName,
						context.getString(R.string.no_conntent_yunbang2));
				return;
			}

			// 获取设备状态
			int stateCode = SessionManager.getInstance().getDeviceStatusCode(
					yunbang.mainsn);

			// The status is looked up by the bound entity's mainsn, not by deviceSn. Codes 0, 1
			// and 3 pick a label resource; code 2 or any unlisted code leaves text null, which
			// clears the view.
			switch (stateCode) {
			case 0:
				text = String.format("%s(%s)", yunbangName,
						context.getString(R.string.connetcting_bang));
				break;
			case 2:
				break;
			case 1:
				text = String.format("%s(%s)", yunbangName,
						context.getString(R.string.connect_state_y));
				break;
			case 3:
				text = String.format("%s(%s)", yunbangName,
						context.getString(R.string.no_conntent_yunbang2));
				break;
			}
		} finally {
			setTextSafe(textView, text);
		}

	}

	public static int getThumbLevel(Context context) {
		// Read from an integer resource, so the value can differ by resource qualifier.
		return context.getResources().getInteger(R.integer.thumb_level);
	}
	
	public static String getDeviceTypeName(Context context, int deviceType) {
		// Codes 3 and 4 both map to R.string.phone; any code not listed returns an empty string.
		String typeName = "";
		switch (deviceType) {
		case 1:
			typeName = "iPhone";
			break;
		case 2:
			typeName = "iPad";
			break;
		case 3:
			typeName = context.getString(R.string.phone);
			break;
		case 4:
			typeName = context.getString(R.string.phone);
			break;
		
		case 9:
			typeName = "PC";
			break;
		}
		return typeName;
	}
	
	public static String getActionName(Context context, int actionType) {
		// Unlisted action types return an empty string.
		String actionName = "";
		switch (actionType) {
		case 1:
			actionName = context.getString(R.string.upload);
			break;
		case 2:
			actionName = context.getString(R.string.fmt_photo_save);
			break;
		}
		
		return actionName;
	}
	
	public static View getContentView(Activity activity) {
		// android.R.id.content is the frame inside the decor view that holds the activity's own
		// layout.
		return activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}

	public static String getErrorMessage(Context context, int errorCode) {
		// Unknown codes come back with an empty detail, e.g. -5000 gives '-5000-'.
		return getErrorMessageWithDetail(context, errorCode, "");
	}
	
	public static String getErrorMessageWithDetail(Context context, int errorCode, String stackTrace) {
		// Known server codes map to localized strings. Any other code is returned raw as
		// errorCode, '-' and stackTrace, e.g. 42 with 'x' gives '42-x'.
		switch (errorCode) {
		case -3006: //SessionInvalid:
			return context.getString(R.string.session_invalid);
		case -998: //ParameterError
			return context.getString(R.string.error_parameter);
		case -996: //NoSupportfunction
			return context.getString(R.string.NO_SUPPORT_FUNCTION);
		case -6001: //AlbumExists
			return context.getString(R.string.album_exists);
		case -6002: //AlbumNotExist
			return context.getString(R.string.album_nonentity);
		case -4004:
			return context.getString(R.string.previously_uploaded);
		case -4005: //FileNameExists
			return context.getString(R.string. filename_exists);
		case -4006: //PathNotExists
			return context.getString(R.string. upload_error_folder_nonentity);
		case -4007: //FileNotExists
			return context.getString(R.string. file_nonentity_or_deleted);
		case -4010: //FolderExists
			return context.getString(R.string. folder_exists);
		case -9007:
			return context.getString(R.string.non_wifi_pause_transmit);
		case -9009: //DeviceConnectFail
			return context.getString(R.string. cannot_connect_device);
		case -9010: //DeviceOffLine
			return context.getString(R.string. device_offline);
			
		///////////////////////////////////////////////////////////////////
		case 7001: 
			// 未检测到存储设备
			return context.getString(R.string.undetected_disk);
		case 7002: 
			// 存储设备空间不足
			return context.getString(R.string.upload_error_disk_out_space);
		default:
			return errorCode + "-" + stackTrace;
		}
	}
	
	public static void openOrDownloadFile(final Activity activity, final Handler handler, final FileInfo info) {				
		// The local-path check and the database query run on the single-thread pool, and the
		// result is posted to handler. The posted block opens files and creates a dialog, so
		// handler should belong to the main looper.
		ExecutorPools.getSinglePool().execute(new Runnable() {
			public void run() {
				String savedPath = null;
				// localpath is taken only when it exists and its length matches filesize;
				// otherwise the download record for fileid is queried.
				if (!TextUtils.isEmpty(info.localpath)) {
					File localfile = new File(info.localpath);
					if (localfile.exists() && localfile.length() == info.filesize) {
						savedPath = info.localpath;
					}
				}
				
				if (savedPath == null) {
					DownloadDao dao = DownloadDao.getInstance();
					savedPath = dao.querySavePath(activity, info.fileid);
				}
				
				final String f = savedPath;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The chosen path is checked again for existence and exact size on the
						// handler's thread. A missing, partial or unrecorded file opens
						// DownloadToLocalDialog for this single file instead.
						if (f != null) {
							File file = new File(f);
							if (file.exists() && file.length() == info.filesize) {
								openFile(activity, file);
								return;
							}
						}
						
						List<FileInfo> files = new ArrayList<FileInfo>();
						files.add(info);
						new DownloadToLocalDialog(activity, files, 1);
					}
				});
				
			}			 
        });
		
	}

	static public void openFile(Context context, File file) {
		// The data is the URI from buildFileUri and the type comes from the file extension. Read
		// permission is granted on the URI, and NEW_TASK lets a non-Activity context start it.
		// When no installed app handles the type, only a log line is written.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(buildFileUri(context, file), getMimeType(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Log.e("MbkUtils", "no app opens " + file.getName());
		}
	}

	static public String getMimeType(File file) {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "*/*";
	}
	
	static public boolean allCollected(List<FileInfo> lists) {
		// A null or empty list gives false; otherwise the result is true only when every item has
		// alreadyCollect set.
		if (lists == null || lists.size() == 0)
			return false;
		
		for (FileInfo file : lists) {
			if (!file.alreadyCollect) {
				return false;
			}
		}
		
		return true;
	}


	public static void setTextSafe(TextView textView, String text) {
		// A null view is ignored and null text is shown as empty.
		if (textView == null)
			return;

		if (text == null) {
			text = "";
		}

		textView.setText(text);
	}


	public static void setTextIntSafe(TextView textView, int text) {
		if (textView == null)
			return;

		// Concatenating with "" passes a String. setText(int) would treat the number as a string
		// resource id.
		textView.setText(text + "");
	}
	
	public static boolean isCurrentUserMaster() {
		// True only when a current device exists and its master_meiid equals the session uid; with
		// no device the result is false.
		long uid = SessionManager.getInstance().getUid();
		YunbangEntity yunbang = SessionManager.getInstance().getYunbang();
		if (yunbang == null) {
			return false;
		}
		boolean isMaster = yunbang.master_meiid == uid;
		return isMaster;
	}
	

	/**
	 * 清空任务栈并跳转到首页，管理员未完成初始化上传设置时跳转到初始化上传设置页
	 *
	 * @param context
	 */
	static public void navigateToHome(Context context) {
		// Users who are not master always go to HomeActivity. The master goes to
		// InitUploadSettingActivity until isInitUploadSettingSuccess holds for this uid and main
		// SN. CLEAR_TASK together with NEW_TASK empties the current task, so Back does not return
		// to the caller.
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		boolean isInitUploadSettingSuccess = SessionManager.getInstance().isInitUploadSettingSuccess(uid, mainSn);
		Intent intent = null; 
		if (isInitUploadSettingSuccess || !isCurrentUserMaster()) {
			intent = new Intent(context, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent = new Intent(context,
					InitUploadSettingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} 
		context.startActivity(intent);
	}




	/**
	 * The steps run in order: clearSession comes first, so clearPassword and setDeviceOffline
	 * receive whatever getUid and getMainSn return after the session is cleared. The upload queue
	 * is cleared with -1. SplashActivity is started before HomeActivity is finished, and the
	 * socket is disconnected last.
	 */
	static public void logout(BaseAct activity) {
		// 清除登陆session
		SessionManager.getInstance().clearSession();
		// 清除上传队列
		UploadManager.getInstance().clearAllUpload(-1);
		// 将本地保存的密码设置成空
		UserDetailDao.getInstance().clearPassword(SessionManager.getInstance().getUid());
		// 将当前设备状态设置成离线
		SessionManager.getInstance().setDeviceOffline(SessionManager.getInstance().getMainSn());
		// 跳去登陆界面
		ActivityUtils.startActivity(activity, SplashActivity.class, true);
		activity.finishActivity(HomeActivity.class);
		//断开socket
		WsConnectThread.getInstance().disconnect();
		
	}

	
	static public String formatDuration(long duration) {
		// duration is in seconds and hours do not wrap at 24. For example, 3725 gives 01:02:05
		// (3725/3600 = 1, 3725%3600/60 = 2, 3725%60 = 5) and 90000 gives 25:00:00.
		long seconds = duration % 60;
		long minutes = duration % 3600 / 60;
		long hours = duration / 3600;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * 到获取状态栏高度
	 *
	 * @param context
	 *            上下文
	 * @return 状态栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the framework dimen by name. getIdentifier returns 0 when the resource is not
		// found, and then 0 is returned.
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	static public void highlightKeyword(Context context, TextView textView, String text, String keyword, int color) {
		// Only the first case-insensitive match is coloured; later occurrences keep the default
		// colour. color is a colour resource id, resolved through getResources().getColor, not an
		// ARGB value.
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// 找出关键字（不区分大小写），并设置成指定颜色
		int index = text.toLowerCase(Locale.getDefault()).indexOf(keyword.toLowerCase(Locale.getDefault()), 0);                    
		if (index >= 0) {
			style.setSpan(new ForegroundColorSpan(context.getResources().getColor(color)), 
					index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		textView.setText(style);  
	}
	
	/**
	 * Replaces the whole clipboard content with text as a plain-text clip.
	 */
	static public void copyToClipboard(Context context, String text) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// 将文本内容放到系统剪贴板里。
		cmb.setText(text);
	}

	/**
	 * Returns the first clip item coerced to text. When the clipboard is empty, getPrimaryClip
	 * gives null, the exception is caught, and null is returned.
	 */
	public static String getClipboardText(Context context) {
		String clipData = null;
		try {
			// Gets a handle to the clipboard service.
			ClipboardManager icb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cdString = icb.getPrimaryClip();
			ClipData.Item item = cdString.getItemAt(0);
			if (item == null) {
				return null;
			}
			CharSequence str = item.coerceToText(context);
			if (str != null) {
				clipData = str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clipData;
	}
	


	/**
	 * 获取小数最大位数，例如："13.230030" 返回6
	 * @param str
	 * @return
	 */
	static public int getDecimalPlaces(String str) {
		// Counts the characters after the first '.', so trailing zeros count: '5.' gives 0 and
		// '1.2.3' gives 3.
		if (TextUtils.isEmpty(str)) {
			return 0;
		}
		
		int pos = str.indexOf(".");
		if (pos >= 0) {
			return str.length() - pos - 1;
		} else {
			// 不包含小数，返回0
			return 0;
		}
	}
	
	/**
	 *  判断16进制颜色
	 * @param color
	 * @return
	 */
	public static boolean isHexColor(String color) {
		// Needs a '0x' prefix in any letter case, followed by one or more hex digits with no
		// length limit. '0xFF00' is true; 'FF00' and '0x' are false.
		String source = color.toLowerCase(Locale.getDefault());
		if (!source.startsWith("0x")) {
			return false;
		}

		String shortData = source.replaceFirst("0x", "");
		if (shortData.matches("[1234567890abcdef]+")) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/** 
	 * setLeadingMargin(). 
	 * @param textView 相应的TextView 
	 * @param firstLineMargin 第一行之外各行的左侧缩进距离 
	 */  
	public static void setLeadingMargin(TextView textView, int firstLineMargin) {  
		// Empty text is left unchanged. The span covers the whole text, and SpannableString copies
		// any spans already on txt.
		CharSequence txt = textView.getText();  
		if (TextUtils.isEmpty(txt)) {  
			return;  
		}  

		SpannableString txtSpe = new SpannableString(txt);  
		// span:相当于支持textview的富文本（例如加粗，图片，超链接等等……）里的一些对象  
		// start, end:要处理的富文本子串的范围[start, end-1]  
		// flags:标志（Spannable的其中几个SPAN_...，代表了对这段子串所处富文本范围的所有操作时的态度）  
		txtSpe.setSpan(new LeadingMarginSpan.Standard(0, firstLineMargin), 0, txtSpe.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);  
		textView.setText(txtSpe);  
	}  
	
	
	/**
	 * mediaType 3 deletes from the video table and every other type deletes from the images table.
	 * Rows are matched on DATA equal to path, and the number of deleted rows is returned.
	 */
	public static int deleteMediaByPath(Context context, String path, int mediaType) {
		// 3 为视频类型
		if (mediaType == 3) {
			// 删除对应视频
			String where = MediaStore.Video.Media.DATA + "=?";
			return context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[] {path});
		} else {
			// 删除对应图片
			String where = MediaStore.Images.Media.DATA + "=?";
			return context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[] {path});
		}
	}
	
	/**
	 * A null or empty list returns 0 without a query. Otherwise the paths are quoted after
	 * DbUtils.escapeSql and joined into one IN clause, e.g. two paths give DATA in ('p1','p2').
	 * The same clause runs against the video and images tables and the two row counts are summed.
	 */
	static public int deleteMediaByPaths(Context context, List<String> pathList) {
		if (pathList == null || pathList.size() == 0) {
			return 0;
		}
		
		StringBuffer sb = new StringBuffer();
		for (int at = 0; at < pathList.size(); at++) {
			if (at > 0) {
				sb.append(",");
			}
			sb.append("'").append(DbUtils.escapeSql(pathList.get(at))).append("'");
		}
		
		int rowCount = 0;
		String where = String.format(" %s in (%s)", MediaStore.Files.FileColumns.DATA, sb.toString());
		rowCount += context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, null);
		rowCount += context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
		
		return rowCount;
	}
	
	/**
	 * Null and empty are treated as equal to each other; otherwise plain equals decides. When str1
	 * is empty and str2 is not, str2.equals(str1) returns false.
	 */
	static public boolean isStringEqual(String str1, String str2) {
		if (TextUtils.isEmpty(str1)) {
			if (TextUtils.isEmpty(str2))
				return true;
			else
				return str2.equals(str1);
		} else {
			return str1.equals(str2);
		}
	}
	
	
	/**
	 * 按照照片拍摄时间，年月日排序，最新的日期排在前面, datetaken不为0
	 * @param fileList
	 */
	static public void sortFilesByDate(List<FileInfo> fileList) {
		// Sorts in place in descending order: a larger year comes first regardless of month, then
		// month, then day, then datetaken decide. Ties fall back to descending fileid, and when
		// b.fileid is null the pair counts as equal.
		Collections.sort(fileList, new Comparator<FileInfo>() {
			/*
			 * 按照照片拍摄时间排序，最新的日期排在前面，时间相同时按fileid倒序
			 */
			public int compare(FileInfo a, FileInfo b) {
				int compareYear = Long.compare(b.year, a.year);
				if (compareYear == 0) {
					int compareMonth = Long.compare(b.month, a.month);
					if (compareMonth == 0) {
						int compareDay = Long.compare(b.day, a.day);
						if (compareDay == 0) {
							int compareTime = Long.compare(b.datetaken, a.datetaken);
							if (compareTime == 0) {
								if (b.fileid != null)
									return b.fileid.compareTo(a.fileid);
							} else{
								return compareTime;
							}
						} else {
							return compareDay;
						}
					} else { 
						return compareMonth;
					}
				} else {
					return compareYear;
				}
				
				return 0;
			}
		});
	}
	
	static public void openAppSettings(Activity activity) {
		// 启动系统应用详情页面
		Intent intent = new Intent();
		// The 'package:' URI selects this app's page on the system app-details screen.
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + activity.getPackageName());
		intent.setData(uri);
		activity.startActivity(intent);
	}
	

	static public Response.ErrorListener getErrorListener(Context context, boolean timestamp) {
		// Returns a new ToastErrorListener on each call, with timestamp passed through unchanged.
		return new ToastErrorListener(context, timestamp);
	}

	/**
	 * 显示Http Request Error
	 * 
	 * @param context
	 * @param error
	 */
	static public void showVolleyError(Context context, VolleyError error) {
		if (error == null) {
			return ;
		}

		String cause = "";
		// getCause may return null. The exception from calling getClass on null is swallowed, so
		// cause stays empty and only the base message is shown.
		Throwable throwable = error.getCause();
		try {
			cause = throwable.getClass().getSimpleName();
		} catch (Exception e) {
		}

		// NetworkError is the only branch that leaves out the cause's class name. Any VolleyError
		// subtype not listed gets the unknown-error message.
		if (error instanceof ServerError) {
			ToastUtil.showText(context, context.getString(R.string.vollery_server_error) + cause);
		} else if (error instanceof TimeoutError) {
			ToastUtil.showText(context, context.getString(R.string.vollery_timeout_error) + cause);
		} else if (error instanceof ParseError) {
			ToastUtil.showText(context, context.getString(R.string.vollery_parse_error) + cause);
		} else if (error instanceof NetworkError) {
			ToastUtil.showText(context, context.getString(R.string.vollery_network_error));
		} else {
			ToastUtil.showText(context, context.getString(R.string.vollery_unkonw_error) + cause);
		} 

	}

	/**
	 * 回到HomeActivity
	 * 
	 * @param activity
	 */
	static public void goHome(Activity activity) {
		// Delegates to ActivityUtils with false, where logout passes true for the same parameter.
		ActivityUtils.startActivity(activity, HomeActivity.class, false);
	}


	public static List<ContactsBean> getPhoneContacts(Context context) {
		// The result is null, not an empty list, when the query finds no rows or throws.
		List<ContactsBean> phoneUtils = null;

		// 得到ContentResolver对象
		ContentResolver cResolver = context.getContentResolver();

		Cursor phoneCursor = null;
		try {
			String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME,
					Phone.NUMBER };
			// 取得电话本中开始一项的光标
			phoneCursor = cResolver.query(Phone.CONTENT_URI, PHONES_PROJECTION,
					null, null, null);
			// The list is created only when the cursor has rows. A null cursor throws here and is
			// caught, so the method returns null.
			if (phoneCursor.getCount() > 0) {
				phoneUtils = new ArrayList<ContactsBean>();
			}
			// 得到联系人名称
			while (phoneCursor.moveToNext()) {

				// 取得电话号码(可能存在多个号码)
				String mobile = phoneCursor.getString(1);
				if (TextUtils.isEmpty(mobile))
					continue;
				// Spaces are stripped before ValidateUtil.isPhone runs. Rows with no valid number
				// or no display name are skipped, and a contact with several numbers produces one
				// bean per number.
				mobile = mobile.replaceAll(" ", "");
				if (TextUtils.isEmpty(mobile))
					continue;
				if (!ValidateUtil.isPhone(mobile))
					continue;
				String contactName = phoneCursor.getString(0);

				if (TextUtils.isEmpty(contactName))
					continue;

				ContactsBean phoneUtil = new ContactsBean();
				phoneUtil.contactName = contactName;
				phoneUtil.mobile = mobile;
				phoneUtils.add(phoneUtil);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (phoneCursor != null) {
				phoneCursor.close();
			}
		}
		return phoneUtils;
	}
	
	static public Uri buildFileUri(Context context, File file) {
		// Returns null when context is null or the file is missing. Below API 24 the result is a
		// plain file URI. From API 24 on, a MediaStore content URI is looked up by absolute path
		// (and inserted for images, audio and video), with a file URI as the fallback when that
		// gives null.
		if (context == null) {
			Log.e("MbkUtils", "getFileUri current activity is null.");
			return null;
		}
		
		if (file == null || !file.exists()) {
			Log.e("MbkUtils", "getFileUri file is null or not exists.");
			return null;
		}
		
		Uri uri = null;
		if (Build.VERSION.SDK_INT < 24) {
			uri = Uri.fromFile(file);
		} else {
			int type = FileTypes.getFileType(file.getName());

			// 1 图片，2 音频，3 视频，其它按普通文件查询
			if (type == 1) {
				uri = queryImageUri(context, file);
			} else if (type == 2) {
				uri = queryAudioUri(context, file);
			} else if (type == 3) {
				uri = queryVideoUri(context, file);
			} else {
				uri = queryFileUri(context, file);
			}
		}
		
		// The fallback calls the private one-argument overload, not this method again.
		return uri != null ? uri : buildFileUri(file);
	}
	
	/**
	 * Looks the path up in the external Files table by its DATA column and builds a content URI
	 * from the _id. Unlike the media queries it never inserts, so a file with no row returns null.
	 */
	private static Uri queryFileUri(Context context, File apkFile) {
		Uri uri = null;
		String path = apkFile.getAbsolutePath();

		String[] proj = new String[]{MediaStore.Files.FileColumns._ID};
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), proj,  MediaStore.Images.Media.DATA + "=? ",  new String[] {path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
				uri = MediaStore.Files.getContentUri("external", id);
			}
			cursor.close();
		}
		
		return uri;
	}

	/**
	 * Returns the existing images row for the path. If there is none, it inserts a row with only
	 * DATA set and returns the insert result, which ContentResolver.insert may leave null.
	 */
	private static Uri queryImageUri(Context context, File apkFile) {
		Uri uri = null;
		String path = apkFile.getAbsolutePath();
		String[] proj = new String[]{MediaStore.Images.Media._ID};

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,  MediaStore.Images.Media.DATA + "=? ",  new String[] {path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.parse("content://media/external/images/media");
				uri = Uri.withAppendedPath(baseUri, "" + id);
			}

			cursor.close();
		} 
		
		// 如果不存在就添加到图片数据库
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		
		return uri;
	}

	private static Uri queryVideoUri(Context context, File apkFile) {
		Uri uri = null;
		String path = apkFile.getAbsolutePath();
		String[] proj = new String[]{MediaStore.Video.Media._ID};

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,  MediaStore.Video.Media.DATA + "=? ",  new String[] {path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
				Uri baseUri = Uri.parse("content://media/external/video/media");
				uri = Uri.withAppendedPath(baseUri, "" + id);
			}

			cursor.close();
		} 
		
			
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, path);
			uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} return uri;
	}

	/**
	 * Same lookup-or-insert as queryImageUri, against the audio table.
	 */
	private static Uri queryAudioUri(Context context, File apkFile) {
		Uri uri = null;
		String path = apkFile.getAbsolutePath();
		String[] proj = new String[]{MediaStore.Audio.Media._ID};

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,  MediaStore.Audio.Media.DATA + "=? ",  new String[] {path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
				Uri baseUri = Uri.parse("content://media/external/audio/media");
				uri = Uri.withAppendedPath(baseUri, "" + id);
			}
			cursor.close();
		}

		// 如果不存在就添加到音频数据库
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, path);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		
		return uri;
	}

	
	static private Uri buildFileUri(File file) {
		if (Build.VERSION.SDK_INT >= 24) {
			// 解决安卓7.0错误FileUriExposedException
			try {
				Method m = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				Log.e("MbkUtils", Log.getStackTraceString(e));
			}
		}

		return Uri.parse("file://" + file.getAbsolutePath());
	}

	/**
	 * A null bean does nothing. Otherwise group id, face URL and name go into a ChatBean with
	 * GROUP target type, which is passed with isShareFiles in the bundle to ChatActivity.
	 */
	public static void openGroupChat(Activity activity, GroupBean bean, String oldGroupName, boolean isShareFiles) {
		if (bean == null) return;

		Bundle bundle = new Bundle();
		ChatBean chatbean=new ChatBean();
		chatbean.chat_id = bean.group_id;
		chatbean.target_type = ChatTargetType.GROUP;
		chatbean.faceurl = bean.faceurl;
		chatbean.name = bean.group_name;
		chatbean.defaultGroupName = oldGroupName;
		bundle.putParcelable("ChatBean", chatbean);
		bundle.putBoolean("isShareFiles", isShareFiles);
		ActivityUtils.startActivity(activity, ChatActivity.class, bundle, false);
	}
	
	
	static public String getAppPackageName(Context context) {
		try {
			// Returns null when the package lookup throws.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.packageName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	
	/**
	 * Re-detects the network type, and calls getBroadIP only when netType becomes 4.
	 */
	static public void refreshNetwork() {
		// 重新探测网络类型
		MbkServiceManager.checkNetType(MeiApp.appContext);
		if (MbkServiceManager.netType == 4) {
			MbkServiceManager.getBroadIP();	
		}
	}


	/**
	 * 判断字符是否相等
	 * 
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static boolean isStringEqualOrBothEmpty(String str1, String str2) {
		// Both null or empty counts as equal; otherwise equals is called on whichever side is
		// non-null. For example, '' and null give true, and 'a' and null give false.
		if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2))
			return true;
		
		if (str1 != null) {
			return str1.equals(str2);
		} else if (str2 != null) {
			return str2.equals(str1);
		} else {
			return false;
		}
	}
	

	@SuppressLint("NewApi")
	static public int[] getVideoSize(String path) {
		// Returns {width, height} from the metadata, or null when the source cannot be read. A
		// missing value also gives null, because Integer.valueOf(null) throws
		// NumberFormatException.
		int[] wh = null;
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			
			wh = new int[2];
			wh[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			wh[1] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (Exception e) {
			wh = null;
			e.printStackTrace();
		} finally {
			// release runs in finally, so the retriever's native resources are freed on both
			// success and failure.
			try {
				if (retriever != null)
					retriever.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return wh;
	}
	
	
	
	static public void notifyObservers(int type, Object value) {
		// Wraps type and value in a NotifyBean and passes it to NotifyObserver's nodifyObservers.
		NotifyBean bean = new NotifyBean();
		bean.type = type;
		bean.obj = value;
		NotifyObserver.getInstance().nodifyObservers(bean);
	}

	static public void notifyFileListUpdated() {
		// Type 6 with no payload; observers tell events apart by this type number.
		notifyObservers(6, null);
	}

	static public void notifyTransferUpdated() {
		notifyObservers(7, null);
	}

	
	/**
	 * 根据本地文件路径构建FileInfo列表
	 * 
	 * @param localPaths
	 * @return
	 */
	static public List<FileInfo> buildFileInfos(Context context, List<String> localPaths) {
		// Null or empty input returns null; otherwise there is one FileInfo per path, in input
		// order.
		if (localPaths == null || localPaths.size() == 0) {
			return null;
		}

		List<FileInfo> files = new ArrayList<FileInfo>();

		for (int at = 0; at < localPaths.size(); at++) {
			files.add(buildFileInfo(localPaths.get(at)));
		}

		return files;
	}

	/**
	 * The media type decides which metadata is read: images get EXIF and pixel size, videos get
	 * date, duration and size, and other types get none. Each call creates a new UUID fileid, so
	 * building the same path twice gives two distinct ids.
	 */
	private static FileInfo buildFileInfo(String localPath) {
		FileInfo file = new FileInfo();
		File localfile = new File(localPath);
		int type = FileTypes.getFileType(localPath);
		// 1 图片，3 视频
		if (type == 1) {
			readImageExif(localfile, file);
		} else if (type == 3) {
			readVideoInfo(localfile, file);
		}

		// dateadded and datemodified are both set to the current time in milliseconds, not to the
		// file's own times.
		long time = System.currentTimeMillis();
		file.fileid = generateUuid();
		file.filename = localfile.getName();
		file.localpath = localPath;
		file.filesize = localfile.length();
		file.dateadded = time;
		file.datemodified = time;
		file.mediatype = type;

		return file;
	}
	
	public static void readImageExif(File file, FileInfo image) {
		double latitude = 0;
		double longitude = 0;
		int year = 0;
		int month = 0;
		int day = 0;
		long datetaken = 0;
		int orientation = 0;
		ExifInterface exifInterface = null;
		try {
			// When ExifInterface cannot open the file, the error is logged. Orientation, date and
			// location then stay 0, and only the pixel size is read.
			exifInterface = new ExifInterface(file.getAbsolutePath());
			orientation = exifInterface.getAttributeInt("Orientation", 0);
		} catch (Exception e) {
			Logger.error("MbkUtils", "获取照片信息发生了异常:", e);
		}

		if (exifInterface != null) {
			try {
				// 时间格式如 2005:10:19 22:52:32 或 2016-01-18T12:34:17
				String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
				
				// With no EXIF DateTime, the file's last-modified time (or the current time when
				// that is 0) is formatted in EXIF style, so both cases go through the same parsing
				// below.
				if (dateTime == null || dateTime.length() < 1) {
					long lastModified = file.lastModified(); 
					lastModified = lastModified == 0 ? System.currentTimeMillis() : lastModified;
					dateTime = DateUtils.formatTime("yyyy:MM:dd HH:mm:ss", lastModified);
				} else {
					// Every '-' and every 'T' is replaced, turning 'YYYY-MM-DDThh:mm:ss' into
					// 'YYYY:MM:DD hh:mm:ss'.
					dateTime = dateTime.replaceAll("-", ":").replaceAll("T", " ");
				}
				
			
				if (dateTime != null && dateTime.contains(":")) {
					String[] dateTimes = dateTime.split(":");
					// Splitting 'YYYY:MM:DD hh:mm:ss' on ':' gives 5 parts: year, month, 'DD hh',
					// minutes and seconds, so the day is the piece before the space. With 3 or
					// fewer parts, year, month and day stay 0 but datetaken is still parsed.
					if (dateTimes != null && dateTimes.length > 3) {
						year = Integer.valueOf(dateTimes[0]);
						month = Integer.valueOf(dateTimes[1]);
						day = Integer.valueOf(dateTimes[2].split(" ")[0].trim());
					}

					// 将时间转换成毫秒
					datetaken = DateUtils.parseTime("yyyy:MM:dd HH:mm:ss", dateTime);
				} 
			} catch (Exception e) {
				Logger.error("MbkUtils", "获取照片信息发生了异常:", e);
			}
			
			try  {
				float[] latLong = new float[2];
				// getLatLong fills the array only when GPS tags exist; otherwise latitude and
				// longitude stay 0.
				if (exifInterface.getLatLong(latLong)) {
					latitude = latLong[0];
					longitude = latLong[1];
				}
			} catch (Exception e) {
			}
		}
		
		image.orientation = orientation;
		image.datetaken = datetaken;
		image.year = year;
		image.month = month;
		image.day = day;
		image.latitude = latitude;
		image.longitude = longitude;
		
		// Runs even when EXIF reading failed, so width and height are filled whenever the bitmap
		// header can be decoded.
		readImageSize(file, image);
	}
	
	/**
	 * 获取图片宽高
	 * @param file
	 * @param image
	 */
	private static void readImageSize(File file, FileInfo image) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the header and allocates no pixels. For a file that
			// cannot be decoded, outWidth and outHeight come back as -1.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(),opts);
			image.width = opts.outWidth;
			image.height = opts.outHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	static public int[] getImageSize(String path) {
		// Always returns a two-element array. For an unreadable file the values are the options'
		// out fields rather than null.
		int[] wh = new int[2];
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path,opts);
			wh[0] = opts.outWidth;
			wh[1] = opts.outHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return wh;
	}
	
	@SuppressLint("NewApi")
	public static void readVideoInfo(File file, FileInfo video) {
		// Date fields come from the file's last-modified time, not from the container. Duration
		// goes from ms to s by integer division, so 2999 ms becomes 2 s.
		long datetaken = file.lastModified();
		
		video.datetaken = datetaken;
		try { 
			String[] dateTimes = DateUtils.formatTime("yyyy:MM:dd", datetaken).split(":");
			video.year = Short.valueOf(dateTimes[0]);
			video.month = Short.valueOf(dateTimes[1]);
			video.day = Short.valueOf(dateTimes[2]);
			MediaMetadataRetriever retriever = null;
			long duration = 0;
			// Values are parsed in order: duration, width, height. If duration is missing it stays
			// 0 and width and height are not set; if width or height fails, the fields already
			// parsed are kept.
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(file.getAbsolutePath());
				// 时长由毫秒转换成秒
				duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/ 1000;
				video.width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				video.height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (retriever != null)
						retriever.release();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			
			video.duration = duration;
		} catch (Exception e) {
		}
	}

	
	

	/**
	 * 文件是否属于下载目录
	 * @param localPath
	 * @return
	 */
	/**
	 * The media scan reads newest first, so it can stop at the first file the local table holds.
	 */
	public static boolean shouldStopScan(String localPath) {
		// Runs a parameter-bound query on t_app_local_files and returns true when any row has
		// exactly this local_path. The cursor is closed in finally, even if moveToFirst throws.
		Cursor cursor = DatabaseManager.getOldDatabase().rawQuery(
				"SELECT 1 FROM t_app_local_files WHERE local_path=?", new String[]{localPath});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public static boolean isInDownloadDir(String localPath) {
		if (TextUtils.isEmpty(localPath)) {
			return false;
		}
		
		// A prefix test against StoragePaths.shellCloudExternalDir; a null or empty path is false.
		return localPath.startsWith(StoragePaths.shellCloudExternalDir);
	}
	

	public static Bitmap captureView(View v) {
		if (v == null) { 
			return null; 
		} 
		// The drawing cache is copied into a new Bitmap before it is disabled, because disabling
		// the cache discards the cached bitmap.
		v.setDrawingCacheEnabled(true); 
		Bitmap bmp = v.getDrawingCache(); 
		int width = bmp.getWidth(); 
		int height = bmp.getHeight(); 
		Bitmap scalBmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
		v.setDrawingCacheEnabled(false); 
		return scalBmp;
	}
	
	/**
	 * 将Bitmap以jpeg格式保存到指定路径
	 * @param path
	 * @param bitmap
	 * @return 成功——true；失败——false
	 */
	public static boolean saveBitmapAsJpeg(String path, Bitmap bitmap) {
		File file = new File(path);
		FileOutputStream fileOutputStream = null;
		try {
			// An existing file is deleted and created again, then written as JPEG at quality 50.
			// Any exception is logged and gives false.
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			} else {
				file.createNewFile();
			}
			fileOutputStream = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			bos.flush();
			bos.close();
			return true;
		} catch (Exception e) {
			Log.e("MbkUtils", "Store2DB saveBitmapFile2JPEG IOException ERROR : ", e);
			return false;
		}
	}

	
	public static void sortGroupMembers(List<GroupMemberBean> beans) {
		if (beans == null)
			return;
		
		 Collections.sort(beans, new Comparator<GroupMemberBean>() {
	     @Override
	     public int compare(GroupMemberBean bean1, GroupMemberBean bean2) {
	         // Members with role_number 1 come first, and each group is ordered by ascending
	         // date_added. For example, {2 at t=5, 1 at t=9, 2 at t=3} sorts to 1@9, 2@3, 2@5.
	         if (bean1.role_number == 1 && bean2.role_number != 1) return -1;
	         if (bean2.role_number == 1 && bean1.role_number != 1) return 1;
	         return Long.compare(bean1.date_added, bean2.date_added);
	     }

	 });
	}

	/**
	 * 不足两位时前面补0
	 */
	private static String padTwoDigits(int value) {
		// Pads only values below 10: 7 becomes '07' and 12 stays '12'.
		return (value < 10 ? "0" : "") + value;
	}

	public static String formatDate(int year, int month, int day) {
		// The year is not padded, so year 5, month 3, day 9 gives '5-03-09'.
		return String.format("%s-%s-%s", year, padTwoDigits(month),	padTwoDigits(day));
	}
	
	
	public static boolean isParentFragmentShown(BaseFragment fm) {
		// True only when the direct parent fragment is a BaseFragment whose visible flag is set;
		// no parent, or a parent of another type, gives false.
		Fragment parent = fm.getParentFragment();
		if (parent == null) {
			return false;
		}
		
		if (parent instanceof BaseFragment) {
			return ((BaseFragment)parent).visible;
		} else {
			return false;
		}
	}
	
	
	static public void handleShareIntent(final Context context, final Handler handler, Intent intent) {
		// The files to share come from SessionManager's soft cache under 'file_list'. Nothing
		// happens when that list is absent or empty, when the first file has no yunbang_sn, or
		// when intent is null.
		List<FileInfo> files = (List<FileInfo>) SessionManager.getInstance().getSoftCache("file_list");
		if (files == null || files.size() == 0) {
			return;
		}

		FileInfo data0 = files.get(0);
		if (TextUtils.isEmpty(data0.yunbang_sn)) {
			return;
		}
		
		if (intent == null) {
			return;
		}
		
		final String path = intent.getStringExtra("folderPath");
		final String groupId = intent.getStringExtra("groupId");
		final String groupName = intent.getStringExtra("groupName");
		final String groupFolderName = intent.getStringExtra("displayFolderPath");
		final String deviceSn = intent.getStringExtra("groupDeviceSn");
		final boolean isGroupSyning = intent.getBooleanExtra("deviceOffline", false);
		// Needs a folder path, a group id and a group device SN, and only the first file's
		// yunbang_sn is compared. When it equals the group's device, the files are added directly
		// through AddFilesProgressDialog; otherwise they go through showUploadConfirmDialog.
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(deviceSn)) {
			// 群内文件选择路径
			if (deviceSn.equals(data0.yunbang_sn)) {
				new AddFilesProgressDialog(context, data0.yunbang_sn, groupId, files, path, handler);
			} else {
				showUploadConfirmDialog(isGroupSyning, context, files, data0.yunbang_sn, deviceSn, path, groupId, handler, groupName, groupFolderName);
			}
		}
	}
	

	public static void showUploadConfirmDialog(boolean isGroupSyning, Context context, List<FileInfo> preUplodaFileInfolist, String currentDeviceSn,
			String groupDeviceSn, String uploadPath, String nowGroupId, Handler handler, String groupName, String groupFolderName) {
		// isGroupSyning comes from the 'deviceOffline' extra in handleShareIntent. When it is
		// true, ConfirmDialog type 21 must be confirmed on dialog_confirm_tv_confirm before
		// UploadToDeviceDialog is created; otherwise the upload dialog is created at once. The
		// value 40 is passed through unchanged.
		if (isGroupSyning) {
			new ConfirmDialog(context, 21, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.dialog_confirm_tv_confirm) {
						new UploadToDeviceDialog(context, currentDeviceSn, groupDeviceSn, uploadPath, 40, nowGroupId, handler, preUplodaFileInfolist, groupName, groupFolderName, isGroupSyning);
					}
				}
			}).show();
			
		} else {
			new UploadToDeviceDialog(context, currentDeviceSn, groupDeviceSn, uploadPath, 40, nowGroupId, handler, preUplodaFileInfolist, groupName, groupFolderName, isGroupSyning);
		}
		
	}
	
	/**
	 * 震动
	 * @param context
	 */
	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 50 ms and then vibrates for 1000 ms; a repeat index of -1 plays it
		// once.
		long pattern[] = {50,1000};
		vibrator.vibrate(pattern, -1);

	}
	
	
	static public boolean isImageOrVideoType(int mediaType) {
		// Matches the image (1) and video (3) codes that buildFileInfo branches on.
		return mediaType == 3 || mediaType == 1;
	}

	/**
	 * -999 is the code FileTypes.getFileType gives for an unrecognised extension.
	 */
	static public boolean isUnknownType(int fileType) {
		return fileType == -999;
	}

	/**
	 * Space-file lists come from the synced local database (LoadSpaceFilesTask2, Entity3001),
	 * as FileAllFragment always loads them.
	 */
	static public boolean isNewProtocol() {
		return true;
	}


}
