/*
 * Lists cities, showing a letter header on the first row of each run of rows that share an
 * initial. It acts as a SectionIndexer in which a section number is the char code of the uppercase
 * initial. Each letter gets a single header only when the list is ordered by py.
 */
package com.alterex.options.common.city;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;

import java.util.List;

/**
 * 城市列表：按拼音首字母分组（py），行里有 name 和隐藏的 id
 */
public class SelectCityAdapter extends ParentBaseAdapter<City> implements SectionIndexer {

	public SelectCityAdapter(Context context, List<City> list) {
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
			holder.header = (LinearLayout) convertView.findViewById(R.id.header);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.id = (TextView) convertView.findViewById(R.id.id);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.name.setText(city.name);
		holder.id.setText(city.id);

		// 每组首字母的第一行显示分组头
		char letter = letterOf(position);
		// With py values "beijing", "baoding" and "chengdu", rows 0 and 2 show headers B and C and
		// row 1 hides its header. A row with an empty py never shows one.
		if (letter == 0 || (position > 0 && letter == letterOf(position - 1))) {
			holder.header.setVisibility(View.GONE);
		} else {
			holder.header.setVisibility(View.VISIBLE);
			holder.py.setText(String.valueOf(letter));
		}
		return convertView;
	}

	private char letterOf(int position) {
		String py = list.get(position).py;
		// 0 stands for no letter when py is null or empty.
		return TextUtils.isEmpty(py) ? 0 : Character.toUpperCase(py.charAt(0));
	}

	/**
	 * section 为首字母，返回该字母第一行的位置，没有时 -1
	 */
	@Override
	public int getPositionForSection(int section) {
		// This is a linear scan from the top, so the first row with the letter wins; with the list
		// above, section 'C' (67) returns 2.
		for (int i = 0; i < getCount(); i++) {
			if (letterOf(i) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the char code of the row's initial, or 0 when the row has none.
		return letterOf(position);
	}

	/**
	 * 不给分组表：Sidebar 直接用首字母调用 getPositionForSection
	 */
	@Override
	public Object[] getSections() {
		return null;
	}

	class Holder {
		LinearLayout header;
		TextView py, name, id;
	}
}
