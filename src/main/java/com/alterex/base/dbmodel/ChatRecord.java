/*
 * Maps one row of the chat_record table through xUtils DbUtils annotations, holding a chat id, the
 * owning uid, a silent setting and two time values. Every column is a String, and the getters and
 * setters only read and write the public fields, so callers may use either.
 */
package com.alterex.base.dbmodel;

import com.alterex.base.EntityBase;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "chat_record")
public class ChatRecord extends EntityBase{
	@Column(column = "chatId")
	public String chatId;
	/**
	 * The silent flag and both times are kept as plain text; nothing here parses or checks them.
	 */
	@Column(column = "cfg_silent")
	public String cfg_silent;
	@Column(column = "top_time")
	public String top_time;
	@Column(column = "last_msg_time")
	public String last_msg_time;
	@Column(column = "uid")
	public String uid;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getChatId() {
		return chatId;
	}
	public void setChatId(String chatId) {
		this.chatId = chatId;
	}
	public String getCfgSilent() {
		return cfg_silent;
	}
	public void setCfgSilent(String cfg_silent) {
		this.cfg_silent = cfg_silent;
	}
	public String getTopTime() {
		return top_time;
	}
	public void setTopTime(String top_time) {
		this.top_time = top_time;
	}
	public String getLastMsgTime() {
		return last_msg_time;
	}
	public void setLastMsgTime(String last_msg_time) {
		this.last_msg_time = last_msg_time;
	}
}
