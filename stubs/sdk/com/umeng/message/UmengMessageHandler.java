// Stand-in for Umeng push (com.umeng.message): handles a custom (pass-through) message; the app overrides it.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	public void dealWithCustomMessage(Context context, UMessage msg) {
		Log.i("UmengMessageHandler", "custom message " + msg.custom);
	}
}
