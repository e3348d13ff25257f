/*
 * Response holder for one shop news item, its comment list and a comment_cursor string.
 */
package com.alterex.options.shop.news;

import com.alterex.base.BaseJB;
import com.alterex.options.common.Comment;

import java.util.List;

public class ShopNewsJB extends BaseJB {
	public ShopNews news;

	List<Comment> commentlist;

	public String comment_cursor;
}
