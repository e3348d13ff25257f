// Stand-in for Easemob IM 2.x (com.easemob.chat.EMMessage): a message with a body and attributes. Sending stores
// copies (EMChatManager), so the app may change and re-send the same object.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {

	/**
	 * This stub has only three message types. The SDK also has location, video, file and command
	 * messages.
	 */
	public enum Type {
		TXT, IMAGE, VOICE
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	public Direct direct = Direct.SEND;
	private Type type;
	private ChatType chatType = ChatType.Chat;
	private String from;
	private String to;
	private String msgId;
	private long msgTime;
	private MessageBody body;
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage();
		message.type = type;
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.msgId = newMsgId();
		message.msgTime = System.currentTimeMillis();
		return message;
	}

	static String newMsgId() {
		return String.valueOf(ids.incrementAndGet());
	}

	EMMessage copy() {
		EMMessage copy = new EMMessage();
		copy.direct = direct;
		copy.type = type;
		copy.chatType = chatType;
		copy.from = from;
		copy.to = to;
		copy.msgId = msgId;
		copy.msgTime = msgTime;
		copy.body = body;
		copy.attributes = new HashMap<String, Object>(attributes);
		return copy;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public Type getType() {
		return type;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public String getMsgId() {
		return msgId;
	}

	void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	/**
	 * Attributes here take only String and int values, while the SDK also has a boolean overload.
	 * So the getters below only ever find these two types.
	 */
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, value);
	}

	public String getStringAttribute(String name) throws EaseMobException {
		Object value = attributes.get(name);
		if (!(value instanceof String)) {
			throw new EaseMobException("attribute " + name + " not found");
		}
		return (String) value;
	}

	public String getStringAttribute(String name, String defaultValue) {
		Object value = attributes.get(name);
		return value instanceof String ? (String) value : defaultValue;
	}

	public int getIntAttribute(String name) throws EaseMobException {
		Object value = attributes.get(name);
		if (!(value instanceof Integer)) {
			throw new EaseMobException("attribute " + name + " not found");
		}
		return (Integer) value;
	}

	public int getIntAttribute(String name, int defaultValue) {
		Object value = attributes.get(name);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}
}
