/*
 * Shows the shops the user follows, fetched from the server page by page through NetUtils and
 * delivered back to onResponse by request key. Each server list replaces the shared list field,
 * which the adapter, the click listener and the search filter all read, so clicks resolve
 * positions against the rows last handed to the adapter. Before display, each shop's unixtime is
 * compared with a local ShopInfo row to count updates per shop. A "shopfollowcancel" broadcast and
 * clearing the search box both trigger a fresh first-page load. The receiver registered in
 * initialized is released in onDestroy.
 */
package com.alterex.options.shop.addshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.shop.ShopFollowAdapter;
import com.alterex.options.shop.ShopListJB;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.news.ShopNewsWebActivity;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.refreshview.PullToRefreshBase;
import com.alterex.util.view.refreshview.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.message.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodShopActivity extends ParentActivity implements IRequest{
	
	@ViewInject(R.id.btn_right)					Button btn_right;
	@ViewInject(R.id.et_search)					EditText et_search;
	@ViewInject(R.id.listview)					PullToRefreshListView ptrlv;
			
	ShopFollowAdapter 							adapter;
	private ListView 							listview;
	/**
	 * Paging token taken from the last response; an empty string is passed instead when the first
	 * page is wanted.
	 */
	private String								cursor;
	
	/**
	 * Rows currently shown; server responses and the search filter replace it wholesale, and
	 * nothing appends to it.
	 */
	List<Shop>									list 		= new ArrayList<Shop>();
	/**
	 * Created in initialized before the first request, so shopQueryFinish can read and write
	 * ShopInfo rows.
	 */
	private DbUtils								dbutils;
	@Override
	protected int getLayoutId() {
		return R.layout.shop_goodshop;
	}

	@Override
	protected void setupViews() {
		setTitle("关注的好店");
		btn_right.setVisibility(View.GONE);
		et_search.addTextChangedListener(textChangeListener);
		
		// The pull-to-refresh wrapper holds the real ListView; initialized attaches the adapter
		// and click listener to this field, so it must already be set.
		listview						= ptrlv.getRefreshableView();
	}
	
	@Override
	protected void initialized() {
		dbutils							= DbUtils.create(this);
		
		adapter							= new ShopFollowAdapter(this, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(shopDetailListener);
		ptrlv.setPullLoadEnabled(false);
		// Pulling down reloads the first page; pulling up asks for the page after the stored
		// cursor.
		ptrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getGoodShopList("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getMoreGoodShopList();
			}
		});
		
		// The label shows when the screen was opened, formatted as year-month-day
		// hours:minutes:seconds in the device's default time zone.
		Date currentTime	= new Date();	
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		String dateString	= formatter.format(currentTime);
  		ptrlv.setLastUpdatedLabel(dateString);
		
		getGoodShopList("");
		
		// Any "shopfollowcancel" broadcast triggers a first-page reload until onDestroy
		// unregisters the receiver.
		IntentFilter myIntentFilter 	= new IntentFilter();
		myIntentFilter.addAction("shopfollowcancel");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	/**
	 * Requests the first page with an empty cursor and an empty k, whatever argument is passed;
	 * key 10203 routes the reply to shopQueryFinish.
	 */
	private void getGoodShopList(String k) {
	    
	    Map<String, String>	map = new HashMap<String, String>();
	    map.put("k", "");
	    NetUtils.stringRequestGet(10203, GoodShopActivity.this, NetURL.followGoodshop(""), ShopListJB.class, map);
    }
	
	/**
	 * Asks for the next page using the cursor saved by the last response. It uses the same key
	 * 10203, so the reply also goes through shopQueryFinish and replaces the list rather than
	 * extending it.
	 */
	private void getMoreGoodShopList() {
		Map<String, String>	map = new HashMap<String, String>();
	    map.put("k", "");
	    NetUtils.stringRequestGet(10203, GoodShopActivity.this, NetURL.followGoodshop(cursor), ShopListJB.class, map);
	}

	private void shopQuery(String k) {
		Map<String, String>	map = new HashMap<String, String>();
		map.put("k", k);
		NetUtils.stringRequestGet(10203, GoodShopActivity.this, NetURL.followGoodshop(""), ShopListJB.class, map);		
	}

	@Override
	public <T> void onResponse(int key, T t) {
		// errcode 0 means success, a positive code shows the server message as a toast, and a
		// negative code is dropped without feedback.
		switch (key) {
		case 10203:
			ShopListJB b		= (ShopListJB) t;
			if (b.errcode == 0) {
				shopQueryFinish(b);
			} else if (b.errcode > 0){
				showToast(b.errmsg);
			}
			break;
		case 102031:
			ShopListJB bd		= (ShopListJB) t;
			if (bd.errcode == 0) {
				shopQueryMoreFinish(bd);
			} else if (bd.errcode > 0){
				showToast(bd.errmsg);
			}
			break;
		}
	}
	
	/**
	 * With a null shoplist nothing changes, including cursor and the refresh indicators.
	 */
	private void shopQueryFinish(ShopListJB b) {
		if (b.shoplist != null){
			cursor				= b.cursor;
			list 				= b.shoplist;							//服务器端的店铺列表
			// A non-numeric sid or unixtime, or a database error, ends the loop for the remaining
			// shops, but the list is still shown below.
			try {
				// Counts unseen updates per shop. A shop not yet stored is saved with total 0. A
				// stored one whose server unixtime is newer gets total plus one and the new time.
				// For example, stored 1000 with total 2 and server 1500 gives total 3 and unixtime
				// 1500, while server 1000 or 900 leaves the row alone.
				for (Shop shop : list) {
					ShopInfo shopinfo			= dbutils.findFirst(Selector.from(ShopInfo.class).where("sid", "=", shop.sid));	//本地的店铺
					if (shopinfo == null){
						ShopInfo newShopinfo		= new ShopInfo();
						newShopinfo.setSid(Integer.parseInt(shop.sid));
						newShopinfo.setUnixtime(shop.unixtime);
						newShopinfo.setTotal(0);
						newShopinfo.setComm("good");
						dbutils.saveBindingId(newShopinfo);
					} else {
						long lastunixtime			= Long.parseLong(shopinfo.getUnixtime());
						long newunixtime			= Long.parseLong(shop.unixtime);
						if (newunixtime > lastunixtime){
							int total				= shopinfo.getTotal();
							total++;
							shopinfo.setTotal(total);
							shopinfo.setUnixtime(shop.unixtime);
							dbutils.update(shopinfo, "sid", "total", "unixtime");
						}
					}
					
				}
			} catch (Exception e) {
				Log.e("dberror", e.getMessage());
			}
			adapter.update(list);
			ptrlv.onPullDownRefreshComplete();
			ptrlv.onPullUpRefreshComplete();
			// A null cursor marks the last page and turns off further loading; a non-null one was
			// already stored above.
			if (b.cursor == null){
				ptrlv.setHasMoreData(false);
			}
		};
	}
	
	/**
	 * Replaces the list with the page just received instead of appending, and keeps the old cursor
	 * when the server returns none.
	 */
	private void shopQueryMoreFinish(ShopListJB b) {
		if (b.shoplist != null){
			list				= b.shoplist;
		
			adapter.update(list);
			ptrlv.onPullDownRefreshComplete();
			ptrlv.onPullUpRefreshComplete();
			if (b.cursor == null){
				ptrlv.setHasMoreData(false);
			} else {
				cursor			= b.cursor;
			}
		};
	}
	
	/**
	 * Opens a screen chosen by the row's stype. "shop" opens the shop homepage with sid and
	 * creator, "pub" opens a web page titled with the row's name, and "sys" with sname
	 * "sys_goodshop" reopens this screen. Any other stype does nothing.
	 */
	private AdapterView.OnItemClickListener shopDetailListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Positions index the list field, which holds what was last passed to adapter.update.
        	String url				= list.get(position).url;
        	String stype			= list.get(position).stype;
        	String sname			= list.get(position).sname;
        	if ("shop".equals(stype)){
        		String sid			= list.get(position).sid;
        		String creator		= list.get(position).creator;
        		startActivity(new Intent(GoodShopActivity.this, ShopHomepageActivity.class).putExtra("sid", sid).putExtra("creator", creator));
        		
        	} else if ("pub".equals(stype)){					//用来处理公众号消息
        		
        		String title		= list.get(position).name;
        		startActivity(new Intent(GoodShopActivity.this, ShopNewsWebActivity.class).putExtra("url", url).putExtra("title", title));
        		
        	} else if ("sys".equals(stype)){					//系统消息
        		if ("sys_goodshop".equals(sname)){               //好店推荐
        			
        			startActivity(new Intent(GoodShopActivity.this, GoodShopActivity.class));
        		}
        	}
        }
    };
    
    private AdapterView.OnItemClickListener shopInfoListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	TextView sid				= (TextView) view.findViewById(R.id.sid);
			String shopsid				= sid.getText().toString().trim();
			
			startActivity(new Intent(GoodShopActivity.this, ShopHomepageActivity.class).putExtra("sid", shopsid));
        }
    };
    
	private TextWatcher textChangeListener = new TextWatcher(){
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
    
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters whatever list holds now, which after an earlier keystroke is already
            // filtered: names "Tea Bar", "Tea House" and "Cafe" give two rows for "T" and the same
            // two for "Te". Matching is a case-sensitive contains. Emptying the box reloads from
            // the server instead.
            if(s.length() > 0){
            	List<Shop> shoplist			= list;
            	List<Shop> searchlist		= new ArrayList<Shop>();
            	for (Shop shop : shoplist) {
					if (shop.name.contains(s)){
						searchlist.add(shop);
					}
				}
            	list		= searchlist;
            	adapter.update(list);
            	ptrlv.onPullDownRefreshComplete();
                ptrlv.onPullUpRefreshComplete();
            } else {
            	getGoodShopList("");
            }
        }
    
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("shopfollowcancel")) {
				getGoodShopList("");
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initialized; without it the receiver would stay
		// registered after the activity is gone.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return to this screen; analytics page timing starts here and ends in
		// onPause.
		adapter.notifyDataSetChanged();
		MobclickAgent.onPageStart("好店页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("好店页面");
		MobclickAgent.onPause(this);
	}
}
