/*
 * Response bean carrying the user list returned by follow-list and search requests.
 */
package com.alterex.options.mine.friends;

import com.alterex.base.BaseListJB;

import java.util.List;

/**
 * 用户列表
 * */
public class UserListJB extends BaseListJB{

	public List<User> userlist;
	
}
