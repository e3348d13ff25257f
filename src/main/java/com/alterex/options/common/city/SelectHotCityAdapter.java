/*
 * Shows hot cities as plain name rows, reusing the city row layout with its letter header hidden.
 */
package com.alterex.options.common.city;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;

import java.util.List;

/**
 * 热门城市：与城市列表同一行布局，不分组
 */
public class SelectHotCityAdapter extends ParentBaseAdapter<City> {

	public SelectHotCityAdapter(Context context, List<City> list) {
		this.list = list;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		City city = list.get(position);
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_city_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.id = (TextView) convertView.findViewById(R.id.id);
			// Hiding the header once at inflation is enough, because rows recycled into this
			// adapter were inflated here and keep it hidden.
			convertView.findViewById(R.id.header).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.name.setText(city.name);
		holder.id.setText(city.id);
		return convertView;
	}

	class Holder {
		TextView name, id;
	}
}
