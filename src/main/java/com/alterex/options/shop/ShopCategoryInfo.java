/*
 * Plain holder for one shop category's id and name.
 */
package com.alterex.options.shop;

/**
 * 店铺分类
 */
public class ShopCategoryInfo {
	public String id;
	public String name;
}
