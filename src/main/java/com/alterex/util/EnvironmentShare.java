/*
 * Provides the app's picture directory inside its external files area, and a timestamp string for
 * naming files.
 */
package com.alterex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片文件目录和文件名时间
 */
public class EnvironmentShare {

	/**
	 * 图片目录（拍照、二维码保存）
	 */
	public static File getImageCacheDir(Context context) {
		File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "alterex");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 当前时间 yyyyMMddHHmmss，用于文件名
	 */
	public static String getStringDate() {
		// Resolution is one second, so two calls within the same second return the same string.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
