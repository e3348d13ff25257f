/*
 * Opens a pushed ad page from the url extra after the base web setup, adding the access token when
 * the type is "ad".
 */
package com.alterex.options.common.web;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseWebActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.umeng.analytics.MobclickAgent;

/**
 * 推送的广告页面：extra type 为 "ad"（自己的页面，带上 access_token）或 "extad"（外部页面，原样打开），extra url 为页面地址
 */
public class AdsWebActivity extends BaseWebActivity {

	private String type;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ads_web;
	}

	@Override
	protected void setupViews() {
		// Must run first, because the base setup creates mWebView.
		super.setupViews();
		setTitle("");
		type = getIntent().getExtras().getString("type");
		String url = getIntent().getExtras().getString("url");
		if (!CheckUtil.isEmpty(url)) {
			url = url.trim();
			if ("ad".equals(type)) {
				// Falls back to the stored token when the one in memory is empty.
				if (CheckUtil.isEmpty(NetURL.token)) {
					NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
				}
				// Appended with "&", so the url is expected to carry a query string already.
				url = url + "&access_token=" + NetURL.token;
			}
			// Without a network connection nothing loads and only a toast shows.
			if (CommonUtils.isNetWorkConnected(this)) {
				mWebView.loadUrl(url);
			} else {
				showToast("当前网络不可用,请检查");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("广告页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("广告页面");
		MobclickAgent.onPause(this);
	}

}
