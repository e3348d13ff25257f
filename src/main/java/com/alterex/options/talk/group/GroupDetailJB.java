/*
 * Group detail response: the status fields plus groupinfo, which holds the Group record.
 */
package com.alterex.options.talk.group;

import com.alterex.base.BaseJB;

public class GroupDetailJB extends BaseJB {

	public Group groupinfo;
	String newuser_count;
	String[] userlist;
}
