/*
 * Shows the service agreement screen from its layout with the right title button hidden, and
 * reports the page's start and end to Umeng analytics.
 */
package com.alterex.options.user;

import android.view.View;
import android.widget.Button;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

public class LisenceActivity extends ParentActivity {

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@Override
	protected int getLayoutId() {
		return R.layout.login_register_lisence;
	}

	@Override
	protected void setupViews() {
		btn_right.setVisibility(View.GONE);
		setTitle("服务协议");
	}

	@Override
	protected void initialized() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start here pairs with the page end in onPause, so each visit is timed.
		MobclickAgent.onPageStart("用户协议页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("用户协议页面");
		MobclickAgent.onPause(this);
	}

}
