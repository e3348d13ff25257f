/*
 * Binds customer rows: avatar, alias or nickname, a pinyin group header, and a delete button shown
 * only in edit mode. The delete button sends a request for the row's user and removes the row once
 * the server replies with success. It also acts as a SectionIndexer, building its section maps
 * from consecutive py values when getSections runs.
 */
package com.alterex.options.mine.customer;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.mine.friends.User;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerCenterAdapter extends ParentBaseAdapter<User> implements SectionIndexer{
	private boolean canedit = false;
	/**
	 * Built only in getSections, so getSections must run before either lookup.
	 */
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;
	private String sid = "0";
	
	public boolean isCanedit() {
		return canedit;
	}

	public void setCanedit(boolean canedit) {
		this.canedit = canedit;
		notifyDataSetChanged();
	}

	public CustomerCenterAdapter(Context context,List<User> list,boolean canedit){
		this.list = list;
		this.context = context;
		this.canedit = canedit;
		bitmapUtils = new BitmapUtils(context);
		// Without any shop, sid stays "0" for delete requests.
		if(StaticInfo.myShopList!=null && StaticInfo.myShopList.size()>0)
			sid = StaticInfo.myShopList.get(0).sid;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User user = list.get(position);
		Holder holder = null;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.customer_center_item, null);
			
			holder = new Holder();
			holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.header = (LinearLayout) convertView.findViewById(R.id.header);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.del_customer = (ImageButton)convertView.findViewById(R.id.btn_delcustomer);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		
		// An alias, when set, replaces the nickname.
		if (!TextUtils.isEmpty(user.alias))
			holder.nickname.setText(user.alias);
		else
			holder.nickname.setText(user.nickname);
		
		if(canedit)
			holder.del_customer.setVisibility(View.VISIBLE);
		else
			holder.del_customer.setVisibility(View.GONE);	
		// Set again on each bind so the listener holds this row's user, even in a recycled view.
		holder.del_customer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is dropped from list, and from the full list that searches filter, once the
				// server confirms the delete (key 10218).
				NetUtils.stringRequestGet(NetURL.CUSTOMERCENTER, new IRequest() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> void onResponse(int key, T t) {
						switch(key){
						case NetURL.CUSTOMERCENTER:
							BaseJB jb = (BaseJB) t;
							if (jb.errcode == 0) {
								list.remove(user);
								if (StaticInfo.customers != null)
									StaticInfo.customers.remove(user);
								notifyDataSetChanged();
								Toast.makeText(context,"删除成功",Toast.LENGTH_SHORT).show();
							} else if (jb.errcode > 0) {
								Toast.makeText(context, jb.errmsg, Toast.LENGTH_SHORT).show();
							}
							break;
						}
					}
				}, NetURL.deleteCustomer(sid, user.uid),BaseJB.class);
			}
		});
		
		holder.py.setText(user.py);
		holder.uid.setText(user.uid);
		bitmapUtils.display(holder.avatars, NetURL.icon("user", user.uid),new RoundedBitmapLoadCallBack());
		
		String py = user.py;
		// A row after the first hides its header when py is null or matches the previous row's py,
		// and an empty py hides it anywhere; the header shows only where a new non-empty letter
		// starts.
		if (position!=0 && (py==null || py.equals(((User)getItem(position-1)).py))) {
			holder.header.setVisibility(View.GONE);
		}else if("".equals(py)){
			holder.header.setVisibility(View.GONE);
		}else{
			holder.header.setVisibility(View.VISIBLE);
			holder.py.setText(py);
		}
		
		return convertView;
	}
	
	class Holder {
		TextView nickname,py,uid;
		LinearLayout header;
		ImageView avatars;
		ImageButton del_customer;
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		// SparseIntArray gives 0 for an unknown key, so an index past the last section maps to
		// position 0.
		return positionOfSection.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	@Override
	public Object[] getSections() {
		// Section 0 is always "S" at position 0. A new section starts wherever py differs from the
		// last section's letter: py "A","B","B" gives sections "S","B", with section 1 starting at
		// position 1, and positions 1 and 2 both in section 1.
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		List<String> list = new ArrayList<String>();
		list.add("S");
		positionOfSection.put(0, 0);
		sectionOfPosition.put(0, 0);
		for (int i = 1; i < count; i++) {
			String letter = ((User) getItem(i)).py;
			int section = list.size() - 1;
			// Once a null py has started a section, no later section is added.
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
