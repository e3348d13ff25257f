/*
 * Lists the user's chat conversations, lets them be opened or deleted, and keeps the list ordered
 * with pinned chats first. The list and its adapter are static and shared, so the static
 * getConversations can refill them from the chat SDK and the local chat record table without an
 * activity in hand. onResume reloads only when dataChanged is set. loadConversationsWithRecentChat
 * keeps conversations that have messages and sorts them newest first. It then moves pinned ones to
 * the front in pin order, marking them with the ext field "top" that the adapter reads. Both
 * delete paths update the local record, the SDK, the shared list, the empty tip and the unread
 * label in the same order.
 */
package com.alterex.options.talk.chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContact;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.alterex.HomeActivity;
import com.alterex.base.ParentActivity;
import com.alterex.base.dbmodel.ChatRecord;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.db.ChatRecordTable;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * 会话列表
 */
public class ChatHomeActivity extends ParentActivity {
	/**
	 * Set in setupViews to the activity being set up, and used as the Context for intents and
	 * swipe menu items.
	 */
	public static ChatHomeActivity instance;
	@ViewInject(R.id.btn_add)
	ImageButton btn_add;
	@ViewInject(R.id.btn_goback)
	ImageButton btn_goback;
	@ViewInject(R.id.listview)
	SwipeMenuListView mListView;
	/**
	 * Holds the rows shown; the adapter is given this same list object, so edits here show up
	 * after notifyDataSetChanged.
	 */
	static List<EMConversation> list = new ArrayList<EMConversation>();
	public static ChatHomeAdapter adapter;
	/**
	 * When true, the next onResume reloads the conversations and clears the flag.
	 */
	public static boolean dataChanged = false;
	/**
	 * Static so that getConversations can toggle the empty-list tip; it must have been injected by
	 * a set-up activity before getConversations runs.
	 */
	@ViewInject(R.id.talk_tips)
	static RelativeLayout talk_tips;

	protected void setupViews() {
		instance = this;
		setTitle("交流");
		/* 添加 */
		btn_add.setOnClickListener(addListener);

		/* 返回键 */
		btn_goback.setVisibility(View.VISIBLE);

		// The adapter is static and outlives this activity. It is built once over the shared list,
		// with the application's context so it holds no closed screen, and later setups only ask it
		// to refresh.
		if (adapter == null) {
			adapter = new ChatHomeAdapter(getApplicationContext(), list);
		} else {
			adapter.notifyDataSetChanged();
		}

		mListView.setAdapter(adapter);

		initSwipeListView();

		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnItemLongClickListener(itemLongClickListener);
	}

	protected void initialized() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.talk_chat_home;
	}

	private View.OnClickListener addListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens friend selection with type "createGroup", titled with the start_talk string.
			startActivity(new Intent(instance, SelectFriendsActivity.class).putExtra("type", "createGroup").putExtra("titleName", getResources().getString(R.string.start_talk)));
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			// 进入聊天页面
			EMConversation conversation = (EMConversation) (adapter.getItem(position));
			String chatId = conversation.getUserName();

			// The uid may not be loaded yet, so it is read from preferences, defaulting to "0",
			// before the comparison.
			if (CheckUtil.isEmpty(StaticInfo.uid)) {
				StaticInfo.uid = SPUtil.getString(instance, "uid", "0");
			}
			if (chatId.equals(StaticInfo.uid)) {
				showToast("不能和自己聊天");
			} else {
				Intent intent = new Intent(instance, ChatActivity.class);
				// Brings an existing chat screen to the front instead of stacking another one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				EMContact emContact = null;
				// The group list is refreshed from the group manager on each click, so a
				// conversation is treated as a group only if its id matches a currently known
				// group id.
				StaticInfo.imGroups = EMGroupManager.getInstance().getAllGroups();
				// 在群组中搜索
				for (EMGroup group : StaticInfo.imGroups) {
					if (group.getGroupId().equals(chatId)) {
						emContact = group;
						break;
					}
				}

				if (emContact != null && emContact instanceof EMGroup) {
					intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP); // 群组
					intent.putExtra("chatId", ((EMGroup) emContact).getGroupId());
					intent.putExtra("chatName", ((EMGroup) emContact).getGroupName());
				} else {
					TextView nickname = (TextView) view.findViewById(R.id.nickname);
					String name = nickname.getText().toString();
					// 会话对象只有id没有名字，所以这里取列表中显示的昵称
					intent.putExtra("chatName", name);
					intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE); // 单聊
					intent.putExtra("chatId", chatId);
				}
				startActivity(intent);
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
			// Shows an action dialog whose first button deletes the conversation at the pressed
			// position; returning true consumes the long press, so the item click does not also
			// fire.
			showMyDialog("操作");
			showMyDialogBtn1("删除会话").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatRecordTable table = new ChatRecordTable(HomeActivity.instance);
					EMConversation tobeDeleteCons = (EMConversation) adapter.getItem(position);
					// The local record is written before the SDK conversation is deleted; both are
					// keyed by the conversation's user name.
					table.saveChatRecord(tobeDeleteCons.getUserName(), "0", 2);
					EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
					// Removing the row from the shared list, rather than reloading, keeps the
					// current order; the empty tip shows when it was the last row.
					list.remove(tobeDeleteCons);
					if (list.size() <= 0) {
						talk_tips.setVisibility(View.VISIBLE);
					}
					adapter.notifyDataSetChanged();
					// The home screen recounts unread messages after the conversation is gone.
					HomeActivity.instance.updateUnreadLabel();
					actionDialog.dismiss();
				}
			});
			return true;
		}
	};

	/**
	 * 获取所有会话
	 */
	public static void getConversations() {
		Log.e("系统时间1", System.currentTimeMillis() + "");
		// Chat records are loaded only while the static record list is still null; the sort
		// comparator and the pinning step below both read that list.
		if (ChatRecordTable.chatRecordList == null) {
			ChatRecordTable table = new ChatRecordTable(HomeActivity.instance);
			table.getChatRecordList();
		}

		Log.e("系统时间2", System.currentTimeMillis() + "");
		// The same list object is cleared and refilled, not replaced, because the adapter holds a
		// reference to it.
		list.clear();
		list.addAll(loadConversationsWithRecentChat());
		Log.e("系统时间3", System.currentTimeMillis() + "");
		if (list.size() <= 0) {
			talk_tips.setVisibility(View.VISIBLE);
		} else {
			// With no adapter yet, the tip is left as it is; onResume sets it from the list size.
			if (adapter != null) {
				talk_tips.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		}
		Log.e("系统时间4", System.currentTimeMillis() + "");
	}

	/**
	 * 加载有消息的会话，按最后一条消息的时间排序，置顶的会话排在最前
	 */
	private static List<EMConversation> loadConversationsWithRecentChat() {
		// 获取所有会话，包括陌生人
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		// 过滤掉messages size为0的conversation
		List<EMConversation> listWithChat = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			// Clearing the ext field first removes a "top" mark left by an earlier load, so a chat
			// that is no longer pinned loses its highlight.
			conversation.setExtField("");
			// Conversations with zero messages are dropped, so empty chats never appear, even when
			// pinned.
			if (conversation.getMsgCount() > 0) {
				listWithChat.add(conversation);
			}
		}
		sortConversationByLastChatTime(listWithChat);

		// Pinning runs only when records exist; otherwise the plain time order is returned.
		if (ChatRecordTable.chatRecordList != null && ChatRecordTable.chatRecordList.size() > 0) {
			List<ChatRecord> topChatList = getTopTimeList(ChatRecordTable.chatRecordList);
			if (topChatList != null && topChatList.size() > 0) {
				List<EMConversation> conList = new ArrayList<EMConversation>();
				for (ChatRecord chat : topChatList) {
					EMConversation con = EMChatManager.getInstance().getConversation(chat.chatId);
					// Only pinned chats that passed the message filter are moved; for example, a
					// sorted [A, B, C] with pins C then A gives [C, A, B].
					if (listWithChat.contains(con)) {
						con.setExtField("top");
						conList.add(con);
						listWithChat.remove(con);
					}
				}
				conList.addAll(listWithChat);
				listWithChat = conList;
			}
		}
		return listWithChat;
	}

	private static void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {
				// Sorts newest first. Each side's time is its last message time, or, without a
				// last message, the last_msg_time of the first matching record that has one, else
				// 0. For example, times 2000 and 1000 give -1, so the 2000 conversation comes
				// first.
				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				Long msgTime2 = 0L;
				Long msgTime1 = 0L;
				if (con1LastMessage == null) {
					for (ChatRecord record : ChatRecordTable.chatRecordList) {
						if (con1.getUserName().equals(record.chatId) && !CheckUtil.isEmpty(record.last_msg_time)) {
							msgTime1 = Long.valueOf(record.last_msg_time);
							break;
						}
					}
				} else {
					msgTime1 = con1LastMessage.getMsgTime();
				}
				if (con2LastMessage == null) {
					for (ChatRecord record : ChatRecordTable.chatRecordList) {
						if (con2.getUserName().equals(record.chatId) && !CheckUtil.isEmpty(record.last_msg_time)) {
							msgTime2 = Long.valueOf(record.last_msg_time);
							break;
						}
					}
					return msgTime2.equals(msgTime1) ? 0 : msgTime2 > msgTime1 ? 1 : -1;
				} else {
					msgTime2 = con2LastMessage.getMsgTime();
				}
				// The Long objects are compared with equals and then unboxed by >, so equal times
				// give 0 and later times sort earlier.
				return msgTime2.equals(msgTime1) ? 0 : msgTime2 > msgTime1 ? 1 : -1;
			}
		});
	}

	/**
	 * 根据置顶时间排序，最近置顶的在前
	 */
	private static void sortConversationByLastTopTime(List<ChatRecord> list) {
		Collections.sort(list, new Comparator<ChatRecord>() {
			@Override
			public int compare(final ChatRecord record1, final ChatRecord record2) {
				Long topTime2 = Long.valueOf(record2.top_time);
				Long topTime1 = Long.valueOf(record1.top_time);
				// Later pin times sort earlier, so the most recently pinned chat comes first; each
				// top_time must parse as a long.
				return topTime2.equals(topTime1) ? 0 : topTime2 > topTime1 ? 1 : -1;
			}
		});

	}

	/**
	 * 取出置顶的会话记录，并按置顶时间排序
	 */
	private static List<ChatRecord> getTopTimeList(List<ChatRecord> list) {
		List<ChatRecord> topList = new ArrayList<ChatRecord>();
		topList.clear();
		for (ChatRecord record : list) {
			// A record counts as pinned when top_time is non-empty and not "0".
			if (!CheckUtil.isEmpty(record.top_time) && !"0".equals(record.top_time)) {
				topList.add(record);
			}
		}
		sortConversationByLastTopTime(topList);
		return topList;
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Reloading happens only when flagged, so otherwise returning to this screen keeps the
		// current list and order.
		if (dataChanged) {
			getConversations();
			dataChanged = false;
		}
		// The tip is set from the list size on every resume.
		if (list.size() <= 0) {
			talk_tips.setVisibility(View.VISIBLE);
		} else {
			talk_tips.setVisibility(View.GONE);
		}
		super.onResume();
		MobclickAgent.onPageStart("交流主界面");
	}

	private void initSwipeListView() {

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			// Each row's swipe menu gets one delete item, 90 dp wide, with a red background and a
			// delete icon.
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(instance);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mListView.setMenuCreator(creator);

		// step 2. listener item click event
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			// The menu has only one item, so index is ignored and any menu click deletes the row
			// at position, repeating the long-press delete steps without a dialog.
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				ChatRecordTable table = new ChatRecordTable(HomeActivity.instance);
				EMConversation tobeDeleteCons = (EMConversation) adapter.getItem(position);
				table.saveChatRecord(tobeDeleteCons.getUserName(), "0", 2);
				EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
				list.remove(tobeDeleteCons);
				if (list.size() <= 0) {
					talk_tips.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
				HomeActivity.instance.updateUnreadLabel();
			}
		});

		// set SwipeListener
		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});
	}

	private int dp2px(int dp) {
		// Converts dp to pixels using the screen density; for example, 90 dp at density 2.0 gives
		// 180 px, and the cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume so that analytics records the time spent on this
		// page.
		MobclickAgent.onPageEnd("交流主界面");
	}

}
