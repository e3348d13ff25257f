/*
 * Reads and writes string and boolean values in one private preferences file. When the caller
 * passes a null context, it falls back to the Application context.
 */
package com.alterex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterex.FingertipApplication;

/**
 * 应用的 SharedPreferences 读写（单一文件）
 */
public class SPUtil {
	private static final String FILE_NAME = "alterex_config";

	/**
	 * context 可能为空（NetURL.mcontext 在首页前未赋值），此时用 Application
	 */
	private static SharedPreferences getSP(Context context) {
		if (context == null) {
			context = FingertipApplication.instance;
		}
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getSP(context).getString(key, defValue);
	}

	public static void saveString(Context context, String key, String value) {
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		getSP(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSP(context).getBoolean(key, defValue);
	}

	public static void saveboolean(Context context, String key, boolean value) {
		getSP(context).edit().putBoolean(key, value).commit();
	}
}
