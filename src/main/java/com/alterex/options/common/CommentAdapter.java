/*
 * Binds a list of Comment objects to comment_item rows. Each row shows the nickname, the detail
 * text, a relative time from Tools.friendly_time, the id and uid, and a rounded avatar that
 * BitmapUtils loads from NetURL.icon("user", uid). Rows are recycled through a Holder stored as
 * the view tag, and tapping the avatar opens UserInfoActivity with that commenter's uid.
 */
package com.alterex.options.common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class CommentAdapter extends ParentBaseAdapter<Comment> {
	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	class Holder {
		ImageView avatars;
		TextView nickname;
		TextView detail;
		TextView timestamp;
		TextView id;
		TextView uid;

		LinearLayout ll_to_nickname;
		TextView to_nickname;
	}

	/**
	 * Stores the given list itself, not a copy, and creates one BitmapUtils for every row this
	 * adapter binds.
	 */
	public CommentAdapter(Context context, List<Comment> list) {
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means there is no row to reuse, so one is inflated and its views are
		// cached. Otherwise the holder is taken from the tag set here.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.comment_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);
			holder.timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);
			holder.id = (TextView) convertView.findViewById(R.id.id);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);

			holder.ll_to_nickname = (LinearLayout) convertView
					.findViewById(R.id.ll_to_nickname);
			holder.to_nickname = (TextView) convertView
					.findViewById(R.id.to_nickname);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final Comment comment = list.get(position);
		holder.nickname.setText(comment.nickname);
		holder.detail.setText(comment.detail);
		holder.timestamp.setText(Tools.friendly_time(comment.timestamp));
		holder.id.setText(comment.id);
		holder.uid.setText(comment.uid);
		bitmapUtils.display(holder.avatars,
				NetURL.icon("user", comment.uid), new RoundedBitmapLoadCallBack());
		// 被回复人的昵称
		if (comment.to_nickname != null && !"".equals(comment.to_nickname)) {
			holder.ll_to_nickname.setVisibility(View.VISIBLE);
			holder.to_nickname.setText(comment.to_nickname);
		} else {
			// Hiding the row explicitly matters because a recycled row may still show the reply
			// target of the comment it displayed before.
			holder.ll_to_nickname.setVisibility(View.GONE);
		}
		// A new listener is set on every bind, capturing this position's final comment so that a
		// recycled row opens the right user.
		holder.avatars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						UserInfoActivity.class).putExtra("uid", comment.uid));
			}
		});
		return convertView;
	}
}
