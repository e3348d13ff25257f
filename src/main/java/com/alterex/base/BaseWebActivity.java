/*
 * Hosts a JavaScript-enabled page for subclasses. Page titles go to the title bar and a progress
 * bar follows loading. Dial links open the phone dialer, links containing linker_pay= go to the
 * dealWithPay hook, and other links load in the same view. The back button and the back key both
 * step back through page history before leaving. Subclasses fill in the two hooks and must call
 * super.setupViews before they use mWebView.
 */
package com.alterex.base;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.alterex.ailink.R;

import com.alterex.util.view.ProgressWebView;

/**
 * 网页基类：标题、进度、返回时先后退网页
 */
public class BaseWebActivity extends ParentActivity {

	protected ProgressWebView mWebView;
	/* 标题栏 */
	protected View webtitle;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_baseweb;
	}

	@Override
	protected void setupViews() {
		webtitle = findViewById(R.id.webtitle);
		mWebView = (ProgressWebView) findViewById(R.id.baseweb_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setTitle(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden at 100 and shown again when a new load reports a lower value.
				if (newProgress == 100) {
					mWebView.getProgressbar().setVisibility(View.GONE);
				} else {
					if (mWebView.getProgressbar().getVisibility() == View.GONE)
						mWebView.getProgressbar().setVisibility(View.VISIBLE);
					mWebView.getProgressbar().setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a contains check, so any URL with "tel:" anywhere in it goes to the
				// dialer.
				if (url.contains("tel:")) {
					// 拨打电话
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				} else if (url.contains("linker_pay=")) {
					// 支付
					dealWithPay(view, url);
				} else {
					view.loadUrl(url);
				}
				// Every branch returns true, so the WebView never follows a link by itself; plain
				// links are loaded here through loadUrl.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				doSomethingOnPageFinished(view, url);
			}
		});
	}

	@Override
	protected void initialized() {
		// onCreate runs initGoback before initialized, so this listener replaces the one that only
		// finishes.
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						finish();
					}
				}
			});
		}
	}

	/**
	 * 网页加载完成后调用
	 */
	protected void doSomethingOnPageFinished(WebView view, String url) {
	}

	/**
	 * 网页中的支付链接（含 linker_pay=）
	 */
	protected void dealWithPay(WebView view, String url) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only while there is history; otherwise default handling closes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
