// Stand-in for Easemob IM 2.x (com.easemob.chat.EMNotifier): logs the new-message alert; notifyChatMsg hands a
// message to the notification listeners the app set in EMChatOptions.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EMNotifier {

	private static final String TAG = "EMNotifier";
	private static EMNotifier instance;

	public static synchronized EMNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new EMNotifier();
		}
		return instance;
	}

	public void notifyOnNewMsg() {
		Log.i(TAG, "new message alert");
	}

	/** Builds the notification of a chat message with the app's listeners; returns the Intent its click opens. */
	public Intent notifyChatMsg(EMMessage message) {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		OnMessageNotifyListener text = options.getNotifyText();
		if (text != null) {
			Log.i(TAG, text.onSetNotificationTitle(message) + ": " + text.onNewMessageNotify(message));
		}
		OnNotificationClickListener click = options.getOnNotificationClickListener();
		return click == null ? null : click.onNotificationClick(message);
	}
}
