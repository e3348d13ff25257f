/*
 * Searches shops by a keyword together with the device's stored longitude and latitude, and lists
 * the results. A search runs only when the search button is pressed; typing only shows or hides
 * the clear button. The reply reaches onResponse by its request key and either fills the list
 * through the adapter or swaps the list for a "no results" hint. Tapping a row reads the shop id
 * and creator from that row's views and opens the shop homepage.
 */
package com.alterex.options.shop.addshop;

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
import com.alterex.options.shop.ShopSearchAdapter;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopSearchActivity extends ParentActivity implements IRequest{
	
	@ViewInject(R.id.btn_right)					Button btn_right;
	@ViewInject(R.id.listview)					ListView listview;
			
	@ViewInject(R.id.et_search)					EditText et_search;
	@ViewInject(R.id.btn_search)				Button btn_search;
	ShopSearchAdapter 							adapter;
	@ViewInject(R.id.ib_search_clear)			ImageButton ib_search_clear;
	@ViewInject(R.id.searchhint)				TextView searchhint;
	
	
	/**
	 * Replaced by each non-empty result; an empty result leaves it and the adapter unchanged and
	 * only hides the ListView.
	 */
	List<Shop>				list 		= new ArrayList<Shop>();

	@Override
	protected int getLayoutId() {
		return R.layout.shop_search;
	}

	@Override
	protected void setupViews() {
		setTitle("关注好店");
		btn_right.setVisibility(View.GONE);
		
		et_search.addTextChangedListener(textChangeListener);
		ib_search_clear.setOnClickListener(searchClearclickListener);
		
		btn_search.setOnClickListener(searchListener);
		
		
	}
	
	@Override
	protected void initialized() {
		
		adapter		= new ShopSearchAdapter(this, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(shopInfoListener);
		
	}
	
	private void shopQuery(String k) {
		Map<String, String>	map = new HashMap<String, String>();
		map.put("k", k);
		// The keyword goes in the k parameter while the coordinates are placed in the URL;
		// NetURL.SHOPQUERY is the key onResponse switches on.
		NetUtils.stringRequestGet(NetURL.SHOPQUERY, ShopSearchActivity.this, NetURL.shopQuery(StaticInfo.longitude+"", StaticInfo.latitude+""), ShopListJB.class, map);		
	}

	@Override
	public <T> void onResponse(int key, T t) {
		// errcode 0 means success, a positive code shows the server message, and a negative one is
		// ignored.
		switch (key) {
		case NetURL.SHOPQUERY:
			ShopListJB b		= (ShopListJB) t;
			if (b.errcode == 0) {
				shopQueryFinish(b);
			} else if (b.errcode > 0){
				showToast(b.errmsg);
			}
			break;
		}
	}
	
	private void shopQueryFinish(ShopListJB b) {
		// Null and empty lists are treated alike; the hint's icons are removed so only the
		// two-line message shows.
		if (b.shoplist == null || b.shoplist.size() == 0){
			searchhint.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			searchhint.setCompoundDrawables(null, null, null, null);
			searchhint.setText("没有搜索到相关店铺\n请更换关键词后再试");
		} else {
			// The hint was already hidden when the search started, so only the ListView needs to
			// be shown again.
			listview.setVisibility(View.VISIBLE);
			list 		= b.shoplist;							//服务器端的店铺列表
			adapter.update(list);
		};
	}
	
	
    private AdapterView.OnItemClickListener shopInfoListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Values come from the row's TextViews rather than from list, so the adapter's row
        	// layout must contain views with the ids sid and creator.
        	TextView sid				= (TextView) view.findViewById(R.id.sid);
			TextView creator			= (TextView) view.findViewById(R.id.creator);
			String shopsid				= sid.getText().toString().trim();
			String creatorstr			= creator.getText().toString().trim();
			startActivity(new Intent(ShopSearchActivity.this, ShopHomepageActivity.class).putExtra("sid", shopsid).putExtra("creator", creatorstr));
        }
    };
    
	private View.OnClickListener searchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Hiding the hint here clears a previous "not found" message before the new reply
			// arrives.
			shopQuery(et_search.getText().toString().trim());
			searchhint.setVisibility(View.GONE);
		}
	};
	
	private View.OnClickListener searchClearclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the text fires onTextChanged with length 0, which hides this clear button.
			et_search.getText().clear();
			hideSoftKeyboard();
		}
	};
	
	private TextWatcher textChangeListener = new TextWatcher(){
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
    
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
            	ib_search_clear.setVisibility(View.VISIBLE);
            } else {
            	ib_search_clear.setVisibility(View.GONE);
            }
        }
    
        @Override
        public void afterTextChanged(Editable s) {
        }
   };
   
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing begins here and is closed in onPause.
		MobclickAgent.onPageStart("搜索店铺页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("搜索店铺页面");
		MobclickAgent.onPause(this);
	}
   
    void hideSoftKeyboard() {
		// The call is skipped when the window's softInputMode equals SOFT_INPUT_STATE_HIDDEN.
		// Without a focused view there is no window token to pass, so the keyboard is then left as
		// it is.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
