/*
 * Encodes text as a square QR code with UTF-8, the highest error-correction level and a one-module
 * margin. It then overwrites a central square, about a fifth of the image wide, with the logo
 * scaled to fit. The finished bitmap is returned, or null if encoding fails.
 */
package com.cydeza.meicloud.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/**
 * 2D二维码生成
 */
public class QrCodeUtil {
	public static Bitmap createQrCode(String context,
									  int QRCODE_SIZE, Bitmap logoBitmap) {
		try {
			// For a size of 400, headWidth is 40, so the logo area spans from 160 to 240 in each
			// direction.
			int headWidth = QRCODE_SIZE / 10;
			// 字符集utf-8
			Hashtable hst = new Hashtable();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 容错级别(误差校正级别)H
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// 二维码边界空白大小
			hst.put(EncodeHintType.MARGIN, 1);

			// 生成原生二维矩阵数据
			BitMatrix bitMatrix = new QRCodeWriter().encode(context,
					BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE, hst);
			int mWidth = bitMatrix.getWidth();
			int mHeight = bitMatrix.getHeight();

			// 居中点位置
			int halfW = mWidth / 2;
			int halfH = mHeight / 2;
			// 初始化Matrix fix logoBitmap大小
			Matrix m = new Matrix();
			// 计算出预留logo位置比例
			float sx = (float) 2 * headWidth / logoBitmap.getWidth();
			float sy = (float) 2 * headWidth / logoBitmap.getHeight();
			m.setScale(sx, sy);
			// 设置缩放logoImg
			logoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0,
					logoBitmap.getWidth(), logoBitmap.getHeight(), m, false);
			int[] pixel = new int[QRCODE_SIZE * QRCODE_SIZE];
			for (int y = 0; y < QRCODE_SIZE; y++) {
				for (int x = 0; x < QRCODE_SIZE; x++) {
					// 设定中间logo位置像素填充
					if (x > halfW - headWidth && x < halfW + headWidth
							&& y > halfH - headWidth && y < halfH + headWidth) {
						// The bounds are exclusive, so with size 400 x runs 161 to 239 and the
						// logo column index runs 1 to 79.
						pixel[y * mWidth + x] = logoBitmap.getPixel(x
								- halfW + headWidth, y - halfH + headWidth);
					}
							// 其余自动生成的二维码像素数据填充
					else if (bitMatrix.get(x, y)) {
						// 整体图形轮廓颜色
						pixel[y * QRCODE_SIZE + x] = 0xff000000;
						
						
					}
						// 空白区域像素填充
					else {
						// 空白区域预留（二维码框背景颜色）
						pixel[y * QRCODE_SIZE + x] = 0xffffffff;
					}
				}
			}
			// 输出二维码图片
			Bitmap bmp = Bitmap.createBitmap(QRCODE_SIZE, QRCODE_SIZE,
					Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixel, 0, QRCODE_SIZE, 0, 0, QRCODE_SIZE,
					QRCODE_SIZE);
			return bmp;

		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}
}
