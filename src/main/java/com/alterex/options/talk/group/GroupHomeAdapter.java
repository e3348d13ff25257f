/*
 * Binds each Group to a list row showing its rounded avatar, name and gid, and reuses inflated
 * rows through a Holder stored in the row's tag.
 */
package com.alterex.options.talk.group;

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
 * 群组列表：群头像和群名
 */
public class GroupHomeAdapter extends ParentBaseAdapter<Group> {

	public GroupHomeAdapter(Context context, List<Group> list) {
		this.list = list;
		this.context = context;
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Group group = list.get(position);
		Holder holder;
		// Rows are inflated and their views looked up only once; recycled rows reuse the cached
		// Holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.talk_group_home_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.gid = (TextView) convertView.findViewById(R.id.gid);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.nickname.setText(group.nickname);
		holder.gid.setText(group.gid);
		// The avatar address is built from the gid and loaded asynchronously through
		// RoundedBitmapLoadCallBack.
		bitmapUtils.display(holder.avatars, NetURL.icon("group", group.gid), new RoundedBitmapLoadCallBack());
		return convertView;
	}

	class Holder {
		ImageView avatars;
		TextView nickname, gid;
	}
}
