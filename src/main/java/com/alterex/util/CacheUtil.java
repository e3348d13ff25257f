/*
 * Sums and deletes the contents of the app's internal and external cache directories, walking
 * subfolders recursively.
 */
package com.alterex.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存大小与清理（内部和外部缓存目录）
 */
public class CacheUtil {

	public static String getCacheSize(Context context) throws Exception {
		// getExternalCacheDir may return null, which getFolderSize counts as 0.
		long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
		return formatSize(size);
	}

	public static void cleanCache(Context context) {
		deleteFiles(context.getCacheDir());
		deleteFiles(context.getExternalCacheDir());
	}

	private static long getFolderSize(File dir) {
		long size = 0;
		if (dir == null || !dir.exists()) {
			return 0;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		}
		return size;
	}

	private static void deleteFiles(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFiles(f);
			}
			// Children are emptied first because a non-empty directory cannot be deleted; the two
			// top cache directories themselves remain.
			f.delete();
		}
	}

	private static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("0.##");
		// At most two decimals: 1536 bytes gives 1.5K and 3145728 bytes gives 3M.
		if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "K";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1048576.0) + "M";
		}
		return df.format(size / 1073741824.0) + "G";
	}
}
