// Stand-in for Easemob IM 2.x (com.easemob.chat.EMChatManager): the IM service and its local store in one, shared by
// the whole process. Each user has his own conversations. sendMessage stores a copy in the sender's conversation and
// delivers a copy, unread, to the receiver, or to each member of the group as EMServerGroups lists them. A message
// delivered to the logged-in user is announced by the ordered new-message broadcast (extras "msgid", "from"), and by a
// notification (EMNotifier) while no screen of the app is in the foreground.
// Contact and group events for a user wait until he is the logged-in user and the app has called setAppInited.
package com.easemob.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

	private static final String TAG = "EMChatManager";
	private static final String NEW_MESSAGE_ACTION = "easemob.newmsg";
	private static final EMChatManager instance = new EMChatManager();

	private final Map<String, Hashtable<String, EMConversation>> stores = new HashMap<String, Hashtable<String, EMConversation>>();
	private final Map<String, List<Runnable>> pendingEvents = new HashMap<String, List<Runnable>>();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private EMChatOptions chatOptions = new EMChatOptions();
	private volatile String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	String getCurrentUser() {
		return currentUser;
	}

	/** Logs in at once (any password: the accounts live on the app's server); the callback runs on the calling thread. */
	public void login(String username, String password, EMCallBack callback) {
		if (username == null || username.length() == 0) {
			callback.onError(-1005, "invalid user name or password");
			return;
		}
		currentUser = username;
		Log.i(TAG, "login " + username);
		callback.onSuccess();
		if (EMChat.getInstance().isAppInited()) {
			runPendingEvents();
		}
	}

	public void logout() {
		Log.i(TAG, "logout " + currentUser);
		currentUser = null;
	}

	/** Every conversation is kept in memory, so there is nothing to load. */
	public void loadAllConversations() {
		Log.i(TAG, "conversations of " + currentUser + ": " + getAllConversations().size());
	}

	public String getNewMessageBroadcastAction() {
		return NEW_MESSAGE_ACTION;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public void setChatOptions(EMChatOptions options) {
		chatOptions = options;
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/** Test hook: the connection drops with this error (-1014: the account logged in on another device). */
	public void disconnect(int error) {
		for (EMConnectionListener listener : connectionListeners) {
			listener.onDisconnected(error);
		}
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>(store(currentUser));
	}

	public synchronized EMConversation getConversation(String username) {
		return conversation(currentUser, username);
	}

	public synchronized boolean deleteConversation(String username, boolean isGroup) {
		return store(currentUser).remove(username) != null;
	}

	public synchronized boolean clearConversation(String username) {
		EMConversation conversation = store(currentUser).get(username);
		if (conversation == null) {
			return false;
		}
		conversation.clear();
		return true;
	}

	public synchronized EMMessage getMessage(String msgId) {
		return find(currentUser, msgId);
	}

	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : store(currentUser).values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/** Sends as message.getFrom() (the logged-in user, unless a test sets another sender). */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		String from = message.getFrom();
		if (from == null) {
			callback.onError(-1001, "not logged in");
			return;
		}
		List<EMMessage> arrived = new ArrayList<EMMessage>();
		synchronized (this) {
			String to = message.getTo();
			boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
			EMMessage sent = message.copy();
			sent.direct = EMMessage.Direct.SEND;
			sent.setMsgTime(System.currentTimeMillis());
			if (find(from, sent.getMsgId()) != null) {
				sent.setMsgId(EMMessage.newMsgId());
			}
			conversation(from, to).add(sent, false);
			List<String> receivers = group ? EMServerGroups.members(to) : Collections.singletonList(to);
			for (String receiver : receivers) {
				if (receiver.equals(from)) {
					continue;
				}
				EMMessage received = sent.copy();
				received.direct = EMMessage.Direct.RECEIVE;
				conversation(receiver, group ? to : from).add(received, true);
				if (receiver.equals(currentUser)) {
					arrived.add(received);
				}
			}
		}
		callback.onSuccess();
		for (EMMessage received : arrived) {
			Intent intent = new Intent(NEW_MESSAGE_ACTION);
			intent.putExtra("msgid", received.getMsgId());
			intent.putExtra("from", received.getFrom());
			EMChat.getInstance().getAppContext().sendOrderedBroadcast(intent, null);
			if (!EMChat.getInstance().isAppInForeground()) {
				EMNotifier.getInstance(EMChat.getInstance().getAppContext()).notifyChatMsg(received);
			}
		}
	}

	/** Stores a message the app made locally (e.g. a notice) in the logged-in user's conversation; nobody else gets it. */
	public synchronized void saveMessage(EMMessage message) {
		boolean fromPeer = message.direct == EMMessage.Direct.RECEIVE && message.getChatType() == EMMessage.ChatType.Chat;
		conversation(currentUser, fromPeer ? message.getFrom() : message.getTo()).add(message, false);
	}

	public void acceptInvitation(String username) throws EaseMobException {
		final String me = loggedIn();
		Log.i(TAG, me + " accepts " + username);
		postEvent(username, new Runnable() {
			public void run() {
				EMContactListener listener = EMContactManager.getInstance().getContactListener();
				if (listener != null) {
					listener.onContactAgreed(me);
				}
			}
		});
	}

	public void refuseInvitation(String username) throws EaseMobException {
		final String me = loggedIn();
		Log.i(TAG, me + " refuses " + username);
		postEvent(username, new Runnable() {
			public void run() {
				EMContactListener listener = EMContactManager.getInstance().getContactListener();
				if (listener != null) {
					listener.onContactRefused(me);
				}
			}
		});
	}

	/** Test hook: forgets every user, message, listener, pending event and group; keeps the chat options the app set. */
	public static void resetForTests() {
		synchronized (instance) {
			instance.stores.clear();
			instance.pendingEvents.clear();
			instance.connectionListeners.clear();
			instance.currentUser = null;
		}
		EMChat.getInstance().reset();
		EMContactManager.getInstance().setContactListener(null);
		EMGroupManager.getInstance().removeAllListeners();
		EMServerGroups.clear();
	}

	String loggedIn() throws EaseMobException {
		String me = currentUser;
		if (me == null) {
			throw new EaseMobException("not logged in");
		}
		return me;
	}

	/** Runs an event for this user on the main thread, now if he is logged in and the app inited, else later. */
	synchronized void postEvent(String user, Runnable event) {
		if (user.equals(currentUser) && EMChat.getInstance().isAppInited()) {
			new Handler(Looper.getMainLooper()).post(event);
			return;
		}
		List<Runnable> events = pendingEvents.get(user);
		if (events == null) {
			events = new ArrayList<Runnable>();
			pendingEvents.put(user, events);
		}
		events.add(event);
	}

	synchronized void runPendingEvents() {
		if (currentUser == null) {
			return;
		}
		List<Runnable> events = pendingEvents.remove(currentUser);
		if (events != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			for (Runnable event : events) {
				handler.post(event);
			}
		}
	}

	private Hashtable<String, EMConversation> store(String user) {
		String key = user == null ? "" : user;
		Hashtable<String, EMConversation> store = stores.get(key);
		if (store == null) {
			store = new Hashtable<String, EMConversation>();
			stores.put(key, store);
		}
		return store;
	}

	private EMConversation conversation(String user, String username) {
		Hashtable<String, EMConversation> store = store(user);
		EMConversation conversation = store.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username, EMServerGroups.exists(username));
			store.put(username, conversation);
		}
		return conversation;
	}

	private EMMessage find(String user, String msgId) {
		for (EMConversation conversation : store(user).values()) {
			EMMessage message = conversation.find(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}
}
