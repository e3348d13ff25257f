/*
 * Shows two web pages on one screen, a card list and a discount list, each in its own
 * ProgressWebView, switched by a radio group in the title bar. setupViews reads both base URLs
 * from SPUtil, loads each with the access token appended, then registers tabListener and checks
 * btn_card so the card view starts shown. The tab field is shared by the listener, the back button
 * and onKeyDown, and picks which view back navigation acts on. initialized adds JavaScript,
 * progress bars, page titles and link handling, where same-host links get the token added and tel:
 * links open the dialer.
 */
package com.alterex.options.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.view.ProgressWebView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的优惠
 * 
 */
public class MyDiscountWebActivity extends ParentActivity {

	@ViewInject(R.id.left_baseweb_webview)
	protected ProgressWebView left_webview;
	@ViewInject(R.id.right_baseweb_webview)
	protected ProgressWebView right_webview;
	protected Button btn_right;
	protected RadioGroup rgp_discount;
	protected RadioButton btn_coupon, btn_card;
	protected TextView title;
	/**
	 * Both default to "" rather than null, so getUrlLoad and isPageHost can test or trim them
	 * without a null check.
	 */
	private String discountUrl = "", cardUrl = "";
	/**
	 * 1 means the card tab (left_webview) is shown, 2 means the discount tab (right_webview) is
	 * shown.
	 */
	private int tab = 1;

	/**
	 * 标签触发的事件 btn_card： 卡券点击 btn_coupon： 优惠点击
	 */
	private RadioGroup.OnCheckedChangeListener tabListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.btn_discount: // 优惠列表
				// The btn_discount id belongs to the button held in btn_coupon, so this case
				// highlights btn_coupon and shows the right view.
				tab = 2;
				left_webview.setVisibility(View.GONE);
				right_webview.setVisibility(View.VISIBLE);
				btn_coupon.setTextColor(getResources()
						.getColor(R.color.titlebar));
				btn_card.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.btn_card: // 卡券列表
				tab = 1;
				left_webview.setVisibility(View.VISIBLE);
				right_webview.setVisibility(View.GONE);
				btn_card.setTextColor(getResources().getColor(R.color.titlebar));
				btn_coupon
						.setTextColor(getResources().getColor(R.color.white));
				break;
			// Any other id, such as -1 after the group's check is cleared, falls back to the card
			// tab state.
			default:
				tab = 1;
				left_webview.setVisibility(View.VISIBLE);
				right_webview.setVisibility(View.GONE);
				btn_card.setTextColor(getResources().getColor(R.color.titlebar));
				btn_coupon
						.setTextColor(getResources().getColor(R.color.white));
				break;
			}
		}
	};

	@Override
	protected void setupViews() {
		// 自定义头部
		setTitle("");
		// A missing key yields "", which makes getUrlLoad skip loading that view.
		discountUrl = SPUtil.getString(this, "url_discount",
				"");
		cardUrl = SPUtil.getString(this, "url_mycard", "");
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		rgp_discount = (RadioGroup) findViewById(R.id.rgp_discount);
		rgp_discount.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setVisibility(View.GONE);
		btn_coupon = (RadioButton) findViewById(R.id.btn_discount);
		btn_card = (RadioButton) findViewById(R.id.btn_card);

		getUrlLoad(cardUrl, left_webview); // 加载卡券列表网址
		getUrlLoad(discountUrl, right_webview); // 加载优惠网址

		// The listener is set before checking btn_card so that the check change reaches it and
		// sets visibility, colours and tab.
		rgp_discount.setOnCheckedChangeListener(tabListener);
		btn_card.setChecked(true);
	}

	/**
	 * 在网址后附加令牌并加载
	 * 
	 * @param url
	 * @param mWebView
	 */
	private void getUrlLoad(String url, final ProgressWebView mWebView) {
		// With no stored URL the view is left unloaded.
		if (CheckUtil.isEmpty(url)) {
			return;
		}
		// NetURL.token is static and shared, so it is read from preferences only while it is still
		// empty.
		if (CheckUtil.isEmpty(NetURL.token)) {
			NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
		}
		url = url.trim() + "&access_token=" + NetURL.token;
		// When offline only a toast is shown; nothing here retries the load later.
		if (CommonUtils.isNetWorkConnected(this)) {
			mWebView.loadUrl(url);
		} else {
			showToast("当前网络不可用,请检查");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name here must match the one passed to onPageEnd in onPause.
		MobclickAgent.onPageStart("我的优惠");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的优惠");
		MobclickAgent.onPause(this);
	}

	@Override
	protected int getLayoutId() {
		// 自定义布局
		return R.layout.activity_mycard;
	}

	@Override
	protected void initialized() {
		left_webview.getSettings().setJavaScriptEnabled(true);
		right_webview.getSettings().setJavaScriptEnabled(true);
		// btn_goback comes from ParentActivity and may be absent from this layout, hence the null
		// check.
		if (null != btn_goback) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same rule as the hardware back key in onKeyDown: go back in the shown view's
					// history, else close.
					if (tab == 1 && left_webview.canGoBack()) {
						left_webview.goBack();
					} else if (tab == 2 && right_webview.canGoBack()) {
						right_webview.goBack();
					} else {
						finish();
					}
				}
			});
		}

		// 设置网页加载
		left_webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Both views set the activity title, so the title comes from whichever view
				// received a title last, even a hidden one.
				setTitle(title);
			}

			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again if hidden and sets its
				// progress.
				if (newProgress == 100) {
					left_webview.getProgressbar().setVisibility(View.GONE);
				} else {
					if (left_webview.getProgressbar().getVisibility() == View.GONE)
						left_webview.getProgressbar().setVisibility(
								View.VISIBLE);
					left_webview.getProgressbar().setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// 设置网页加载
		right_webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setTitle(title);
			}

			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					right_webview.getProgressbar().setVisibility(View.GONE);
				} else {
					if (right_webview.getProgressbar().getVisibility() == View.GONE)
						right_webview.getProgressbar().setVisibility(
								View.VISIBLE);
					right_webview.getProgressbar().setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		// 设置网页响应
		left_webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The test matches "tel:" anywhere in the URL, not only as a scheme prefix.
				if (url.contains("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else {
					if (isPageHost(url) && Uri.parse(url.trim()).getQueryParameter("access_token") == null) {
						if (CheckUtil.isEmpty(NetURL.token)) {
							NetURL.token = SPUtil.getString(
									MyDiscountWebActivity.this,
									NetURL.SP_ACCESSTOKEN, "");
						}
						url = url.trim() + (url.contains("?") ? "&" : "?") + "access_token=" + NetURL.token;
					}
					view.loadUrl(url);
				}
				// Returning true in every case means the WebView never loads the link itself; the
				// loadUrl call above does it.
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so the page is not shown.
				handler.cancel();
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Keeps the title bar in step with this view's history after each page load.
				doSomethingOnPageFinished(view, url);
			}
		});

		// 设置网页响应
		right_webview.setWebViewClient(new WebViewClient() {
			// Same link, token, dialer and SSL handling as left_webview.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else {
					if (isPageHost(url) && Uri.parse(url.trim()).getQueryParameter("access_token") == null) {
						if (CheckUtil.isEmpty(NetURL.token)) {
							NetURL.token = SPUtil.getString(
									MyDiscountWebActivity.this,
									NetURL.SP_ACCESSTOKEN, "");
						}
						url = url.trim() + (url.contains("?") ? "&" : "?") + "access_token=" + NetURL.token;
					}
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				doSomethingOnPageFinished(view, url);
			}
		});
	}

	/**
	 * Compares hosts case-insensitively; a URL with no host, such as a relative one, is never a
	 * page host.
	 */
	private boolean isPageHost(String url) {
		String host = Uri.parse(url.trim()).getHost();
		if (host == null) {
			return false;
		}
		// An empty base URL parses to a null host, and equalsIgnoreCase(null) is false, so it
		// matches nothing.
		return host.equalsIgnoreCase(Uri.parse(cardUrl.trim()).getHost())
				|| host.equalsIgnoreCase(Uri.parse(discountUrl.trim())
						.getHost());
	}

	/**
	 * When the finished view has history the page title replaces the tabs; back at the first page
	 * the tabs return. The view passed in is the one that finished, which may be the hidden one.
	 */
	protected void doSomethingOnPageFinished(WebView view, String url) {
		if (view.canGoBack()) {
			title.setVisibility(View.VISIBLE);
			rgp_discount.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.GONE);
			rgp_discount.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed either way, so ParentActivity never sees a back press from here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tab == 1 && left_webview.canGoBack()) {
				left_webview.goBack();
			} else if (tab == 2 && right_webview.canGoBack()) {
				right_webview.goBack();
			} else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
