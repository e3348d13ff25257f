/*
 * Displays one chat conversation from the chat SDK, either one-to-one or group, sends text and
 * emoji messages and shows incoming ones. The messages list is a single shared instance:
 * MessageAdapter renders it, and refresh clears and refills it from the conversation while marking
 * the conversation read. setupViews must create the adapter and register the receiver before
 * initChat runs, because initChat calls refresh. onNewIntent reruns initChat for another
 * conversation, and onDestroy unregisters the receiver. Whenever unread counts or content may
 * change, ChatHomeActivity.dataChanged is set so that screen can reload.
 */
package com.alterex.options.talk.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.talk.group.Group;
import com.alterex.options.talk.group.GroupDetailActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SmileUtils;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.chat.TextMessageBody;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单聊和群聊。extras：chatType（1 单聊，2 群聊）、chatId（对方 uid 或群 id）、chatName；
 * 可选 action="new_group"（新建的群，写一条邀请提示）、searchtype="search" 与 position（定位到该条消息）。
 */
public class ChatActivity extends ParentActivity {

	/**
	 * Values of the chatType extra; the checks here compare only against CHATTYPE_GROUP, so any
	 * other value behaves as one-to-one.
	 */
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	private static final int REQUEST_GROUP_DETAIL = 1;
	// GroupDetailActivity 解散或退出群后的结果
	private static final int RESULT_GROUP_QUIT = 7;
	// 相隔超过该时间的消息之间显示时间
	private static final long TIME_INTERVAL = 5 * 60 * 1000;
	/**
	 * Number of emoji grid cells; positions 0 to 34 map to tokens through smileyToken.
	 */
	private static final int SMILEY_COUNT = 35;

	@ViewInject(R.id.imgBtn_right)
	ImageButton imgBtn_right;
	@ViewInject(R.id.list)
	ListView list;
	@ViewInject(R.id.et_sendmessage)
	EditText et_sendmessage;
	@ViewInject(R.id.btn_send)
	Button btn_send;
	@ViewInject(R.id.iv_emoticons_normal)
	ImageView iv_emoticons_normal;
	@ViewInject(R.id.ll_face_container)
	LinearLayout ll_face_container;
	@ViewInject(R.id.gridview)
	GridView gridview;

	private int chatType;
	private String chatId;
	private String chatName;
	private EMConversation conversation;
	/**
	 * Handed to MessageAdapter once; refresh mutates this same list, so the adapter never needs a
	 * new reference.
	 */
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	private MessageAdapter adapter;
	private NewMessageBroadcastReceiver msgReceiver;

	@Override
	protected int getLayoutId() {
		return R.layout.talk_chat;
	}

	@Override
	protected void setupViews() {
		imgBtn_right.setImageResource(R.drawable.grouptalk_detail);
		imgBtn_right.setOnClickListener(detailListener);
		btn_send.setOnClickListener(sendListener);
		iv_emoticons_normal.setImageResource(R.drawable.chatting_biaoqing_btn_normal);
		iv_emoticons_normal.setOnClickListener(faceListener);
		// Tapping the input field closes the emoji panel.
		et_sendmessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_face_container.setVisibility(View.GONE);
			}
		});
		gridview.setAdapter(new SmileyAdapter());
		gridview.setOnItemClickListener(smileyListener);

		// Created here, before initChat, because refresh calls notifyDataSetChanged on it.
		adapter = new MessageAdapter(this, messages);
		list.setAdapter(adapter);

		// 优先级高于 HomeActivity 的 3，本会话的消息在这里处理后中止广播
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(5);
		// Stays registered for the activity's whole lifetime and is released in onDestroy.
		registerReceiver(msgReceiver, intentFilter);
	}

	@Override
	protected void initialized() {
		initChat();
	}

	/**
	 * REORDER_TO_FRONT 可能带着另一个会话回到这里
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes initChat read the new conversation's extras instead of
		// the ones the activity was created with.
		setIntent(intent);
		initChat();
	}

	private void initChat() {
		Intent intent = getIntent();
		// A missing chatType defaults to one-to-one, and an empty chatName falls back to a lookup.
		chatType = intent.getIntExtra("chatType", CHATTYPE_SINGLE);
		chatId = intent.getStringExtra("chatId");
		chatName = intent.getStringExtra("chatName");
		if (CheckUtil.isEmpty(chatName)) {
			chatName = findChatName();
		}
		setTitle(chatName);
		// Clears the emoji panel and draft text, which may belong to the previous conversation
		// when called from onNewIntent.
		ll_face_container.setVisibility(View.GONE);
		et_sendmessage.setText("");
		conversation = EMChatManager.getInstance().getConversation(chatId);
		if ("new_group".equals(intent.getStringExtra("action"))) {
			// A freshly created group gets a local type-3 notice naming the invited members, which
			// MessageAdapter renders as an invitation line.
			StaticInfo.addConversation(chatId, invitedNames(), 3);
			ChatHomeActivity.dataChanged = true;
		}
		// Refreshing before scrolling makes messages.size reflect the loaded conversation.
		refresh();
		if ("search".equals(intent.getStringExtra("searchtype"))) {
			// Search results jump to the given message position; otherwise the list opens on the
			// newest message.
			list.setSelection(intent.getIntExtra("position", 0));
		} else {
			list.setSelection(messages.size() - 1);
		}
	}

	/**
	 * 没有传 chatName 时：群名，或好友的备注名/昵称
	 */
	private String findChatName() {
		// An empty alias falls back to the nickname. If no group or friend matches chatId, or the
		// friend list is null, the title is empty.
		if (chatType == CHATTYPE_GROUP) {
			Group group = findGroup();
			if (group != null) {
				return group.nickname;
			}
		} else if (StaticInfo.friends != null) {
			for (User user : StaticInfo.friends) {
				if (user.uid.equals(chatId)) {
					return CheckUtil.isEmpty(user.alias) ? user.nickname : user.alias;
				}
			}
		}
		return "";
	}

	private Group findGroup() {
		// Linear scan of the cached group list by gid; returns null when the group is not cached.
		for (Group group : StaticInfo.grouplist) {
			if (chatId.equals(group.gid)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * 新建群的群名是“自己的昵称,A,B”，被邀请的是后面的人
	 */
	private String invitedNames() {
		// With own nickname Ann and group name Ann,Bo,Cy this returns Bo,Cy; a name without that
		// prefix is returned whole.
		String own = StaticInfo.userInfo.nickname + ",";
		if (chatName.startsWith(own)) {
			return chatName.substring(own.length());
		}
		return chatName;
	}

	/**
	 * 重新读取会话的消息并标为已读（会话列表随之刷新未读数）
	 */
	private void refresh() {
		// Unread is reset only when there is something to reset, so the conversation list is
		// flagged only on a real change.
		if (conversation.getUnreadMsgCount() > 0) {
			conversation.resetUnreadMsgCount();
			ChatHomeActivity.dataChanged = true;
		}
		messages.clear();
		// Clearing and refilling keeps the same list instance the adapter holds.
		messages.addAll(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = et_sendmessage.getText().toString();
			// Whitespace-only input is ignored, but non-empty input is sent untrimmed.
			if (CheckUtil.isEmpty(content.trim())) {
				return;
			}
			sendText(content);
			et_sendmessage.setText("");
		}
	};

	private void sendText(String content) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// Only group chats set a chat type; one-to-one messages keep the message's default.
		if (chatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(content));
		message.setReceipt(chatId);
		// MessageAdapter shows senderName above group messages, and receiverName feeds the notice
		// texts.
		message.setAttribute("senderName", StaticInfo.userInfo.nickname);
		message.setAttribute("receiverName", chatName);
		// The callbacks may arrive off the UI thread, so they hop through runOnUiThread before
		// touching views.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void onProgress(int i, String s) {
			}

			@Override
			public void onError(int i, String s) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast("发送失败");
					}
				});
			}
		});
		// The list is refreshed and scrolled right away, and refreshed again when the send
		// succeeds.
		ChatHomeActivity.dataChanged = true;
		refresh();
		list.setSelection(messages.size() - 1);
	}

	private View.OnClickListener faceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ll_face_container.getVisibility() == View.VISIBLE) {
				ll_face_container.setVisibility(View.GONE);
			} else {
				ll_face_container.setVisibility(View.VISIBLE);
			}
		}
	};

	private AdapterView.OnItemClickListener smileyListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getSelectionStart is -1 when the field has no cursor, so the emoji then goes at the
			// start. Position 4 inserts [e05], rendered as an image.
			int start = Math.max(et_sendmessage.getSelectionStart(), 0);
			et_sendmessage.getText().insert(start, SmileUtils.getSmiledText(ChatActivity.this, smileyToken(position)));
		}
	};

	/**
	 * SmileUtils 的表情标记 [e01]..[e35]
	 */
	private static String smileyToken(int position) {
		// Two-digit padding: position 8 gives [e09] and position 34 gives [e35].
		return String.format("[e%02d]", position + 1);
	}

	/**
	 * 单聊打开聊天详情，群聊打开群详情
	 */
	private View.OnClickListener detailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (chatType == CHATTYPE_GROUP) {
				Group group = findGroup();
				Intent intent = new Intent(ChatActivity.this, GroupDetailActivity.class);
				intent.putExtra("gid", chatId);
				intent.putExtra("nickname", chatName);
				// True only when the group is cached and its manager is the current user; an
				// uncached group opens as non-manager.
				intent.putExtra("isGroudMater", group != null && StaticInfo.uid.equals(group.manager));
				// Started for a result so that quitting or dissolving the group can close this
				// chat.
				startActivityForResult(intent, REQUEST_GROUP_DETAIL);
			} else {
				Intent intent = new Intent(ChatActivity.this, ChatDetailActivity.class);
				intent.putExtra("uid", chatId);
				intent.putExtra("nickname", chatName);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GROUP_DETAIL && resultCode == RESULT_GROUP_QUIT) {
			// The user is no longer in the group, so the chat closes.
			finish();
		}
	}

	/**
	 * 新消息：本会话的显示并中止广播，其他会话的交给后面的接收者
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every new message, for this or any other conversation, marks the conversation list
			// stale.
			ChatHomeActivity.dataChanged = true;
			String from = intent.getStringExtra("from");
			EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
			// One-to-one messages are matched by sender and group messages by their target group
			// id, so both cases compare against chatId.
			String id = from;
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				id = message.getTo();
			}
			if (!id.equals(chatId)) {
				EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();
				return;
			}
			abortBroadcast();
			refresh();
			list.setSelection(messages.size() - 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 群名可能在群详情里改了，聊天记录可能在详情里清空了
		if (chatType == CHATTYPE_GROUP) {
			Group group = findGroup();
			if (group != null) {
				chatName = group.nickname;
				setTitle(chatName);
			}
		}
		// refresh also marks the conversation read each time the screen returns to the foreground.
		refresh();
		MobclickAgent.onPageStart("聊天页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("聊天页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration done in setupViews.
		unregisterReceiver(msgReceiver);
	}

	/**
	 * 表情面板，每格一个表情
	 */
	class SmileyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return SMILEY_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return smileyToken(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are inflated once and reused; only the image is rebound.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.row_expression, null);
			}
			ImageView iv_expression = (ImageView) convertView.findViewById(R.id.iv_expression);
			Spannable smiley = SmileUtils.getSmiledText(ChatActivity.this, smileyToken(position));
			// Shows the drawable of the first ImageSpan that SmileUtils produces; a token with no
			// span leaves the cell empty.
			ImageSpan[] spans = smiley.getSpans(0, smiley.length(), ImageSpan.class);
			iv_expression.setImageDrawable(spans.length > 0 ? spans[0].getDrawable() : null);
			return convertView;
		}
	}

	/**
	 * 消息列表：文字、链接（attr web="true"，内容 title#content#thumb#url#type#id...）和提示（attr type 2/3/4）
	 */
	class MessageAdapter extends ParentBaseAdapter<EMMessage> {

		/**
		 * View types must stay below getViewTypeCount, which returns 5 for these five values.
		 */
		private static final int TYPE_SENT_TEXT = 0;
		private static final int TYPE_RECEIVED_TEXT = 1;
		private static final int TYPE_SENT_WEB = 2;
		private static final int TYPE_RECEIVED_WEB = 3;
		private static final int TYPE_NOTICE = 4;

		MessageAdapter(Context context, List<EMMessage> list) {
			this.context = context;
			this.list = list;
			bitmapUtils = new BitmapUtils(context);
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			EMMessage message = list.get(position);
			// A type attribute of 2, 3 or 4 wins over direction and web. A sent message with
			// web="true" becomes TYPE_SENT_WEB, and one with neither attribute becomes a text row
			// chosen by direction.
			int type = message.getIntAttribute("type", 0);
			if (type == 2 || type == 3 || type == 4) {
				return TYPE_NOTICE;
			}
			boolean sent = message.direct == EMMessage.Direct.SEND;
			if (Boolean.valueOf(message.getStringAttribute("web", "false"))) {
				return sent ? TYPE_SENT_WEB : TYPE_RECEIVED_WEB;
			}
			return sent ? TYPE_SENT_TEXT : TYPE_RECEIVED_TEXT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			final EMMessage message = list.get(position);
			if (viewType == TYPE_NOTICE) {
				// Notice rows are plain centred TextViews built in code without a holder; the view
				// type ensures the list only recycles them into other notice rows.
				TextView notice = (TextView) convertView;
				if (notice == null) {
					notice = new TextView(context);
					notice.setGravity(Gravity.CENTER);
					notice.setPadding(20, 10, 20, 10);
					notice.setTextSize(12);
				}
				notice.setText(getNoticeText(message));
				return notice;
			}
			ViewHolder holder;
			if (convertView == null) {
				int layout;
				switch (viewType) {
				case TYPE_SENT_TEXT:
					layout = R.layout.row_sent_message;
					break;
				case TYPE_RECEIVED_TEXT:
					layout = R.layout.row_received_message;
					break;
				case TYPE_SENT_WEB:
					layout = R.layout.row_sent_web;
					break;
				default:
					layout = R.layout.row_received_web;
					break;
				}
				convertView = LayoutInflater.from(context).inflate(layout, null);
				holder = new ViewHolder();
				holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
				holder.userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.userid = (TextView) convertView.findViewById(R.id.tv_userid);
				holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				holder.web = (LinearLayout) convertView.findViewById(R.id.ll_web);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.webcontent = (TextView) convertView.findViewById(R.id.tv_content);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				boolean sent = viewType == TYPE_SENT_TEXT || viewType == TYPE_SENT_WEB;
				// Text layouts provide tv_chatcontent and web layouts provide ll_web. Whichever
				// exists gets the bubble background, set once at inflation because the view type
				// already fixes the direction.
				View bubble = holder.content != null ? holder.content : holder.web;
				bubble.setBackgroundResource(sent ? R.drawable.chatto_bg : R.drawable.chatfrom_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 与上一条相隔较久时显示时间
			if (position == 0 || message.getMsgTime() - list.get(position - 1).getMsgTime() > TIME_INTERVAL) {
				// Example: messages at 10:00 and 10:06 are more than five minutes apart, so the
				// second one shows its time. The first row always shows it.
				holder.timestamp.setText(Tools.friendly_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getMsgTime()))));
				holder.timestamp.setVisibility(View.VISIBLE);
			} else {
				holder.timestamp.setVisibility(View.GONE);
			}

			// Sent messages show the current user's avatar and received ones the sender's; the
			// click opens that user's profile.
			final String uid = message.direct == EMMessage.Direct.SEND ? StaticInfo.uid : message.getFrom();
			// The default avatar goes first so a recycled row does not keep the previous user's
			// picture while loading.
			holder.userhead.setImageResource(R.drawable.default_avatar);
			bitmapUtils.display(holder.userhead, NetURL.icon("user", uid), new RoundedBitmapLoadCallBack());
			holder.userhead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, UserInfoActivity.class).putExtra("uid", uid));
				}
			});
			// 群聊里显示对方的名字
			if (holder.userid != null) {
				// Only layouts that contain tv_userid reach here; group rows show senderName and
				// one-to-one rows hide it.
				if (chatType == CHATTYPE_GROUP) {
					holder.userid.setText(message.getStringAttribute("senderName", ""));
					holder.userid.setVisibility(View.VISIBLE);
				} else {
					holder.userid.setVisibility(View.GONE);
				}
			}

			// Every non-notice row assumes a text body. Text rows render emoji tokens, and web
			// rows split the body on #.
			String text = ((TextMessageBody) message.getBody()).getMessage();
			if (holder.content != null) {
				holder.content.setText(SmileUtils.getSmiledText(context, text), TextView.BufferType.SPANNABLE);
			} else {
				final String[] fields = text.split("#");
				holder.title.setText(fields[0]);
				holder.webcontent.setText(fields[1]);
				// The placeholder goes first; an empty thumbnail field leaves it in place.
				holder.image.setImageResource(R.drawable.talk_default_image);
				if (!CheckUtil.isEmpty(fields[2])) {
					bitmapUtils.display(holder.image, fields[2]);
				}
				holder.web.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the link page with the title, address, type and item id taken from
						// fields 0, 3, 4 and 5.
						Intent intent = new Intent(context, ChatWebActivity.class);
						intent.putExtra("title", fields[0]);
						intent.putExtra("url", fields[3]);
						intent.putExtra("type", fields[4]);
						intent.putExtra("newsid", fields[5]);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

		/**
		 * 与会话列表（ChatHomeAdapter）相同的提示文字
		 */
		private String getNoticeText(EMMessage message) {
			// own means the current user sent the notice; types 2 and 4 from anyone else give an
			// empty row. The texts match CommonUtils.getMessageText.
			int type = message.getIntAttribute("type", 0);
			String name = message.getStringAttribute("receiverName", "");
			boolean own = StaticInfo.uid.equals(message.getFrom());
			switch (type) {
			case 2:
				return own ? "你已同意" + name + "的好友请求，现在可以开始聊天了" : "";
			case 3:
				return own ? "你邀请" + name + "加入了群聊" : "群主邀请" + name + "加入了群聊";
			case 4:
				return own ? "你通过扫描二维码加入了群聊" : "";
			default:
				return "";
			}
		}

		/**
		 * Fields absent from the inflated layout stay null; getView tells text rows from web rows
		 * by whether content is null.
		 */
		class ViewHolder {
			TextView timestamp;
			ImageView userhead;
			TextView userid;
			TextView content;
			LinearLayout web;
			TextView title;
			TextView webcontent;
			ImageView image;
		}
	}

}
