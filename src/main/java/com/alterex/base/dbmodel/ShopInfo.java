/*
 * Maps the shop_privilege table through xUtils annotations, holding an int sid and total plus comm
 * and unixtime as Strings. The accessors only pass values through.
 */
package com.alterex.base.dbmodel;

import com.alterex.base.EntityBase;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "shop_privilege")
public class ShopInfo extends EntityBase {
	@Column(column = "sid")
	public int sid;
	@Column(column = "total")
	public int total;
	@Column(column = "comm")
	public String comm;
	/**
	 * The time is kept as text, so callers must parse it before doing any arithmetic.
	 */
	@Column(column = "unixtime")
	public String unixtime;

	public String getComm() {
		return comm;
	}

	public int getSid() {
		return sid;
	}

	public int getTotal() {
		return total;
	}

	public String getUnixtime() {
		return unixtime;
	}

	public void setComm(String comm) {
		this.comm = comm;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setUnixtime(String unixtime) {
		this.unixtime = unixtime;
	}
}
