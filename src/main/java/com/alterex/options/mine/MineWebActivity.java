/*
 * Loads a web page into BaseWebActivity's mWebView from the intent extras "url" and "urltype".
 * URLs marked "exturl" are only trimmed; all others get the access token appended. The token is
 * read from SharedPreferences when NetURL.token is empty and cached back into it. The "type" extra
 * sets the analytics page name used in onResume and onPause.
 */
package com.alterex.options.mine;

import android.view.View;
import android.widget.Button;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseWebActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.umeng.analytics.MobclickAgent;

public class MineWebActivity extends BaseWebActivity {

	private String url = "";
	private String type = "";
	/**
	 * Analytics page name used when no "type" extra is given.
	 */
	private String tag = "邻客生活默认页面";
	private String urltype = "";

	protected Button btn_right;

	@Override
	protected void setupViews() {
		super.setupViews();
		setTitle("");
		type = getIntent().getStringExtra("type");
		getTag();
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		url = getIntent().getExtras().getString("url");
		urltype = getIntent().getExtras().getString("urltype");
		if (!CheckUtil.isEmpty(url)) {
			if (CommonUtils.isNetWorkConnected(this)) {
				if (!CheckUtil.isEmpty(urltype) && "exturl".equals(urltype)) {
					url = url.trim();
				} else {
					if (CheckUtil.isEmpty(NetURL.token)) {
						NetURL.token = SPUtil.getString(MineWebActivity.this,
								NetURL.SP_ACCESSTOKEN, "");
					}
					// The token is joined with "&", so for example "page?id=1" becomes
					// "page?id=1&access_token=" followed by the token.
					url = url.trim() + "&access_token=" + NetURL.token;
				}
				mWebView.loadUrl(url);
			} else {
				// Without a network only a toast appears. An empty url loads nothing and shows no
				// toast.
				showToast("当前网络不可用,请检查");
			}

		}
	}

	private void getTag() {
		if (!CheckUtil.isEmpty(type)) {
			tag = type;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(tag); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(tag); // 统计页面
		MobclickAgent.onPause(this); // 统计时长
	}
}
