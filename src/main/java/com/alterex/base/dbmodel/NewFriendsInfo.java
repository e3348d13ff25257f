/*
 * Maps the new_friends table through xUtils annotations, storing two user ids (myuid and uid) with
 * a nickname, follow type, reason and need_confirm value. All columns are Strings, and the
 * accessors pass values through unchanged.
 */
package com.alterex.base.dbmodel;

import com.alterex.base.EntityBase;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "new_friends")
public class NewFriendsInfo extends EntityBase {
	@Column(column = "myuid")
	public String myuid;
	@Column(column = "uid")
	public String uid;
	@Column(column = "nickname")
	public String nickname;
	@Column(column = "follow_type")
	public String follow_type;
	@Column(column = "reason")
	public String reason;
	/**
	 * The confirmation value is stored as text; no boolean conversion happens here.
	 */
	@Column(column = "need_confirm")
	public String need_confirm;

	public String getMyUid() {
		return myuid;
	}

	public void setMyUid(String myuid) {
		this.myuid = myuid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickName() {
		return nickname;
	}

	/**
	 * The accessor names use NickName, but the column mapping comes from the annotated nickname
	 * field, not from these method names.
	 */
	public void setNickName(String nickName) {
		this.nickname = nickName;
	}

	public String getReason() {
		return reason;
	}

	public void setReasion(String reason) {
		this.reason = reason;
	}

	public String getFollowType() {
		return follow_type;
	}

	public void setFollowType(String follow_type) {
		this.follow_type = follow_type;
	}

	public String getNeedConfirm() {
		return need_confirm;
	}

	public void setNeedConfirm(String need_confirm) {
		this.need_confirm = need_confirm;
	}

}
