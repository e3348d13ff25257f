/*
 * Searches users by a typed keyword and lists the matches. Tapping a match opens UserInfoActivity
 * for that uid, and the scan entry opens the QR capture screen. The activity and its
 * UserQueryAdapter share one list: userQuery clears it and sends the request, and onResponse
 * either fills it through userQueryFinish or swaps in the no-result text. Page visits are reported
 * to Umeng analytics in onResume and onPause.
 */
package com.alterex.options.mine.friends;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.zxing.CaptureActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询用户
 * */
public class UserQueryActivity extends ParentActivity implements IRequest {

	@ViewInject(R.id.search_noresult)
	TextView search_noresult;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_friends_user_query;
	}

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.ll_scan)
	LinearLayout ll_scan;

	@ViewInject(R.id.et_search)
	EditText et_search;

	// 搜索按钮
	@ViewInject(R.id.btn_search)
	Button btn_search;

	// 输入框的X
	@ViewInject(R.id.ib_search_clear)
	ImageButton ib_search_clear;

	// listview
	@ViewInject(R.id.listview)
	ListView listview;

	UserQueryAdapter adapter;

	/**
	 * Shared with the adapter by reference, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	List<User> list = new ArrayList<>();

	@Override
	protected void setupViews() {
		setTitle("添加好友");
		btn_right.setVisibility(View.GONE);
		et_search.setHint("邻客号/手机号/昵称");
		et_search.addTextChangedListener(textChangeListener);
		btn_search.setOnClickListener(searchClickListener);
		ib_search_clear.setOnClickListener(searchClearclickListener);
		ll_scan.setOnClickListener(scanListener);
	}

	@Override
	protected void initialized() {
		// The adapter gets this same list instance, so positions in the item click listener map
		// straight onto it.
		adapter = new UserQueryAdapter(this, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(userInfoListener);
	}

	/**
	 * 输入框变化
	 * */
	private TextWatcher textChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear button shows only while the trimmed text is non-empty; whitespace alone
			// keeps it hidden.
			if (CheckUtil.isEmpty(s.toString().trim())) {
				ib_search_clear.setVisibility(View.INVISIBLE);
			} else {
				ib_search_clear.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private OnClickListener searchClearclickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Clearing the field also hides the clear button through the text watcher; then the
			// soft keyboard is closed.
			et_search.getText().clear();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	};

	/**
	 * 查询
	 * */
	private OnClickListener searchClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Blank or whitespace-only input sends no request.
			String keyString = et_search.getText().toString().trim();
			if (!CheckUtil.isEmpty(keyString)) {
				userQuery(keyString);
			}
		}
	};

	private OnItemClickListener userInfoListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			startActivity(new Intent(UserQueryActivity.this, UserInfoActivity.class).putExtra("uid", list.get(position).uid));
		}
	};

	private OnClickListener scanListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(UserQueryActivity.this, CaptureActivity.class));
		}
	};
	

	/**
	 * 用户查询
	 * */
	protected void userQuery(String k) {
		// Old results are cleared and the list view restored before the request, so an earlier
		// no-result state does not stay on screen while waiting.
		list.clear();
		adapter.notifyDataSetChanged();
		listview.setVisibility(View.VISIBLE);
		search_noresult.setVisibility(View.GONE);
		Map<String, String> map = new HashMap<String, String>();
		map.put("k", k);
		// The keyword is sent as parameter k, and the reply arrives in onResponse under USERQUERY.
		NetUtils.stringRequestGet(NetURL.USERQUERY, this, NetURL.userQuery(), UserListJB.class, map);
	}

	@Override
	public <T> void onResponse(int key, T jsonBase) {
		switch (key) {
		case NetURL.USERQUERY:// 用户查询
			UserListJB b = (UserListJB) jsonBase;
			if (b.errcode == 0) {
				// A successful reply with an empty or missing list swaps the list view for the
				// no-result text; a positive errcode shows the server message instead.
				if (b.userlist != null && b.userlist.size() > 0) {
					userQueryFinish(b);
				} else {
					listview.setVisibility(View.GONE);
					search_noresult.setVisibility(View.VISIBLE);
				}
			} else if (b.errcode > 0) {
				showToast(b.errmsg);
			}
			break;
		}
	}

	private void userQueryFinish(UserListJB b) {
		// Copies the results into the shared list rather than replacing it, which keeps the
		// adapter's reference valid.
		if (b.userlist != null) {
			list.clear();
			list.addAll(b.userlist);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page start and end calls are paired across onResume and onPause under the same page
		// name.
		MobclickAgent.onPageStart("查找用户页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("查找用户页面");
		MobclickAgent.onPause(this);
	}

}
