/*
 * Renders each blocked User as a row with avatar, nickname, uid and a remove button, recycling row
 * views through a ViewHolder kept in the view's tag. Every row's button gets the one listener
 * passed to the constructor, so that listener tells rows apart only by the uid text written here.
 */
package com.alterex.options.mine.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.mine.friends.User;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class BlackListAdapter extends ParentBaseAdapter<User> {
	private View.OnClickListener clickListener;

	public BlackListAdapter(Context context, List<User> list,
			View.OnClickListener clickListener) {
		this.context = context;
		this.list = list;
		this.clickListener = clickListener;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mine_setting_blacklist_item, null);
			holder = new ViewHolder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.btn_deluser = (Button) convertView
					.findViewById(R.id.btn_deluser);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position);
		// The avatar URL is built from the user's uid and loaded by xUtils BitmapUtils into the
		// possibly recycled ImageView.
		bitmapUtils.display(holder.avatars,
				NetURL.icon("user", user.uid));
		holder.nickname.setText(user.nickname);
		// Must be set on every bind, since the shared click listener reads the row's uid from this
		// TextView.
		holder.uid.setText(user.uid);
		holder.btn_deluser.setOnClickListener(clickListener);
		return convertView;
	}

	class ViewHolder {
		ImageView avatars;
		TextView nickname;
		TextView uid;
		Button btn_deluser;
	}
}
