// Stand-in for Easemob IM 2.x (com.easemob.chat.EMChatOptions): keeps the chat options the app sets.
package com.easemob.chat;

import java.util.List;

/**
 * Nothing in this stub reads useRoster, acceptInvitationAlways, numberOfMessagesLoaded,
 * noticeBySound or useSpeaker. Their setters only store the value, so no sound ever plays, while
 * the SDK acts on these options.
 */
public class EMChatOptions {

	private boolean useRoster;
	private boolean acceptInvitationAlways;
	boolean notifyBySoundAndVibrate = true;
	private int numberOfMessagesLoaded = 20;
	private boolean noticeBySound = true;
	private boolean noticedByVibrate = true;
	private boolean useSpeaker = true;
	private OnNotificationClickListener notificationClickListener;
	private OnMessageNotifyListener notifyTextListener;
	private List<String> usersOfNotificationDisabled;
	private List<String> groupsOfNotificationDisabled;

	public void setUseRoster(boolean useRoster) {
		this.useRoster = useRoster;
	}

	public void setAcceptInvitationAlways(boolean acceptInvitationAlways) {
		this.acceptInvitationAlways = acceptInvitationAlways;
	}

	public void setNotifyBySoundAndVibrate(boolean notifyBySoundAndVibrate) {
		this.notifyBySoundAndVibrate = notifyBySoundAndVibrate;
	}

	public void setNumberOfMessagesLoaded(int numberOfMessagesLoaded) {
		this.numberOfMessagesLoaded = numberOfMessagesLoaded;
	}

	public void setNoticeBySound(boolean noticeBySound) {
		this.noticeBySound = noticeBySound;
	}

	public void setNoticedByVibrate(boolean noticedByVibrate) {
		this.noticedByVibrate = noticedByVibrate;
	}

	public boolean getNoticedByVibrate() {
		return noticedByVibrate;
	}

	public void setUseSpeaker(boolean useSpeaker) {
		this.useSpeaker = useSpeaker;
	}

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		this.notificationClickListener = listener;
	}

	public OnNotificationClickListener getOnNotificationClickListener() {
		return notificationClickListener;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		this.notifyTextListener = listener;
	}

	public OnMessageNotifyListener getNotifyText() {
		return notifyTextListener;
	}

	public List<String> getUsersOfNotificationDisabled() {
		return usersOfNotificationDisabled;
	}

	public void setUsersOfNotificationDisabled(List<String> users) {
		this.usersOfNotificationDisabled = users;
	}

	public List<String> getGroupsOfNotificationDisabled() {
		return groupsOfNotificationDisabled;
	}

	public void setGroupsOfNotificationDisabled(List<String> groups) {
		this.groupsOfNotificationDisabled = groups;
	}
}
