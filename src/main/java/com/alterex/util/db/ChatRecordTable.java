/*
 * Keeps per-user chat settings (silent flag, top time, last message time) as ChatRecord rows
 * through xUtils DbUtils, each row keyed by the uid read from shared preferences when the object
 * is built and by a chat id. saveChatRecord uses query to find the row, then either updates one
 * column or inserts a new row, and finally reloads the static chatRecordList. Database errors are
 * reported to Bugly and swallowed, so callers see a null record or an emptied or stale list rather
 * than an exception.
 */
package com.alterex.util.db;

import android.content.Context;

import com.alterex.base.dbmodel.ChatRecord;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class ChatRecordTable {

	Context context;
	DbUtils dbutils;
	String uid;
	/**
	 * Shared by every instance; getChatRecordList replaces it with a new list rather than
	 * refilling it, so a caller holding the previous reference sees that old list emptied.
	 */
	public static List<ChatRecord> chatRecordList;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public ChatRecordTable(Context context) {
		this.context = context;
		dbutils = DbUtils.create(context);
		// Read once here, so a later change of the stored uid needs a new instance; the "" default
		// makes saveChatRecord return early.
		uid = SPUtil.getString(context, "uid", "");
	}

	/**
	 * 通过uid,chatid查询单条记录
	 * 
	 * @param chatId
	 */
	public ChatRecord query(String chatId) {
		ChatRecord chatRecordModel = null;
		try {
			// Matches on both the instance's uid and the chat id; findFirst gives null when no row
			// matches, and saveChatRecord relies on that to choose insert over update.
			chatRecordModel = dbutils.findFirst(Selector.from(ChatRecord.class).where("uid", "=", uid).and("chatId", "=", chatId));
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		return chatRecordModel;
	}

	/**
	 * 通过uid得到所有聊天记录
	 */
	public void getChatRecordList() {
		try {
			if (chatRecordList != null) {
				// The old list object is emptied before the reference is replaced, so if findAll
				// throws, the field keeps the emptied list.
				chatRecordList.clear();
			}
			chatRecordList = dbutils.findAll(Selector.from(ChatRecord.class).where("uid", "=", uid));
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
	}

	/**
	 * 新增或修改
	 * 
	 * @param chatid
	 * @param value
	 * @param position
	 *            1:cfg_silent 2:top_time 3:last_msg_time
	 */
	public void saveChatRecord(String chatid, String value, int position) {
		try {
			// Without a user or chat id nothing is written and the list is not reloaded.
			if (CheckUtil.isEmpty(uid) || CheckUtil.isEmpty(chatid)) {
				return;
			}

			// 查询本地是否已存在，存在更新，不存在就新增
			ChatRecord chatRecordModel = query(chatid);
			if (chatRecordModel != null) {
				switch (position) {
				case 1:
					chatRecordModel.cfg_silent = value;
					// Only the named column is written, so the row's other settings stay as
					// stored; position 2, for example, touches only top_time.
					dbutils.update(chatRecordModel, "cfg_silent");
					break;
				case 2:
					chatRecordModel.top_time = value;
					dbutils.update(chatRecordModel, "top_time");
					break;
				case 3:
					chatRecordModel.last_msg_time = value;
					dbutils.update(chatRecordModel, "last_msg_time");
					break;
				// An unknown position leaves the row unchanged, but the list is still reloaded
				// below.
				default:
					break;
				}
			} else {
				ChatRecord chatRecord = new ChatRecord();
				chatRecord.uid = uid;
				chatRecord.chatId = chatid;
				switch (position) {
				case 1:
					chatRecord.cfg_silent = value;
					break;
				case 2:
					chatRecord.top_time = value;
					break;
				case 3:
					chatRecord.last_msg_time = value;
					break;
				// With an unknown position a row holding only uid and chatId is still inserted.
				default:
					break;
				}
				dbutils.save(chatRecord);
			}

			// Runs after each successful insert or update so chatRecordList reflects the write.
			getChatRecordList();
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
	}

}
