/*
 * Lets the user pick friends and then either opens a one-to-one chat or creates a group chat with
 * them. Picked uids come back in onActivityResult and are matched against StaticInfo.friends into
 * list, which the grid adapter shows. Pressing the right button starts the group flow, which takes
 * two requests in a row. The GROUPADD response supplies a gid, and that gid is used to fetch the
 * group detail. The GROUPHOMEPAGE response caches the group and opens its chat, using the chatName
 * stored by the click handler.
 */
package com.alterex.options.talk.group;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.ExpandGridView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupActivity extends ParentActivity implements IRequest {

	/**
	 * Holds the last split picker result; it is only read inside onActivityResult.
	 */
	String[] s;
	/**
	 * The adapter holds this same list object, so it is refilled in place and never reassigned.
	 */
	List<User> list = new ArrayList<User>();

	GroupSelectUserAdapter adapter;

	@ViewInject(R.id.selected_users)
	ExpandGridView selected_users;

	@ViewInject(R.id.selected_num)
	TextView selected_num;

	@ViewInject(R.id.nickname)
	EditText nickname;

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@Override
	protected int getLayoutId() {
		return R.layout.talk_group_create;
	}

	@Override
	protected void setupViews() {
		String titleName = getIntent().getStringExtra("titleName");
		if (titleName != null) {
			setTitle(titleName);
		}
		btn_right.setOnClickListener(commitListener);
	}

	@Override
	protected void initialized() {
		// The adapter is given list itself, so later changes to list only need
		// notifyDataSetChanged; adduserListener opens the friend picker.
		adapter = new GroupSelectUserAdapter(this, list, "", adduserListener, null, true, R.drawable.add_people, 0);
		selected_users.setAdapter(adapter);
		selected_num.setText(list.size() + "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 0 is the one adduserListener uses for SelectFriendsActivity.
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns uids comma-separated, e.g. "12,34" gives ["12","34"]. Only
				// ids found in StaticInfo.friends are kept, in the picker's order.
				s = data.getStringExtra("uids").split(",");
				// Clearing first makes each picker result replace the previous selection instead
				// of adding to it.
				list.clear();
				for (String id : s) {
					for (User u : StaticInfo.friends) {
						if (id.equals(u.uid)) {
							list.add(u);
						}
					}
				}
				selected_num.setText(list.size() + "");
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Set by commitListener and read later in the GROUPHOMEPAGE response, after both requests have
	 * returned.
	 */
	String chatName;

	private OnClickListener commitListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (list.isEmpty()) {
				showToast("还没有选人");
			} else if (list.size() == 1) {
				// A single friend needs no server call: the chat opens directly with that friend's
				// uid as chatId.
				startActivity(new Intent(CreateGroupActivity.this, ChatActivity.class).putExtra("chatType", ChatActivity.CHATTYPE_SINGLE).putExtra("chatId", list.get(0).uid));
				finish();
			} else {
				// One extra slot is kept for the current user, who goes last, e.g. friends 5 and 9
				// give [5, 9, self]. A non-numeric uid makes parseInt throw NumberFormatException.
				Integer[] uids = new Integer[list.size() + 1];
				for (int i = 0; i < list.size(); i++) {
					uids[i] = Integer.parseInt(list.get(i).uid);
				}
				uids[list.size()] = Integer.parseInt(StaticInfo.uid);

				chatName = nickname.getText().toString().trim();
				// With no typed name, the name becomes the user's own nickname followed by each
				// friend's nickname, comma-joined. For example, "Me" with Ann and Bob gives
				// "Me,Ann,Bob". If the own nickname is empty, the first friend's nickname starts
				// the string.
				if (TextUtils.isEmpty(chatName)) {
					chatName = StaticInfo.userInfo.nickname;
					for (User u : list) {
						if (TextUtils.isEmpty(chatName)) {
							chatName = u.nickname;
						} else {
							chatName += "," + u.nickname;
						}
					}
				}

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", "common");
				map.put("nickname", chatName);
				map.put("userlist", uids);

				// The reply comes back to onResponse under the key GROUPADD and is parsed as
				// CreateGroupJB.
				NetUtils.jsonObjectRequestPost(NetURL.GROUPADD, CreateGroupActivity.this, NetURL.groupAdd(), CreateGroupJB.class, map);
			}
		}
	};

	private OnClickListener adduserListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			startActivityForResult(new Intent(CreateGroupActivity.this, SelectFriendsActivity.class).putExtra("singleCheck", false), 0);
		}
	};

	@Override
	public <T> void onResponse(int key, T json) {
		switch (key) {
		case NetURL.GROUPADD:
			CreateGroupJB jb = (CreateGroupJB) json;
			// errcode 0 is success and a positive errcode shows errmsg. Other values change
			// nothing on screen.
			if (jb.errcode == 0) {
				showToast("群组已建立");
				// The new gid is used to fetch the full Group record, which is then added to the
				// cached group list.
				NetUtils.stringRequestGet(NetURL.GROUPHOMEPAGE, CreateGroupActivity.this, NetURL.groupHomepage(jb.gid), GroupDetailJB.class);
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;

		case NetURL.GROUPHOMEPAGE:
			GroupDetailJB jb1 = (GroupDetailJB) json;
			if (jb1.errcode == 0) {
				// The group is appended to the shared StaticInfo.grouplist, and
				// ChatHomeActivity.dataChanged is set to true.
				StaticInfo.grouplist.add(jb1.groupinfo);
				ChatHomeActivity.dataChanged = true;
				// The chat is opened under the server gid, carrying the name chosen at commit time
				// and the action "new_group".
				startActivity(new Intent(CreateGroupActivity.this, ChatActivity.class).putExtra("chatType", ChatActivity.CHATTYPE_GROUP).putExtra("chatId", jb1.groupinfo.gid).putExtra("chatName", chatName).putExtra("action", "new_group"));
				finish();
			} else if (jb1.errcode > 0) {
				showToast(jb1.errmsg);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking starts here and is ended in onPause.
		MobclickAgent.onPageStart("新建群页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("新建群页面");
		MobclickAgent.onPause(this);
	}
}
