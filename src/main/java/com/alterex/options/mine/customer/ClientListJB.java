/*
 * Response holding the shop's client list as users.
 */
package com.alterex.options.mine.customer;

import com.alterex.base.BaseListJB;
import com.alterex.options.mine.friends.User;

import java.util.List;

public class ClientListJB extends BaseListJB {
	public List<User> clientlist;
}
