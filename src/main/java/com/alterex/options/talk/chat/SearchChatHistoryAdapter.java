/*
 * Renders each search hit as a row showing the sender's avatar, nickname, message text and a
 * relative time. Rows are recycled through a Holder stored in the view tag. It reads the list
 * filled by SearchChatHistoryActivity, so that list must contain only text messages, because
 * getView casts every body to TextMessageBody.
 */
package com.alterex.options.talk.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SearchChatHistoryAdapter extends ParentBaseAdapter<EMMessage> {

	/**
	 * The list reference is kept as-is, so the activity's in-place changes appear after
	 * notifyDataSetChanged.
	 */
	public SearchChatHistoryAdapter(Context c, List<EMMessage> list) {
		this.context = c;
		bitmapUtils = new BitmapUtils(context);
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Views are inflated and looked up only once per row. Recycled rows fetch their Holder
		// from the tag instead of calling findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.search_chat_history_item, null);
			holder = new Holder();
			holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.last_time = (TextView) convertView.findViewById(R.id.last_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		EMMessage msg = list.get(position);
		String uid = msg.getFrom();
		// The nickname comes from the message's "senderName" attribute and is "" when that
		// attribute is missing.
		String nickName = msg.getStringAttribute("senderName", "");
		holder.nickname.setText(nickName);
		TextMessageBody txtBody = (TextMessageBody) msg.getBody();
		holder.message.setText(txtBody.getMessage());
		// The avatar URL is built from the "user" kind and the sender id, then loaded
		// asynchronously with rounded corners.
		bitmapUtils.display(holder.avatars,NetURL.icon("user", uid), new RoundedBitmapLoadCallBack());
		// The message time in milliseconds is formatted as "yyyy-MM-dd HH:mm:ss" in the default
		// time zone, and that string is passed to Tools.friendly_time for display.
		holder.last_time.setText(Tools.friendly_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(msg.getMsgTime()))));
		return convertView;
	}

	class Holder {
		RelativeLayout root;
		ImageView avatars;
		TextView nickname, message, last_time;
	}
}
