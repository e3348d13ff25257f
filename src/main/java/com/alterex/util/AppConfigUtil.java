/*
 * Reports client details to the app-config endpoint and stores the reply locally. initAppConfig
 * builds a map of platform, version name, build string, OS release, active network type and screen
 * density, posts it, and on errcode 0 passes the parsed reply to initApp. A positive errcode is
 * sent to the crash reporter instead. initApp copies URLs, flags, prompts, pay options and the
 * login bulletin into shared preferences, then rebuilds the FuncListInfo table from the three
 * function lists.
 */
package com.alterex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.options.common.jsonbean.AppConfigJB;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class AppConfigUtil {
	/**
	 * Used for resources, system services, preferences and database access.
	 */
	Context context;

	public AppConfigUtil(Context context) {
		super();
		this.context = context;
	}

	public void initAppConfig() {
		Map<String, Object> map = new HashMap<String, Object>();
		PackageInfo packinfo = CommonUtils.getVersionName(context);
		//获取网络类型
		ConnectivityManager mConnectivityManager =  (ConnectivityManager) context  
	            .getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
	    // Stays empty when there is no active network or its type name is blank by
	    // CheckUtil.isEmpty, so client_net is still sent, just as an empty value.
	    String client_net = "";
	    if (mNetworkInfo != null&&!CheckUtil.isEmpty(mNetworkInfo.getTypeName())) {  
	    	client_net = mNetworkInfo.getTypeName() ;
	    } 
		
		map.put("client_type", "android");
		map.put("client_ver", packinfo.versionName);
		map.put("client_build", context.getResources().getString(R.string.app_build_version));
		map.put("client_os", Build.VERSION.RELEASE);
		map.put("client_net", client_net);
		map.put("client_size", CommonUtils.getDensity(context));
		// initApp is reached only through this callback, after the reply has been parsed as
		// AppConfigJB.
		NetUtils.jsonObjectRequestPost(NetURL.APPCONFIG, new IRequest() {
			@Override
			public <T> void onResponse(int key, T response) {
				AppConfigJB appCon = (AppConfigJB) response;
				// A negative errcode is neither stored nor reported.
				if (appCon.errcode == 0) {
					initApp(appCon);
				}else if(appCon.errcode>0){
					CrashReport.postCatchedException(new Throwable(appCon.errmsg));
				}
			}
		}, NetURL.appconfig(), AppConfigJB.class, map);
	}

	//设置app参数
	private void initApp(AppConfigJB jb) {
		// Each section is handled only when present, and a missing section leaves its previously
		// saved values unchanged.
		if(jb.urllist!=null){
			SPUtil.saveString(context, "url_baike", jb.urllist.url_baike);
			SPUtil.saveString(context, "url_active", jb.urllist.url_active);
			SPUtil.saveString(context, "url_discount", jb.urllist.url_discount);
			SPUtil.saveString(context, "url_mba", jb.urllist.url_mba);
			SPUtil.saveString(context, "url_mycard", jb.urllist.url_mycard);
			SPUtil.saveString(context, "url_mybill", jb.urllist.url_mybill);
			SPUtil.saveString(context, "url_myserve", jb.urllist.url_myserve);
			SPUtil.saveString(context, "url_mypay", jb.urllist.url_mypay);
		}
		if(jb.config!=null){
			// A flag is true only for the exact string "1"; "0", "true" or null all store false.
			if("1".equals(jb.config.display_type_list)){
				SPUtil.saveboolean(context, "display_type_list", true);
			}else{
				SPUtil.saveboolean(context, "display_type_list", false);
			}
			if("1".equals(jb.config.guest_choose_comm)){
				SPUtil.saveboolean(context, "guest_choose_comm", true);
			}else{
				SPUtil.saveboolean(context, "guest_choose_comm", false);
			}
		}
		if(jb.promptlist!=null){
			SPUtil.saveString(context, "openshop_after", jb.promptlist.openshop_after);
		}
		if(jb.paylist!=null){
			// If paylist exists but a method's entry is null, that method is stored as disabled.
			if(jb.paylist.alipay!=null&&"1".equals(jb.paylist.alipay.enabled)){
				SPUtil.saveboolean(context, "alipay", true);
			}else{
				SPUtil.saveboolean(context, "alipay", false);
			}
			if(jb.paylist.wxpay!=null&&"1".equals(jb.paylist.wxpay.enabled)){
				SPUtil.saveboolean(context, "wxpay", true);
			}else{
				SPUtil.saveboolean(context, "wxpay", false);
			}
		}
		if(jb.login!=null){
			// A null bulletin keeps whatever was saved before.
			if(jb.login.bulletin!=null)
				SPUtil.saveString(context, "bulletin", jb.login.bulletin);
		}
		DbUtils  dbutils = DbUtils.create(context);
		try {
			// The table is emptied before any list is read, so a reply with all three lists null
			// leaves it empty.
			dbutils.deleteAll(FuncListInfo.class);
			if (jb.func_discover_list != null) {
				for (int i = 0; i < jb.func_discover_list.size(); i++) {
					if (jb.func_discover_list.get(i) != null) {
						for (int j = 0; j < jb.func_discover_list.get(i).size(); j++) {
							if (jb.func_discover_list.get(i).get(j) != null) {
								// Null groups and items are skipped, but the loop indexes still
								// advance. If item 1 of group 0 is null, the next item is saved
								// with listIndex "0" and itemIndex "2"; both indexes are stored as
								// strings.
								FuncListInfo item = new FuncListInfo();
								// funcName tells apart the discover, my and myshop rows that share
								// the one table.
								item.setFuncName("discover");
								item.setItemId(jb.func_discover_list.get(i).get(j).id);
								item.setListIndex(i+"");
								item.setItemIndex(j+"");
								item.setItemName(jb.func_discover_list.get(i).get(j).name);
								item.setItemType(jb.func_discover_list.get(i).get(j).type);
								item.setItemThumbUrl(jb.func_discover_list.get(i).get(j).thumb_url);
								item.setItemUrl(jb.func_discover_list.get(i).get(j).url);
								dbutils.save(item);
							}
						}
					}
				}
			}

			if (jb.func_my_list != null) {
				for (int i = 0; i < jb.func_my_list.size(); i++) {
					if (jb.func_my_list.get(i) != null) {
						for (int j = 0; j < jb.func_my_list.get(i).size(); j++) {
							if (jb.func_my_list.get(i).get(j) != null) {
								FuncListInfo item = new FuncListInfo();
								item.setFuncName("my");
								item.setItemId(jb.func_my_list.get(i).get(j).id);
								item.setListIndex(i+"");
								item.setItemIndex(j+"");
								item.setItemName(jb.func_my_list.get(i).get(j).name);
								item.setItemType(jb.func_my_list.get(i).get(j).type);
								item.setItemThumbUrl(jb.func_my_list.get(i).get(j).thumb_url);
								item.setItemUrl(jb.func_my_list.get(i).get(j).url);
								dbutils.save(item);
							}
						}
					}
				}
			}
			if (jb.func_myshop_list != null) {
				for (int i = 0; i < jb.func_myshop_list.size(); i++) {
					if (jb.func_myshop_list.get(i) != null) {
						for (int j = 0; j < jb.func_myshop_list.get(i).size(); j++) {
							if (jb.func_myshop_list.get(i).get(j) != null) {
								FuncListInfo item = new FuncListInfo();
								item.setFuncName("myshop");
								item.setItemId(jb.func_myshop_list.get(i).get(j).id);
								item.setListIndex(i+"");
								item.setItemIndex(j+"");
								item.setItemName(jb.func_myshop_list.get(i).get(j).name);
								item.setItemType(jb.func_myshop_list.get(i).get(j).type);
								item.setItemThumbUrl(jb.func_myshop_list.get(i).get(j).thumb_url);
								item.setItemUrl(jb.func_myshop_list.get(i).get(j).url);
								dbutils.save(item);
							}
						}
					}
				}
			}
		} catch (DbException e) {
			// A DbException stops any remaining saves and is reported with its message only.
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}

	}

}
