/*
 * Renders each found User as a row with nickname, hobby and a rounded avatar loaded from the
 * user's icon URL, reusing recycled rows through a view holder.
 */
package com.alterex.options.mine.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 查询用户adapter
 * 
 **/

public class UserQueryAdapter extends ParentBaseAdapter<User> {

	/**
	 * Keeps the caller's list reference rather than a copy, so the activity's updates appear after
	 * notifyDataSetChanged.
	 */
	public UserQueryAdapter(Context context, List<User> list) {
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Recycled rows reuse the Holder stored in the view tag, which skips inflation and the
		// findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mine_friends_user_query_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.hobby = (TextView) convertView.findViewById(R.id.hobby);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		User user = list.get(position);

		holder.nickname.setText(user.nickname);
		holder.hobby.setText(user.hobby);

		// The avatar URL is built by NetURL.icon from type "user" and the uid, and
		// RoundedBitmapLoadCallBack handles how the loaded bitmap is shown.
		bitmapUtils.display(holder.avatars, NetURL.icon("user", user.uid), new RoundedBitmapLoadCallBack());

		return convertView;
	}

	class Holder {
		ImageView avatars;
		TextView nickname;
		TextView hobby;
	}

}
