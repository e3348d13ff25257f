// Stand-in for Umeng push (com.umeng.message): told when the device is unregistered.
package com.umeng.message;

public interface IUmengUnregisterCallback {

	void onUnregistered(String registrationId);
}
