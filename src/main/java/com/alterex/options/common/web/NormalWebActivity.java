/*
 * Opens a sharing web page that tags shares as type "3" and, based on the intent, shows the share
 * button on the first page. It also turns a pay link into a launch of the payment screen.
 * dealWithPay takes the JSON after "linker_pay=", URL-decodes it, maps it into PayItem and passes
 * its fields to PayActivity as extras.
 */
package com.alterex.options.common.web;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.alterex.options.shop.PayActivity;
import com.alterex.util.net.GsonUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NormalWebActivity extends ShareWebActivity {

	private boolean isfirstshowshare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		// 获取是否第一个页面需要显示分享
		isfirstshowshare = getIntent().getExtras().getBoolean(
				"isfirstshowshare");
		setSharetype("3");
		setFirstPageShowShare(isfirstshowshare);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("普通web页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("普通web页面");
		MobclickAgent.onPause(this);
	}

	/**
	 * Filled by the JSON helper from the decoded pay link, so field names must match the JSON
	 * keys.
	 */
	class PayItem {
		public String discount;
		public String service_id;
		public String shop_name;
		public String direct_minus;
		public String direct_threshold;
	}

	@Override
	protected void dealWithPay(WebView view, String url) {
		super.dealWithPay(view, url);
		// 跳到支付页面

		int index = url.indexOf("linker_pay=");
		// 11 is the length of "linker_pay=", so the substring starts just after it;
		// "...linker_pay=%7B%22discount%22..." yields "%7B%22discount%22...".
		String json = url.substring(index + 11);

		try {
			// If decoding throws, json keeps the still-encoded text and that is what gets parsed.
			json = URLDecoder.decode(json, "UTF-8"); // 转码UTF8
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		PayItem payitem = GsonUtils.json2bean(json, PayItem.class);
		startActivity(new Intent(this, PayActivity.class).putExtra("shopname",
				payitem.shop_name).putExtra("discount", payitem.discount)
				.putExtra("card_id", payitem.service_id).putExtra("direct_minus", payitem.direct_minus)
				.putExtra("direct_threshold", payitem.direct_threshold)

		);
	}

}
