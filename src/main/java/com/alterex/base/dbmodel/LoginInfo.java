/*
 * Maps the logininfo table through xUtils annotations, pairing an access token and an api value
 * with an int uid. The @Id on uid makes it the primary key, so the table holds at most one row per
 * uid.
 */
package com.alterex.base.dbmodel;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "logininfo")
public class LoginInfo {
	@Column(column = "access_token")
	public String access_token;
	@Column(column = "api")
	public String api;
	@Id
	@Column(column = "uid")
	public int uid;

	public String getAccess_token() {
		return access_token;
	}

	public String getApi() {
		return api;
	}

	public int getUid() {
		return uid;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
}
