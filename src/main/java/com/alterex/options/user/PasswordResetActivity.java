/*
 * Lets the user set a new password after recovery. The two entries must match. The password is
 * then hashed together with StaticInfo.mobile, kept in StaticInfo and preferences, and sent
 * through NetURL.modifypwd. A reply with errcode 0 opens HomeActivity; a positive errcode shows
 * errmsg.
 */
package com.alterex.options.user;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.alterex.ailink.R;

import com.alterex.HomeActivity;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class PasswordResetActivity extends ParentActivity implements
		IRequest {

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.et_pwd)
	EditText et_pwd;

	@ViewInject(R.id.et_pwd_repeat)
	EditText et_pwd_repeat;

	@Override
	protected int getLayoutId() {
		return R.layout.login_pwd_reset;
	}

	@Override
	protected void setupViews() {
		super.setTitle("重新设置密码");
		btn_right.setText("完成");

		btn_right.setOnClickListener(registerFinishListener);

	}
	@Override
	protected void initialized() {

	}

	private View.OnClickListener registerFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Because && short-circuits, an empty first field is reported and the repeat field is
			// not checked.
			if (!checkNull(et_pwd, "密码") && !checkNull(et_pwd_repeat, "密码")) {

				String pwd = et_pwd.getText().toString().trim();
				String repwd = et_pwd_repeat.getText().toString().trim();

				// Both values are compared after trimming, so leading or trailing spaces do not
				// count.
				if (!pwd.equals(repwd)) {
					showToast("两次输入的密码不一致，请重新输入");
				} else {
					// The hash input is the mobile, a caret, then the password: for mobile 100 and
					// password abc it is 100^abc. StaticInfo.mobile, set by
					// PasswordForgetActivity, must therefore already hold the number.
					String pwdSHA1 = Tools.SHA1(StaticInfo.mobile + "^"
							+ pwd);
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("secret", pwdSHA1);
					StaticInfo.pwdSHA1=pwdSHA1;
					// Saved before the server replies, so the new hash is kept in preferences and
					// StaticInfo even if the request later fails.
					SPUtil.saveString(PasswordResetActivity.this, "pwdSHA1", pwdSHA1);
					NetUtils.stringRequestGet(NetURL.MODIFYPWD, PasswordResetActivity.this,
							NetURL.modifypwd(pwdSHA1), BaseJB.class);
				}
			}
		}
	};
	
	@Override
	public <T> void onResponse(int key, T response) {
		switch (key) {
		case NetURL.MODIFYPWD:
			BaseJB jb = (BaseJB) response;
			// Opens HomeActivity without finishing this screen.
			if (jb.errcode == 0) {
				Intent intent = new Intent(PasswordResetActivity.this,
						HomeActivity.class);
				startActivity(intent);
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("重置密码页面"); // 手动埋点
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("重置密码页面"); // 手动埋点
		MobclickAgent.onPause(this); // 统计时长
	}
}
