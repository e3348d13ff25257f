/*
 * Binds User rows into mine_friends_item views, reusing each row's Holder. It shows the alias when
 * one is set and the nickname otherwise, and loads the avatar from the uid. Group headers and the
 * SectionIndexer both use the uppercase first letter of py, and that letter's char code is the
 * section number itself.
 */
package com.alterex.options.mine.friends;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 通讯录：按拼音首字母分组（py），备注名优先于昵称；行里隐藏的 uid 供点击时读取
 */
public class FriendsAdapter extends ParentBaseAdapter<User> implements SectionIndexer {

	public FriendsAdapter(Context context, List<User> list) {
		this.list = list;
		this.context = context;
		// Each adapter creates its own BitmapUtils for avatar loading.
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = list.get(position);
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mine_friends_item, null);
			holder = new Holder();
			holder.header = (LinearLayout) convertView.findViewById(R.id.header);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		if (!TextUtils.isEmpty(user.alias)) {
			holder.nickname.setText(user.alias);
		} else {
			holder.nickname.setText(user.nickname);
		}
		holder.uid.setText(user.uid);
		bitmapUtils.display(holder.avatars, NetURL.icon("user", user.uid), new RoundedBitmapLoadCallBack());

		// 每组首字母的第一行显示分组头
		char letter = letterOf(position);
		// Visibility is set on every call because rows are reused. With py "li", "liu", "wang" the
		// letters are L, L, W, so rows 0 and 2 show a header and row 1 does not; an empty py shows
		// none.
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
		// Returns 0 for an empty py; uppercasing puts "a" and "A" in one group.
		return TextUtils.isEmpty(py) ? 0 : Character.toUpperCase(py.charAt(0));
	}

	/**
	 * section 为首字母，返回该字母第一行的位置，没有时 -1
	 */
	@Override
	public int getPositionForSection(int section) {
		// Scans from the top and returns the first match, which is the group start only when the
		// list is sorted by py. Section 'W' arrives as 87.
		for (int i = 0; i < getCount(); i++) {
			if (letterOf(i) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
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
		TextView py, nickname, uid;
		ImageView avatars;
	}
}
