// Stand-in for Easemob IM 2.x (com.easemob): the result callback of login and sendMessage.
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onProgress(int progress, String status);

	void onError(int code, String message);
}
