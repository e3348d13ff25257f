/*
 * Binds Shop rows into mine_shops_item views, reusing each row's Holder. It shows the name, fills
 * the hidden sid and creater text views from sid and creator, and loads the shop icon from the
 * sid. Group headers and the SectionIndexer use the uppercase first letter of py, and that
 * letter's char code is the section number itself.
 */
package com.alterex.options.mine.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.alterex.options.shop.detail.Shop;
import com.alterex.util.net.NetURL;
import com.alterex.util.widget.RoundedDrawable;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.List;

/**
 * 关注店铺目录：按拼音首字母分组（py）；行里隐藏的 sid、creater 供点击时读取
 */
public class ShopsAdapter extends ParentBaseAdapter<Shop> implements SectionIndexer {

	public ShopsAdapter(Context context, List<Shop> list) {
		this.list = list;
		this.context = context;
		// Each adapter holds its own BitmapUtils for the shop icons.
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Shop shop = list.get(position);
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mine_shops_item, null);
			holder = new Holder();
			holder.header = (LinearLayout) convertView.findViewById(R.id.header);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sid = (TextView) convertView.findViewById(R.id.sid);
			holder.creater = (TextView) convertView.findViewById(R.id.creater);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.name.setText(shop.name);
		holder.sid.setText(shop.sid);
		holder.creater.setText(shop.creator);
		// The icon URL is built from the sid. A loaded bitmap is wrapped in a RoundedDrawable with
		// 10 and 0 as its arguments, and a failed load changes nothing in the ImageView.
		bitmapUtils.display(holder.avatars, NetURL.icon("shop", shop.sid),
				new BitmapLoadCallBack<ImageView>() {
					@Override
					public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						container.setImageDrawable(new RoundedDrawable(bitmap, 10, 0));
					}

					@Override
					public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					}
				});

		// 每组首字母的第一行显示分组头
		char letter = letterOf(position);
		// Set on every call because rows are reused. With py "ban", "bei", "chen" the letters are
		// B, B, C, so rows 0 and 2 show a header and row 1 hides it; an empty py never shows one.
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
		// An empty py gives 0, and uppercasing joins "b" and "B" into one group.
		return TextUtils.isEmpty(py) ? 0 : Character.toUpperCase(py.charAt(0));
	}

	/**
	 * section 为首字母，返回该字母第一行的位置，没有时 -1
	 */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan that returns the first row with that letter, which marks the group start
		// only when the list is sorted by py. A section of 'C' arrives as 67.
		for (int i = 0; i < getCount(); i++) {
			if (letterOf(i) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The char widens to its int code, matching the section values getPositionForSection
		// compares against.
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
		TextView py, name, sid, creater;
		ImageView avatars;
	}
}
