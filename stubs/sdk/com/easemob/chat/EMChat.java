// Stand-in for Easemob IM 2.x (com.easemob.chat.EMChat): keeps the app context; setAppInited releases the
// contact and group events kept for the logged-in user.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private Context appContext;
	private boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public void setAppInited() {
		appInited = true;
		EMChatManager.getInstance().runPendingEvents();
	}

	Context getAppContext() {
		return appContext;
	}

	boolean isAppInited() {
		return appInited;
	}

	void reset() {
		appInited = false;
	}
}
