/*
 * Lists the shops the user follows and opens a shop's homepage when one is tapped. setupViews
 * binds ShopFollowAdapter to list and sends a GET through NetUtils with this activity as the
 * IRequest callback. onResponse receives the parsed ShopListJB under the FOLLOWSHOP key, and
 * followShop appends its shops to list, the same list the adapter shows and the click listener
 * reads.
 */
package com.alterex.options.mine;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.shop.ShopFollowAdapter;
import com.alterex.options.shop.ShopListJB;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/***
 * 我的店铺
 * 
 */
public class MyShopActivity extends ParentActivity implements IRequest {

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.listview)
	ListView listview;
	ShopFollowAdapter adapter;
	/**
	 * Shared by the adapter, followShop and the click listener; item positions in the ListView
	 * index straight into it.
	 */
	List<Shop> list = new ArrayList<Shop>();

	@Override
	protected int getLayoutId() {
		return R.layout.mine_myshop;
	}

	@Override
	protected void setupViews() {
		// 自定义头部
		setTitle("我的店铺");
		btn_right.setVisibility(View.GONE);
		adapter = new ShopFollowAdapter(this, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(shopInfoListener);
		getShopList();
	}

	@Override
	protected void initialized() {

	}

	private void getShopList() {
		// The FOLLOWSHOP key is how onResponse tells this reply apart.
		NetUtils.stringRequestGet(NetURL.FOLLOWSHOP,
				this, NetURL.followMyshop(""), ShopListJB.class);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FOLLOWSHOP: // 我关注的店铺
			ShopListJB b = (ShopListJB) t;
			// errcode 0 is success and a positive code shows errmsg; a negative code is ignored
			// with no message.
			if (b.errcode == 0) { // 成功
				followShop(b);
			} else if (b.errcode > 0) { // 失败
				showToast(b.errmsg);
			}
			break;
		}
	}

	/***
	 * 添加店铺收藏
	 * 
	 * @param b
	 */
	private void followShop(ShopListJB b) {
		if (b.shoplist != null) {
			// Appends without clearing; getShopList runs only from setupViews here, so the list is
			// filled once.
			list.addAll(b.shoplist);
			adapter.notifyDataSetChanged();
		}
	}

	// 店铺item点击事件，打开店铺主页
	private AdapterView.OnItemClickListener shopInfoListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The tapped shop's sid and creator are passed as the "sid" and "creator" extras.
			String sid = list.get(position).sid;
			String creator = list.get(position).creator;
			startActivity(new Intent(MyShopActivity.this,
					ShopHomepageActivity.class).putExtra("sid", sid).putExtra(
					"creator", creator));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的店铺页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的店铺页面");
		MobclickAgent.onPause(this);
	}
}
