// Stand-in for Umeng push (com.umeng.message.PushAgent): keeps the handlers and callbacks the app sets. enable()
// registers the device (token from the system property umeng.device_token, else a UUID kept for the process) and
// tells the register callback on the main thread. addAlias keeps the device's alias per type. deliver/click hand a
// push to the app's handlers.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushAgent {

	private static final String TAG = "PushAgent";
	private static final PushAgent instance = new PushAgent();
	private static final String deviceToken = System.getProperty("umeng.device_token", UUID.randomUUID().toString().replace("-", ""));

	private UmengMessageHandler messageHandler = new UmengMessageHandler();
	private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();
	private IUmengRegisterCallback registerCallback;
	private IUmengUnregisterCallback unregisterCallback;
	private String registrationId = "";
	private final Map<String, String> aliases = new ConcurrentHashMap<String, String>();

	public static PushAgent getInstance(Context context) {
		return instance;
	}

	public void setDebugMode(boolean debug) {
		Log.d(TAG, "setDebugMode " + debug);
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		messageHandler = handler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		notificationClickHandler = handler;
	}

	public void setRegisterCallback(IUmengRegisterCallback callback) {
		registerCallback = callback;
	}

	public void setUnregisterCallback(IUmengUnregisterCallback callback) {
		unregisterCallback = callback;
	}

	public void enable() {
		registrationId = deviceToken;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (registerCallback != null) {
					registerCallback.onRegistered(deviceToken);
				}
			}
		});
	}

	public void onAppStart() {
		Log.d(TAG, "onAppStart");
	}

	public boolean addAlias(String alias, String type) {
		Log.i(TAG, "alias " + type + ":" + alias);
		aliases.put(type, alias);
		return true;
	}

	/** Test hook: the alias of this type the device is known by, or null. */
	public String getAlias(String type) {
		return aliases.get(type);
	}

	String getRegistrationId() {
		return registrationId;
	}

	/** Test hook: a custom (pass-through) push arrives. */
	public void deliver(Context context, UMessage msg) {
		messageHandler.dealWithCustomMessage(context, msg);
	}

	/** Test hook: the user taps a push notification. */
	public void click(Context context, UMessage msg) {
		notificationClickHandler.dealWithCustomAction(context, msg);
	}
}
