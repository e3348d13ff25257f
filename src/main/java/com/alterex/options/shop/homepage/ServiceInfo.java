/*
 * Plain data holder: a URL, a cover string and an array of card entries whose discount and payment
 * fields are all strings.
 */
package com.alterex.options.shop.homepage;

public class ServiceInfo {
	public String url;
	public String cover;
	public Item[] cardlist;
	
	class Item{
		public String id;
		public String name;
		public String discount;
		public String discount_text;
		public String direct_minus;
		public String direct_threshold;
		public String pay_text;
	}
}
