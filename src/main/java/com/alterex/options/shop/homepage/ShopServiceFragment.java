/*
 * Shows a shop's service page: when a SHOPHOMEPAGE response reaches onResponse, shopHomepageFinish
 * fills the header views, binds the dial row, copies the first card's discount and payment fields
 * into instance fields, and points the embedded ProgressWebView at the service url. initWebView
 * turns on JavaScript, appends the stored access token only for the app's own hosts, and takes
 * over every link the page follows: dial links go to the dialer, resize links set the web view's
 * height, and all other links open in NormalWebActivity. The pay button reads the card fields
 * saved here, so it does nothing until a response with cards has been handled.
 */
package com.alterex.options.shop.homepage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentFragment;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.bitmap.FilletedCornorBitmapLoadCallBack;
import com.alterex.options.common.web.NormalWebActivity;
import com.alterex.options.shop.PayActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.view.ProgressWebView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

public class ShopServiceFragment extends ParentFragment implements IRequest {
	/**
	 * Holds the one instance that getInstance hands out; it is created lazily and is never cleared
	 * here.
	 */
	public static ShopServiceFragment instance;
	@ViewInject(R.id.shop_backimg)
	ImageView shop_backimg;
	@ViewInject(R.id.shop_title)
	TextView shop_title;
	@ViewInject(R.id.shop_desc)
	TextView shop_desc;
	@ViewInject(R.id.shop_img)
	ImageView shop_img;
	@ViewInject(R.id.shop_discount)
	TextView shop_discount;
	@ViewInject(R.id.shop_pay)
	TextView shop_pay;
	@ViewInject(R.id.ll_shop_dial)
	LinearLayout ll_shop_dial;
	@ViewInject(R.id.shop_location_str)
	TextView shop_location_str;
	@ViewInject(R.id.discount_pre)
	TextView discount_pre;
	@ViewInject(R.id.discount_fix)
	TextView discount_fix;
	
	private static final String SERVICE_URL = "http://www.shop-portal.example/cms/index.php?c=content&a=list&catid=29";
	private String url = SERVICE_URL;
	@ViewInject(R.id.webview)
	protected ProgressWebView mWebView;
	String height;//图文详情高度
	// 店铺名称
	String shopname;
	// 折扣标签
	String discountname;
	// 折扣
	String discount;
	// 直减
	String direct_minus;
	//达到金额
	String direct_threshold;
	// 支付
	String pay_text;
	// 折扣文字,以#分隔前缀、折扣、后缀
	String discount_text;
	String sid;
	// 会员卡列表
	ServiceInfo.Item[] itemlist;
	
	/**
	 * Every call after the first returns the same fragment, so its fields, including url and the
	 * card data, carry over between uses.
	 */
	public static ShopServiceFragment getInstance() {
		if (instance == null) {
			instance = new ShopServiceFragment();
		}
		return instance;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.shop_service;
	}

	@Override
	protected void setupViews(View parentView) {
		shop_discount.setOnClickListener(shopDiscountListener);
		shop_pay.setOnClickListener(shopPayListener);
	}

	@Override
	protected void initialized() {
		// The shop id comes from the host activity's intent, so this fragment depends on the
		// activity that launched it carrying a "sid" extra.
		sid = getActivity().getIntent().getStringExtra("sid");
		bitmapUtils.display(shop_img, NetURL.icon("shop", sid), new FilletedCornorBitmapLoadCallBack());

	}
	/**
	 * Must run after url is set. shopHomepageFinish assigns serviceinfo.url first, so the token
	 * below is appended to a fresh url each time and does not pile up on the url from an earlier
	 * call.
	 */
	private void initWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.addJavascriptInterface(new Handler(), "handler");
		
		if (!CheckUtil.isEmpty(url)) {
			// The token is shared through the static NetURL.token. When it is empty it is refilled
			// from the saved preference, which defaults to an empty string.
			if (CheckUtil.isEmpty(NetURL.token)) {
				NetURL.token = SPUtil.getString(getActivity(), NetURL.SP_ACCESSTOKEN, "");
			}
			// The token is joined with "&", so it only forms a valid parameter when the url
			// already has a query string.
			if (isBackendHost(url)) {
				url = url.trim() + "&access_token=" + NetURL.token;
			}
			// 判断是否有网络
			if (!CommonUtils.isNetWorkConnected(getActivity())) {
				// The activity check guards against a detached fragment. When offline, no page
				// loads and nothing here retries later.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "当前网络不可用,请检查", Toast.LENGTH_SHORT).show();
				}
			} else {
				mWebView.loadUrl(url);
				
			}
		}
		
		// Drives the web view's own progress bar: any value below 100 shows the bar and sets its
		// progress, and 100 hides it.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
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
		
		// Every link is intercepted and true is always returned, so the web view itself never
		// navigates away from the service page.
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matches any url that contains "tel:", not only one that starts with it, and
				// opens the dialer without placing the call.
				if (url.contains("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));  
					startActivity(intent);  
				} else if (url.contains("linker_resize=")) {
					// Page script reports its content height with a link such as
					// ...linker_resize=1*300. The text after the last "*" is read as
					// density-independent pixels, so 300 at density 2.0 gives a 600 px tall view
					// at full screen width.
					int index = url.lastIndexOf("*");
					final String height = url.substring(index + 1);
					if (CheckUtil.isEmpty(height) || getActivity() == null)
						return true;
					else 
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mWebView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
												(int) (Integer.parseInt(height) * getResources()
														.getDisplayMetrics().density)));
							}
						});
				} else {
					
					if (CheckUtil.isEmpty(NetURL.token)) {
						NetURL.token = SPUtil.getString(getActivity(), NetURL.SP_ACCESSTOKEN, "");
					}
					// Other links open in NormalWebActivity with the trimmed url and the
					// isfirstshowshare flag set.
					startActivity(new Intent(getActivity(), NormalWebActivity.class).putExtra("url", url.trim()).putExtra("isfirstshowshare", true));
				}
				return true;
			}
			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
				// Cancelling stops the load on any certificate error, so the page is not shown.
				handler.cancel();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}	

	/**
	 * The token goes only to the app's own backend: the host of the api base or of the built-in service page. A page
	 * on any other host loads without it.
	 */
	private boolean isBackendHost(String url) {
		String host = Uri.parse(url.trim()).getHost();
		// Hosts are compared without regard to case. A url with no host, such as one without a
		// scheme, gives null and so never gets the token.
		return host != null && (host.equalsIgnoreCase(Uri.parse(NetURL.getNewBase()).getHost())
				|| host.equalsIgnoreCase(Uri.parse(SERVICE_URL).getHost()));
	}
	
	class Handler{
		@JavascriptInterface
        public void getTitle(String height){
			// Called on a WebView background thread rather than the UI thread, and only stores the
			// value.
			ShopServiceFragment.this.height = height;
        }
	}

	@Override
	public <T> void onResponse(int key, T respone) {
		// Only SHOPHOMEPAGE is handled. An errcode of 0 fills the page, a positive code shows the
		// server message, and a negative code is ignored.
		switch (key) {
		case NetURL.SHOPHOMEPAGE:
			ShopHomepageJB jb = (ShopHomepageJB) respone;
			if (jb.errcode == 0) {
				shopHomepageFinish(jb);

			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;
		}

	}

	private void shopHomepageFinish(ShopHomepageJB jb) {
		// Nothing changes when shopinfo is missing, so the earlier views and fields stay as they
		// were.
		if (jb.shopinfo != null) {
			shopname = jb.shopinfo.name;
			shop_title.setText(jb.shopinfo.name);
			shop_desc.setText(jb.shopinfo.desc);
			shop_location_str.setText(jb.shopinfo.address);
			bitmapUtils.display(shop_img, NetURL.icon("shop", jb.shopinfo.sid), new FilletedCornorBitmapLoadCallBack());
			final String phone=jb.shopinfo.phone;
			ll_shop_dial.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
			         Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			         getActivity().startActivity(intent);
					
				}
			});
			// Without serviceinfo, the web view, the card fields and the pay text all keep their
			// previous values.
			if (jb.shopinfo.serviceinfo != null) {
				final ServiceInfo serviceinfo=jb.shopinfo.serviceinfo;
				url=serviceinfo.url;
				initWebView();
				// A shop without a card shows no discount, not the one of a shop shown before.
				discountname = discount = pay_text = discount_text = direct_minus = direct_threshold = null;
				itemlist = jb.shopinfo.serviceinfo.cardlist;
				// Only the first card is used, here and by the pay button.
				if (itemlist != null)
						if (itemlist.length > 0) {
						ServiceInfo.Item item = itemlist[0];
						discountname = item.name;
						discount = item.discount;
						pay_text = item.pay_text;
						discount_text = item.discount_text;
						direct_minus = item.direct_minus;
						direct_threshold = item.direct_threshold;
					}
				// split drops trailing empty parts. So "pre#8#" gives two words and falls through
				// to the plain discount, while "pre#8#off" gives three.
				String[] words = discount_text == null ? new String[0] : discount_text.split("#");
				if (words.length==3) {
					String pre = words[0];
					String dis = words[1];
					String fix = words[2];
					discount_pre.setVisibility(View.VISIBLE);
					discount_pre.setText(pre);
					discount_fix.setText(fix);
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// setMargins takes pixels, so the 5 px left gap does not scale with screen
					// density.
					params.setMargins(5, 0, 0, 0);
				
					shop_discount.setLayoutParams(params);
					shop_discount.setText(dis);
				}else if (discount != null) {
					// The discount is treated as a fraction and multiplied by ten, so "0.8" shows
					// "8.0". A value that is not a number throws NumberFormatException here.
					shop_discount.setText(String.valueOf(Double.parseDouble(discount)*10));
				}
				// pay_text is null when the shop has no card, which leaves the button empty.
				shop_pay.setText(pay_text);
				bitmapUtils.display(shop_backimg, serviceinfo.cover);
		    }
		}

	}

	private View.OnClickListener shopDiscountListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		}
	};
	private View.OnClickListener shopPayListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Membership comes from a saved preference that defaults to false, so without that
			// flag every tap goes to registration.
			boolean isMember = SPUtil.getBoolean(
					getActivity(), "isMember", false);
			// A shop without a card has nothing to pay with.
			if (itemlist == null || itemlist.length == 0) {
				return;
			}
			String card_id = itemlist[0].id;
			if (isMember) {
				// Passes the fields from the last handled response. discount and the direct_minus
				// and direct_threshold pair may be null when the card lacks them.
				startActivity(new Intent(getActivity(), PayActivity.class).putExtra("shopname", shopname).putExtra("discount", discount)
						.putExtra("card_id", card_id).putExtra("direct_minus", direct_minus).putExtra("direct_threshold", direct_threshold));
			} else {
				// 注册界面
				startActivity(new Intent(getActivity(),
						RegisterLoginDialog.class));
			}
	
		}
	};

	/**
	 * 让背景图重新获取焦点
	 */
	public void updateView() {
		if (shop_backimg != null) {
			// The view must also be focusable in touch mode, or requestFocus fails while the
			// device is in touch mode.
			shop_backimg.setFocusable(true);
			shop_backimg.setFocusableInTouchMode(true);
			shop_backimg.requestFocus();
		}
	}
	

	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so the analytics tool can
		// time the page.
		MobclickAgent.onPageStart("店铺服务页面");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("店铺服务页面");
	}

}
