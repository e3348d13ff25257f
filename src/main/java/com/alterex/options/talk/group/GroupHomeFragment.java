/*
 * Shows two lists: the groups the user follows and the nearby groups. Each list has its own
 * adapter over its own backing list. initialized sends one FOLLOWGROUP request, and its response
 * fills both lists and also replaces StaticInfo.grouplist. Tapping a followed group opens its
 * group chat, and tapping a nearby group opens GroupDetailActivity. getInstance keeps one fragment
 * in a static field.
 */
package com.alterex.options.talk.group;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentFragment;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class GroupHomeFragment extends ParentFragment implements IRequest {

	@ViewInject(R.id.listview)
	ListView listview;
	GroupHomeAdapter adapter;
	GroupHomeAdapter adapterNearby;
	List<Group> list = new ArrayList<Group>();
	@ViewInject(R.id.listview_nearby)
	ListView listview_nearby;
	List<Group> listNearby = new ArrayList<Group>();

	/**
	 * Created on the first getInstance call and returned as-is by later calls.
	 */
	public static GroupHomeFragment instance = null;

	public static GroupHomeFragment getInstance() {
		if (null == instance) {
			instance = new GroupHomeFragment();
		}
		return instance;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.talk_group_home;
	}

	@Override
	protected void setupViews(View parentView) {
	}

	@Override
	protected void initialized() {
		adapter = new GroupHomeAdapter(getActivity(), list);
		listview.setAdapter(adapter);

		adapterNearby = new GroupHomeAdapter(getActivity(), listNearby);
		listview_nearby.setAdapter(adapterNearby);

		listview.setOnItemClickListener(groupChatListener);
		listview_nearby.setOnItemClickListener(groupDetailListener);

		// One request returns both the followed list and the nearby list; onResponse handles it
		// under FOLLOWGROUP.
		NetUtils.stringRequestGet(NetURL.FOLLOWGROUP, this, NetURL.followGroup(""), GroupListJB.class);
	}

	// 跟随群组的聊天
	private OnItemClickListener groupChatListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// arg2 is the row position and indexes list directly. im_gid is the chat id, so rows
			// with a null or empty im_gid do nothing.
			String chatId = list.get(arg2).im_gid;
			String chatName = list.get(arg2).nickname;
			if (chatId != null && !"".equals(chatId)) {
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				// REORDER_TO_FRONT brings a ChatActivity that is already running in the task to
				// the front instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
				intent.putExtra("chatId", chatId);
				intent.putExtra("chatName", chatName);
				startActivity(intent);
			}
		}
	};

	// 附近群组的详情
	private OnItemClickListener groupDetailListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The nearby group's im_gid is passed under the extra name "gid", together with its
			// nickname.
			String gid = listNearby.get(arg2).im_gid;
			String nickname = listNearby.get(arg2).nickname;
			startActivity(new Intent(getActivity(), GroupDetailActivity.class).putExtra("gid", gid).putExtra("group_nickname", nickname));
		}
	};

	@Override
	public <T> void onResponse(int key, T json) {
		switch (key) {
		case NetURL.FOLLOWGROUP:
			GroupListJB jb = (GroupListJB) json;
			// A positive errcode shows errmsg; any other non-zero value is ignored.
			if (jb.errcode == 0) {
				followGroupFinish(jb);
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
		}
	}

	private void followGroupFinish(GroupListJB jb) {
		if (jb.grouplist != null) {
			// StaticInfo.grouplist receives the response list object itself, while list gets its
			// own copy of the elements. Later appends to StaticInfo.grouplist therefore do not
			// show up in this fragment's rows.
			StaticInfo.grouplist = jb.grouplist;

			list.clear();
			list.addAll(jb.grouplist);
			adapter.notifyDataSetChanged();

			Tools.setListViewHeight(listview);
		}

		// A null list in the response leaves that section's current rows unchanged.
		if (jb.nearby_grouplist != null) {
			listNearby.clear();
			listNearby.addAll(jb.nearby_grouplist);
			adapterNearby.notifyDataSetChanged();

			Tools.setListViewHeight(listview_nearby);
		}
	}

	@Override
	public void updateView() {
	}

}
