/*
 * Lets the user pick friends, then acts on the "type" extra: "updateGroup" adds them to group gid,
 * "createGroup" creates a group or opens a one-to-one chat, and no type returns the picked uids to
 * the caller. setupViews reads the extras that initialized then passes to the adapter. The adapter
 * shares the same list object, which is filled from StaticInfo.friends or a FOLLOWUSER request.
 * The commit button turns the adapter's selection into a comma-joined uid string, and onResponse
 * carries on from there. GROUPADD leads to GROUPHOMEPAGE and then the chat screen, while
 * GROUPADDUSER records the conversation and closes the screen.
 */
package com.alterex.options.common;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserListJB;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.talk.group.CreateGroupJB;
import com.alterex.options.talk.group.GroupDetailJB;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.Sidebar;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFriendsActivity extends ParentActivity implements
		IRequest {
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.sidebar)
	Sidebar sidebar;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	SelectFriendsAdapter adapter;
	boolean singleCheck = false;
	String addName = "";
	String type;//选人后对应的操作类型
	String gid;

	/**
	 * Uids passed in as userList; the adapter shows them as already checked, the commit skips
	 * them, and the value may be null.
	 */
	ArrayList<String> uidList;
	String titleName;
	/**
	 * Backing list shared with the adapter by reference, so rows appear once followUserFinish
	 * appends to it and notifies the adapter.
	 */
	List<User> list = new ArrayList<User>();

	@Override
	protected int getLayoutId() {
		return R.layout.select_friends;
	}

	@Override
	protected void setupViews() {
		singleCheck = getIntent().getBooleanExtra("singleCheck", false);
		type = getIntent().getStringExtra("type");
		gid = getIntent().getStringExtra("gid");
		uidList = getIntent().getStringArrayListExtra("userList");
		titleName = getIntent().getStringExtra("titleName");
		setTitle(titleName);
		btn_right.setOnClickListener(commitListener);
	}

	@Override
	protected void initialized() {
		adapter = new SelectFriendsAdapter(this, list, uidList, singleCheck);
		listview.setAdapter(adapter);
		sidebar.setListView(listview);

		// Uses the friends cached by an earlier FOLLOWUSER response; only a null cache triggers
		// the request, so an empty cached list shows no rows.
		if (StaticInfo.friends == null) {
			NetUtils.stringRequestGet(NetURL.FOLLOWUSER, this,
					NetURL.followUser(""), UserListJB.class);
		} else {
			followUserFinish(StaticInfo.friends);
		}
	}

	private View.OnClickListener commitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Falls back to the uid stored in SharedPreferences, or "0", so the current user's uid
			// is set before it is prefixed to the result below.
			if (CheckUtil.isEmpty(StaticInfo.uid)) {
				StaticInfo.uid = SPUtil.getString(SelectFriendsActivity.this,
						"uid", "0");
			}
			String uids = "";
			// In single mode the result is just the uid at positionChecked, or empty when nothing
			// is checked.
			if (singleCheck) {
				if (adapter.positionChecked != -1) {
					uids = list.get(adapter.positionChecked).uid;
				}
			} else {
				// For updateGroup the string starts empty; otherwise it starts with the current
				// user's uid, so user 7 checking friends 12 and 15 gives "7,12,15".
				if (type != null && "updateGroup".equals(type)) {
					uids = "";
				} else {
					uids = StaticInfo.uid;
				}
				for (int i = 0; i < adapter.cidList.size(); i++) {
					// Checked uids not already in uidList are added.
					if(uidList==null||!uidList.contains(adapter.cidList.get(i))){
						if (uids.length() > 0) {
							uids += ",";
						}
						uids += adapter.cidList.get(i);
					}
				}
			}
			if (type != null) {
				if (!CheckUtil.isEmpty(uids)) {
					// Every entry must parse as an integer, since Integer.valueOf throws
					// NumberFormatException otherwise.
					String[] userlist = uids.split(",");
					Integer[] userids = new Integer[userlist.length];
					for (int i = 0; i < userlist.length; i++) {
						userids[i] = Integer.valueOf(userlist[i]);
					}
					// Collects the picked nicknames for the conversation entry written after
					// response 10607, which closes the screen with RESULT_OK.
					if (type.equals("updateGroup")){
						if(gid!=null){
							if (userlist.length > 0) {
								for (String uid : userlist) {
									for (User user : list) {
										if (uid.equals(user.uid)) {
											if (CheckUtil.isEmpty(addName)) {
												addName = user.nickname;
											} else {
												addName += "," + user.nickname;
											}
											break;
										}
									}
								}
							}
							NetUtils.jsonObjectRequestPost(NetURL.GROUPADDUSER,
									SelectFriendsActivity.this,
									NetURL.groupAdduser(gid), BaseJB.class,
									GsonUtils.bean2json(userids));
						}
					}else if (type.equals("createGroup")) {
						// In multi-select mode the current user's uid comes first, so one entry
						// means no friend was picked. Two entries mean exactly one friend, and
						// that opens a single chat with the first checked uid instead of creating
						// a group.
						if (userids.length == 1) {
							showToast("还没有选人");
							return;
						}else if(userids.length==2){
							startActivity(new Intent(SelectFriendsActivity.this,ChatActivity.class)
							.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE)
							.putExtra("chatId", adapter.cidList.get(0)));
							finish();
							return;
						}
						// The group name is the current user's nickname followed by the nickname
						// of each picked uid found in list, all joined by commas.
						String chatName = StaticInfo.userInfo.nickname;
						if (userlist.length > 0) {
							for (String uid : userlist) {
								for (User user : list) {
									if (uid.equals(user.uid)) {
										chatName += ",";
										chatName += user.nickname;
										break;
									}
								}
							}
						}
						// Request body for GROUPADD; its reply arrives in onResponse, which then
						// fetches the new group's details.
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("type", "common");
						map.put("nickname", chatName);
						map.put("userlist", userids);
						NetUtils.jsonObjectRequestPost(NetURL.GROUPADD,
								SelectFriendsActivity.this, NetURL.groupAdd(),
								CreateGroupJB.class, map);

					}
				} else {
					// A type with nothing selected closes the screen without setting a result.
					finish();
				}
			} else {
				// With no type, it returns the picked uids, e.g. "12,15".
				setResult(RESULT_OK, new Intent().putExtra("uids", uids));
				finish();
			}
		}
	};

	/**
	 * 网络请求的响应
	 */
	@Override
	public <T> void onResponse(int reqType, T data) {
		// In every case errcode 0 means success, a positive errcode shows errmsg, and a negative
		// one is dropped silently.
		switch (reqType) {
		case NetURL.FOLLOWUSER:
			UserListJB ujb = (UserListJB) data;
			if (ujb.errcode == 0) {
				if (ujb.userlist != null) {
					// Caches the list so later openings skip the request; a null userlist leaves
					// the screen empty.
					StaticInfo.friends = ujb.userlist;
					followUserFinish(ujb.userlist);
				}
			} else {
				if (ujb.errcode > 0) {
					showToast(ujb.errmsg);
				}
			}
			break;
		case NetURL.GROUPADD:
			CreateGroupJB cgjb = (CreateGroupJB) data;
			if (cgjb.errcode == 0) {
				showToast("群组已建立");
				// The chat is opened only after the new group's details come back under
				// GROUPHOMEPAGE.
				NetUtils.stringRequestGet(NetURL.GROUPHOMEPAGE, this,
						NetURL.groupHomepage(cgjb.gid), GroupDetailJB.class);
			} else {
				if (cgjb.errcode > 0) {
					showToast(cgjb.errmsg);
				}
			}
			break;

		case NetURL.GROUPHOMEPAGE:
			GroupDetailJB gdjb = (GroupDetailJB) data;
			if (gdjb.errcode == 0) {
				// Adds the group to the shared grouplist and sets the flag that tells
				// ChatHomeActivity its data changed.
				StaticInfo.grouplist.add(gdjb.groupinfo);
				ChatHomeActivity.dataChanged=true;
				startActivity(new Intent(this, ChatActivity.class)
						.putExtra("chatType", ChatActivity.CHATTYPE_GROUP)
						.putExtra("chatId", gdjb.groupinfo.gid)
						.putExtra("chatName", gdjb.groupinfo.nickname)
						.putExtra("action", "new_group"));
				finish();
			} else {
				if (gdjb.errcode > 0) {
					showToast(gdjb.errmsg);
				}
			}
			break;
		case NetURL.GROUPADDUSER:
			BaseJB base = (BaseJB) data;
			if (base.errcode == 0) {
				showToast("添加成功");
				// Stores the nicknames gathered on commit under gid before returning RESULT_OK to
				// the caller.
				StaticInfo.addConversation(gid, addName, 3);
				setResult(RESULT_OK);
				finish();
			} else if (base.errcode > 0) {
				showToast(base.errmsg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends rather than replaces, so each call adds to whatever the list already holds.
	 */
	private void followUserFinish(List<User> userlist) {
		list.addAll(userlist);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name here must match the one in onPause so Umeng can pair start and end.
		MobclickAgent.onPageStart("选择好友页面");
		MobclickAgent.onResume(this);
	}

	/**
	 * 页面统计停止
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择好友页面");
		MobclickAgent.onPause(this);
	}

}
