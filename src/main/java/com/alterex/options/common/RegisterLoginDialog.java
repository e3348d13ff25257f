/*
 * Activity shown as a prompt to register or log in, with its message taken from the stroll_tips
 * string. The close button, the cancel button and any touch the activity itself receives simply
 * finish it. The login button first saves loginstatus as false, then opens NewLoginActivity and
 * finishes.
 */
package com.alterex.options.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.options.user.NewLoginActivity;
import com.alterex.util.SPUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 注册登录提示框
 */
public class RegisterLoginDialog extends Activity {
	@ViewInject(R.id.btn_login)
	Button btn_login;
	@ViewInject(R.id.btn_cancel)
	Button btn_cancel;
	@ViewInject(R.id.close)
	ImageView close;

	@ViewInject(R.id.alert_message)
	TextView alert_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_login_dialog);
		// 使用了注解，需要调用这个方法注入控件
		ViewUtils.inject(this);
		alert_message.setText(getResources().getString(R.string.stroll_tips));
		close.setOnClickListener(closeListener);
		btn_login.setOnClickListener(loginListener);
		btn_cancel.setOnClickListener(cancelListener);
	}

	/**
	 * Activity.onTouchEvent only gets touches that no view consumed, so tapping outside the
	 * buttons closes the prompt. Returning true marks the event as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 设置跳过登录为false
			SPUtil.saveboolean(RegisterLoginDialog.this, "loginstatus", false);
			startActivity(new Intent(RegisterLoginDialog.this, NewLoginActivity.class));
			finish();
		}
	};
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
