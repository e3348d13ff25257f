// Stand-in for Easemob IM 2.x (com.easemob.chat.EMNotifier): alerts of new messages as the chat options say, and posts
// the notification of a message delivered while no screen of the app is in the foreground, with the texts of the app's
// OnMessageNotifyListener; a tap opens the Intent of the app's OnNotificationClickListener.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import java.util.List;

public class EMNotifier {

	private static final int NOTIFICATION_ID = 341;
	private static final String CHANNEL_ID = "chat";
	private static final long VIBRATE_MILLIS = 300;
	private static EMNotifier instance;

	/** Works in the app context that EMChat.init keeps. */
	public static synchronized EMNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new EMNotifier();
		}
		return instance;
	}

	/** Vibrates when the options allow notifications and ask for vibration. */
	public void notifyOnNewMsg() {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		if (options.notifyBySoundAndVibrate && options.getNoticedByVibrate()) {
			Context context = EMChat.getInstance().getAppContext();
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_MILLIS);
		}
	}

	/** Posts (or updates) the one notification of new messages, unless the options turn notifications off for this chat. */
	void notifyChatMsg(EMMessage message) {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
		List<String> disabled = group ? options.getGroupsOfNotificationDisabled() : options.getUsersOfNotificationDisabled();
		if (!options.notifyBySoundAndVibrate || disabled != null && disabled.contains(group ? message.getTo() : message.getFrom())) {
			return;
		}
		Context context = EMChat.getInstance().getAppContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		int users = 0;
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			if (conversation.getUnreadMsgCount() > 0) {
				users++;
			}
		}
		OnMessageNotifyListener text = options.getNotifyText();
		int icon = text == null ? 0 : text.onSetSmallIcon(message);
		builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon).setAutoCancel(true).setWhen(message.getMsgTime());
		if (text != null) {
			builder.setTicker(text.onNewMessageNotify(message)).setContentTitle(text.onSetNotificationTitle(message))
					.setContentText(text.onLatestMessageNotify(message, users, EMChatManager.getInstance().getUnreadMsgsCount()));
		}
		OnNotificationClickListener click = options.getOnNotificationClickListener();
		if (click != null) {
			Intent intent = click.onNotificationClick(message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
