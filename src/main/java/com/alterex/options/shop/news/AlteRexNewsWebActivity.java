package com.alterex.options.shop.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alterex.HomeActivity;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.common.web.ShareWebActivity;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.util.CheckUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.message.Log;

public class AlteRexNewsWebActivity extends ShareWebActivity {

	private String sid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() returns null when the intent has no extras, so the launching intent must
		// carry them.
		sid = this.getIntent().getExtras().getString("sid");
		setTitle("");
		if(!CheckUtil.isEmpty(sid)){
			try {
				DbUtils dbutils = DbUtils.create(this);
				// Opening the page clears the shop's stored total, writes back only the sid and
				// total columns, and flags the shop fragment to refresh.
				ShopInfo shopinfo = dbutils.findFirst(Selector.from(ShopInfo.class).where("sid", "=", sid));
				if(shopinfo!=null&&shopinfo.getTotal()>0){
					shopinfo.setTotal(0);
					dbutils.update(shopinfo,"sid","total");
					ShopMainFragment.needrefresh = true;
				}
			}catch (Exception e) {
				// A database failure is only logged; the page still opens.
				Log.e("dberror", e.getMessage());
			}
		}
		setSharetype("5");
		setId(sid);
	}

	@Override
	protected void initialized() {
		super.initialized();
		if(btn_goback !=null){
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no web history, this returns to the home screen on the shop tab instead
					// of just closing.
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						// tabItem is set before HomeActivity starts so it can pick up the tab.
						HomeActivity.tabItem = HomeTab.SHOP;
						startActivity(new Intent(AlteRexNewsWebActivity.this,HomeActivity.class));
						finish();
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// The back key follows the same rule as the back button.
		if(keyCode == KeyEvent.KEYCODE_BACK&&!mWebView.canGoBack()){
			HomeActivity.tabItem = HomeTab.SHOP;
			startActivity(new Intent(this,HomeActivity.class));
			finish();
			b = true;
		}else{
			b =  super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd.
		MobclickAgent.onPageStart("商学院web页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("商学院web页面");
		MobclickAgent.onPause(this);
	}
}
