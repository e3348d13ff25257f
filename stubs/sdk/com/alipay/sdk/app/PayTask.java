// Stand-in for Alipay (com.alipay.sdk.app.PayTask): billing. No Alipay app or account is reachable, so pay() answers
// "user cancelled" (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		Log.i("PayTask", "pay " + orderInfo);
		return "resultStatus={6001};memo={用户取消};result={}";
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "stand-in 1.0";
	}
}
