/*
 * A share web page reached from a section list whose "type" extra ("mba", "baike" or "active")
 * sets the analytics page name and where leaving goes. Shares are tagged type "4". Both the
 * top-left back button and the hardware back key reopen the section's page from the URL saved
 * under url_mba, url_baike or url_active, then finish this activity.
 */
package com.alterex.options.common.web;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.alterex.HomeActivity;
import com.alterex.base.IRequest;
import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.find.LivingWebActivity;
import com.alterex.options.shop.news.AlteRexNewsWebActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 二级分享
 * 
 */
public class TwoLevelShareWebActivity extends ShareWebActivity implements
		IRequest {
	protected Button btn_right;
	// 统计用的页面名称
	private String webTag = "默认网页";

	private String type;

	@Override
	protected void setupViews() {
		super.setupViews();
		setTitle("");
		// Read after super.setupViews has already loaded the page; an unknown or missing type
		// keeps the default analytics name.
		type = getIntent().getExtras().getString("type");
		if (type != null) {
			if ("mba".equals(type)) {
				webTag = "商学院web页面";
			}
			if ("baike".equals(type)) {
				webTag = "生活家页面";
			}

			if ("active".equals(type)) {
				webTag = "活动页面";
			}
		}

	}

	/**
	 * 点击左上角返回时跳转到上一级页面
	 */
	@Override
	protected void initialized() {
		super.initialized();
		setSharetype("4");
		// If no back button exists in the layout, only the hardware back key triggers the return
		// navigation.
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (type != null) {
						String toUrl = "";
						// "mba" opens the news page with just the URL; "baike" opens the living
						// page with URL and type. "active" sets the home screen's static tab to
						// ACTIVE before starting it, so home opens on that tab.
						if ("mba".equals(type)) {
							toUrl = SPUtil.getString(
									TwoLevelShareWebActivity.this, "url_mba",
									"");
							if (!CheckUtil.isEmpty(toUrl)) {
								startActivity(new Intent(
										TwoLevelShareWebActivity.this,
										AlteRexNewsWebActivity.class).putExtra(
										"url", toUrl));
							}
						}
						if ("baike".equals(type)) {
							toUrl = SPUtil.getString(
									TwoLevelShareWebActivity.this,
									"url_baike", "");
							if (!CheckUtil.isEmpty(toUrl)) {
								Intent intent = new Intent(
										TwoLevelShareWebActivity.this,
										LivingWebActivity.class);
								intent.putExtra("url", toUrl);
								intent.putExtra("type", type);
								startActivity(intent);
							}
						}

						if ("active".equals(type)) {
							toUrl = SPUtil.getString(
									TwoLevelShareWebActivity.this,
									"url_active", "");
							if (!CheckUtil.isEmpty(toUrl)) {
								HomeActivity.tabItem = HomeTab.ACTIVE;
								Intent intent = new Intent(
										TwoLevelShareWebActivity.this,
										HomeActivity.class);
								intent.putExtra("url", toUrl);
								intent.putExtra("type", type);
								startActivity(intent);
							}
						}

					}
					// Runs whether or not a saved URL was found, so with an empty preference back
					// just closes the page.
					finish();
				}
			});

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isLeave = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (type != null) {
				String toUrl = "";
				if ("mba".equals(type)) {
					toUrl = SPUtil.getString(this, "url_mba", "");
					if (!CheckUtil.isEmpty(toUrl)) {
						startActivity(new Intent(this,
								AlteRexNewsWebActivity.class).putExtra("url",
								toUrl));
					}
				}
				if ("baike".equals(type)) {
					toUrl = SPUtil.getString(this, "url_baike", "");
					if (!CheckUtil.isEmpty(toUrl)) {
						Intent intent = new Intent(this,
								LivingWebActivity.class);
						intent.putExtra("url", toUrl);
						intent.putExtra("type", type);
						startActivity(intent);
					}
				}

				if ("active".equals(type)) {
					toUrl = SPUtil.getString(this, "url_active", "");
					if (!CheckUtil.isEmpty(toUrl)) {
						HomeActivity.tabItem = HomeTab.ACTIVE;
						Intent intent = new Intent(this, HomeActivity.class);
						intent.putExtra("url", toUrl);
						intent.putExtra("type", type);
						startActivity(intent);
					}
				}

			}
			finish();
			isLeave = true;

		} else {
			isLeave = super.onKeyDown(keyCode, event);
		}
		return isLeave;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards the analytics calls; every value assigned to webTag in this class is non-empty,
		// so they always run here.
		if (!CheckUtil.isEmpty(webTag)) {
			MobclickAgent.onPageStart(webTag);
			MobclickAgent.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!CheckUtil.isEmpty(webTag)) {
			MobclickAgent.onPageEnd(webTag);
			MobclickAgent.onPause(this);
		}
	}
}
