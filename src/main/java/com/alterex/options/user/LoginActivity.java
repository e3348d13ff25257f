/*
 * Logs a user in with a phone number and password, or as a guest, and on start re-logs in without
 * showing the form when a saved loginstatus flag is set and a network is present. The password is
 * hashed as SHA1 of mobile^password, and the hash is kept in SPUtil preferences and StaticInfo. It
 * is posted with client metadata through NetUtils, which calls back onResponse keyed by
 * NetURL.LOGIN or NetURL.GUESTLOGIN. A successful reply rebases NetURL, stores the URL-encoded
 * token and uid, reloads app config, opens the home screen or community picker, and finishes this
 * activity.
 */
package com.alterex.options.user;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.HomeActivity;
import com.alterex.base.IRequest;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.util.AppConfigUtil;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.alterex.util.widget.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * [用户登录]<br/>
 */
public class LoginActivity extends Activity implements IRequest {

	/* 返回按钮 */
	@ViewInject(R.id.btn_goback)
	protected ImageButton btn_goback;

	@ViewInject(R.id.btn_register)
	Button btn_register;
	@ViewInject(R.id.btn_login)
	Button btn_login;
	@ViewInject(R.id.btn_pwd_forget)
	TextView btn_pwd_forget;

	@ViewInject(R.id.et_loginname)
	EditText et_loginname;
	@ViewInject(R.id.et_password)
	EditText et_password;
	@ViewInject(R.id.ib_search_clear_name)
	ImageButton ib_search_clear_name;
	@ViewInject(R.id.ib_search_clear_pass)
	ImageButton ib_search_clear_pass;
	@ViewInject(R.id.progressbar)
	ProgressBar progressbar;
	@ViewInject(R.id.alterex_img)
	ImageView alterex_img;
	@ViewInject(R.id.root)
	RelativeLayout root;// 登陆layout
	@ViewInject(R.id.btn_stroll)
	Button btn_stroll;

	/**
	 * Phone number of the login in progress, set from the form or from preferences before the
	 * request; loginSuccess reads it when the reply arrives.
	 */
	String mobile;

	@ViewInject(R.id.title)
	protected TextView title;

	protected LoadingDialog loadingDialog;

	/**
	 * Shows the name clear button only while the field holds at least one character; onTextChanged
	 * sees the new text, so clearing hides the button at once.
	 */
	private TextWatcher nametextChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			if (s.length() > 0) {// 1..n
				ib_search_clear_name.setVisibility(View.VISIBLE);
			} else {
				ib_search_clear_name.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable edit) {
		}
	};

	/**
	 * Same rule as the name watcher, for the password clear button.
	 */
	private TextWatcher passtextChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			if (s.length() > 0) {// 1..n
				ib_search_clear_pass.setVisibility(View.VISIBLE);
			} else {
				ib_search_clear_pass.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable edit) {
		}
	};

	private View.OnClickListener searchClearNameclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing the Editable fires nametextChangeListener with length 0, which hides this
			// button again.
			et_loginname.getText().clear();
		}
	};

	private View.OnClickListener searchClearPassclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			et_password.getText().clear();
		}
	};

	/**
	 * 登陆
	 */
	private View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The request is sent only when CheckUtil.checkNull reports neither field empty;
			// otherwise only a toast shows.
			if (!CheckUtil.checkNull(et_loginname)
					&& !CheckUtil.checkNull(et_password)) {
				hideSoftKeyboard();
				mobile = et_loginname.getText().toString().trim();
				String pwd = et_password.getText().toString().trim();
				// Trimmed mobile and password are joined with '^', e.g. mobile 123 and password
				// abc hash SHA1("123^abc"); onCreate rebuilds a hash in the same form from a saved
				// password.
				String pwdSHA1 = Tools.SHA1(mobile + "^" + pwd);
				StaticInfo.pwdSHA1 = pwdSHA1;

				// The hash is persisted for auto-login, and the plain 'pass' entry is blanked so
				// only the hash remains stored.
				SPUtil.saveString(LoginActivity.this, "pwdSHA1", pwdSHA1);
				SPUtil.saveString(LoginActivity.this, "pass", "");

				// 提交登录信息 封装
				Map<String, Object> map = new HashMap<String, Object>();
				// The same five client keys are sent by auto-login in onCreate; the guest request
				// adds location and an empty client_token.
				String phoneInfo = CommonUtils.getPhoneInfo();
				PackageInfo packinfo = CommonUtils.getVersionName(LoginActivity.this);
				map.put("client_type", "android");
				map.put("client_ver", packinfo.versionName);
				map.put("client_build", getResources().getString(R.string.app_build_version));
				map.put("client_os", Build.VERSION.RELEASE);
				map.put("client_info", phoneInfo);

				// The reply comes back through onResponse under NetURL.LOGIN, parsed as LoginJB;
				// the progress bar stays visible until that callback hides it on error or in
				// loginSuccess.
				NetUtils.jsonObjectRequestPost(NetURL.LOGIN, LoginActivity.this,
						NetURL.login(mobile, pwdSHA1), LoginJB.class, map);
				progressbar.setVisibility(View.VISIBLE);
			} else {
				showToast("登录名和密码不能为空");
			}

		}
	};

	/**
	 * 注册
	 */
	private View.OnClickListener registerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(LoginActivity.this,
					NewLoginActivity.class));
		}
	};

	/**
	 * 忘记密码
	 */
	private View.OnClickListener pwdForgetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(LoginActivity.this,
					PasswordForgetActivity.class));
		}
	};

	/**
	 * 游客登陆
	 */
	private View.OnClickListener strollListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The guest identity is a device UUID from CommonUtils, and the reply arrives under
			// NetURL.GUESTLOGIN.
			String guest_token = CommonUtils.getUUID(LoginActivity.this);

			Map<String, Object> map = new HashMap<String, Object>();
			String phoneInfo = CommonUtils.getPhoneInfo();
			PackageInfo packinfo = CommonUtils.getVersionName(LoginActivity.this);
			// Location is whatever StaticInfo holds at click time.
			map.put("coordtype", NetURL.coordtype);
			map.put("lng", StaticInfo.longitude);
			map.put("lat", StaticInfo.latitude);
			map.put("client_type", "android");
			map.put("client_ver", packinfo.versionName);
			map.put("client_build", getResources().getString(R.string.app_build_version));
			map.put("client_os", Build.VERSION.RELEASE);
			map.put("client_info", phoneInfo);
			map.put("client_token", "");
			NetUtils.jsonObjectRequestPost(NetURL.GUESTLOGIN, LoginActivity.this, NetURL.guestLogin(guest_token), LoginJB.class, map);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Auto-login needs both the loginstatus flag, written true in loginSuccess, and a network;
		// with the flag but no network the form is shown with a toast instead.
		boolean is_logined = SPUtil.getBoolean(this, "loginstatus", false);
		if (is_logined && com.easemob.util.NetUtils.hasNetwork(this)) {// 如果已经登录且有网络,就直接登录
			// On this path only the launch layout is set and ViewUtils.inject is not run, so
			// injected fields such as progressbar stay null; the response handlers guard
			// progressbar with null checks.
			setContentView(R.layout.launchpage);
			mobile = SPUtil.getString(this, "mobile", "0");
			String pwdSHA1 = SPUtil.getString(this, "pwdSHA1", null);
			// When no hash is saved, one is derived from the 'pass' entry as SHA1(mobile^pass) and
			// saved; 'pass' is blanked afterwards in either case.
			if (pwdSHA1 == null || pwdSHA1.length() == 0) {
				String pwd = SPUtil.getString(this, "pass", "0");
				pwdSHA1 = Tools.SHA1(mobile + "^" + pwd);
				SPUtil.saveString(this, "pwdSHA1", pwdSHA1);
			}
			SPUtil.saveString(this, "pass", "");
			StaticInfo.pwdSHA1 = pwdSHA1;

			// 提交登录信息 封装
			Map<String, Object> map = new HashMap<String, Object>();
			String phoneInfo = CommonUtils.getPhoneInfo();
			PackageInfo packinfo = CommonUtils.getVersionName(this);
			map.put("client_type", "android");
			map.put("client_ver", packinfo.versionName);
			map.put("client_build", getResources().getString(R.string.app_build_version));
			map.put("client_os", Build.VERSION.RELEASE);
			map.put("client_info", phoneInfo);

			NetUtils.jsonObjectRequestPost(NetURL.LOGIN, this,
					NetURL.login(mobile, pwdSHA1), LoginJB.class, map);
		} else {
			// The layout comes from the overridable getLayoutId, and injection must run before
			// setupViews, which uses the injected fields.
			setContentView(getLayoutId());
			ViewUtils.inject(this);

			if (is_logined) {
				showToast("没有网络连接，无法自动登录");
			}

			loadingDialog = new LoadingDialog(this, null);
			initGoback();
			setupViews();
			initialized();
		}
	}

	/**
	 * Subclasses can override this to use another layout with the same view ids.
	 */
	protected int getLayoutId() {
		return R.layout.login;
	}

	protected void setupViews() {
		btn_login.setOnClickListener(loginListener);
		btn_register.setOnClickListener(registerListener);
		btn_pwd_forget.setOnClickListener(pwdForgetListener);
		btn_stroll.setOnClickListener(strollListener);

		String mobileL = SPUtil.getString(this, "mobile", null);
		// setText runs before nametextChangeListener is added below, so the clear button must be
		// made visible by hand here.
		if (mobileL != null) {
			et_loginname.setText(mobileL);
			ib_search_clear_name.setVisibility(View.VISIBLE);
			et_password.setFocusable(true);
		}
		et_loginname.addTextChangedListener(nametextChangeListener);
		et_password.addTextChangedListener(passtextChangeListener);
		ib_search_clear_name.setOnClickListener(searchClearNameclickListener);
		ib_search_clear_pass.setOnClickListener(searchClearPassclickListener);
		controlKeyboardLayout(root, btn_login);
	}

	/**
	 * [视图自适应。 自适应键盘来显示相应的控件，且监听键盘高度，让按钮在键盘的上端]<br/>
	 *
	 * @param root        根节点
	 * @param scrollToView 在输入法挡住下面view时让root滚动到scrollToView的位置
	 */
	private void controlKeyboardLayout(final View root,
									   final View scrollToView) {
		// Runs on every global layout pass, so the scroll is recomputed whenever the keyboard
		// opens or closes; when hidden, root scrolls back to 0.
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						// 获取root在窗体的可视区域
						root.getWindowVisibleDisplayFrame(rect);
						// 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
						int rootInvisibleHeight = root.getRootView()
								.getHeight() - rect.bottom;
						// 若不可视区域高度大于100，则键盘显示
						if (rootInvisibleHeight > 100) {
							int[] location = new int[2];
							// 获取scrollToView在窗体的坐标
							scrollToView.getLocationInWindow(location);
							// 计算root滚动高度，使scrollToView在可见区域的底部
							int srollHeight = (location[1] + scrollToView
									.getHeight()) + Tools.dip2px(LoginActivity.this, 10.0F) - rect.bottom;
							// Example: button top at 1200 px, height 120, dip2px giving 30,
							// visible bottom 1100 → scroll 250, leaving the button bottom 10 dp
							// above the visible edge.
							root.scrollTo(0, srollHeight);
						} else {
							// 键盘隐藏
							root.scrollTo(0, 0);
						}
					}
				});
	}

	//隐藏键盘
	void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Any view's token in this window works; et_password is used because it belongs to the
		// login form.
		imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
	}

	protected void initialized() {
		// Html.fromHtml interprets the font tag so the link text is drawn in that color.
		btn_pwd_forget.setText(Html.fromHtml("<font color='#6595F7'>忘记密码？</font>"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResponse(int key, T t) {
		// Only errcode 0 (success) and positive codes (error with message) are handled; a negative
		// errcode matches neither branch and changes nothing.
		switch (key) {
			case NetURL.LOGIN:
				LoginJB jb = (LoginJB) t;
				if (jb.errcode == 0) {
					loginSuccess(jb);
				} else if (jb.errcode > 0) {
					showToast(jb.errmsg);
					if (progressbar != null) {
						progressbar.setVisibility(View.GONE);
					}
					// When loginstatus is still saved, as on the auto-login path whose launch
					// layout has no form, a rejected login finishes the activity.
					if (SPUtil.getBoolean(this, "loginstatus", false)) { // 如果已经登陆了就结束当前activity
						finish();
					}
				}
				break;

			case NetURL.GUESTLOGIN:
				LoginJB ljb = (LoginJB) t;
				if (ljb.errcode == 0) {
					strollSuccess(ljb);
				} else if (ljb.errcode > 0) {
					ToastUtil.showShort(LoginActivity.this, ljb.errmsg);
					// Guest login failures are also reported to crash reporting as caught
					// exceptions.
					CrashReport.postCatchedException(new Throwable(ljb.errmsg));
				}
				break;
		}
	}

	/**
	 * 游客模式登陆成功
	 *
	 * @param jb
	 */
	private void strollSuccess(LoginJB jb) {
		// A running HomeActivity is finished first so that only the newly started screen remains.
		if (HomeActivity.instance != null)
			HomeActivity.instance.finish();

		String url_ad = "";
		if (jb.urllist != null)
			url_ad = jb.urllist.url_ad;

		// The last character of the server's api base is dropped before it becomes the new base,
		// e.g. an api 20 characters long keeps its first 19.
		NetURL.setNewBase(jb.api.substring(0, jb.api.length() - 1));
		StaticInfo.uid = jb.uid + "";
		try {
			// The token is stored already URL-encoded, both in NetURL.token and in preferences; if
			// encoding fails, NetURL.token keeps its previous value.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}

		SPUtil.saveString(this, "uid", StaticInfo.uid);
		SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);


		// A guest gets a fixed hash in place of a user hash, isMember is false, and loginstatus is
		// not written here.
		SPUtil.saveString(this, "pwdSHA1", Tools.SHA1("YOUR_GUEST_KEY"));
		SPUtil.saveboolean(this, "isMember", false);

		AppConfigUtil appConfig = new AppConfigUtil(getApplicationContext());
		appConfig.initAppConfig();
		// guest_choose_comm defaults to true, so a guest with no saved choice goes to
		// SelectCommActivity in register, single-select mode.
		boolean guest_choose_comm = SPUtil.getBoolean(this, "guest_choose_comm", true);
		if (guest_choose_comm)
			startActivity(new Intent(LoginActivity.this, SelectCommActivity.class).putExtra("action", "register").putExtra("singleCheck", true));
		else
			startActivity(new Intent(LoginActivity.this, HomeActivity.class));

		finish();
	}

	/**
	 * [登陆成功]<br/>
	 */
	private void loginSuccess(LoginJB jb) {
		String url = "";
		if (HomeActivity.instance != null)
			HomeActivity.instance.finish();
		if (jb.urllist != null)
			url = jb.urllist.url_ad;
		if (progressbar != null)
			progressbar.setVisibility(View.GONE);

		// Same base rewrite as for guests: the final character of api is removed.
		NetURL.setNewBase(jb.api.substring(0, jb.api.length() - 1));

		StaticInfo.mobile = mobile;
		StaticInfo.uid = jb.uid + "";
		try {
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		SPUtil.saveString(this, "mobile", StaticInfo.mobile);
		SPUtil.saveString(this, "uid", StaticInfo.uid);
		// With loginstatus true, the next onCreate tries auto-login with the saved mobile and
		// pwdSHA1.
		SPUtil.saveboolean(this, "loginstatus", true);
		SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
		SPUtil.saveboolean(this, "isMember", true);

		AppConfigUtil appConfig = new AppConfigUtil(this);
		appConfig.initAppConfig();

		Intent in = new Intent(LoginActivity.this, HomeActivity.class);
		// weburl carries urllist.url_ad, or an empty string when the reply has no urllist.
		in.putExtra("weburl", url);
		startActivity(in);
		finish();
	}

	/**
	 * [设置标题]<br/>
	 */
	protected void setTitle(String text) {
		// The view is looked up again, so this works on either layout path; layouts without
		// R.id.title leave it unchanged.
		title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setText(text);
		}
	}

	/**
	 * [初始化返回按钮]<br/>
	 */
	protected void initGoback() {
		// The listener is attached only when the current layout has a back button.
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * [检测输入框是否为空]<br/>
	 */
	protected boolean checkNull(EditText e, String name) {
		boolean isNull = false;
		// Whitespace-only text counts as empty after trim, returning true with a toast naming the
		// field; the EditText overload is picked when the argument's static type is EditText.
		if ("".equals(e.getText().toString().trim())) {
			showToast(name + "不能为空");
			isNull = true;
		}
		return isNull;
	}

	/**
	 * [检测输入框是否为空]<br/>
	 */
	protected boolean checkNull(TextView e, String name) {
		boolean isNull = false;
		if ("".equals(e.getText().toString().trim())) {
			showToast(name + "不能为空");
			isNull = true;
		}
		return isNull;
	}

	/**
	 * [显示简单的Toast]<br/>
	 */
	protected void showToast(String msg) {
		ToastUtil.showShort(this, msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("登录页面"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("登录页面");
		MobclickAgent.onPause(this);
	}
}
