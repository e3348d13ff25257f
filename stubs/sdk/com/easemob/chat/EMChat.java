// Stand-in for Easemob IM 2.x (com.easemob.chat.EMChat): keeps the app context and counts the app's started screens
// (a screen of the app is in the foreground while one is started); setAppInited releases the contact and group events
// kept for the logged-in user.
package com.easemob.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private Context appContext;
	private boolean appInited;
	private int startedActivities;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
		startedActivities = 0;
		((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				startedActivities++;
			}

			public void onActivityStopped(Activity activity) {
				startedActivities--;
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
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

	boolean isAppInForeground() {
		return startedActivities > 0;
	}

	void reset() {
		appInited = false;
	}
}
