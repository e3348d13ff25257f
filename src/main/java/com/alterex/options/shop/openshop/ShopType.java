/*
 * Plain data holder for one shop type; the constructor sets name and desc and leaves id null.
 */
package com.alterex.options.shop.openshop;

public class ShopType {
	
	public String id;
	public String name;
	public String desc;
	
	public ShopType(String type,String desc){
		this.name = type;
		this.desc = desc;
	}
}
