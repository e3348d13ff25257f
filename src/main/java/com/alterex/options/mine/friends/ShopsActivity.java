/*
 * Lists the shops the user follows, with a sidebar tied to the list and a local filter box.
 * initialized() sends one GET request, and its response fills both the displayed list and
 * shopList, the full copy that filtering reads from. Each text change rebuilds the displayed list
 * from shopList, and clearing the text shows all of it again. Tapping a row opens that shop's
 * homepage with the sid and creator read from the row's views.
 */
package com.alterex.options.mine.friends;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.shop.ShopListJB;
import com.alterex.options.shop.addshop.ShopSearchActivity;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.Sidebar;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopsActivity extends ParentActivity implements IRequest {

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.sidebar)
	Sidebar sidebar;
	@ViewInject(R.id.et_search)
	EditText et_search;
	@ViewInject(R.id.ib_search_clear)
	ImageButton ib_search_clear;
	
	ShopsActivity instance;
	/**
	 * Wraps the same list object, so followUserFinish changes its contents in place instead of
	 * replacing the reference.
	 */
	ShopsAdapter adapter;
	/**
	 * Backs the adapter; only followUserFinish rewrites it.
	 */
	List<Shop> list = new ArrayList<Shop>();
	List<Shop> shopList = new ArrayList<Shop>(); //全部关注的店铺，搜索时从中过滤
	
	@Override
	protected int getLayoutId() {
		return R.layout.mine_shops;
	}

	@Override
	protected void setupViews() {
		instance = this;

		setTitle(getResources().getString(R.string.followed_shop));
		btn_right.setText(getString(R.string.add_shop));
		btn_right.setOnClickListener(addShopListener);
		ib_search_clear.setOnClickListener(searchClearclickListener);
		et_search.addTextChangedListener(textChangeListener);
	}

	@Override
	protected void initialized() {
		adapter = new ShopsAdapter(this,list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemClickListener);
		sidebar.setListView(listview);
		NetUtils.stringRequestGet(NetURL.FOLLOWSHOPS, this, NetURL.followShops(), ShopListJB.class);
	}

	private View.OnClickListener addShopListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			startActivity(new Intent(instance, ShopSearchActivity.class));
		}
	};

	private View.OnClickListener searchClearclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			et_search.getText().clear();
			hideSoftKeyboard();
		}
	};
	
	private TextWatcher textChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A typed filter narrows the list locally, with no network call.
			if(s.length() > 0){
				getSearchResult(s.toString().trim());
				ib_search_clear.setVisibility(View.VISIBLE);
			}
			else{
				ib_search_clear.setVisibility(View.INVISIBLE);
				followUserFinish(shopList);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			// The ids are read back from the row's text views, so they depend on the adapter
			// writing sid and creator into those views.
			String sid = ((TextView) view.findViewById(R.id.sid)).getText().toString();
			String creator = ((TextView) view.findViewById(R.id.creater)).getText().toString();
			startActivity(new Intent(instance, ShopHomepageActivity.class).putExtra("sid", sid).putExtra("creator", creator));
		}
	};
	
	/**
	 * Case-insensitive substring match against either name or sname, skipping null fields; key
	 * "Cafe" keeps a shop named "Blue cafe". A shop whose name and sname are both null never
	 * matches.
	 */
	private void getSearchResult(String key){
		List<Shop> searchResultList = new ArrayList<Shop>();
		for(Shop u : shopList){
			if((u.name != null && u.name.toLowerCase().contains(key.toLowerCase())) || (u.sname != null && u.sname.toLowerCase().contains(key.toLowerCase()))){
				searchResultList.add(u);
			}
		}
		
		followUserFinish(searchResultList);
	}
	
	void hideSoftKeyboard() {
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FOLLOWSHOPS:
			ShopListJB scb = (ShopListJB) t;
			// errcode 0 is success; a positive code shows the server message, and a negative one
			// shows nothing.
			if (scb.errcode == 0) {
				if(scb.shoplist != null){
					// Shows the whole response regardless of any text already in the search box,
					// then appends it to the full copy used for filtering.
					followUserFinish(scb.shoplist);
					shopList.addAll(scb.shoplist);
				}
			} else if(scb.errcode > 0){
				this.showToast(scb.errmsg);
			}
			break;
		}
	}
	
	/**
	 * Copies the given list into the adapter's list rather than assigning it, so list and shopList
	 * stay separate objects and filtering never changes the full set.
	 */
	private void followUserFinish(List<Shop> shoplist){
		list.clear();
		list.addAll(shoplist);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end use the same page name so the analytics SDK can pair them into one
		// visit.
		MobclickAgent.onPageStart("\u5173\u6ce8\u5e97\u94fa\u76ee\u5f55\u9875\u9762");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("\u5173\u6ce8\u5e97\u94fa\u76ee\u5f55\u9875\u9762");
		MobclickAgent.onPause(this);
	}
}
