/*
 * Renders the friend rows of the selection screen, each with avatar, nickname, uid, a pinyin group
 * header and a checkbox, and records what the user checks. Single mode keeps one checked position
 * in positionChecked. Multi mode collects uids in cidList, which SelectFriendsActivity reads on
 * commit, and it shows uids from uidList as a fixed checked image instead of a checkbox.
 * getSections builds the two SparseIntArray maps that the other SectionIndexer methods only read,
 * so it has to run before them.
 */
package com.alterex.options.common;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.mine.friends.User;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFriendsAdapter extends ParentBaseAdapter<User> implements SectionIndexer {

	/**
	 * Checked uids in the order they were checked; the listener's contains test keeps each uid
	 * once.
	 */
	public List<String> cidList = new ArrayList<String>();
	
	Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	boolean singleCheck = false;
	/**
	 * Position of the single checked row, -1 while none is.
	 */
	public int positionChecked = -1;
	ArrayList<String> uidList;
	
	public SelectFriendsAdapter(Context context, List<User> list, ArrayList<String> uidList, boolean singleCheck) {
		this.list = list;
		this.uidList=uidList;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
		this.singleCheck = singleCheck;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final User user = list.get(position);
		Holder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_friends_item, null);
			holder = new Holder();
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.header = (LinearLayout) convertView.findViewById(R.id.header);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);			
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.checkedbox = (ImageView)convertView.findViewById(R.id.checkedbox);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.nickname.setText(user.nickname);
		holder.py.setText(user.py);
		holder.uid.setText(user.uid);
		bitmapUtils.display(holder.avatars, NetURL.icon("user", user.uid));
		// 当前拼音头字母
		String currentStr = user.py;
		// 与前一项首字母相同或为空时隐藏分组头
		if (position != 0 && (currentStr == null || currentStr.equals(((User) getItem(position - 1)).py))) {
			holder.header.setVisibility(View.GONE);
		} else if ("".equals(currentStr)) {
			holder.header.setVisibility(View.GONE);
		} else {
			holder.header.setVisibility(View.VISIBLE);
			holder.py.setText(currentStr);
		}

		// The listener is replaced on each bind before setChecked runs below, so a recycled view
		// reports changes for the user at this position, not the one it showed before.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Rebinding calls setChecked(true) on rows already in cidList, which fires
					// this listener again; returning here avoids a duplicate entry.
					if (cidList.contains(user.uid)){
						return;
					}
					cidList.add(user.uid);
					checkState.put(position, isChecked);
				}else{
					cidList.remove(user.uid);
				}
				
				// Redrawing after a change clears every other row, because each rebind sets the
				// box from positionChecked.
				if (singleCheck) {
					if (isChecked)
						positionChecked = position;
					notifyDataSetChanged();
				}
			}
		});

		if (singleCheck) {
			if (positionChecked == position)
				holder.checkbox.setChecked(true);
			else
				holder.checkbox.setChecked(false);
		} else {
			// Members already present get the fixed checked image and no checkbox, so they cannot
			// be unchecked or added again.
			if (uidList != null && uidList.size() > 0 && uidList.contains(user.uid)) {
				holder.checkbox.setVisibility(View.GONE);
				holder.checkedbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.checkedbox.setVisibility(View.GONE);
				if (cidList.contains(user.uid)) {
					holder.checkbox.setChecked(true);
				} else {
					holder.checkbox.setChecked(false);
				}
			}
		}

		return convertView;
	}

	class Holder {
		TextView nickname;
		TextView py;
		TextView uid;
		LinearLayout header;
		ImageView avatars;
		CheckBox checkbox;
		ImageView checkedbox;
	}

	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	/**
	 * 根据分类索引获取其首字母第一次出现的位置
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		// SparseIntArray.get returns 0 for a section index that was never stored.
		return positionOfSection.get(sectionIndex);
	}

	/**
	 * 根据ListView的当前位置获取分类索引
	 */
	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * 首字母集
	 */
	@Override
	public Object[] getSections() {
		// Section 0 is a fixed "S" entry at position 0; from item 1 on, a new section starts
		// whenever py differs from the last section's letter. For py values A, A, B the result is
		// ["S","A","B"] with sections at positions 0, 1 and 2, because item 0's own py is never
		// compared. Once a null py becomes a section, the null check stops any later section from
		// starting.
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		List<String> list = new ArrayList<String>();
		list.add("S");// 存放存在的汉语拼音首字母
		positionOfSection.put(0, 0);// 标准首字母第一次出现的位置
		sectionOfPosition.put(0, 0);// 首字母对应的位置存储
		for (int i = 1; i < count; i++) {
			String letter = ((User) getItem(i)).py;
			int section = list.size() - 1;
			if (list.get(section) != null && !list.get(section).equals(letter)) {
				list.add(letter);
				section++;
				positionOfSection.put(section, i);
			}
			sectionOfPosition.put(i, section);
		}
		return list.toArray(new String[list.size()]);
	}
}
