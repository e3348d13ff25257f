// Stand-in for Umeng push (com.umeng.message): handles the click on a push notification; the app overrides it.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
		Log.i("UmengNotificationClick", "custom action " + msg.custom);
	}
}
