/*
 * Writes the app logo resource as a PNG into shellCloudDir, once, removing an older logo file on
 * the way, and asks the media scanner to index a given file.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.constant.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;

public class MediaFileUtil {

	/**
	 * Does nothing when the new logo already exists. Errors are swallowed, so a failed write
	 * leaves no file and the next call tries again.
	 */
	public static void saveLogoFile() {
		File file = new File(StoragePaths.shellCloudDir + "cydeza_logo.png");
		File deletefile = new File(StoragePaths.shellCloudDir + "CloudBar_logo.png");
		if (!file.exists()) {
			if (deletefile.exists()) {
				deletefile.delete();
			}
			
			Bitmap logoBt = BitmapFactory.decodeResource(
					MeiApp.appContext.getResources(),
					R.drawable.login_logo);
			try {
				FileOutputStream fos = new FileOutputStream(
						StoragePaths.shellCloudDir + "cydeza_logo.png");
				logoBt.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();
				fos.close();

				if (!logoBt.isRecycled()) {
					logoBt.recycle();
					System.gc();
				}
			} catch (Exception e) {
			}

		}
	}

	public static void scanMedia(Context context, String filePath) {
		String[] paths = new String[] { filePath };
		// Null MIME types let the scanner infer the type from the extension; no completion
		// callback is registered.
		MediaScannerConnection.scanFile(context, paths, null, null);
		
	}
}
