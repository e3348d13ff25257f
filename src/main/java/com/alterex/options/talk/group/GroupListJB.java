/*
 * List response holding the followed groups and the nearby groups.
 */
package com.alterex.options.talk.group;

import com.alterex.base.BaseListJB;

import java.util.List;

public class GroupListJB extends BaseListJB {
	public List<Group> grouplist, nearby_grouplist;
}
