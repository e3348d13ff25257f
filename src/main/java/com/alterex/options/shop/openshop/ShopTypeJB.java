/*
 * Reply for the shop-type request: the inherited errcode and errmsg plus the list of types.
 */
package com.alterex.options.shop.openshop;

import com.alterex.base.BaseJB;

import java.util.List;

public class ShopTypeJB extends BaseJB{
	
	public List<ShopType> typelist;
}
