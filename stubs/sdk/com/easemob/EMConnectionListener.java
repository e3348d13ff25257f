// Stand-in for Easemob IM 2.x (com.easemob): listener of the IM connection (-1014 = logged in on another device).
package com.easemob;

public interface EMConnectionListener {

	void onConnected();

	void onDisconnected(int error);
}
