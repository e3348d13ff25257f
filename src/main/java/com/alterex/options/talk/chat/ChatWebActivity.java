/*
 * Loads the page named by the launching intent's "url" extra into the inherited WebView and can
 * share it through a ShareSDK dialog. A click on the right-hand button posts a share request built
 * from the "type" and "newsid" extras. The reply comes back asynchronously to onResponse under
 * NetURL.SHARE and is kept in shareinfo. On success showShare builds the dialog from those fields,
 * so it depends on onResponse having stored them first. onResume and onPause report the page start
 * and end to Umeng analytics as a pair.
 */
package com.alterex.options.talk.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;

import cn.com.alterex.ailink.R;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alterex.base.BaseWebActivity;
import com.alterex.base.IRequest;
import com.alterex.options.share.ShareInfoJB;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ChatWebActivity extends BaseWebActivity implements IRequest {

	private String title;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	private String type;
	private String newsid;
	private ShareInfoJB shareinfo;
	/**
	 * This default is replaced in onCreate by the "url" extra before anything loads.
	 */
	private String url = "http://www.sample-site.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// type and newsid are kept only so the share request can send them as "type" and "id".
		title = getIntent().getExtras().getString("title");
		type = getIntent().getExtras().getString("type");
		newsid = getIntent().getExtras().getString("newsid");
		super.setTitle(title);
		btn_right.setText("分享");
		// The share button starts as GONE, so it is hidden and takes no room in the title bar.
		btn_right.setVisibility(View.GONE);
		btn_right.setOnClickListener(shareListener);

		url = getIntent().getExtras().getString("url");
		// The page is loaded only when a network is connected; otherwise a toast is shown and the
		// WebView stays empty.
		if (CommonUtils.isNetWorkConnected(this)) {
			mWebView.loadUrl(url);
			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		} else {
			showToast("当前网络不可用,请检查");
		}
	}

	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The request sets "to" to "weixin" and sends an empty title and content. The parsed
			// ShareInfoJB is delivered to this activity's onResponse with the flag NetURL.SHARE.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("from", NetURL.SHOP);
			map.put("to", "weixin");
			map.put("type", type);
			map.put("id", newsid);
			map.put("title", "");
			map.put("content", "");
			NetUtils.jsonObjectRequestPost(NetURL.SHARE, ChatWebActivity.this, NetURL.sharePost(), ShareInfoJB.class, map);
		}
	};

	/**
	 * Every field read here comes from the shareinfo stored by onResponse, which calls this method
	 * only when errcode is 0.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(CheckUtil.isEmpty(shareinfo.title) ? "示例应用" : shareinfo.title);
		oks.setTitleUrl(shareinfo.url);
		oks.setText(shareinfo.content);
		oks.setImageUrl(shareinfo.thumb);
		oks.setUrl(shareinfo.url);
		oks.setComment("我是测试评论文本");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(shareinfo.url);

		Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_alterex);
		String label = "分享给朋友";
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
		oks.setCustomerLogo(logo, null, label, listener);

		// 启动分享GUI
		oks.show(this);
	}

	@Override
	public <T> void onResponse(int url_flag, T ret) {
		switch (url_flag) {
		case NetURL.SHARE:
			shareinfo = (ShareInfoJB) ret;
			// errcode 0 opens the share dialog, and a positive code shows the server's errmsg. A
			// negative code does nothing.
			if (shareinfo.errcode == 0) {
				showShare();
			} else if (shareinfo.errcode > 0) {
				showToast(shareinfo.errmsg);
			}
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
    	MobclickAgent.onPageStart("分享给朋友页面");
		MobclickAgent.onResume(this);
	}
    
	@Override
    protected void onPause() {
		super.onPause();
    	MobclickAgent.onPageEnd("分享给朋友页面");
    	MobclickAgent.onPause(this);
	}

}
