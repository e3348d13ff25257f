/*
 * Lets the user pick residential communities (小区), either from a paged list near the current
 * location or from a paged keyword search in a chosen city. initialized starts the shared location
 * client, and the first fix in MyLocationListener requests nearby communities. Replies come back
 * through onResponse, which routes them by request key to commNearby, commQuery or userUpdateinfo.
 * Typing swaps the nearby ListView for the search ListView; each has its own adapter, list and
 * paging cursor. The confirm button gathers picks from both adapters and, depending on the
 * intent's action, either returns them as a result or posts them to the server during
 * registration.
 */
package com.alterex.options.common.comunity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.alterex.FingertipApplication;
import com.alterex.HomeActivity;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.city.SelectCityActivity;
import com.alterex.options.user.LoginActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择小区
 */
public class SelectCommActivity extends ParentActivity implements IRequest {
	public static final String TAG = "SelectCommActivity";
	/**
	 * adapter backs the nearby list (list) and searchAdapter backs the search list (listSrarch);
	 * each keeps its own picks, and commitListener reads both.
	 */
	SelectCommAdapter adapter;
	SelectCommAdapter searchAdapter;

	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.listview_search)
	ListView listview_search;

	List<Comm> list;
	List<Comm> listSrarch;

	@ViewInject(R.id.et_search)
	EditText et_search;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.loading_root)
	LinearLayout loading_root;
	@ViewInject(R.id.loading_text)
	TextView loading_text;
	/**
	 * Load-more footers, each shown only while the last reply of its list had a non-null cursor.
	 */
	LinearLayout getMore;
	LinearLayout getMoreSearch;
	@ViewInject(R.id.select_city)
	Button select_city;
	@ViewInject(R.id.ib_search_clear)
	ImageButton ib_search_clear;
	@ViewInject(R.id.current_city)
	TextView current_city;

	MyLocationListener myLocationListener;
	String cursor = "";// 分页查询附近的小区时候使用
	String cursorSearch = "";// 分页查询小区时候使用
	String searchKey = "";// 输入框内容
	int querySeq = 0;// 最近一次小区查询的序号，之前查询的结果不再显示
	/**
	 * City used for keyword searches until onActivityResult takes another one from the city
	 * picker.
	 */
	String city = "北京市";
	/**
	 * Comma-separated ids of communities already chosen, from the intent; used to preselect rows
	 * and to sort them to the front.
	 */
	String comms;
	boolean singleCheck = false;// 是否是单选
	/**
	 * Decides what confirm and back do: "shopcomm" and "userInfoEdit" return a result, while
	 * "register" posts the pick to the server and refuses to leave without one.
	 */
	String action;

	@Override
	protected int getLayoutId() {
		return R.layout.select_comm;
	}

	@Override
	protected void setupViews() {
		super.setTitle("选择小区");
		action = getIntent().getStringExtra("action");
		comms = getIntent().getStringExtra("comms");
		singleCheck = getIntent().getBooleanExtra("singleCheck", false);
		btn_right.setText("确定");
		btn_right.setOnClickListener(commitListener);
		select_city.setOnClickListener(selectCityListener);
		// 初始化footview
		getMore = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.footer_view_loadmore, null);
		getMore.setOnClickListener(loadMoreLintener);
		getMoreSearch = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.footer_view_loadmore, null);
		getMoreSearch.setOnClickListener(loadMoreSrarchLintener);

		et_search.addTextChangedListener(textChangeListener);
		ib_search_clear.setOnClickListener(searchClearclickListener);

		// In register the back arrow is hidden, which leaves onKeyDown's guarded back key as the
		// only way back.
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if ("register".equals(action)) {
			btn_goback.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initialized() {
		list = new ArrayList<Comm>();
		adapter = new SelectCommAdapter(this, list, comms, singleCheck);
		listview.setAdapter(adapter);
		listview.addFooterView(getMore);
		listSrarch = new ArrayList<Comm>();
		searchAdapter = new SelectCommAdapter(this, listSrarch, comms, singleCheck);
		listview_search.setAdapter(searchAdapter);
		listview_search.addFooterView(getMoreSearch);

		// The overlay stays until the first successful nearby reply; onRestart uses its visibility
		// to tell whether a fix is still awaited.
		loading_root.setVisibility(View.VISIBLE);
		loading_text.setText("正在定位");
		myLocationListener = new MyLocationListener();
		FingertipApplication.instance.locationClient
				.registerLocationListener(myLocationListener);
		// Starting the client leads to MyLocationListener.onReceiveLocation, which sends the first
		// nearby request.
		FingertipApplication.instance.locationClient.start();
	}

	/**
	 * 获取附近小区数组
	 * 
	 * @param cursor
	 * @param lng
	 * @param lat
	 */
	private void getcommNearby(String cursor, String lng, String lat) {
		// Callers pass "" for the first page and the saved cursor for later pages; the reply
		// reaches onResponse under NetURL.COMMNEARBY.
		NetUtils.stringRequestGet(NetURL.COMMNEARBY, this,
				NetURL.commNearby(lng, lat, cursor), CommListJB.class);
	}

	/**
	 * 获取小区数组 参数查询
	 * 
	 * @param city
	 * @param k
	 * @param cursor
	 */
	private void getcommQuery(String city, String k, String cursor) {
		// An empty cursor starts the search from its first page, as textChangeListener does for
		// each new text.
		Map<String, String> map = new HashMap<String, String>();
		map.put("city", city);
		map.put("k", k);
		map.put("cursor", cursor);
		final int seq = ++querySeq;
		// Key 10100 routes the reply to commQuery in onResponse; the reply of an earlier query
		// (e.g. of a search text typed over since) is dropped.
		NetUtils.stringRequestGet(NetURL.COMMQUERY, new IRequest() {
			@Override
			public <T> void onResponse(int key, T t) {
				if (seq == querySeq) {
					SelectCommActivity.this.onResponse(key, t);
				}
			}
		}, NetURL.commQuery(), CommListJB.class, map);
	}

	/**
	 * The back arrow mirrors onKeyDown: in register it needs a checked nearby row with a non-empty
	 * cid and posts that cid; in any other case it just closes the screen.
	 */
	@Override
	protected void initGoback() {
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("register".equals(action)) {
						// Only the nearby adapter's single selection counts here; picks in the
						// search list are not considered.
						if (adapter.positionChecked == -1
								|| CheckUtil
										.isEmpty(list.get(adapter.positionChecked).cid)) {
							SelectCommActivity.this.showToast("必须选定一个小区！");
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("comm",
									list.get(adapter.positionChecked).cid);
							// A successful reply goes to userUpdateinfo, which opens the next
							// screen.
							NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO,
									SelectCommActivity.this,
									NetURL.userUpdateinfo(), BaseJB.class, map);
						}
					} else {
						SelectCommActivity.this.finish();
					}
				};
			});
		}
	}

	/**
	 * The back key is always consumed. In register this screen is never finished from here; it
	 * moves on only through userUpdateinfo after a successful post.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("register".equals(action)) {
				if (adapter.positionChecked == -1
						|| CheckUtil.isEmpty(list.get(adapter.positionChecked).cid)) {
					SelectCommActivity.this.showToast("必须选定一个小区！");
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("comm", list.get(adapter.positionChecked).cid);
					NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, SelectCommActivity.this, NetURL.userUpdateinfo(), BaseJB.class, map);
				}
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the city picker started by selectCityListener; the chosen city is read
		// from StaticInfo, not from the returned intent.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				current_city.setText(StaticInfo.currentCity);
				// Only later keyword searches use the new city; the nearby list stays based on
				// location.
				city = StaticInfo.currentCity;
			}
			break;
		}
	}

	/**
	 * Routes replies by request key. errcode 0 means success, a positive code shows the server's
	 * errmsg, and a negative code is reported as a network failure.
	 */
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.USERUPDATEINFO:
			BaseJB response = (BaseJB) t;
			if (response.errcode == 0) {
				userUpdateinfo(response);
			} else if (response.errcode > 0) {
				showToast(response.errmsg);
			} else {
				showToast("您的网络不给力哦~");
			}
			break;
		case NetURL.COMMNEARBY:
			CommListJB nearbyResponse = (CommListJB) t;
			if (nearbyResponse.errcode == 0) {
				// The overlay is hidden only on success, so after a failed first reply it stays on
				// screen.
				loading_root.setVisibility(View.GONE);
				commNearby(nearbyResponse);
			} else if (nearbyResponse.errcode > 0) {
				showToast(nearbyResponse.errmsg);
			} else {
				showToast("您的网络不给力哦~");
			}
			break;
		case NetURL.COMMQUERY:
			CommListJB queryResponse = (CommListJB) t;
			if (queryResponse.errcode == 0) {
				commQuery(queryResponse);
			} else if (queryResponse.errcode > 0) {
				showToast(queryResponse.errmsg);
			} else {
				showToast("您的网络不给力哦~");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds comma-joined ids and names of the picked communities, then passes them on according
	 * to action.
	 */
	private View.OnClickListener commitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String comms = "";
			String comms_name = "";
			// Multi mode lists nearby picks first, then search picks; for example, nearby cids "3"
			// and "5" plus search cid "9" give comms "3,5,9".
			if (!singleCheck) {
				for (int i = 0; i < adapter.cidList.size(); i++) {
					// The separator goes before every item except the first, so the result has no
					// trailing comma.
					if (comms.length() > 0) {
						comms = comms + ",";
						comms_name = comms_name + ",";
					}
					comms = comms + adapter.cidList.get(i).cid;
					comms_name = comms_name + adapter.cidList.get(i).cname;
				}
				for (int i = 0; i < searchAdapter.cidList.size(); i++) {
					if (comms.length() > 0) {
						comms = comms + ",";
						comms_name = comms_name + ",";
					}
					comms = comms + searchAdapter.cidList.get(i).cid;
					comms_name = comms_name + searchAdapter.cidList.get(i).cname;
				}
			} else {
				if (adapter.positionChecked != -1) {
					comms = list.get(adapter.positionChecked).cid;
					comms_name = list.get(adapter.positionChecked).cname;
				}
				if (searchAdapter.positionChecked != -1) {
					comms = listSrarch.get(searchAdapter.positionChecked).cid;
					comms_name = listSrarch.get(searchAdapter.positionChecked).cname;
				}
			}
			// Any other or missing action makes the button do nothing.
			if ("shopcomm".equals(action)) {
				setResult(RESULT_OK, new Intent().putExtra("comms", comms)
						.putExtra("comms_name", comms_name));
				finish();
			} else if ("userInfoEdit".equals(action)) {
				setResult(RESULT_OK, new Intent().putExtra("comm", comms)
						.putExtra("comm_name", comms_name));
				finish();
			} else if ("register".equals(action)) {
				if (!CheckUtil.isEmpty(comms)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("comm", comms);
					NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO,
							SelectCommActivity.this, NetURL.userUpdateinfo(),
							BaseJB.class, map);
				} else {
					SelectCommActivity.this.showToast("必须选定一个小区！");
				}
			}
		}
	};

	/**
	 * The next nearby page uses the cursor saved by commNearby and the coordinates stored by
	 * MyLocationListener.
	 */
	private View.OnClickListener loadMoreLintener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getcommNearby(cursor, StaticInfo.longitude + "",
					StaticInfo.latitude + "");
		}
	};
	/**
	 * The next search page reuses the current key, city and cursorSearch.
	 */
	private View.OnClickListener loadMoreSrarchLintener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getcommQuery(city, searchKey, cursorSearch);
		}
	};

	/**
	 * Appends one page of search results. A non-null cursor is saved for the next page and keeps
	 * the footer shown; null marks the last page and hides it.
	 */
	private void commQuery(CommListJB b) {
		if (b.cursor != null) {
			cursorSearch = b.cursor;
			getMoreSearch.setVisibility(View.VISIBLE);
		} else {
			getMoreSearch.setVisibility(View.GONE);
		}
		// Pages accumulate; listSrarch is emptied only by textChangeListener when the text
		// changes.
		listSrarch.addAll(b.commlist);
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取附近小区数据后的操作
	 * 
	 * @param b
	 */
	private void commNearby(CommListJB b) {
		// Same paging rule as commQuery, using cursor and getMore.
		if (b.cursor != null) {
			cursor = b.cursor;
			getMore.setVisibility(View.VISIBLE);
		} else {
			getMore.setVisibility(View.GONE);
		}
		list.addAll(b.commlist);
		// With preselected ids, those rows move to the front; sortComms replaces this.list with
		// the reordered list, which adapter.update then receives.
		if (!CheckUtil.isEmpty(comms)) {
			sortComms(list);
		}
		adapter.update(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 把已选择的小区放在列表前面
	 * 
	 * @param list
	 */
	private void sortComms(List<Comm> list) {
		// Each group keeps its list order, not the order in comms: for example, [A(1), B(2), C(3)]
		// with comms "3,1" becomes [A, C, B].
		String[] communities = comms.split(",");

		List<Comm> newlist = new ArrayList<Comm>();
		List<Comm> exsit = new ArrayList<Comm>();
		for (Comm comm : list) {
			for (String str : communities) {
				if (str.equals(comm.cid)) {
					newlist.add(comm);
					exsit.add(comm);
				}
			}
		}
		// removeAll also takes the matched rows out of the list passed in, so only newlist,
		// assigned to this.list, still holds every row.
		list.removeAll(exsit);
		newlist.addAll(list);

		this.list = newlist;
	}

	private View.OnClickListener searchClearclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing the text fires textChangeListener with empty text, which switches back to
			// the nearby list.
			et_search.getText().clear();
			hideSoftKeyboard();
		}
	};

	private View.OnClickListener selectCityListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The result arrives in onActivityResult with request code 1.
			startActivityForResult(new Intent(SelectCommActivity.this,
					SelectCityActivity.class), 1);
		};
	};

	private TextWatcher textChangeListener = new TextWatcher() {

		// Every edit throws away the search results and search picks, then either runs a fresh
		// query or, for empty text, shows the nearby list again.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			searchAdapter.cidList.clear();
			listSrarch.clear();
			if (s.length() > 0) {
				// The key is trimmed, so text made only of spaces still sends a query with an
				// empty k.
				searchKey = s.toString().trim();
				// A new adapter drops the old one's checkState and positionChecked, so no search
				// pick survives a change of text.
				searchAdapter = new SelectCommAdapter(SelectCommActivity.this,
						listSrarch, comms, singleCheck);
				listview_search.setAdapter(searchAdapter);
				getcommQuery(city, searchKey, "");
				ib_search_clear.setVisibility(View.VISIBLE);
				listview_search.setVisibility(View.VISIBLE);
				// Single mode allows one pick across both lists, so starting a search clears the
				// nearby pick.
				if (singleCheck) {
					adapter.positionChecked = -1;
					adapter.notifyDataSetChanged();
				}
				listview.setVisibility(View.GONE);
			} else {
				// For empty text the nearby list's picks are kept as they were.
				searchAdapter.positionChecked = -1;
				ib_search_clear.setVisibility(View.INVISIBLE);
				listview_search.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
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

	/**
	 * 隐藏输入法
	 */
	void hideSoftKeyboard() {
		// Does nothing when the window's soft input mode is already the hidden state, or when no
		// view has focus to supply a window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * 修改会员资料信息
	 * 
	 * @param b
	 */
	private void userUpdateinfo(BaseJB b) {
		// A flag read through SPUtil picks the next screen: LoginActivity if it is set,
		// HomeActivity otherwise. This screen is not finished.
		boolean isMember = SPUtil.getBoolean(this, "isMember", false);
		if (isMember) {
			startActivity(new Intent(SelectCommActivity.this,
					LoginActivity.class));
		} else {
			startActivity(new Intent(SelectCommActivity.this,
					HomeActivity.class));
		}
	}

	/**
	 * Handles only the first fix: it records the coordinates, requests the first nearby page, then
	 * stops the client and unregisters itself.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i(TAG,
					"定位 " + "error code:" + location.getLocType() + ",位置:"
							+ location.getLatitude() + ","
							+ location.getLongitude());
			// The coordinates are kept in StaticInfo because loadMoreLintener needs them for later
			// pages.
			StaticInfo.latitude = location.getLatitude();
			StaticInfo.longitude = location.getLongitude();
			getcommNearby("", StaticInfo.longitude + "",
					StaticInfo.latitude + "");
			FingertipApplication.instance.locationClient.stop();
			FingertipApplication.instance.locationClient
					.unRegisterLocationListener(myLocationListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client belongs to the application, so it is stopped here rather than left running
		// after the screen is gone.
		FingertipApplication.instance.locationClient.stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Also stopped in onStop so that locating does not keep running while the screen is
		// hidden; onRestart starts it again while the first fix is still awaited.
		FingertipApplication.instance.locationClient.stop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop stopped locating; a screen still waiting for its first nearby list starts it again.
		if (loading_root.getVisibility() == View.VISIBLE) {
			FingertipApplication.instance.locationClient.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This page start pairs with the page end in onPause.
		MobclickAgent.onPageStart("选择小区页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择小区页面");
		MobclickAgent.onPause(this);
	}

}
