package com.alterex.options.find.discount;

import com.alterex.base.BaseListJB;
import com.alterex.options.common.Comment;
import com.alterex.options.shop.news.ShopNews;

import java.util.List;

public class DiscountListJB extends BaseListJB{
	
	List<DiscountDetail> newslist ;
	
	public class DiscountDetail{
		ShopNews news;
		List<Comment> commentlist;
	}
	

}
