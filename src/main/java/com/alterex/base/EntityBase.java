/*
 * Supplies the integer primary key that database entities inherit.
 */
package com.alterex.base;

import com.lidroid.xutils.db.annotation.Id;

/**
 * 数据库实体的主键
 */
public class EntityBase {
	@Id
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
