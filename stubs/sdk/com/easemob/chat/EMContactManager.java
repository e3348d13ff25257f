// Stand-in for Easemob IM 2.x (com.easemob.chat.EMContactManager): an invitation reaches the other user's contact
// listener when he is the logged-in user (at once, or after his next login).
package com.easemob.chat;

import android.util.Log;

import com.easemob.exceptions.EaseMobException;

public class EMContactManager {

	private static final String TAG = "EMContactManager";
	private static final EMContactManager instance = new EMContactManager();

	private volatile EMContactListener contactListener;

	public static EMContactManager getInstance() {
		return instance;
	}

	public void setContactListener(EMContactListener listener) {
		contactListener = listener;
	}

	EMContactListener getContactListener() {
		return contactListener;
	}

	public void addContact(String toAddUsername, final String reason) throws EaseMobException {
		final String me = EMChatManager.getInstance().loggedIn();
		Log.i(TAG, me + " invites " + toAddUsername);
		EMChatManager.getInstance().postEvent(toAddUsername, new Runnable() {
			public void run() {
				EMContactListener listener = contactListener;
				if (listener != null) {
					listener.onContactInvited(me, reason);
				}
			}
		});
	}
}
