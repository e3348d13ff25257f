/*
 * Carries the shop homepage reply; ShopHomepageActivity reads errcode and shopinfo.serviceinfo,
 * then forwards the whole object to the service tab.
 */
package com.alterex.options.shop.homepage;

import com.alterex.base.BaseJB;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.news.ShopNews;

import java.util.List;

public class ShopHomepageJB extends BaseJB{
	public Shop shopinfo;
	public String news_cursor;
	public List<ShopStaff> stafflist; //店铺员工
	public boolean is_creator; //是否是创建人
	public boolean is_editor; //编辑人
	public List<ShopNews> newslist; //首页展示的最新新闻,可能为空

}
