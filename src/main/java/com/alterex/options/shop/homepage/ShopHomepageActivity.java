/*
 * Shows one shop's page, with a service tab and a dynamic tab held in singleton fragments that are
 * swapped by hiding and showing. onCreate injects the views, checks the service tab, then reads
 * sid and creator from the intent. The has_service extra sets the first tab layout. A homepage
 * request is sent whose reply can change that layout and is forwarded to the service tab. The same
 * start also clears the shop's unread total in the local database. A "shopclosed" broadcast closes
 * the page, and both the back key and the back button return to HomeActivity on its shop tab.
 */
package com.alterex.options.shop.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.HomeActivity;
import com.alterex.base.IRequest;
import com.alterex.base.ParentFragment;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.detail.ShopDetailActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.message.Log;

public class ShopHomepageActivity extends FragmentActivity implements IRequest{
	
	/**
	 * Fragment chosen by the latest tab change; preFragment tracks the one currently shown.
	 */
	ParentFragment fragment;
	
	@ViewInject(R.id.btn_goback)
	protected ImageButton btn_goback;
	
	private DbUtils dbutils;
	
	@ViewInject(R.id.rg_shop)
	RadioGroup rg_shop;
	
	@ViewInject(R.id.shop_service)
	RadioButton shop_service;
	
	@ViewInject(R.id.shop_dynamic)
	RadioButton shop_dynamic;
	
	@ViewInject(R.id.title)
	TextView titlebar;
	
	@ViewInject(R.id.btn_right) Button btn_right;
	/**
	 * Set in onCreate to the page being created; onResponse shows its toasts through it.
	 */
	public static ShopHomepageActivity instance;
	
	String has_service;
	
	String sid;
	String creator;
	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		setContentView(R.layout.shop_home);
		ViewUtils.inject(this);

		// setupViews checks the service tab, which fires shopTabListener at once, so the service
		// fragment is already shown before initialized reads sid and sends the homepage request.
		setupViews();
		initialized();
		
		initGoback();
	}
	private void setupViews() {
		title = getIntent().getExtras().getString("title");
		
		setTitle(title);
		btn_right.setOnClickListener(shopDetailMoreListener);
		rg_shop.setOnCheckedChangeListener(shopTabListener);
		// The tab listener is attached first, so this check is what puts the initial fragment on
		// screen.
		shop_service.setChecked(true);
	}
	private void initialized() {
		dbutils = DbUtils.create(this);
		sid = getIntent().getStringExtra("sid");
		creator = getIntent().getStringExtra("creator");
			
		// With no uid in memory, it is restored from preferences, defaulting to "0".
		if(CheckUtil.isEmpty(StaticInfo.uid)){
			StaticInfo.uid = SPUtil.getString(getApplicationContext(), "uid", "0");
		}
		has_service = getIntent().getExtras().getString("has_service");
		// has_service "false" hides the tabs, shows the title and selects the dynamic tab; any
		// other non-empty value shows the tabs; an empty or missing value leaves the layout as
		// inflated.
		if (!CheckUtil.isEmpty(has_service)) {
			if("false".equals(has_service)){
				rg_shop.setVisibility(View.GONE);
				titlebar.setVisibility(View.VISIBLE);
				titlebar.setText(title);
				shop_dynamic.setChecked(true);
			}else{
				rg_shop.setVisibility(View.VISIBLE);
				titlebar.setVisibility(View.GONE);
			}
		}
		IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("shopclosed");
        myIntentFilter.addAction("staffposition");
        // Only "shopclosed" has an effect, finishing this page; the receiver is unregistered in
        // onDestroy.
        registerReceiver(mBroadcastReceiver, myIntentFilter);
		// The homepage reply chooses the tabs here and fills the service tab.
		NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGE, this, NetURL.shopHomepage(sid, ""), ShopHomepageJB.class);
		try{
			

            // A stored row for this sid with total above zero is reset to 0, writing only sid and
            // total, and ShopMainFragment is flagged to refresh. A database error is logged and
            // the page still opens.
            ShopInfo shopinfo = dbutils
        		    .findFirst(Selector.from(ShopInfo.class).where("sid", "=", sid));
            
        	if(shopinfo!=null&&shopinfo.getTotal()>0){
        		shopinfo.setTotal(0);
        		dbutils.update(shopinfo, "sid","total");
        		ShopMainFragment.needrefresh = true;
        	}
    		
		}catch(Exception e){
			Log.e("dberror", e.getMessage());
		}
	}	
	private View.OnClickListener shopDetailMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivityForResult(
					new Intent(ShopHomepageActivity.this, ShopDetailActivity.class)
							.putExtra("sid", sid), 1);
		}
	};
	
	ParentFragment  preFragment = null;
	/**
	 * Each tab change picks that tab's singleton fragment, swaps the tab text colours, shows it
	 * through switchContent and asks it to update.
	 */
	private RadioGroup.OnCheckedChangeListener shopTabListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		    fragment = null;
			switch (checkedId) {
			case R.id.shop_service:
				fragment = ShopServiceFragment.getInstance();
				shop_service.setTextColor(getResources().getColor(R.color.titlebar));
				shop_dynamic.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.shop_dynamic:
				fragment = ShopDynamicFragment.getInstance();
				shop_service.setTextColor(getResources().getColor(R.color.white));
				shop_dynamic.setTextColor(getResources().getColor(R.color.titlebar));
				break;
			}
			if (fragment != null) {

				switchContent(fragment);
				fragment.updateView();
			}
		}
	};
	/**
	 * Hides the previous fragment, then shows this one if the manager already holds it, else adds
	 * it to home_frameLayout. E.g. service, then dynamic, then service: first hide service and add
	 * dynamic, then hide dynamic and show service.
	 */
	public void switchContent(ParentFragment fragment) {
        FragmentTransaction beginTran = getSupportFragmentManager()
        .beginTransaction();
        
		if (preFragment != null) {
			beginTran.hide(preFragment);
		}
		if (getSupportFragmentManager().getFragments() != null
				&& getSupportFragmentManager().getFragments().contains(fragment)) {
			beginTran.show(fragment);
		} else {
            beginTran
            .add(R.id.home_frameLayout, fragment);
		}
		
        preFragment = fragment;
        
        beginTran.commit();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("shopclosed")) {
				ShopHomepageActivity.this.finish();
			} 
		}
	};
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//umeng统计
		MobclickAgent.onPageStart("店铺页面"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		//umeng统计
		MobclickAgent.onPageEnd("店铺页面"); //统计页面
		MobclickAgent.onPause(this);          //统计时长
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back opens HomeActivity on the shop tab in place of the default handling; returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HomeActivity.tabItem = HomeTab.SHOP;// 设置之前tab
			startActivity(new Intent(this, HomeActivity.class));
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}
	protected void initGoback() {
		
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HomeActivity.tabItem = HomeTab.SHOP;// 设置之前tab
					startActivity(new Intent(ShopHomepageActivity.this,
							HomeActivity.class));
				}
			});
		}
	}
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.SHOPHOMEPAGE:
			// Responses keyed 10205 are handled here as ShopHomepageJB, then passed to the service tab.
			ShopHomepageJB b = (ShopHomepageJB)t;
			// errcode 0 adjusts the tabs and hands the same reply to the service tab; a positive
			// errcode shows errmsg; a negative one does nothing.
			if(b.errcode==0){
				shopHomepageFinish(b);
				ShopServiceFragment.getInstance().onResponse(key, t);
			}else if(b.errcode>0){
				Toast.makeText(instance, b.errmsg, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
		
	}
	private void shopHomepageFinish(ShopHomepageJB b){
		// A reply without serviceinfo gets the same title-only layout as has_service "false", so
		// the reply can override the launch extra; a null shopinfo changes nothing.
		if(b.shopinfo != null){
			ServiceInfo serviceinfo = b.shopinfo.serviceinfo;
				if (serviceinfo == null) {
					rg_shop.setVisibility(View.GONE);
					titlebar.setVisibility(View.VISIBLE);
					titlebar.setText(title);
					shop_dynamic.setChecked(true);
				}else{
					rg_shop.setVisibility(View.VISIBLE);
					titlebar.setVisibility(View.GONE);
				}
		}
	}
	
}
