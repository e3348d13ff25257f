/*
 * Changes the account password in two requests. The confirm click checks that all three fields are
 * filled and that both new entries are 6 to 16 characters after trimming and equal. It then posts
 * a LOGIN with the SHA-1 of StaticInfo.mobile, "^" and the old password, together with client
 * details. A LOGIN errcode of 0 leads updatePass to send MODIFYPWD with the hashed new password;
 * on its success the saved "pass" is cleared, "pwdSHA1" is replaced and the screen closes.
 */
package com.alterex.options.mine.setting;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.user.LoginJB;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PasswordSettingActivity extends ParentActivity implements
		IRequest {

	@ViewInject(R.id.et_old_code)
	EditText oldpass;
	@ViewInject(R.id.et_code)
	EditText newpass;
	@ViewInject(R.id.et_code_confirm)
	EditText newpass2;

	@ViewInject(R.id.btn_confrim)
	Button btn_confrim;
	@ViewInject(R.id.btn_right)
	Button btn_right;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_setting_account_resetpass;
	}

	@Override
	protected void setupViews() {
		super.setTitle("重置密码");
		btn_right.setVisibility(View.GONE);

		btn_confrim.setOnClickListener(passeditlistener);
	}

	@Override
	protected void initialized() {
	}

	private View.OnClickListener passeditlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Fields are checked in order, and the click stops at the first one for which
			// checkNull returns true.
			if (checkNull(oldpass, "旧密码"))
				return;
			if (checkNull(newpass, "新密码"))
				return;
			if (checkNull(newpass2, "确认新密码"))
				return;
			String pwd = newpass.getText().toString().trim();
			String pwd_repeat = newpass2.getText().toString().trim();
			// Both bounds are inclusive: a trimmed entry of 5 characters fails, 6 or 16 pass, and
			// 17 fails.
			if (pwd.length() < 6 || pwd.length() > 16 || pwd_repeat.length() < 6
					|| pwd_repeat.length() > 16) {
				showToast("密码的长度为6到16位，请重新输入");
				return;
			}
			if (!pwd.equals(pwd_repeat)) {
				showToast("两次输入的密码不一致，请重新输入");
				return;
			}

			// the old password is verified by logging in with it first
			String oldpwd = oldpass.getText().toString().trim();
			// The hash input joins the cached mobile and the password with a caret, so for mobile
			// M and password abc123 the hashed string is "M^abc123"; the new password is hashed
			// the same way.
			String oldpwdSHA = Tools.SHA1(StaticInfo.mobile + "^" + oldpwd);
			Map<String, Object> infomap = new HashMap<String, Object>();
			String phoneInfo = CommonUtils.getPhoneInfo();
			PackageInfo packinfo = CommonUtils
					.getVersionName(PasswordSettingActivity.this);
			infomap.put("client_type", "android");
			infomap.put("client_ver", packinfo.versionName);
			infomap.put("client_build",
					getResources().getString(R.string.app_build_version));
			infomap.put("client_os", Build.VERSION.RELEASE);
			infomap.put("client_info", phoneInfo);
			NetUtils.jsonObjectRequestPost(NetURL.LOGIN,
					PasswordSettingActivity.this, NetURL.login(
							StaticInfo.mobile, oldpwdSHA), LoginJB.class,
					infomap);
		}
	};

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.LOGIN:
			LoginJB ljb = (LoginJB) t;
			if (ljb.errcode == 0) {
				updatePass();
			} else if (ljb.errcode > 0) {
				showToast("旧密码不正确");
			}
			break;

		case NetURL.MODIFYPWD:
			BaseJB jb = (BaseJB) t;
			if (jb.errcode == 0) {
				showToast("密码修改成功！");
				SPUtil.saveString(PasswordSettingActivity.this, "pass", "");
				// The stored hash is recomputed from the new-password field when the response
				// arrives, which matches the value sent in updatePass as long as that field is
				// unchanged.
				SPUtil.saveString(PasswordSettingActivity.this, "pwdSHA1",
						Tools.SHA1(StaticInfo.mobile + "^" + newpass.getText().toString().trim()));
				finish();
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;

		default:
			break;
		}
	}

	private void updatePass() {
		String pwdSHA1 = Tools.SHA1(StaticInfo.mobile + "^"
				+ newpass.getText().toString().trim());

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("secret", pwdSHA1);
		NetUtils.stringRequestGet(NetURL.MODIFYPWD, PasswordSettingActivity.this,
				NetURL.modifypwd(pwdSHA1), BaseJB.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("重置密码页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("重置密码页面");
		MobclickAgent.onPause(this);
	}
}
