/*
 * Renders one row per conversation in the shared list, reusing row views through a ViewHolder kept
 * in the view tag. Each row's name starts from the last message's senderName or receiverName
 * attribute. It is then replaced by the group name, or by the friend's alias or nickname, when the
 * static group or friend lists have a match. The background depends on the "top" ext field set by
 * the activity's pin step, and the avatar is loaded by BitmapUtils from NetURL.icon. The preview
 * text comes from getMessageDigest, where notices from getMessageText take precedence for text
 * messages.
 */
package com.alterex.options.talk.chat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.base.dbmodel.ChatRecord;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.mine.friends.User;
import com.alterex.options.talk.group.Group;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.SmileUtils;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.db.ChatRecordTable;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatHomeAdapter extends ParentBaseAdapter<EMConversation> {

	/**
	 * The list is stored by reference, so the activity's edits to it appear after
	 * notifyDataSetChanged; the bitmap memory cache is turned off.
	 */
	public ChatHomeAdapter(Context context, List<EMConversation> list) {
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configMemoryCacheEnabled(false);
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.e("系统时间5", System.currentTimeMillis() + "");
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.talk_chat_home_item, null);
			holder = new ViewHolder();
			holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.unread_msg_number = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.last_time = (TextView) convertView.findViewById(R.id.last_time);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			// New rows start with the unread badge hidden; the count check below sets the badge
			// for every row anyway.
			holder.unread_msg_number.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EMConversation conversation = list.get(position);
		String extField = conversation.getExtField();
		// "top" rows get the foreground color and all other rows get the selector background,
		// which reused views need reset each time.
		if (extField != null && "top".equals(extField)) {
			holder.root.setBackgroundResource(R.color.foreground);
		} else {
			holder.root.setBackgroundResource(R.drawable.background_selector);
		}
		String chatId = conversation.getUserName();
		String nickname = "";
		String senderName = "";
		String receiverName = "";
		boolean isGroup = conversation.isGroup();

		EMMessage msg = conversation.getLastMessage();
		if (msg != null) {
			String msgFrom = msg.getFrom();
			// If reading an attribute throws, any name read before it is kept; the finally block
			// then picks the receiver's name when the last message came from the current user, and
			// the sender's name otherwise.
			try {
				senderName = msg.getStringAttribute("senderName");
				receiverName = msg.getStringAttribute("receiverName");
			} catch (EaseMobException e) {
				if (msgFrom != null && StaticInfo.uid != null) {
					if (msgFrom.equals(StaticInfo.uid)) {
						nickname = receiverName;
					} else {
						nickname = senderName;
					}
				}
			} finally {
				if (msgFrom != null && StaticInfo.uid != null) {
					if (msgFrom.equals(StaticInfo.uid)) {
						nickname = receiverName;
					} else {
						nickname = senderName;
					}
				}
			}

			// Group rows use the receiverName attribute whoever sent the last message.
			if (isGroup) {
				nickname = receiverName;
			}
		} else {
			// Without a last message, the row falls back to the fixed stranger label.
			nickname = "陌生人";
		}

		if (CheckUtil.isEmpty(StaticInfo.uid)) {
			StaticInfo.uid = SPUtil.getString(context, "uid", "0");
		}

		// The launcher icon is set first, so a reused view does not show the previous row's avatar
		// before display sets the new one.
		holder.avatars.setImageResource(R.drawable.ic_launcher);
		if (isGroup) {
			if (StaticInfo.grouplist != null) {
				for (Group group : StaticInfo.grouplist) {
					if (group.gid.equals(chatId)) {
						nickname = group.nickname;
						break;
					}
				}
			}
			bitmapUtils.display(holder.avatars, NetURL.icon("group", chatId), new RoundedBitmapLoadCallBack());
		} else {
			if (StaticInfo.friends != null) {
				for (User user : StaticInfo.friends) {
					if (user.uid.equals(chatId)) {
						// A friend's alias wins over their nickname when the alias is non-empty.
						if (!CheckUtil.isEmpty(user.alias)) {
							nickname = user.alias;
						} else {
							nickname = user.nickname;
						}
						break;
					}
				}
			}
			bitmapUtils.display(holder.avatars, NetURL.icon("user", chatId), new RoundedBitmapLoadCallBack());
		}

		holder.nickname.setText(nickname);

		holder.unread_msg_number.setText(conversation.getUnreadMsgCount() + "");
		if (conversation.getUnreadMsgCount() > 0) {
			// 显示与此用户的消息未读数
			holder.unread_msg_number.setVisibility(View.VISIBLE);
		} else {
			holder.unread_msg_number.setVisibility(View.GONE);
		}

		// 由于消息体分为文本、图片、位置、语音....但每种消息体的内容不同、 所以需要获取不同类型的消息体的内容
		if (conversation.getMsgCount() != 0) {
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = conversation.getLastMessage();
			handleMessage(lastMessage, holder);

			// The last message time is formatted as a date string and passed to
			// Tools.friendly_time for display.
			holder.last_time.setText(Tools.friendly_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastMessage.getMsgTime()))));
		} else {
			// Rows without messages take their time from the chat record. When no record has a
			// time, last_time stays empty.
			holder.message.setText("");
			holder.last_time.setText("");
			// The loop does not stop at the first match, so if several records share the chat id,
			// the last one with a time sets the text.
			for (ChatRecord record : ChatRecordTable.chatRecordList) {
				if (record.chatId.equals(chatId)) {
					if (!CheckUtil.isEmpty(record.last_msg_time)) {
						holder.last_time.setText(Tools.friendly_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.valueOf(record.last_msg_time)))));
					}
				}
			}
		}
		Log.e("系统时间6", System.currentTimeMillis() + "");
		return convertView;
	}

	private void handleMessage(EMMessage message, ViewHolder holder) {
		// The digest is passed through SmileUtils and set as spannable text so that emoticon spans
		// can show.
		holder.message.setText(SmileUtils.getSmiledText(context, (getMessageDigest(message, (context)))), TextView.BufferType.SPANNABLE);
	}

	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
		// Image and voice messages show fixed resource strings; any type other than image, voice
		// or text logs an error and shows nothing.
		case IMAGE: // 图片消息
			digest = getStrng(context, R.string.picture);
			break;
		case VOICE:// 语音消息
			digest = getStrng(context, R.string.voice);
			break;
		case TXT: // 文本 或 链接消息
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			int type = 0;
			String name = "";
			try {
				// If reading "type" throws, name is never read and both keep their defaults of 0
				// and ""; type 0 gives no notice.
				type = message.getIntAttribute("type");
				name = message.getStringAttribute("receiverName");
			} catch (EaseMobException e) {
			}
			// Web messages show the link prefix with the body text before the first '#'; for
			// example, "abc#def" becomes "[链接]abc".
			if (Boolean.valueOf(message.getStringAttribute("web", "false"))) {// 如果是网页地址
				TextMessageBody textBody = (TextMessageBody) message.getBody();
				String[] content = textBody.getMessage().split("#");
				digest = "[链接]" + content[0];
			}
			// A non-empty notice from getMessageText replaces both the plain digest and the link
			// digest.
			String noticeText = getMessageText(type, message.getFrom(), name);
			if (!CheckUtil.isEmpty(noticeText)) {
				digest = noticeText;
			}
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}
		return digest;
	}

	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/**
	 * Only type values 2, 3 and 4 produce notices, and uid is the message sender's id. Types 2 and
	 * 4 give text only when the message came from the current user, while type 3 names who invited
	 * whom in either case.
	 */
	String getMessageText(int type, String uid, String name) {
		String text = "";
		switch (type) {
		case 2:
			if (StaticInfo.uid.equals(uid)) {
				text = "你已同意" + name + "的好友请求，现在可以开始聊天了";
			} else {
				text = "";
			}
			break;
		case 3:
			if (StaticInfo.uid.equals(uid)) {
				text = "你邀请" + name + "加入了群聊";
			} else {
				text = "群主邀请" + name + "加入了群聊";
			}
			break;
		case 4:
			if (StaticInfo.uid.equals(uid)) {
				text = "你通过扫描二维码加入了群聊";
			} else {
				text = "";
			}
			break;
		}
		return text;
	}

	/**
	 * Caches the row's child views so that getView skips findViewById on reused rows.
	 */
	class ViewHolder {
		RelativeLayout root;
		ImageView avatars;
		TextView unread_msg_number;
		TextView nickname;
		TextView last_time;
		TextView message;
	}

}
