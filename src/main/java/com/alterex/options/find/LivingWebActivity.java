package com.alterex.options.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alterex.HomeActivity;
import com.alterex.base.IRequest;
import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.common.web.ShareWebActivity;
import com.umeng.analytics.MobclickAgent;

public class LivingWebActivity extends ShareWebActivity implements IRequest {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		setSharetype("4");
	}

	@Override
	protected void initialized() {
		super.initialized();
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						HomeActivity.tabItem = HomeTab.FIND;
						startActivity(new Intent(LivingWebActivity.this,
								HomeActivity.class));
						finish();
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resultWebBack;
		// 如果不是按的回退键 或者 进来之前的页面就有网页记录
		if (!(keyCode == KeyEvent.KEYCODE_BACK && !mWebView.canGoBack())) {
			resultWebBack = super.onKeyDown(keyCode, event);
		} 
		// 如果进来之前的页面就没有网页记录
		else {
			HomeActivity.tabItem = HomeTab.FIND;
			startActivity(new Intent(LivingWebActivity.this,
					HomeActivity.class));
			finish();
			resultWebBack = true;
		}
		return resultWebBack;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("生活家+页面"); // 统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
 	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("生活家+页面");
		MobclickAgent.onPause(this);
	}
}
