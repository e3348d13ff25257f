/*
 * Web page for one shop news item, opened with a "newsid" extra. It passes that id with share type
 * "3" to the shared web screen, turns on sharing from the first page, and logs analytics page
 * views.
 */
package com.alterex.options.shop.news;

import android.os.Bundle;

import com.alterex.options.common.web.ShareWebActivity;
import com.umeng.analytics.MobclickAgent;

public class ShopNewsWebActivity extends ShareWebActivity {

	private String newsid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newsid = getIntent().getExtras().getString("newsid");
		setSharetype("3");
		setId(newsid);
		setFirstPageShowShare(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("优惠消息web页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("优惠消息web页面");
		MobclickAgent.onPause(this);
	}
}
