// Stand-in for Easemob IM 2.x (com.easemob.chat.EMGroupManager): the logged-in user's groups are the ones
// EMServerGroups lists him in.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {

	private static final EMGroupManager instance = new EMGroupManager();

	private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * Reads the in-memory EMServerGroups list and never throws, unlike the SDK, which fetches the
	 * groups from the server over the network.
	 */
	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		return EMServerGroups.groupsOf(EMChatManager.getInstance().getCurrentUser());
	}

	public List<EMGroup> getAllGroups() {
		return EMServerGroups.groupsOf(EMChatManager.getInstance().getCurrentUser());
	}

	public void addGroupChangeListener(GroupChangeListener listener) {
		listeners.add(listener);
	}

	public void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	List<GroupChangeListener> getListeners() {
		return listeners;
	}

	void removeAllListeners() {
		listeners.clear();
	}
}
