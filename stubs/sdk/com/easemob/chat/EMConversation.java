// Stand-in for Easemob IM 2.x (com.easemob.chat.EMConversation): one conversation of the logged-in user (peer uid or
// group id) with its messages, oldest first, and its unread count. All messages are in memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final String username;
	private boolean group;
	private String extField = "";
	private int unreadMsgCount;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String username, boolean group) {
		this.username = username;
		this.group = group;
	}

	public String getUserName() {
		return username;
	}

	public boolean isGroup() {
		return group;
	}

	public String getExtField() {
		return extField;
	}

	public void setExtField(String extField) {
		this.extField = extField;
	}

	public int getMsgCount() {
		return messages.size();
	}

	public int getAllMsgCount() {
		return messages.size();
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public EMMessage getMessage(int position) {
		return messages.get(position);
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public int getMessagePosition(EMMessage message) {
		return messages.indexOf(message);
	}

	/** Every message is already in memory, so there are no older ones to load. */
	public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		return new ArrayList<EMMessage>();
	}

	public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
		return new ArrayList<EMMessage>();
	}

	synchronized void add(EMMessage message, boolean unread) {
		if (message.getChatType() == EMMessage.ChatType.GroupChat) {
			group = true;
		}
		messages.add(message);
		if (unread) {
			unreadMsgCount++;
		}
	}

	synchronized EMMessage find(String msgId) {
		for (EMMessage message : messages) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	synchronized void clear() {
		messages.clear();
		unreadMsgCount = 0;
	}
}
