/*
 * Shows a bulletin page in a web view sized to a share of the screen. setupViews reads optional
 * "out_url", "out_width" and "out_ratio" extras. It then takes 80% of the display width and 73% of
 * its height, and resizes the web view and its container on the UI thread. It loads either the
 * extra URL or a one-shot URL saved under "bulletin", with client type, size and token query
 * parameters added. onResume and onPause open and close the page in the analytics agent.
 */
package com.alterex.options.common.web;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseWebActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.umeng.analytics.MobclickAgent;

public class BulletinWebActivity extends BaseWebActivity {
	private String out_url;
	private String out_width;
	private String out_ratio;
	private LinearLayout ll_webview;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_strollweb;
	}

	/**
	 * Hold 80% and 73% of the display size once setupViews runs; they set the default web view box
	 * and the width and height query parameters.
	 */
	int screenwidth, screenheight;

	@Override
	protected void setupViews() {
		super.setupViews();
		setTitle("");
		if (getIntent() != null && getIntent().getExtras() != null) {
			out_url = getIntent().getExtras().getString("out_url");
			out_width = getIntent().getExtras().getString("out_width");
			out_ratio = getIntent().getExtras().getString("out_ratio");
		}
		ll_webview = (LinearLayout) findViewById(R.id.ll_webview);
		webtitle.setVisibility(View.GONE);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度
		int densityDpi = metric.densityDpi; // 屏幕密度DPI
		screenwidth = wm.getDefaultDisplay().getWidth();
		screenheight = wm.getDefaultDisplay().getHeight();
		// For example, a 1080x1920 display gives 864 and 1401, since 1920 * 0.73 = 1401.6 is
		// truncated.
		screenwidth = (int) (screenwidth * 0.8);
		screenheight = (int) (screenheight * 0.73);

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The casts require mWebView to sit inside a LinearLayout and ll_webview inside a
				// RelativeLayout, or they throw ClassCastException.
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mWebView.getLayoutParams(); // 取控件当前的布局参数
				// Both extras are needed to use the custom size: width = screenwidth * out_width
				// and height = that width / out_ratio. For example, 864, "0.5" and "2" give 432 by
				// 216; otherwise the default 80%/73% box is used.
				if (!CheckUtil.isEmpty(out_width)
						&& !CheckUtil.isEmpty(out_ratio)) {
					linearParams.width = (int) (screenwidth * Double
							.parseDouble(out_width));// 按传入的宽度比例设置宽
					linearParams.height = (int) (screenwidth
							* Double.parseDouble(out_width) / Double
							.parseDouble(out_ratio));// 按宽高比设置高
				} else {
					linearParams.height = screenheight;
					linearParams.width = screenwidth;
				}

				mWebView.setLayoutParams(linearParams);

				android.widget.RelativeLayout.LayoutParams relative_linearParams = (android.widget.RelativeLayout.LayoutParams) ll_webview
						.getLayoutParams();
				// The container is kept 5 pixels larger than the web view in each dimension.
				relative_linearParams.height = linearParams.height + 5;
				relative_linearParams.width = linearParams.width + 5;
				ll_webview.setLayoutParams(relative_linearParams);

			}
		});

		// Clearing the preference right after reading it makes the saved URL one-shot, so a later
		// opening without "out_url" loads nothing.
		String url = SPUtil.getString(this, "bulletin", "");
		SPUtil.saveString(this, "bulletin", "");
		// If the shared static token is empty, it is restored from the stored access token so the
		// appended parameter is filled.
		if (CheckUtil.isEmpty(NetURL.token)) {
			NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
		}

		// A passed "out_url" takes precedence over the saved URL. Parameters are joined with "&",
		// so the URL must already carry a query string.
		if (!CheckUtil.isEmpty(out_url)) {
			out_url = out_url.trim();
			out_url = out_url + "&client_type=android&width=" + screenwidth
					+ "&height=" + screenheight + "&access_token=" + NetURL.token;
			if (CommonUtils.isNetWorkConnected(this)) {
				mWebView.loadUrl(out_url);
			} else {
				showToast("当前网络不可用,请检查");
			}
		} else if (!CheckUtil.isEmpty(url)) {
			url = url.trim();
			url = url + "&client_type=android&width=" + screenwidth + "&height="
					+ screenheight + "&access_token=" + NetURL.token;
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
		MobclickAgent.onPageStart("公告栏页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("公告栏页面");
		MobclickAgent.onPause(this);
	}

}
