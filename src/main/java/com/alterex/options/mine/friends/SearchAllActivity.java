/*
 * Shows a search screen whose idle state lists three entries that open the new-friends, groups and
 * shops screens. Typing hides those entries, shows the result list and sends a GET search request
 * with the trimmed text under the parameter "k", tagged with the SEARCHALL key. Clearing the text
 * restores the three entries and hides the list.
 */
package com.alterex.options.mine.friends;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.shop.ShopListJB;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

public class SearchAllActivity extends ParentActivity implements IRequest{

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.et_search)
	EditText et_search;
	@ViewInject(R.id.ib_search_clear)
	ImageButton ib_search_clear;
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.ll_newfriends)
	LinearLayout ll_newfriends;
	@ViewInject(R.id.ll_groups)
	LinearLayout ll_groups;
	@ViewInject(R.id.ll_shops)
	LinearLayout ll_shops;
	
	/**
	 * Kept so the anonymous listeners can pass the activity as the Context for intents and as the
	 * request callback.
	 */
	SearchAllActivity instance;
	
	@Override
	protected int getLayoutId() {
		return R.layout.search_all_layout;
	}

	@Override
	protected void setupViews() {
		instance = this;
		
		setTitle(getString(R.string.add_all));
		btn_right.setVisibility(View.GONE);
		ib_search_clear.setOnClickListener(searchClearclickListener);
		et_search.addTextChangedListener(textChangeListener);
		ll_newfriends.setOnClickListener(headerListener);
		ll_groups.setOnClickListener(headerListener);
		ll_shops.setOnClickListener(headerListener);
		
	}

	@Override
	protected void initialized() {
		
	}

	/**
	 * The three header rows share this listener and are told apart by view id; any other id falls
	 * through and does nothing.
	 */
	private View.OnClickListener headerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ll_newfriends:
				startActivity(new Intent(instance, NewFriendsActivity.class));
				break;
			case R.id.ll_groups:
				startActivity(new Intent(instance, GroupsActivity.class));
				break;
			case R.id.ll_shops:
				startActivity(new Intent(instance, ShopsActivity.class));
				break;
			}
		}
	};
	
	private TextWatcher textChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any non-empty text, even only spaces, sends a request on every change, with the
			// query trimmed first; typing "ab" sends one request for "a" and then one for "ab".
			if (s.length() > 0) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("k", s.toString().trim());
				NetUtils.stringRequestGet(NetURL.SEARCHALL, instance, NetURL.searchAll(), ShopListJB.class, map);
				
				ib_search_clear.setVisibility(View.VISIBLE);
				listview.setVisibility(View.VISIBLE);
				ll_newfriends.setVisibility(View.GONE);
				ll_groups.setVisibility(View.GONE);
				ll_shops.setVisibility(View.GONE);
			} else {
				// INVISIBLE rather than GONE keeps the clear button's layout space reserved while
				// it is hidden.
				ib_search_clear.setVisibility(View.INVISIBLE);
				listview.setVisibility(View.GONE);
				ll_newfriends.setVisibility(View.VISIBLE);
				ll_groups.setVisibility(View.VISIBLE);
				ll_shops.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	private View.OnClickListener searchClearclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the text fires onTextChanged with an empty string, which takes the else
			// branch and restores the header rows.
			et_search.getText().clear();
			hideSoftKeyboard();
		}
	};
	
	void hideSoftKeyboard() {
		// Only asks the input method to hide when the window is not already set to a hidden
		// soft-input state and some view has focus, since the window token comes from that focused
		// view.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		
	}
}
