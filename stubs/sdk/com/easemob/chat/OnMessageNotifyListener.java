// Stand-in for Easemob IM 2.x (com.easemob.chat): gives the texts of a chat notification.
package com.easemob.chat;

public interface OnMessageNotifyListener {

	String onNewMessageNotify(EMMessage message);

	String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum);

	String onSetNotificationTitle(EMMessage message);

	int onSetSmallIcon(EMMessage message);
}
