/*
 * Maps one row of the func_list table through xUtils annotations: a function name, two position
 * indices, and an item's id, name, type, thumbnail URL and URL. Every column is a String, and the
 * accessors copy values to and from the public fields without any checks.
 */
package com.alterex.base.dbmodel;

import com.alterex.base.EntityBase;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "func_list")
public class FuncListInfo extends EntityBase {
	@Column(column = "func_name")
	public String func_name;
	/**
	 * Both indices are strings, so ordering by them is lexical ("10" sorts before "9") unless
	 * callers convert them to numbers first.
	 */
	@Column(column = "list_index")
	public String list_index;
	@Column(column = "item_index")
	public String item_index;
	@Column(column = "item_id")
	public String item_id;
	@Column(column = "item_name")
	public String item_name;
	@Column(column = "item_type")
	public String item_type;
	@Column(column = "item_thumb_url")
	public String item_thumb_url;
	@Column(column = "item_url")
	public String item_url;

	public String getFuncName() {
		return func_name;
	}

	public void setFuncName(String func_name) {
		this.func_name = func_name;
	}

	public String getListIndex() {
		return list_index;
	}

	public void setListIndex(String list_index) {
		this.list_index = list_index;
	}

	public String getItemIndex() {
		return item_index;
	}

	public void setItemIndex(String item_index) {
		this.item_index = item_index;
	}

	public String getItemId() {
		return item_id;
	}

	public void setItemId(String item_id) {
		this.item_id = item_id;
	}

	public String getItemName() {
		return item_name;
	}

	public void setItemName(String item_name) {
		this.item_name = item_name;
	}

	public String getItemType() {
		return item_type;
	}

	public void setItemType(String item_type) {
		this.item_type = item_type;
	}

	public String getItemThumbUrl() {
		return item_thumb_url;
	}

	public void setItemThumbUrl(String item_thumb_url) {
		this.item_thumb_url = item_thumb_url;
	}

	public String getItemUrl() {
		return item_url;
	}

	public void setItemUrl(String item_url) {
		this.item_url = item_url;
	}
}
