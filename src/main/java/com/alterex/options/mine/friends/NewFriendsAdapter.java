/*
 * Binds each User in the list to a row of the new-friends item layout, loading the avatar by uid
 * through BitmapUtils and routing taps on the reject, accept and avatar views to the one click
 * listener passed in by the caller. Rows are recycled through a Holder kept in each row view's
 * tag.
 */
package com.alterex.options.mine.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class NewFriendsAdapter extends ParentBaseAdapter<User> {
	
	/**
	 * Shared by every row and every action; it receives only the tapped view, as no row position
	 * is attached here.
	 */
	View.OnClickListener listener;

	public NewFriendsAdapter(Context context, List<User> list, View.OnClickListener listener){
		this.context = context;
		this.list = list;
		this.listener = listener;
		bitmapUtils = new BitmapUtils(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		// Inflates and looks up child views only for a fresh row; a recycled row reuses the Holder
		// saved in its tag, so every field below must be reset on each bind or it would keep the
		// previous user's data.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.mine_friends_newfriends_item, null);
			holder = new Holder();
			holder.item = (LinearLayout) convertView.findViewById(R.id.newfrienditem);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.reject = (Button) convertView.findViewById(R.id.reject);
			holder.accept = (Button) convertView.findViewById(R.id.accept);
			holder.reason = (TextView)convertView.findViewById(R.id.reason);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
	
		User u = list.get(position);
		
		bitmapUtils.display(holder.avatars, NetURL.icon("user",u.uid));
		holder.nickname.setText(u.nickname);
		holder.uid.setText(u.uid);
		holder.reason.setText(u.reason);
		holder.reject.setOnClickListener(listener);
		holder.accept.setOnClickListener(listener);
		holder.avatars.setOnClickListener(listener);
		// Forced visible on every bind so a recycled row shows whatever its earlier state was.
		holder.item.setVisibility(View.VISIBLE);
		
		return convertView;
	}

	class Holder{
		LinearLayout item;
		ImageView avatars;
		TextView nickname;
		TextView uid;
		Button reject;
		Button accept;
		TextView reason;
	}
}
