/*
 * Reply telling whether a user is a client of this shop.
 */
package com.alterex.options.mine.customer;

import com.alterex.base.BaseJB;

public class IsClientJB extends BaseJB {
	public boolean is_client;			//用户是否是本店客户
}
