/*
 * Fills each row of a group member list from a User: a rounded avatar fetched by the user's uid,
 * the nickname and the uid. The one click listener passed in is set on both the delete button and
 * the avatar, so the caller must tell them apart by view. The delete button shows only for the
 * group master, never on the master's own row, and never when action is "ransfer".
 */
package com.alterex.options.talk.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.mine.friends.User;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class GroupMemberAdapter extends ParentBaseAdapter<User> {
	private View.OnClickListener clickListener;
	/**
	 * Whether the current user is the group master; when false no row shows the delete button.
	 */
	boolean isMaster;
	String action;

	public GroupMemberAdapter(Context context, List<User> list,
			View.OnClickListener clickListener, String action, boolean isMaster) {
		super();
		this.context = context;
		this.list = list;
		this.isMaster = isMaster;
		this.clickListener = clickListener;
		bitmapUtils = new BitmapUtils(context);
		this.action = action;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: the holder caches the child views so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.talk_group_member_item, null);
			holder = new ViewHolder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.btn_deluser = (Button) convertView
					.findViewById(R.id.btn_deluser);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position);
		bitmapUtils.display(holder.avatars,
				NetURL.icon("user", user.uid), new RoundedBitmapLoadCallBack());
		holder.nickname.setText(user.nickname);
		holder.uid.setText(user.uid);
		
		holder.btn_deluser.setOnClickListener(clickListener);
		// Reset to visible first, because a recycled row may still be GONE from its previous user;
		// the checks below only ever hide it.
		holder.btn_deluser.setVisibility(View.VISIBLE);
		if ("ransfer".equals(action)) {
			holder.btn_deluser.setVisibility(View.GONE);
		}
		if (!isMaster) {
			holder.btn_deluser.setVisibility(View.GONE);
		}
		// Refills the cached current uid from preferences when it is empty, defaulting to "0",
		// before it is compared with the row's uid.
		if (CheckUtil.isEmpty(StaticInfo.uid)) {
			StaticInfo.uid = SPUtil.getString(context, "uid", "0");
		}
		// Example: with isMaster true and this row's uid equal to the stored uid, the button is
		// hidden on the master's own row.
		if (isMaster && user.uid.equals(StaticInfo.uid)) {// 群主自己的时候
			holder.btn_deluser.setVisibility(View.GONE);
		}
		holder.avatars.setOnClickListener(clickListener);
		return convertView;
	}

	class ViewHolder {
		ImageView avatars;
		TextView nickname;
		TextView uid;

		Button btn_deluser;
	}

}
