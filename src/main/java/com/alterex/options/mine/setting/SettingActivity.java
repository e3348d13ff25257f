/*
 * Runs the settings screen: each row opens a sub-screen, clears the cache, checks for updates,
 * quits the app or logs out. setupViews attaches the listeners. initialized opens the "tempsave"
 * preferences and shows the current cache size. The notification, account, privacy and blacklist
 * rows are for members only; visitors get the visitor dialog instead. Logout shows a confirm
 * dialog built by myBuilder. Confirming clears chat login, static data, stored preferences and the
 * ShopInfo table, then stroll posts a guest login. On success, loginSuccess saves the new api
 * base, uid and token and opens a fresh HomeActivity.
 */
package com.alterex.options.mine.setting;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.alterex.HomeActivity;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.user.LoginJB;
import com.alterex.util.AppConfigUtil;
import com.alterex.util.CacheUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.db.ChatRecordTable;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.alterex.util.visitorUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends ParentActivity {

	@ViewInject(R.id.btn_logout)
	RelativeLayout btn_logout;
	@ViewInject(R.id.btn_quit)
	RelativeLayout btn_quit;
	@ViewInject(R.id.ll_versioninfo)
	RelativeLayout ll_versioninfo;
	@ViewInject(R.id.ll_checkupdate)
	RelativeLayout ll_checkupdate;
	@ViewInject(R.id.newnotification) 
	RelativeLayout newnotification;
	@ViewInject(R.id.accountsetting) 
	RelativeLayout accountsetting;
	@ViewInject(R.id.privatesetting) 
	RelativeLayout privatesetting;
	@ViewInject(R.id.tv_cache)
	TextView tv_cache;
	@ViewInject(R.id.ll_cache)
	RelativeLayout ll_cache;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.ll_blacklist)
	RelativeLayout ll_blacklist;

	/**
	 * Formatted cache size shown in tv_cache. initialized seeds it with "0K", and it keeps its
	 * last value when getCacheSize throws.
	 */
	String cacheCount;
	Context context;
	private SharedPreferences sp;
	/**
	 * Dialog view inflated by the latest myBuilder call. logoutListener looks up the title, text
	 * and buttons in it, so myBuilder must run before those lookups.
	 */
	private View CustomView;

	OnClickListener notificationlistListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flag defaults to false when it has never been saved, so a fresh install is
			// treated as a visitor. The same gate is repeated in the account, privacy and
			// blacklist listeners.
			boolean isMember = SPUtil.getBoolean(SettingActivity.this, "isMember", false);
			if (isMember) {
				startActivity(new Intent(SettingActivity.this,
						NewMessageNotificationSettingActivity.class));
			} else {
				visitorUtil visitor = new visitorUtil(SettingActivity.this);
				visitor.getDialog();
			}

		}
	};
	
	OnClickListener cacheListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
				// The size is read again after cleaning. The finally block refreshes the label
				// even if reading fails; the old cacheCount is then shown.
				CacheUtil.cleanCache(context);
				try {
					cacheCount =CacheUtil.getCacheSize(SettingActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					tv_cache.setText(String.format(getString(R.string.clearcache), cacheCount));
				}
		}
	};

	OnClickListener accountListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isMember = SPUtil.getBoolean(SettingActivity.this, "isMember", false);
			if (isMember) {
				startActivity(new Intent(SettingActivity.this,
						AccountSettingActivity.class));
			} else {
				visitorUtil visitor = new visitorUtil(SettingActivity.this);
				visitor.getDialog();
			}
		}
	};

	OnClickListener privateListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isMember = SPUtil.getBoolean(SettingActivity.this, "isMember", false);
			if (isMember) {
				startActivity(new Intent(SettingActivity.this,
						PrivateSettingActivity.class));
			} else {
				visitorUtil visitor = new visitorUtil(SettingActivity.this);
				visitor.getDialog();
			}
		}
	};
	
	OnClickListener blacklistListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isMember = SPUtil.getBoolean(SettingActivity.this, "isMember", false);
			if (isMember) {
				startActivity(new Intent(SettingActivity.this,BlackListActivity.class));
			} else {
				visitorUtil visitor = new visitorUtil(SettingActivity.this);
				visitor.getDialog();
			}
		}
	};

	OnClickListener checkupdateListener = new OnClickListener() {
		public void onClick(View v) {
			UmengUpdateAgent.forceUpdate(SettingActivity.this);
					UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
						public void onUpdateReturned(int updateStatus,
								UpdateResponse updateInfo) {
							// Only statuses 0 to 3 are handled. Any other value gives the user no
							// feedback.
							switch (updateStatus) {
							case 0: // has update
								UmengUpdateAgent.showUpdateDialog(
										SettingActivity.this, updateInfo);
								break;
							case 1: // has no update
								Toast.makeText(SettingActivity.this, "当前已为最新版本",
										Toast.LENGTH_SHORT).show();
								break;
							case 2: // none wifi
								Toast.makeText(SettingActivity.this, "没有wifi连接， 只在wifi下更新",
										Toast.LENGTH_SHORT).show();
								break;
							case 3: // time out
								Toast.makeText(SettingActivity.this, "超时",
										Toast.LENGTH_SHORT).show();
								break;
							}
						}
					});

				}
	};

	OnClickListener versioninfoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(SettingActivity.this,
					VersionInfoActivity.class));
		}
	};

	OnClickListener quitListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
				// ECLAIR_MR1 is API level 7. Above it, the home screen is brought up and the
				// process is then ended with System.exit. On older levels, restartPackage is used
				// instead.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					System.exit(0);
				} else {
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					am.restartPackage(getPackageName());
				}
		}
	};

	OnClickListener logoutListener = new OnClickListener() {
		public void onClick(View v) {
			Builder builder = myBuilder();
			// show() both creates and displays the dialog. The buttons are wired afterwards
			// through CustomView, which myBuilder assigned in the line above.
			final AlertDialog dialog = builder.show();
			RelativeLayout layTitle = (RelativeLayout) CustomView
					.findViewById(R.id.customviewlayTitle);
			layTitle.setVisibility(View.GONE);
			TextView dialoginfo = (TextView) CustomView
					.findViewById(R.id.dialoginfo);
			dialoginfo.setText("退出后，您将无法收到店铺及朋友发送的消息！");
			Button btnconfirm = (Button) CustomView
					.findViewById(R.id.btnconfirm);
			btnconfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Teardown order: chat logout, static data, the cached chat list, the home
					// screen and the shop fragment reference. Preferences and the database are
					// cleared next, and only then is a guest login requested.
					EMChatManager.getInstance().logout();
					StaticInfo.clearData();
					
					// 清空本地数据库聊天记录list
					ChatRecordTable.chatRecordList = null;
					// The old home screen is finished here because loginSuccess starts a new
					// HomeActivity once the guest login succeeds.
					if(HomeActivity.instance !=null){
						HomeActivity.instance.finish();
					}
					if(ShopMainFragment.instance!= null){
						ShopMainFragment.instance = null;
					}
					SPUtil.saveboolean(getApplicationContext(), "loginstatus", false);
					// 清除首选项用户信息
					sp.edit().putString("avator", "").commit();
					sp.edit().putString("album", "").commit();
					sp.edit().putString("tempavator", "").commit();
					sp.edit().putString("tempalbum", "").commit();
					sp.edit().putBoolean("savestatus", false).commit();

					// 清空数据库
					DbUtils dbutils = DbUtils.create(context);
					try {

						dbutils.deleteAll(ShopInfo.class);

					} catch (DbException e) {
						e.printStackTrace();
					}
					// The guest request is asynchronous, so finish() runs before its response
					// arrives. loginSuccess later uses this activity as the context to start
					// HomeActivity.
					stroll();
					finish();									
				}
			});
			Button btncancel = (Button) CustomView
					.findViewById(R.id.btncancel);
			btncancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.mine_setting;
	}

	@Override
	protected void setupViews() {
		context = this;
		super.setTitle("设置");
		btn_right.setVisibility(View.GONE);
		btn_logout.setOnClickListener(logoutListener);
		btn_quit.setOnClickListener(quitListener);
		ll_blacklist.setOnClickListener(blacklistListener);
		ll_versioninfo.setOnClickListener(versioninfoListener);
		ll_checkupdate.setOnClickListener(checkupdateListener);
		newnotification.setOnClickListener(notificationlistListener);
		accountsetting.setOnClickListener(accountListener);
		privatesetting.setOnClickListener(privateListener);
		ll_cache.setOnClickListener(cacheListener);
	}

	@Override
	protected void initialized() {
		 // The logout confirm handler reads sp, so it depends on this assignment.
		 sp = getSharedPreferences("tempsave", MODE_PRIVATE);
		// Fallback shown when getCacheSize throws.
		cacheCount = "0K";
		try {
			cacheCount =CacheUtil.getCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			tv_cache.setText(String.format(getString(R.string.clearcache), cacheCount));
		}
	}

	/**
	 * Each call inflates a new customdialog view and overwrites CustomView. Lookups made right
	 * after a call therefore reach the dialog that was just shown.
	 */
	protected Builder myBuilder() {
		LayoutInflater inflater = getLayoutInflater();
		Builder builder = new AlertDialog.Builder(SettingActivity.this,
				AlertDialog.THEME_HOLO_LIGHT);
		// 获取自定义布局文件customdialog.xml的视图
		CustomView = inflater.inflate(R.layout.customdialog, null);
		return builder.setView(CustomView);
	}

	protected void onResume() {
		super.onResume();
		// The page name matches onPageEnd in onPause, so analytics records the time spent on this
		// screen.
		MobclickAgent.onPageStart("设置页面"); 
		MobclickAgent.onResume(this);          
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("设置页面"); 
		MobclickAgent.onPause(this);
	}
	/**
	 * Logs in again as a guest after logging out.
	 */
	private void stroll() {

		// The device UUID goes into the request URL as the guest token. The body carries the
		// location, client version and build, OS release, device info and an empty client_token.
		String guest_token = CommonUtils.getUUID(this);
		Map<String, Object> map = new HashMap<String, Object>();
		String phoneInfo = CommonUtils.getPhoneInfo();
		PackageInfo packinfo = CommonUtils.getVersionName(this);
		map.put("coordtype", NetURL.coordtype);
		map.put("lng", StaticInfo.longitude);
		map.put("lat", StaticInfo.latitude);
		map.put("client_type", "android");
		map.put("client_ver", packinfo.versionName);
		map.put("client_build",getResources().getString(R.string.app_build_version));
		map.put("client_os", android.os.Build.VERSION.RELEASE);
		map.put("client_info", phoneInfo);
		map.put("client_token", "");
		NetUtils.jsonObjectRequestPost(NetURL.GUESTLOGIN, new IRequest() {

			@Override
			public <T> void onResponse(int key, T t) {
				LoginJB jb = (LoginJB) t;
				// errcode 0 means success. A positive code shows errmsg and reports it to Bugly. A
				// negative code is ignored without notice.
				if (jb.errcode == 0) {
					loginSuccess(jb);

				} else if (jb.errcode > 0) {
					ToastUtil.showShort(SettingActivity.this, jb.errmsg);
					CrashReport.postCatchedException(new Throwable(jb.errmsg));
				}
			}
		}, NetURL.guestLogin(guest_token), LoginJB.class, map);
	}
	
	/**
	 * Stores the guest login data and opens the home screen.
	 */
	private void loginSuccess(LoginJB jb) {
		// Drops the last character of the returned base, for example "abc/" becomes "abc". The
		// same trimmed value is both set in NetURL and saved.
		String api = jb.api.substring(0, jb.api.length() - 1);
		NetURL.setNewBase(api);
		StaticInfo.uid = jb.uid + "";
		try {
			// The token is stored URL-encoded, both in NetURL.token and in preferences. If
			// encoding fails, NetURL.token keeps its previous value, and that value is what gets
			// saved below.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		SPUtil.saveString(this, "api", api);
		SPUtil.saveString(this, "uid", StaticInfo.uid);
		SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
		// Stores the SHA-1 of a fixed string as the guest's password hash.
		SPUtil.saveString(this, "pwdSHA1", Tools.SHA1("GUEST_PASSWORD_PLACEHOLDER"));
		// With isMember false, the member-only rows show the visitor dialog.
		SPUtil.saveboolean(this, "isMember", false);
		SPUtil.saveboolean(this, "loginstatus", true);
		AppConfigUtil appConfig = new AppConfigUtil(getApplicationContext());
		// App config is rebuilt after the new api base is set and before HomeActivity starts.
		appConfig.initAppConfig();
		startActivity(new Intent(this,HomeActivity.class));
		finish();
	}
}
