// Stand-in for the Easemob IM service's side of contacts (no such class in the SDK): the app's backend replacement
// calls it when a friendship ends, as the real backend calls the IM service. The other user gets onContactDeleted
// (when he is the logged-in user, see EMChatManager).
package com.easemob.chat;

import java.util.Collections;

public class EMServerContacts {

	public static void deleteContact(final String user, String contact) {
		EMChatManager.getInstance().postEvent(contact, new Runnable() {
			public void run() {
				EMContactListener listener = EMContactManager.getInstance().getContactListener();
				if (listener != null) {
					listener.onContactDeleted(Collections.singletonList(user));
				}
			}
		});
	}
}
