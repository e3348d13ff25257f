/*
 * Response shape for paged lists, adding the next-page cursor to the common response fields.
 */
package com.alterex.base;

/**
 * 分页列表返回，cursor 为空表示没有下一页
 */
public class BaseListJB extends BaseJB {
	public String cursor;
}
