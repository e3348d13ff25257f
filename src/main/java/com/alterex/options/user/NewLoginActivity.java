/*
 * Signs a user in with a phone number and an SMS code. sendCodeListener checks the number and asks
 * for a code. A successful reply starts a 60-second countdown on the send button, run by a worker
 * thread that posts to the handler. loginListener copies the number and code into fields, and
 * login() posts them with device details. A successful login reply replaces the API base, saves
 * uid, token and login flags in shared preferences, closes any open home or shop activity and
 * opens HomeActivity. When both the intent extra and the stored flag say the user is signed in and
 * a network is available, setupViews skips the form and starts HomeActivity at once.
 */
package com.alterex.options.user;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.HomeActivity;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.util.AppConfigUtil;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NewLoginActivity extends ParentActivity implements IRequest {

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.et_mobile)
	EditText et_mobile;

	@ViewInject(R.id.et_code)
	EditText et_code;

	@ViewInject(R.id.btn_send_code)
	Button btn_send_code;

	@ViewInject(R.id.btn_login)
	Button btn_login;

	@ViewInject(R.id.send_code_message)
	TextView send_code_message;

	@ViewInject(R.id.ll_lisence)
	LinearLayout ll_lisence;
	@ViewInject(R.id.readed)
	TextView readed;

	/**
	 * Set in setupViews and used as the Context inside the anonymous listeners, login() and
	 * verifcode, where "this" would be the listener rather than the activity.
	 */
	NewLoginActivity instance;

	@Override
	protected int getLayoutId() {
		return R.layout.newlogin;
	}

	@Override
	protected void setupViews() {
		instance = this;
		// Both the intent extra and the stored flag must be true; a missing extra defaults to
		// false, so a launch without it always shows the login form.
		boolean is_logined = getIntent().getBooleanExtra("loginstatus", false) && SPUtil.getBoolean(this, "loginstatus", false);
		
		if(is_logined&&com.easemob.util.NetUtils.hasNetwork(this)){
			// On this path the launch layout is shown while HomeActivity starts, and none of the
			// listeners in the else branch are attached.
			setContentView(R.layout.launchpage);
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
		}else{
			super.setTitle("登录");
			btn_send_code.setOnClickListener(sendCodeListener);
			btn_right.setText("");
			btn_right.setVisibility(View.GONE);
			btn_login.setOnClickListener(loginListener);
			ll_lisence.setOnClickListener(ll_lisenceListener);
		}
	}

	@Override
	protected void initialized() {
		readed.setText(Html.fromHtml("<font color='#a0a0a0'>为了验证身份，我们将会发送短信验证码到您的手机，点击“登录”代表已阅读并同意</font><font color='#fe5722'>《邻客生活软件许可及服务协议》</font>"));
	}

	@Override
	protected void initGoback() {
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaving by the toolbar button recomputes the flag from whether an access
					// token is stored, so an empty or missing token leaves loginstatus false.
					SPUtil.saveboolean(NewLoginActivity.this, "loginstatus", !CheckUtil.isEmpty(SPUtil.getString(NewLoginActivity.this, NetURL.SP_ACCESSTOKEN, "")));
					finish();
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same rule as the toolbar back button; ret stays true, so the back key is consumed
			// and the default handling does not also run.
			SPUtil.saveboolean(this, "loginstatus", !CheckUtil.isEmpty(SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "")));
			finish();
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private View.OnClickListener sendCodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The code is requested only when checkNull reports false and ValidPhone accepts the
			// trimmed number.
			if (!checkNull(et_mobile, "手机号")) {
				if (!CheckUtil.ValidPhone(et_mobile.getText().toString().trim())) {
					showToast("手机号格式不正确，请重新输入！");
				} else {
					// Disabled before the request so repeated taps cannot ask for several codes;
					// onResponse or the countdown's final message enables it again.
					btn_send_code.setEnabled(false);

					NetUtils.stringRequestGet(NetURL.SENDCODE, NewLoginActivity.this, NetURL.sendcode(et_mobile.getText().toString().trim(),
							"login"), LoginJB.class);
				}
			}
		}
	};

	private View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Kept in fields because login() and verifcode read them outside this click handler.
			mobile = et_mobile.getText().toString().trim();
			code = et_code.getText().toString().trim();

			SPUtil.saveString(instance, "mobile", mobile);
			login();
		}
	};

	private View.OnClickListener ll_lisenceListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(instance, LisenceActivity.class);
			startActivity(intent);
		}
	};

	private void login() {
		// 新登录接口
		String pwdSHA1 = Tools.SHA1("DEFAULT_SECRET_PLACEHOLDER");
		StaticInfo.pwdSHA1=pwdSHA1;
		// The POST body holds the last known coordinates from StaticInfo plus client type, version
		// name, build string, OS release and phone info; mobile and code go through
		// NetURL.newLogin instead.
		Map<String, Object> map = new HashMap<>();
		String clienttype_info = CommonUtils.getPhoneInfo();
		PackageInfo packinfo = CommonUtils.getVersionName(instance);
		map.put("lng", StaticInfo.longitude);
		map.put("lat", StaticInfo.latitude);
		map.put("client_type", "android");
		map.put("client_ver", packinfo.versionName);
		map.put("client_build", getResources().getString(R.string.app_build_version));
		map.put("client_os", android.os.Build.VERSION.RELEASE);
		map.put("client_info", clienttype_info);
		NetUtils.jsonObjectRequestPost(NetURL.NEWLOGIN, NewLoginActivity.this, NetURL.newLogin(mobile, code), LoginJB.class,
				map);
	}

	String mobile, code;
	/**
	 * Each reply is routed by the request key given to NetUtils and parsed as LoginJB: errcode 0
	 * is success, a positive errcode shows errmsg, and a negative errcode matches no branch, so
	 * nothing happens.
	 */
	@Override
	public <T> void onResponse(int key, T response) {
		switch (key) {
		// 登录验证码
		case NetURL.SENDCODE:
			LoginJB loginjb = (LoginJB) response;
			//保存新接口地址 
			if (!CheckUtil.isEmpty(loginjb.api)) {
				// One trailing character of the returned api is dropped before it becomes NetURL's
				// base; for example, an api 30 characters long keeps its first 29.
				NetURL.setNewBase(loginjb.api.substring(0, loginjb.api.length() -1));
			}
			if (loginjb.errcode == 0) {
				send_code_message.setText(loginjb.errmsg);
				send_code_message.setVisibility(View.VISIBLE);
				startCodeTime();
			} else if(loginjb.errcode == 2){
				send_code_message.setText(loginjb.errmsg);
				send_code_message.setVisibility(View.VISIBLE);
				stopCodeTime = true;
				btn_send_code.setEnabled(true);
			} else if (loginjb.errcode > 0) {
				showToast(loginjb.errmsg);
				btn_send_code.setEnabled(true);
			}
			break;
		case NetURL.VERIFYCODE:
			LoginJB registerjb = (LoginJB) response;
			//保存新接口地址 
			if (!CheckUtil.isEmpty(registerjb.api)) {
				NetURL.setNewBase(registerjb.api.substring(0, registerjb.api.length() -1));
			}
			// uid is recorded whatever errcode the reply carries.
			StaticInfo.uid=String.valueOf(registerjb.uid);
			if (registerjb.errcode == 0) {
				verifcode(registerjb);
			} else if (registerjb.errcode > 0) {
				showToast(registerjb.errmsg);
			}
			break;

		case NetURL.NEWLOGIN:
			LoginJB jb = (LoginJB) response;
			if (jb.errcode == 0) {
				loginSuccess(jb);
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
				// If the stored flag says a session already exists, a failed login closes this
				// screen instead of leaving the form up.
				if(SPUtil.getBoolean(this, "loginstatus", false)){
					finish();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Finishes any live HomeActivity and ShopHomepageActivity first, so the HomeActivity started
	 * below does not sit on top of an old one. It then rebases the API, stores the session and
	 * closes this screen.
	 */
	private void loginSuccess(LoginJB jb) {
		if (HomeActivity.instance != null) {
			HomeActivity.instance.finish();
		}
		if (ShopHomepageActivity.instance != null) {
			ShopHomepageActivity.instance.finish();
		}
		//保存新接口地址 
		String api = jb.api.substring(0, jb.api.length() -1);
		NetURL.setNewBase(api);
		StaticInfo.mobile = mobile;
		StaticInfo.uid = jb.uid + "";

		try {
			// The token is URL-encoded once here and saved under SP_ACCESSTOKEN in that encoded
			// form, so anything reading that key gets the encoded value.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		SPUtil.saveString(this, "api", api);
		SPUtil.saveString(this, "mobile", StaticInfo.mobile);
		SPUtil.saveString(this, "uid",  StaticInfo.uid);
		// setupViews and the back handlers read this flag; the back handlers later rewrite it from
		// whether a token is stored.
		SPUtil.saveboolean(this, "loginstatus", true);
		SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
		SPUtil.saveboolean(this, "isMember", true);
		
		AppConfigUtil appConfig = new AppConfigUtil(this);
		appConfig.initAppConfig();

		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		
		finish();
	}

	/**
	 * Created on the main thread, so the countdown thread's messages change the button there. what
	 * 1 shows the seconds left from arg1; what 2 restores the resend label and enables the button.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				btn_send_code.setText("剩余(" + msg.arg1 + ")秒");
				break;
			case 2:
				btn_send_code.setText("重新发送");
				btn_send_code.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Raised by onDestroy and by a send reply with errcode 2; the countdown thread checks it
	 * before each tick.
	 */
	boolean stopCodeTime = false;

	private void startCodeTime() {
		new Thread() {
			@Override
			public void run() {
				// Posts 60, 59 … 1 one second apart and then message 2; if stopCodeTime is set,
				// the loop breaks but message 2 is still sent.
				for (int i = 60; i > 0; i--) {
					if (stopCodeTime) {
						break;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = i;
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Saves the entered code, the mobile, the uid and the URL-encoded token from a verify reply,
	 * then signs in through login() with the current mobile and code fields.
	 */
	private void verifcode(LoginJB jb) {
		SPUtil.saveString(instance, "code", code);
		StaticInfo.mobile = et_mobile.getText().toString().trim();
		StaticInfo.uid = "" + jb.uid;

		try {
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SPUtil.saveString(this, "uid", StaticInfo.uid);
		SPUtil.saveString(instance, "mobile", StaticInfo.mobile);
		login();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends a running countdown so it stops posting to this activity's handler; the thread sees
		// the flag within about one second.
		stopCodeTime = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page timing for MobclickAgent; it is paired with onPageEnd in onPause under the same
		// page name.
		MobclickAgent.onPageStart("注册页面"); // 手动埋点
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("注册页面"); // 手动埋点
		MobclickAgent.onPause(this); // 统计时长
	}
}
