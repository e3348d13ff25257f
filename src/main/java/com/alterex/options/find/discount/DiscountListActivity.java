package com.alterex.options.find.discount;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.jsonbean.ShopNewsExtJB;
import com.alterex.options.shop.news.ShopNewsActivity;
import com.alterex.options.shop.news.ShopNewsWebActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DiscountListActivity extends ParentActivity implements
		IRequest {

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.listview)
	ListView listview;

	List<DiscountListJB.DiscountDetail> list = new ArrayList<DiscountListJB.DiscountDetail>();
	DiscountAdapter adapter;

	DiscountListActivity instance;

	@Override
	protected int getLayoutId() {

		return R.layout.find_privilege;
	}

	@Override
	protected void setupViews() {
		instance = DiscountListActivity.this;

		super.setTitle("优惠列表");
		
		btn_right.setVisibility(View.GONE);
	}

	@Override
	protected void initialized() {

		NetUtils.stringRequestGet(NetURL.SHOPQUERYNEWS, instance,
				NetURL.shopQuerynews("discount", "", ""),
				DiscountListJB.class);
		
		adapter = new DiscountAdapter(instance, list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(privilegeDetailListener);
	}

	private AdapterView.OnItemClickListener privilegeDetailListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			String post_newsid = list.get(position).news.id;
			String ext = list.get(position).news.ext;
			if (CheckUtil.isEmpty(ext)) {
				startActivity(new Intent(instance, ShopNewsActivity.class)
						.putExtra("newsId", post_newsid).putExtra("from",
								"find"));
			}
			else {
				ShopNewsExtJB extjb = GsonUtils.json2bean(ext, ShopNewsExtJB.class);
				String news_type = list.get(position).news.type;
				startActivity(new Intent(instance, ShopNewsWebActivity.class).putExtra("url", extjb.url).
						putExtra("type", news_type).
						putExtra("newsid", post_newsid));
			}
			
		}
	};

	@Override
	public <T> void onResponse(int requestCode, T response) {

		switch (requestCode) {
		case NetURL.SHOPQUERYNEWS:
			DiscountListJB discountjb = (DiscountListJB) response;
			if (discountjb.errcode == 0) {
				shopQuerynewsFinish(discountjb);

			} else if (discountjb.errcode > 0) {
				showToast(discountjb.errmsg);
			}
			break;

		}
	}

	private void shopQuerynewsFinish(DiscountListJB discountjb) {

		list.addAll(discountjb.newslist);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("优惠列表页面"); // 统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
 	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("优惠列表页面");
		MobclickAgent.onPause(this);
	}

}
