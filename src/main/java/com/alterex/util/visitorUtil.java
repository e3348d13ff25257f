/*
 * Opens the RegisterLoginDialog activity from the given context.
 */
package com.alterex.util;

import android.content.Context;
import android.content.Intent;

import com.alterex.options.common.RegisterLoginDialog;

/**
 * 游客使用会员功能时，提示注册登录
 */
public class visitorUtil {
	private Context context;

	public visitorUtil(Context context) {
		this.context = context;
	}

	/**
	 * 弹出注册登录提示框
	 */
	public void getDialog() {
		context.startActivity(new Intent(context, RegisterLoginDialog.class));
	}
}
