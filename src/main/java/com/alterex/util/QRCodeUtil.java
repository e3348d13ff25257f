/*
 * Encodes text as a QR code bitmap and saves the most recent one as a PNG in the image cache
 * directory. CreateCode stores its result in the static codeBitmap, and saveCodePic compresses
 * whatever that field holds. So CreateCode must run before saveCodePic, and a later CreateCode
 * replaces what will be saved.
 */
package com.alterex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alterex.FingertipApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成与保存
 */
public class QRCodeUtil {
	/** 最近生成的二维码，saveCodePic 保存它 */
	private static Bitmap codeBitmap;

	/**
	 * 生成二维码图片（200dp 见方）
	 */
	public static Bitmap CreateCode(Context context, String content) throws WriterException {
		// Target size in pixels, used as both width and height; at density 2.0 this is 400.
		int size = Tools.dip2px(context, 200);
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 makes non-ASCII content, such as Chinese text, encode as UTF-8 rather than in the
		// encoder's default charset.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major fill: pixel (x, y) goes to index y * width + x, black where the module
				// is set.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		// Kept for saveCodePic.
		codeBitmap = bitmap;
		return bitmap;
	}

	/**
	 * 把最近生成的二维码保存为 PNG
	 * 
	 * @return 文件路径
	 */
	public static String saveCodePic(String name) {
		// ".png" is appended to the name, and an existing file with that name is overwritten.
		File file = new File(EnvironmentShare.getImageCacheDir(FingertipApplication.instance), name + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			codeBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is returned even when writing failed, because the IOException is only printed.
		return file.getAbsolutePath();
	}
}
