/*
 * Shows the shop's service records as two web pages in tabs: consumption records in the left web
 * view (tab 1) and stored-value payment records in the right web view (tab 2). Both page addresses
 * are read from shared preferences, get the access token appended and are loaded up front, so
 * switching tabs only toggles visibility. Links clicked inside either page go through the same
 * client rules, which add the token on the service hosts. The back button walks the visible page's
 * history before closing the screen, and whether a page has history decides whether the tab bar or
 * the page title is shown.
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
 * 个人中心我的服务记录
 */
public class MyShopServiceRecordActivity extends ParentActivity {
	
	@ViewInject(R.id.left_baseweb_webview)
	protected ProgressWebView left_webview; 
	
	@ViewInject(R.id.right_baseweb_webview)
	protected ProgressWebView right_webview;
	
	private String consumeUrl=""; //消费服务消费地址
	private String payUrl=""; //储值服务消费地址
	
	protected Button btn_right;
	
	protected RadioGroup rgp_discount;
	protected RadioButton btn_pay,btn_consume;
	protected TextView title;
	
	/**
	 * Which web view is shown: 1 for the left consumption view, 2 for the right payment view; both
	 * back handlers read it to choose whose history to walk.
	 */
	private int tab = 1;
	
	@Override
	protected void setupViews() {
		// Cleared here; the pages' own titles are set later through onReceivedTitle.
		setTitle("");
		// An empty stored address makes getUrlLoad skip that tab, so its view stays blank.
		consumeUrl = SPUtil.getString(this, "url_myserve","");
		payUrl = SPUtil.getString(this, "url_mypay","");
		
		btn_right = (Button)findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		
		rgp_discount = (RadioGroup)findViewById(R.id.rgp_discount);
		rgp_discount.setVisibility(View.VISIBLE);
		
		title = (TextView)findViewById(R.id.title);
		title.setVisibility(View.GONE);
		
		btn_pay = (RadioButton)findViewById(R.id.btn_discount);
		btn_consume = (RadioButton) findViewById(R.id.btn_card);
		
		btn_consume.setText(getResources().getString(R.string.consume));
		btn_pay.setText(getResources().getString(R.string.pay));
		
		this.getUrlLoad(consumeUrl,left_webview);
		this.getUrlLoad(payUrl,right_webview);
		// The listener is attached before the consume button is checked so that this check fires
		// it, which shows the left view and colours the buttons as tab 1.
		rgp_discount.setOnCheckedChangeListener(tabListener);
		btn_consume.setChecked(true);
	}
	
	private void getUrlLoad(String url, ProgressWebView mWebView){
		if(!CheckUtil.isEmpty(url)){
			if(CheckUtil.isEmpty(NetURL.token))
				NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN,"");
			String urlString=url.trim()+"&access_token="+NetURL.token;
			if(CommonUtils.isNetWorkConnected(this))
				mWebView.loadUrl(urlString);
			else
				showToast("当前网络不可用,请检查");
		}
	}
	
	/**
	 * True when the link's host matches, ignoring case, the host of either stored address. Links
	 * without a host, such as tel: or relative ones, give false, and an empty stored address has a
	 * null host, so it never matches.
	 */
	private boolean isServiceUrl(String url){
		String host = Uri.parse(url.trim()).getHost();
		if(host == null)
			return false;
		return host.equalsIgnoreCase(Uri.parse(consumeUrl.trim()).getHost())
				|| host.equalsIgnoreCase(Uri.parse(payUrl.trim()).getHost());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("服务记录页面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("服务记录页面");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_myserver_record;
	}
	
	@Override
	protected void initialized() {
		//webview的JavaScript有效性
		left_webview.getSettings().setJavaScriptEnabled(true);
		right_webview.getSettings().setJavaScriptEnabled(true);
		
		// The same back rules as onKeyDown, applied to the on-screen back button when the layout
		// has one.
		if(btn_goback!=null){
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tab==1 && left_webview.canGoBack()){
						left_webview.goBack();
					}else if(tab==2 && right_webview.canGoBack()){
						right_webview.goBack();
					}else{
						finish();
					}
				}
			});
		}
		
		left_webview.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Both views write their titles into the same bar, so whichever view reported last
				// is the title shown.
				setTitle(title);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again, so a later navigation
				// brings it back.
				if(newProgress == 100){
					left_webview.getProgressbar().setVisibility(View.GONE);
				}else{
					if(left_webview.getProgressbar().getVisibility() == View.GONE)
						left_webview.getProgressbar().setVisibility(View.VISIBLE);
					left_webview.getProgressbar().setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		right_webview.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setTitle(title);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress == 100){
					right_webview.getProgressbar().setVisibility(View.GONE);
				}else{
					if(right_webview.getProgressbar().getVisibility() == View.GONE)
						right_webview.getProgressbar().setVisibility(View.VISIBLE);
					right_webview.getProgressbar().setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		left_webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Dial links open the dialer instead of loading in the page.
				if(url.contains("tel:")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}else if(isServiceUrl(url) && Uri.parse(url.trim()).getQueryParameter("access_token") == null){
					if(CheckUtil.isEmpty(NetURL.token))
						NetURL.token = SPUtil.getString(MyShopServiceRecordActivity.this, NetURL.SP_ACCESSTOKEN,"");
					view.loadUrl(url.trim()+(url.contains("?") ? "&" : "?")+"access_token="+NetURL.token);
				}else{
					view.loadUrl(url.trim());
				}
				// Returning true means the view never navigates on its own, so every link is
				// loaded, or handed to the dialer, by the branches above.
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
			
			public void onPageStarted(WebView view, String url,Bitmap favicon){
				super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				doSomethingOnPageFinished(view, url);
			};
		});

		right_webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The same link rules as the left view's client.
				if(url.contains("tel:")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}else if(isServiceUrl(url) && Uri.parse(url.trim()).getQueryParameter("access_token") == null){
					if(CheckUtil.isEmpty(NetURL.token))
						NetURL.token = SPUtil.getString(MyShopServiceRecordActivity.this, NetURL.SP_ACCESSTOKEN,"");
					view.loadUrl(url.trim()+(url.contains("?") ? "&" : "?")+"access_token="+NetURL.token);
				}else{
					view.loadUrl(url.trim());
				}
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
			
			public void onPageStarted(WebView view, String url,Bitmap favicon){
				super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				doSomethingOnPageFinished(view, url);
			};
		});
	}
	
	/**
	 * Runs for both views, whichever one is visible: a page with back history shows the title and
	 * hides the tabs, and a root page shows the tabs again.
	 */
	protected void doSomethingOnPageFinished(WebView view, String url) {
		if(view.canGoBack()){
			title.setVisibility(View.VISIBLE);
			rgp_discount.setVisibility(View.GONE);
		}else{
			title.setVisibility(View.GONE);
			rgp_discount.setVisibility(View.VISIBLE);
		}
	}
	
	//选项卡监听事件
    private RadioGroup.OnCheckedChangeListener tabListener = new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The pay button swaps to the right view as tab 2, the card button to the left view as
			// tab 1; the checked button gets the title-bar colour and the other gets white.
			switch (checkedId) {
			case R.id.btn_discount:
				tab=2;
				left_webview.setVisibility(View.GONE);
				right_webview.setVisibility(View.VISIBLE);
				btn_pay.setTextColor(MyShopServiceRecordActivity.this.getResources().getColor(R.color.titlebar));
				btn_consume.setTextColor(MyShopServiceRecordActivity.this.getResources().getColor(R.color.white));
				break;
			case R.id.btn_card:
				tab = 1;
				left_webview.setVisibility(View.VISIBLE);
				right_webview.setVisibility(View.GONE);
				btn_consume.setTextColor(MyShopServiceRecordActivity.this.getResources().getColor(R.color.titlebar));
				btn_pay.setTextColor(MyShopServiceRecordActivity.this.getResources().getColor(R.color.white));
				break;
			// Any other id falls back to the consumption tab.
			default:
				tab = 1;
				left_webview.setVisibility(View.VISIBLE);
				right_webview.setVisibility(View.GONE);
				btn_consume.setTextColor(MyShopServiceRecordActivity.this.getResources().getColor(R.color.titlebar));
				btn_pay.setTextColor(MyShopServiceRecordActivity.this.getResources().getColor(R.color.white));
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page in the visible view, and only when that view has no
		// history is the screen closed; the key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tab==1 && left_webview.canGoBack()){
				left_webview.goBack();
			}else if(tab==2 && right_webview.canGoBack()){
				right_webview.goBack();
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
