/*
 * Shows a city list with a hot-city list embedded as its header and fills both from one server
 * request. A tap stores the chosen city name in StaticInfo.currentCity and finishes with
 * RESULT_OK. setupViews builds the header and its adapter, and initialized attaches adapters and
 * one shared click listener, then sends the request. onResponse passes a successful reply to
 * commCityFinish.
 */
package com.alterex.options.common.city;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.Sidebar;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SelectCityActivity extends ParentActivity implements IRequest{
	@ViewInject(R.id.listview)
	ListView listview;
	ListView listview_header;
	@ViewInject(R.id.sidebar)
	Sidebar sidebar;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	View headerView;
	List<City> list = new ArrayList<City>();
	List<City> hotcityList = new ArrayList<City>();
	SelectCityAdapter adapter;
	SelectHotCityAdapter hotcityAadapter;
	
	@Override
	protected int getLayoutId() {
		return R.layout.select_city;
	}

	@Override
	protected void setupViews() {
		setTitle("更换城市");
		btn_right.setVisibility(View.GONE);
		sidebar.setListView(listview);
		
		// The header holds its own ListView for hot cities and is added to the main list, so the
		// two scroll together.
		headerView = LayoutInflater.from(this).inflate(R.layout.select_city_header, null);
		hotcityAadapter = new SelectHotCityAdapter(this,hotcityList);
		listview_header = (ListView)headerView.findViewById(R.id.listview_header);
		listview_header.setAdapter(hotcityAadapter);
		listview.addHeaderView(headerView);
	}

	@Override
	protected void initialized() {
		adapter = new SelectCityAdapter(this,list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(selectCityListener);
		// Both lists share one listener that reads the row's name view, so each row layout needs a
		// view with id name.
		listview_header.setOnItemClickListener(selectCityListener);
        
        NetUtils.stringRequestGet(NetURL.COMMCITY, this, NetURL.commCity(), CityListJB.class);
	}
	
private AdapterView.OnItemClickListener selectCityListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView idView = (TextView)view.findViewById(R.id.id);
			TextView name = (TextView)view.findViewById(R.id.name);
			System.out.println(name.getText());
			// The trimmed name text is the only result, since no Intent data is returned with
			// RESULT_OK.
			StaticInfo.currentCity = name.getText().toString().trim();			
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.COMMCITY:
			CityListJB b = (CityListJB) t;
			// An errcode of 0 fills the lists and a positive one shows errmsg, while a negative
			// code is ignored.
			if(b.errcode==0){
				commCityFinish(b);
			}else if(b.errcode>0)
				showToast(b.errmsg);
			break;

		default:
			break;
		}
	}

	/**
	 * Items are appended to the same lists the adapters already hold, so notifyDataSetChanged is
	 * enough to redraw them.
	 */
	private void commCityFinish(CityListJB b) {
		if(b.hot_citylist!=null){
			hotcityList.addAll(b.hot_citylist);
			hotcityAadapter.notifyDataSetChanged();
			// Called once the hot list has its rows, because this ListView sits inside another
			// list's header.
			Tools.setListViewHeight(listview_header);
		}
		
		if(b.citylist!=null){
			list.addAll(b.citylist);
			adapter.notifyDataSetChanged();
		}
	}

	
	/**********************************************
	 			umengtongji
	 *********************************************/
	 @Override
	 protected void onResume() {
		    super.onResume();
		    /**
		     * 友盟统计模块
		     */
		    // 页面起始
		    MobclickAgent.onPageStart("选择城市页面");

		    MobclickAgent.onResume(this); // 统计时长
		}

		@Override
		protected void onPause() {
		    super.onPause();
		    /**
		     * 友盟统计模块
		     */
		    // 结束页面统计
		    MobclickAgent.onPageEnd("选择城市页面");
		    MobclickAgent.onPause(this);
		}
}
