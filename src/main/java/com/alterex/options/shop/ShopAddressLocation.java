/*
 * Sets the title and writes the longitude and latitude held in StaticInfo into the map title,
 * reading them once when initialized runs.
 */
package com.alterex.options.shop;

import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.alterex.util.StaticInfo;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 店铺位置：地图区域上方显示当前定位的经纬度
 */
public class ShopAddressLocation extends ParentActivity {

	@ViewInject(R.id.maptitle)
	TextView maptitle;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_location;
	}

	@Override
	protected void setupViews() {
		setTitle("店铺位置");
	}

	@Override
	protected void initialized() {
		maptitle.setText("经度：" + StaticInfo.longitude + "  纬度：" + StaticInfo.latitude);
	}
}
