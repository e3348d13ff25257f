package com.alterex.options.shop;

import com.alterex.base.BaseListJB;
import com.alterex.options.common.jsonbean.URLListJB;
import com.alterex.options.shop.detail.Shop;

import java.util.List;

/**
 * Shop list response holding categories, ads, push timestamps, shops, URLs and a bulletin.
 */
public class ShopListJB extends BaseListJB {
	public ShopCategoryInfo[] catlist;
	public AdvertisementInfo[] adlist;
	public PushListInfo pushlist;
	public List<Shop> shoplist;
	public URLListJB urllist;
	public Bulletin bulletin;

	public class PushListInfo{
		
		public PushInfo mybill;
		public PushInfo mycard;
		public PushInfo myservice;
		public PushInfo clientcenter;
		public PushInfo baike;
		public PushInfo active;
	}
	/**
	 * The last push time for one entry, kept as a unix-time string.
	 */
	public class PushInfo{
		public String last_unixtime;
	}
}
