// Stand-in for Easemob IM 2.x (com.easemob.chat): a group as the IM service lists it (see EMServerGroups).
package com.easemob.chat;

public class EMGroup extends EMContact {

	private final String groupName;

	EMGroup(String groupId, String groupName) {
		super(groupId);
		this.groupName = groupName;
	}

	public String getGroupId() {
		return username;
	}

	public String getGroupName() {
		return groupName;
	}
}
