/*
 * Shows short toasts for a string or a number.
 */
package com.alterex.util.view;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时提示
 */
public class ToastUtil {

	public static void showShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, int msg) {
		// The int is shown as its digits, not looked up as a string resource.
		Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
	}
}
