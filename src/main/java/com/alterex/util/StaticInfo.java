/*
 * Holds the logged-in session as static fields that any screen reads and writes: identity,
 * location, cached friend, shop and group lists, and notification switches. getConfig loads the
 * switches from preferences, and clearData resets the per-user state on logout. addConversation
 * puts a hint message into a chat through the chat SDK.
 */
package com.alterex.util;

import android.content.Context;

import com.alterex.options.common.jsonbean.UserInfoJB;
import com.alterex.options.mine.friends.User;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.talk.group.Group;
import com.alterex.util.net.NetURL;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行期间共享的会话数据
 */
public class StaticInfo {
	public static String uid;
	public static String mobile;
	public static String pwdSHA1;
	public static String currentCity;
	public static double longitude;
	public static double latitude;

	public static UserInfoJB.UserInfo userInfo;
	/** 为空表示还没有取过好友列表 */
	public static List<User> friends;
	public static List<User> customers;
	public static List<User> newFriends;
	public static List<Shop> myShopList;
	public static List<Shop> shoplistHome;
	/**
	 * Starts as an empty list and is reset to one, unlike the other lists, which are reset to
	 * null.
	 */
	public static List<Group> grouplist = new ArrayList<Group>();
	public static List<Group> groups;
	public static List<EMGroup> imGroups;

	/** 新消息通知、声音、震动 */
	public static boolean cfg_notify = true;
	public static boolean cfg_voice = true;
	public static boolean cfg_vibrate = true;

	/**
	 * 读取本地的消息提醒设置
	 */
	public static void getConfig(Context context) {
		// Also gives NetURL a context if it has none yet.
		if (NetURL.mcontext == null) {
			NetURL.mcontext = context;
		}
		// Each switch defaults to on when it was never saved.
		cfg_notify = SPUtil.getBoolean(context, "cfg_notify", true);
		cfg_voice = SPUtil.getBoolean(context, "cfg_voice", true);
		cfg_vibrate = SPUtil.getBoolean(context, "cfg_vibrate", true);
	}

	/**
	 * 退出登录时清空
	 */
	public static void clearData() {
		// mobile, pwdSHA1, currentCity, the coordinates and the notification switches keep their
		// values.
		uid = null;
		userInfo = null;
		friends = null;
		customers = null;
		newFriends = null;
		myShopList = null;
		shoplistHome = null;
		grouplist = new ArrayList<Group>();
		groups = null;
		imGroups = null;
	}

	/**
	 * 在会话中加一条本地提示消息（由 ChatHomeAdapter 按 type 显示）
	 * 
	 * @param id   会话 id（好友 uid 或群 id）
	 * @param name 对方或被邀请人的名字
	 * @param type 2 同意好友请求，3 邀请入群，4 扫码入群
	 */
	public static void addConversation(String id, String name, int type) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// Type 2 keeps the SDK's default chat type; every other type addresses a group id.
		if (type != 2) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.setReceipt(id);
		// The body is empty; what the hint shows comes from the type and name attributes.
		message.addBody(new TextMessageBody(""));
		message.setAttribute("type", type);
		message.setAttribute("senderName", userInfo == null ? "" : userInfo.nickname);
		message.setAttribute("receiverName", name);
		// Every type except 3 is only saved in the local message store; type 3 is sent.
		if (type != 3) {
			EMChatManager.getInstance().saveMessage(message);
			return;
		}
		// 邀请的提示也发给群成员（他们看到“群主邀请…加入了群聊”）
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
			}
		});
	}
}
