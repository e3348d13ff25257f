// Stand-in for Umeng push (com.umeng.message): told the device token once the device is registered.
package com.umeng.message;

public interface IUmengRegisterCallback {

	void onRegistered(String registrationId);
}
