/*
 * Launch-time guide screen. When this activity is the task root and the installed versionCode is
 * higher than the one saved in its preferences, it saves the new code, shows full-screen guide
 * pages with page dots, and requests a one-time location fix; otherwise it goes straight to login.
 * The three buttons lead to login, to the same login screen without the login flag, or to a guest
 * login. The guest login stores the API base, uid and token, then opens community selection or the
 * home screen. The location listener fills the StaticInfo coordinates that the guest login request
 * sends.
 */
package com.alterex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.alterex.ailink.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.alterex.base.IRequest;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.options.user.LoginJB;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.util.AppConfigUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.GuideScrollLayout;
import com.alterex.util.view.OnViewChangeListener;
import com.alterex.util.view.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 引导页
 */
public class GuideActivity extends Activity implements OnViewChangeListener {

	/**
	 * Written false whenever the user leaves the guide through any of the three paths.
	 */
	private static final String SHOWFLAG = "ShowFlag";// 显示标识符
	/**
	 * Preference key for the versionCode that last showed the guide; the default 0 makes the guide
	 * appear on a first install.
	 */
	private static final String VERSIONCODE = "versioncode";
	private GuideScrollLayout mScrollLayout;
	private LinearLayout pointLLayout;
	private ImageView[] imgs;
	// 总的页数
	private int count;
	// 当前页的位置
	private int currentItem;
	private Button btn_login, btn_register, btn_stroll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 先判断是否显示这个界面，然后再设置页面布局，这样就可以不显示这个界面了
		if (!isTaskRoot()) {
			// A launch into an existing task closes this activity instead of showing the guide
			// again.
			finish();
		} else {
			MobclickAgent.openActivityDurationTrack(false);
			int oldcode = getPreferences(Context.MODE_PRIVATE).getInt(VERSIONCODE, 0);
			PackageInfo packinfo = CommonUtils.getVersionName(this);
			int currentCode = packinfo.versionCode;
			// For example, a saved 0 and an installed 12 show the guide and save 12; the next
			// start with 12 goes to login. The code is saved before the guide is shown, so leaving
			// partway through does not bring the guide back.
			if (currentCode > oldcode) {
				changeVersionCode(currentCode);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.guide_layout);
				initView();
			} else {
				startLoginActivity();
			}
		}

	}

	private void initView() {
		// Location is requested only when the guide is shown; the listener stops the client after
		// its first fix.
		myLocationListener = new MyLocationListener();// 初始化百度坐标系统
		FingertipApplication.instance.locationClient.registerLocationListener(myLocationListener);// 注册百度坐标系统监听器
		FingertipApplication.instance.locationClient.start();// 开启百度位置服务
		mScrollLayout = (GuideScrollLayout) findViewById(R.id.ScrollLayout);
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(onClick);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(onClick);
		btn_stroll = (Button) findViewById(R.id.btn_stroll);
		btn_stroll.setOnClickListener(onClick);
		// The dot container must hold at least as many ImageView children as there are pages, in
		// the same order.
		count = mScrollLayout.getChildCount();
		// 初始化对应屏幕的小图标
		imgs = new ImageView[count];
		// 选中引导页面的对应小图标，false表示不选中
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		// 当前页面对应的小图标为淡色
		imgs[currentItem].setEnabled(false);
		// currentItem is still 0 here, so the first dot is the disabled one that marks the current
		// page.
		mScrollLayout.SetOnViewChangeListener(this);
	}

	@Override
	public void OnViewChange(int position) {
		// 用来初始化当前position处的图标位置
		setcurrentPoint(position);
	}

	private void setcurrentPoint(int position) {
		// Out-of-range and unchanged positions are ignored. For example, with 3 pages, moving from
		// 0 to 2 re-enables dot 0 and disables dot 2.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_stroll:
				stroll();
				break;
			case R.id.btn_login:
				startLoginActivity();
				break;
			case R.id.btn_register:
				startRegisterActivity();
				break;
			}
		}
	};

	/**
	 * Guest login: posts the device, version and location data to the guest-login URL built from a
	 * device UUID. lat and lng are whatever the location listener has stored in StaticInfo by the
	 * time of the tap.
	 */
	private void stroll() {
		changeGuideStatus();
		// 游客登录
		String guest_token = CommonUtils.getUUID(this);
		Map<String, Object> map = new HashMap<String, Object>();
		String phoneInfo = CommonUtils.getPhoneInfo();
		PackageInfo packinfo = CommonUtils.getVersionName(this);
		map.put("coordtype", NetURL.coordtype);
		map.put("lng", StaticInfo.longitude);
		map.put("lat", StaticInfo.latitude);
		map.put("client_type", "android");
		map.put("client_ver", packinfo.versionName);// 这个的值应该是名称
		map.put("client_build", getResources().getString(R.string.app_build_version));// 这个的值应该为数字
		map.put("client_os", Build.VERSION.RELEASE);
		map.put("client_info", phoneInfo);
		map.put("client_token", "");
		NetUtils.jsonObjectRequestPost(NetURL.GUESTLOGIN, new IRequest() {
			@Override
			public <T> void onResponse(int key, T t) {
				LoginJB jb = (LoginJB) t;
				// errcode 0 is success; a positive code shows and reports errmsg; negative codes
				// get no response at all.
				if (jb.errcode == 0) {
					loginSuccess(jb);
				} else if (jb.errcode > 0) {
					ToastUtil.showShort(GuideActivity.this, jb.errmsg);
					CrashReport.postCatchedException(new Throwable(jb.errmsg));// 上传此次异常
				}
			}
		}, NetURL.guestLogin(guest_token), LoginJB.class, map);
	}

	private void loginSuccess(LoginJB jb) {
		// Drops the last character of the returned API base, for example "abc/" becomes "abc",
		// before setting it as the request base.
		String api = jb.api.substring(0, jb.api.length() - 1);
		NetURL.setNewBase(api);
		StaticInfo.uid = jb.uid + "";
		try {
			// The token is kept URL-encoded, both in NetURL.token and in preferences.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));// 上传此次异常
		}
		SPUtil.saveString(this, "api", api);
		SPUtil.saveString(this, "uid", StaticInfo.uid);
		SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
		// Stores the SHA1 of a fixed guest password string.
		SPUtil.saveString(this, "pwdSHA1", Tools.SHA1("GUEST_PASSWORD"));
		// 设置当前账户不是会员
		SPUtil.saveboolean(this, "isMember", false);
		SPUtil.saveboolean(this, "loginstatus", true);
		// 更新app配置文件
		AppConfigUtil appConfig = new AppConfigUtil(getApplicationContext());
		// Reloads the app configuration after the guest's API base and token have been set.
		appConfig.initAppConfig();
		// 跳转至选择小区
		boolean guest_choose_comm = SPUtil.getBoolean(this, "guest_choose_comm", true);
		if (guest_choose_comm) {
			startActivity(new Intent(this, SelectCommActivity.class).putExtra("action", "register").putExtra("singleCheck", true));
		} else {
			startActivity(new Intent(this, HomeActivity.class));
		}
		finish();
	}

	/**
	 * Passes loginstatus=true, which startRegisterActivity omits when starting the same activity.
	 */
	private void startLoginActivity() {
		changeGuideStatus();
		Intent intent = new Intent(this, NewLoginActivity.class);
		intent.putExtra("loginstatus", true);
		startActivity(intent);
		finish();
	}

	private void changeGuideStatus() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOWFLAG, false);
		editor.commit();
	}

	private void changeVersionCode(int currentcode) {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(VERSIONCODE, currentcode);
		editor.commit();

	}

	private void startRegisterActivity() {
		changeGuideStatus();
		Intent intent = new Intent(this, NewLoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("引导页面"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("引导页面"); // 统计页面
		MobclickAgent.onPause(this);
	}

	/**
	 * Copies the coordinates into StaticInfo whatever the location type, then stops the client and
	 * unregisters itself, so only the first fix is kept.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i("GuideActivity", "定位 error code:" + location.getLocType() + ",位置:" + location.getLatitude() + "," + location.getLongitude());

			// 赋值操作
			StaticInfo.latitude = location.getLatitude();
			StaticInfo.longitude = location.getLongitude();

			// 定位一次后停止服务
			FingertipApplication.instance.locationClient.stop();
			FingertipApplication.instance.locationClient.unRegisterLocationListener(myLocationListener);// 取消注册百度坐标系统监听器
		}
	}

	/**
	 * Assigned in initView and used by the listener to unregister itself.
	 */
	MyLocationListener myLocationListener;

}
