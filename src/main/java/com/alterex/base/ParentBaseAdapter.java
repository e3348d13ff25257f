/*
 * Shared adapter state: context, item list and an optional image loader. Count, item and id all
 * come from the list. Subclasses supply getView and fill the fields in their constructors.
 */
package com.alterex.base;

import android.content.Context;
import android.widget.BaseAdapter;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 列表适配器基类
 */
public abstract class ParentBaseAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> list;
	protected BitmapUtils bitmapUtils;

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before data arrives.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	/**
	 * 替换数据并刷新
	 */
	public void update(List<T> list) {
		// The list is kept by reference, not copied.
		this.list = list;
		notifyDataSetChanged();
	}
}
