// Stand-in for Umeng push (com.umeng.message.UmengBaseIntentService): the service a push is handed to, in the intent
// extra "body" (the message JSON); subclasses override onMessage.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		onMessage(this, intent);
	}

	protected void onMessage(Context context, Intent intent) {
		Log.i("UmengBaseIntentService", "message " + intent.getStringExtra("body"));
	}
}
