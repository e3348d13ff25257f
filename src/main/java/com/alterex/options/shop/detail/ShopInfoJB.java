/*
 * Extends BaseJB with one Shop in shopinfo and an is_heart flag.
 */
package com.alterex.options.shop.detail;

import com.alterex.base.BaseJB;

public class ShopInfoJB extends BaseJB {
	public Shop shopinfo;
	boolean is_heart;

}
