/*
 * Shows the installed version name, taken from the PackageInfo returned by
 * CommonUtils.getVersionName, followed by the app_build_version string in full-width parentheses.
 * The page's right title button is hidden.
 */
package com.alterex.options.mine.setting;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.alterex.util.CommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/**
 * 版本信息：显示当前的版本号和构建号
 */
public class VersionInfoActivity extends ParentActivity {

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.version)
	TextView version;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_setting_versioninfo;
	}

	@Override
	protected void setupViews() {
		btn_right.setVisibility(View.GONE);
		setTitle("版本信息");
	}

	@Override
	protected void initialized() {
		PackageInfo packinfo = CommonUtils.getVersionName(this);
		version.setText("版本号：" + packinfo.versionName + "（" + getString(R.string.app_build_version) + "）");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("版本信息页面");
		// These page-start and session calls are matched by the end and pause calls in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("版本信息页面");
		MobclickAgent.onPause(this);
	}

}
