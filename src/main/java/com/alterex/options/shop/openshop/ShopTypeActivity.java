/*
 * Screen where the user picks one shop type from a list supplied by the server and hands the
 * chosen name back to the caller. The preselected type arrives as the "shoptype" extra and goes to
 * ShopTypeAdapter, which tracks the ticked row. The GET reply fills the list the adapter already
 * holds, and the right-hand button returns the adapter's choice through setResult.
 */
package com.alterex.options.shop.openshop;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopTypeActivity extends ParentActivity implements IRequest{

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.listview)
	ListView listview;
	
	/**
	 * Shared with the adapter by reference, so filling it in place is enough for the rows to
	 * appear.
	 */
	List<ShopType> list = new ArrayList<ShopType>();
	ShopTypeAdapter adapter;
	
	private String shoptype;
	
	@Override
	protected int getLayoutId() {
		return R.layout.shop_detail_type;
	}

	@Override
	protected void setupViews() {
		super.setTitle("选择店铺类型");
		// The extras bundle must be present; a missing "shoptype" key gives null, which means no
		// row is preselected.
		shoptype = getIntent().getExtras().getString("shoptype");
		btn_right.setOnClickListener(this.listener);
	}
	
	private android.view.View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String type = "";
			// With no row ticked the caller still gets RESULT_OK, carrying an empty "type".
			if(adapter.shopTypeChecked != null){
				type = adapter.shopTypeChecked.name;
			}
			setResult(RESULT_OK,new Intent().putExtra("type", type));
			finish();
		}
	};

	@Override
	protected void initialized() {
		// Uses the shoptype value read in setupViews, so that method must have run before this
		// one.
		adapter = new ShopTypeAdapter(this, list, shoptype);
		listview.setAdapter(adapter);
		NetUtils.stringRequestGet(NetURL.SHOPTYPE, this, NetURL.shopType(), ShopTypeJB.class);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.SHOPTYPE:
			ShopTypeJB b = (ShopTypeJB)t;
			// errcode 0 means success and a positive code shows the server message; a negative
			// code is ignored without feedback.
			if(b.errcode==0){
				shopTypeFinish(b);
			}else if(b.errcode>0){
				showToast(b.errmsg);
			}
			break;

		default:
			break;
		}
	}
	
	//从服务器上获取默认的店铺类型数据
	private void shopTypeFinish(ShopTypeJB b) {
		// Appends rather than replaces, so the rows from this reply follow whatever the list
		// already holds.
		list.addAll(b.typelist);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("店铺类型选择页面"); //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("店铺类型选择页面");
		MobclickAgent.onPause(this);
	}
}
