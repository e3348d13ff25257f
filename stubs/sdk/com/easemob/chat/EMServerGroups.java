// Stand-in for the Easemob IM service's side of group membership (no such class in the SDK): the app's backend
// replacement calls it when groups change, as the real backend calls the IM service. Group messages go to the members
// listed here. A member removed by someone else gets onUserRemoved, the members of a removed group onGroupDestroy
// (when each is the logged-in user, see EMChatManager).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMServerGroups {

	private static class Group {
		String name;
		List<String> members;
	}

	private static final Map<String, Group> groups = new LinkedHashMap<String, Group>();

	/** Creates (or replaces) a group; members is the full member list, the owner is added if missing. */
	public static synchronized void createGroup(String groupId, String groupName, String owner, List<String> members) {
		Group group = new Group();
		group.name = groupName;
		group.members = new ArrayList<String>(members);
		if (!group.members.contains(owner)) {
			group.members.add(0, owner);
		}
		groups.put(groupId, group);
	}

	/** Sets the full member list of a group. */
	public static void setMembers(final String groupId, List<String> members) {
		List<String> removed = new ArrayList<String>();
		final String groupName;
		synchronized (EMServerGroups.class) {
			Group group = groups.get(groupId);
			if (group == null) {
				return;
			}
			for (String member : group.members) {
				if (!members.contains(member)) {
					removed.add(member);
				}
			}
			group.members = new ArrayList<String>(members);
			groupName = group.name;
		}
		String me = EMChatManager.getInstance().getCurrentUser();
		for (String member : removed) {
			// The logged-in user leaving by himself is told nothing.
			if (!member.equals(me)) {
				EMChatManager.getInstance().postEvent(member, new Runnable() {
					public void run() {
						for (GroupChangeListener listener : EMGroupManager.getInstance().getListeners()) {
							listener.onUserRemoved(groupId, groupName);
						}
					}
				});
			}
		}
	}

	public static void removeGroup(final String groupId) {
		final Group group;
		synchronized (EMServerGroups.class) {
			group = groups.remove(groupId);
		}
		if (group == null) {
			return;
		}
		String me = EMChatManager.getInstance().getCurrentUser();
		for (String member : group.members) {
			if (!member.equals(me)) {
				EMChatManager.getInstance().postEvent(member, new Runnable() {
					public void run() {
						for (GroupChangeListener listener : EMGroupManager.getInstance().getListeners()) {
							listener.onGroupDestroy(groupId, group.name);
						}
					}
				});
			}
		}
	}

	static synchronized boolean exists(String groupId) {
		return groups.containsKey(groupId);
	}

	static synchronized List<String> members(String groupId) {
		Group group = groups.get(groupId);
		return group == null ? new ArrayList<String>() : new ArrayList<String>(group.members);
	}

	static synchronized List<EMGroup> groupsOf(String user) {
		List<EMGroup> list = new ArrayList<EMGroup>();
		for (Map.Entry<String, Group> entry : groups.entrySet()) {
			if (entry.getValue().members.contains(user)) {
				list.add(new EMGroup(entry.getKey(), entry.getValue().name));
			}
		}
		return list;
	}

	static synchronized void clear() {
		groups.clear();
	}
}
