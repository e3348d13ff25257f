/*
 * Holds one shop's details as public fields, mostly strings, with an int array album, a nested
 * ServiceInfo and a set of boolean is_ flags.
 */
package com.alterex.options.shop.detail;

import com.alterex.options.shop.homepage.ServiceInfo;

public class Shop {
	public int[] album;

	public String address;
	public String closetime;
	public String comm;
	public String comm_name;
	public String creator;
	public String desc;
	public String discount;
	public String distance;
	public String fid;
	public String has_service;
	public String last_news;
	public String led;
	public String name;
	public String num_dial;
	/**
	 * num_heart is the only numeric scalar field; other counts and times, such as num_dial and
	 * unixtime, are kept as strings.
	 */
	public int num_heart;
	public String opentime;
	public String phone;
	public String py;
	public String qrdata;
	public String rank;
	public ServiceInfo serviceinfo;
	public String sid;
	public String sname;
	public String stype;
	public String type;
	public String url;
	public String unixtime;

	/**
	 * Every is_ flag starts false; is_heart gets false from Java's default rather than an
	 * initializer.
	 */
	public boolean is_my = false;
	public boolean is_deliver = false;
	public boolean is_recommend = false;
	public boolean is_top = false;
	public boolean is_discount = false;
	public boolean is_follow = false;
	public boolean is_heart;
	
	
	
}
