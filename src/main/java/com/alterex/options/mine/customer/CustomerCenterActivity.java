/*
 * Lists the first shop's customers, reloading them from the server each time the screen starts and
 * keeping the full list in StaticInfo.customers. The search box filters that full list by name,
 * and an edit toggle, offered only to the shop's creator, switches the adapter into a mode that
 * shows delete buttons. Tapping a row opens that user's profile by the uid shown in the row.
 */
package com.alterex.options.mine.customer;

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
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.shop.detail.Shop;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CustomerCenterActivity extends ParentActivity implements IRequest {
	@ViewInject(R.id.listview)
	ListView listview;
	
	@ViewInject(R.id.btn_right)
	Button btn_edit;
	
	@ViewInject(R.id.et_search)
	EditText et_search;
	@ViewInject(R.id.ib_search_clear)
	ImageButton ib_search_clear;
	
	/**
	 * Replaced as a whole by followUserFinish rather than changed in place.
	 */
	List<User> list = new ArrayList<User>(); 	//客户列表数据
	
	CustomerCenterAdapter adapter;
	
	CustomerCenterActivity instance;
	
	private boolean editstatus=false;
	private String sid;
	@Override
	protected int getLayoutId() {
		return R.layout.customer_center;
	}

	@Override
	protected void setupViews() {
		instance = this;
		
		// The uid falls back to "0" from preferences, which matches no creator and hides the edit
		// button.
		if(CheckUtil.isEmpty(StaticInfo.uid))
			StaticInfo.uid = SPUtil.getString(instance, "uid", "0");
		
		setTitle(getResources().getString(R.string.customer_center));
		// Requires at least one shop in StaticInfo.myShopList; the first one is the shop whose
		// customers are shown.
		Shop myshop = StaticInfo.myShopList.get(0);
		if(StaticInfo.uid.equals(myshop.creator)){
			btn_edit.setText("编辑");
			btn_edit.setOnClickListener(editClickListener);
		}else
			btn_edit.setVisibility(View.GONE);
		
		ib_search_clear.setOnClickListener(searchClearclickListener);
		et_search.addTextChangedListener(textChangeListener);
	}

	@Override
	protected void initialized() {
		adapter = new CustomerCenterAdapter(this,list,false);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemClickListener);
		
		sid = StaticInfo.myShopList.get(0).sid;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Requested in onStart rather than once, so customers added or removed elsewhere show up
		// on return to this screen.
		NetUtils.stringRequestGet(NetURL.CUSTOMERCENTER, this,
				NetURL.customerCenter(sid), ClientListJB.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.CUSTOMERCENTER:
			ClientListJB jb = (ClientListJB) t;
			// A successful reply with no list leaves the screen unchanged.
			if (jb.errcode == 0) {
				if (jb.clientlist != null) {
					StaticInfo.customers = jb.clientlist;
					// A search still in the box filters the reloaded list.
					if (et_search.getText().length() > 0)
						getSearchResult(et_search.getText().toString().trim());
					else
						followUserFinish(jb.clientlist);
				}
			} else {
				// Negative error codes are dropped silently; only positive ones show the server
				// message.
				if (jb.errcode > 0) {
					showToast(jb.errmsg);
				}
			}
			break;
		default:
			break;
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			// The uid is read from the tapped row's text view, which the adapter fills from the
			// user.
			TextView uid = (TextView)view.findViewById(R.id.uid);
			startActivity(
					new Intent(CustomerCenterActivity.this,UserInfoActivity.class)
							.putExtra("uid", uid.getText().toString()));
		}
	};
	
	private void followUserFinish(List<User> clientlist) {
		list = clientlist;
		adapter.update(list);
		adapter.notifyDataSetChanged();
	}
	
	private TextWatcher textChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Input of spaces alone trims to "", which every non-null name contains, so it lists
			// everyone.
			if (s.length() > 0) {
				getSearchResult(s.toString().trim());
				ib_search_clear.setVisibility(View.VISIBLE);
			} else {
				ib_search_clear.setVisibility(View.INVISIBLE);
				// An empty box restores the full list, including after the clear button empties
				// it.
				followUserFinish(StaticInfo.customers);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private View.OnClickListener editClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Each tap flips between edit mode, which shows delete buttons and labels the button
			// "确定", and normal mode.
			if(!editstatus){
				adapter.setCanedit(true);
				btn_edit.setText("确定");
			}else{
				adapter.setCanedit(false);
				btn_edit.setText("编辑");
			}
			editstatus = !editstatus;
		}
	};
	
	private View.OnClickListener searchClearclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the text fires onTextChanged with length 0, which hides this button and
			// restores the list.
			et_search.getText().clear();
			hideSoftKeyboard();
		}
	};
	
	void hideSoftKeyboard() {
		// Skipped when the window's soft input mode is already the hidden state, and when no view
		// has focus, since the focused view's window token is needed.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(CustomerCenterActivity.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	private void getSearchResult(String key) {
		List<User> searchResultList = new ArrayList<User>();
		for (User user : StaticInfo.customers){
			// Case-insensitive substring match on nickname or uname, either of which may be null;
			// for example the key "Li" matches the nickname "alice".
			if(user.nickname!=null && user.nickname.toLowerCase().contains(key.toLowerCase()) ||
					user.uname!=null && user.uname.toLowerCase().contains(key.toLowerCase())){
				searchResultList.add(user);
			}
		}
		followUserFinish(searchResultList);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("客户中心页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("客户中心页面");
		MobclickAgent.onPause(this);
	}
}
